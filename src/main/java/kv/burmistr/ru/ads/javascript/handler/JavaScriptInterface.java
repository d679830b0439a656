package kv.burmistr.ru.ads.javascript.handler;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;

import androidx.core.view.GravityCompat;

import kv.burmistr.ru.ads.MainActivity;

public class JavaScriptInterface {
    private final Handler handler;

    public JavaScriptInterface(Context context){
        this.handler = new Handler(context.getMainLooper());
    }

    @JavascriptInterface
    public void loadUrl(String url, String title){
        this.handler.post(() -> {
            MainActivity mainActivity = MainActivity.getInstance();
            mainActivity.drawer.closeDrawer(GravityCompat.START);
            mainActivity.webViewContent.loadUrl(url, title, true);
        });
    }

    @JavascriptInterface
    public void reloadMenu(){
        this.handler.post(() -> MainActivity.getInstance().leftMenu.reload());
    }

    @JavascriptInterface
    public void reloadContent(){
        this.handler.post(() -> MainActivity.getInstance().webViewContent.reload());
    }
}
