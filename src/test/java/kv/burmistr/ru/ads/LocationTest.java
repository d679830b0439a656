package kv.burmistr.ru.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import kv.burmistr.ru.ads.services.location.LocationService;

public class LocationTest extends AppTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private void finishPage(String... cookies) {
        for (String cookie : cookies) {
            CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, cookie);
        }
        client().onPageFinished(this.webView, BuildConfig.BASE_URL);
    }

    @Test
    public void trackingSendsLocationToServerUntilStopped() throws Exception {
        // the stand-in for the app's server, stubs/LocationServer.java, on this machine (see stubs/hosts)
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LocationServer.java")
                .redirectErrorStream(true).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
            CompletableFuture<String> listening = CompletableFuture.supplyAsync(() -> readLine(output));
            assertTrue(listening.get(60, TimeUnit.SECONDS).startsWith("listening"));

            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
            launch();
            finishPage("userID=42", "companyID=7", "getCurrentPosition=true");
            Intent start = shadowOf(this.app).getNextStartedService();
            assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
            ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1);
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(55.75);
            location.setLongitude(37.62);
            LocationManager locationManager = (LocationManager) this.app.getSystemService(Context.LOCATION_SERVICE);
            CompletableFuture<String> post = CompletableFuture.supplyAsync(() -> readLine(output));
            shadowOf(locationManager).simulateLocation(location);
            idle();
            assertEquals("location userID=42 companyID=7 latitude=55.75 longitude=37.62", post.get(60, TimeUnit.SECONDS));

            finishPage("getCurrentPosition=false");
            Intent stop = shadowOf(this.app).getNextStartedService();
            assertEquals("ACTION_STOP_FOREGROUND_SERVICE", stop.getAction());
            service.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertTrue(shadowOf(service.get()).isForegroundStopped());
            assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void withoutPermissionRequestsItAndStartsOnceGranted() {
        launch();
        finishPage("userID=42", "companyID=7", "getCurrentPosition=true");
        assertNull(shadowOf(this.app).getNextStartedService());
        assertEquals(1002, shadowOf(this.activity).getLastRequestedPermission().requestCode);

        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        this.activity.onRequestPermissionsResult(1002, LOCATION, new int[]{denied, denied});
        assertNull(shadowOf(this.app).getNextStartedService());

        shadowOf(this.app).grantPermissions(LOCATION);
        this.activity.onRequestPermissionsResult(1002, LOCATION, new int[]{granted, granted});
        Intent start = shadowOf(this.app).getNextStartedService();
        assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
        assertEquals("42", start.getStringExtra("userID"));
        assertEquals("7", start.getStringExtra("companyID"));
    }

    private static String readLine(BufferedReader reader) {
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
