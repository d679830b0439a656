package kv.burmistr.ru.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kv.burmistr.ru.ads.javascript.handler.JavaScriptInterface;

public class MainActivityTest extends AppTest {
    private static final String NEWS = BuildConfig.BASE_URL + "news";

    @Test
    public void startLoadsBaseUrlAndMenuAndRestoresStateOnRecreate() {
        Intent intent = launchIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        launch(intent);
        assertEquals(BuildConfig.BASE_URL, shadowOf(this.webView).getLastLoadedUrl());
        assertEquals("https://mobile.app.example/left.php", shadowOf((WebView) this.activity.findViewById(R.id.leftMenu)).getLastLoadedUrl());
        assertNotNull(this.activity.getSupportActionBar());

        shadowOf(this.webView).pushEntryToHistory(NEWS);
        this.controller.recreate();
        assertEquals(NEWS, shadowOf((WebView) this.controller.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void menuOpensPageWithTitleAndClosesDrawerAndReloads() throws Exception {
        launch();
        WebView menu = this.activity.findViewById(R.id.leftMenu);
        openDrawer();
        JavaScriptInterface exec = (JavaScriptInterface) shadowOf(menu).getJavascriptInterface("exec");
        Thread bridge = new Thread(() -> exec.loadUrl(NEWS, "Новости"));
        bridge.start();
        bridge.join();
        settleDrawer();
        assertEquals(NEWS, shadowOf(this.webView).getLastLoadedUrl());
        assertEquals("Новости", this.activity.title.getText().toString());
        assertFalse(this.activity.drawer.isDrawerOpen(GravityCompat.START));
        client().onPageFinished(this.webView, NEWS);
        assertTrue(shadowOf(this.webView).wasClearHistoryCalled());

        exec.reloadMenu();
        exec.reloadContent();
        idle();
        assertEquals(1, shadowOf(menu).getReloadInvocations());
        assertEquals(1, shadowOf(this.webView).getReloadInvocations());
    }

    @Test
    public void backClosesDrawerThenGoesBackThenLeaves() {
        launch();
        openDrawer();
        assertTrue(this.activity.drawer.isDrawerOpen(GravityCompat.START));
        this.activity.onBackPressed();
        settleDrawer();
        assertFalse(this.activity.drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(0, shadowOf(this.webView).getGoBackInvocations());

        shadowOf(this.webView).pushEntryToHistory(BuildConfig.BASE_URL);
        shadowOf(this.webView).pushEntryToHistory(NEWS);
        this.activity.onBackPressed();
        assertEquals(1, shadowOf(this.webView).getGoBackInvocations());
        assertFalse(this.activity.isFinishing());
        this.activity.onBackPressed();
        assertTrue(this.activity.isFinishing());
    }

    @Test
    public void pageLoadShowsProgressAndSetsTitle() {
        launch();
        client().onPageStarted(this.webView, BuildConfig.BASE_URL, null);
        assertEquals(View.VISIBLE, this.activity.progressBar.getVisibility());
        client().onPageFinished(this.webView, BuildConfig.BASE_URL);
        assertEquals(View.GONE, this.activity.progressBar.getVisibility());
        assertEquals(this.webView.getTitle(), this.activity.title.getText().toString());

        this.activity.webViewContent.loadUrl(NEWS, "Новости", false);
        client().onPageFinished(this.webView, NEWS);
        assertEquals("Новости", this.activity.title.getText().toString());
        assertFalse(shadowOf(this.webView).wasClearHistoryCalled());
    }

    @Test
    public void telLinkOpensDialerOtherLinksLoad() {
        launch();
        assertTrue(client().shouldOverrideUrlLoading(this.webView, "tel:+79991234567"));
        Intent dial = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+79991234567", dial.getDataString());

        assertFalse(client().shouldOverrideUrlLoading(this.webView, NEWS));
        assertEquals(View.VISIBLE, this.activity.progressBar.getVisibility());
        assertNull(shadowOf(this.activity).getNextStartedActivity());
    }

    @Test
    public void downloadGoesToActionView() {
        launch();
        String url = BuildConfig.BASE_URL + "files/act.pdf";
        shadowOf(this.webView).getDownloadListener().onDownloadStart(url, "", "attachment", "application/pdf", 10);
        Intent view = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    private androidx.appcompat.app.AlertDialog click(int button) {
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void jsDialogsConfirmAndCancel() {
        launch();
        List<JsResult> confirmed = new ArrayList<>();
        JsResult alert = new JsResult(confirmed::add), no = new JsResult(confirmed::add), yes = new JsResult(confirmed::add);
        assertTrue(chrome().onJsAlert(this.webView, NEWS, "Сохранено", alert));
        TextView title = click(DialogInterface.BUTTON_POSITIVE).findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(this.activity.getString(R.string.app_name), title.getText().toString());

        chrome().onJsConfirm(this.webView, NEWS, "Удалить?", no);
        assertEquals("Нет", click(DialogInterface.BUTTON_NEGATIVE).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(no).wasCancelled());
        chrome().onJsConfirm(this.webView, NEWS, "Удалить?", yes);
        assertEquals("Да", click(DialogInterface.BUTTON_POSITIVE).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(List.of(alert, yes), confirmed);
    }

    @Test
    public void sslErrorCancelsAndShowsDialogInBothWebViews() {
        launch();
        for (WebView view : new WebView[]{this.webView, this.activity.findViewById(R.id.leftMenu)}) {
            boolean[] cancelled = new boolean[1];
            shadowOf(view).getWebViewClient().onReceivedSslError(view, new SslErrorHandler() {
                @Override
                public void cancel() {
                    cancelled[0] = true;
                }
            }, null);
            assertTrue(cancelled[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(this.activity.getString(R.string.notification_error_ssl_cert_invalid), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void sessionCookieSurvivesRestart() {
        launch();
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "laravel_session=abc123");
        client().onPageFinished(this.webView, BuildConfig.BASE_URL);
        this.controller.pause().stop().destroy();

        CookieManager.getInstance().removeAllCookies(null);
        launch();
        assertEquals("laravel_session=abc123", CookieManager.getInstance().getCookie("https://mobile.app.example/"));
    }
}
