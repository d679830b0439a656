package kv.burmistr.ru.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import androidx.core.view.GravityCompat;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as Android does, from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;

    protected Intent launchIntent() {
        this.app = RuntimeEnvironment.getApplication();
        return this.app.getPackageManager().getLaunchIntentForPackage(this.app.getPackageName());
    }

    protected void launch(Intent intent) {
        this.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        this.activity = this.controller.get();
        this.webView = this.activity.findViewById(R.id.webView);
    }

    protected void launch() {
        launch(launchIntent());
    }

    protected WebViewClient client() {
        return shadowOf(this.webView).getWebViewClient();
    }

    protected WebChromeClient chrome() {
        return shadowOf(this.webView).getWebChromeClient();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric's WebView takes no frame from layout: the menu gets the one it has while closed. */
    protected void openDrawer() {
        WebView menu = this.activity.findViewById(R.id.leftMenu);
        menu.setLeft(-menu.getMeasuredWidth());
        this.activity.drawer.openDrawer(GravityCompat.START);
        settleDrawer();
    }

    /** Runs the drawer's slide, which Robolectric draws no frames for. */
    protected void settleDrawer() {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            this.activity.drawer.computeScroll();
        }
    }
}
