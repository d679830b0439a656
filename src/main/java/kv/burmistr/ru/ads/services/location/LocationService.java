package kv.burmistr.ru.ads.services.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kv.burmistr.ru.ads.BuildConfig;
import kv.burmistr.ru.ads.R;

public class LocationService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "location";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LocationManager locationManager;
    private String userID, companyID;

    @Override
    public void onCreate() {
        super.onCreate();
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("ACTION_STOP_FOREGROUND_SERVICE".equals(intent.getAction())) {
            this.locationManager.removeUpdates(this);
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        this.userID = intent.getStringExtra("userID");
        this.companyID = intent.getStringExtra("companyID");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Местоположение", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Передаётся ваше местоположение")
                .build();
        startForeground(1, notification);

        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        String body = new Uri.Builder()
                .appendQueryParameter("userID", this.userID)
                .appendQueryParameter("companyID", this.companyID)
                .appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                .appendQueryParameter("longitude", String.valueOf(location.getLongitude()))
                .build().getEncodedQuery();
        this.executor.execute(() -> send(body));
    }

    // abstract in LocationListener before Android 11
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void send(String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.BASE_URL + "location").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // a send that fails is dropped: the next position is sent all the same
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
