package kv.burmistr.ru.ads.helpers;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import kv.burmistr.ru.ads.MainActivity;

public class Permissions {
    public static boolean hasPermissions(String[] permissions){
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(MainActivity.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
