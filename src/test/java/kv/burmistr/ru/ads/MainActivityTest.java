package kv.burmistr.ru.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kv.burmistr.ru.ads.javascript.handler.JavaScriptInterface;

public class MainActivityTest extends AppTest {
    private static final String MENU_URL = "https://mobile.app.example/left.php";

    @Test
    public void startLoadsBaseUrlAndMenuAndRestoresStateOnRecreate() {
        Intent intent = launchIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        launch(intent);
        assertEquals(BuildConfig.BASE_URL, shadowOf(this.webView).getLastLoadedUrl());
        assertEquals(MENU_URL, shadowOf((WebView) this.activity.findViewById(R.id.leftMenu)).getLastLoadedUrl());
        assertEquals(this.activity.mToolbar, this.activity.findViewById(R.id.toolbar));
        assertNotNull(this.activity.getSupportActionBar());

        shadowOf(this.webView).pushEntryToHistory(BuildConfig.BASE_URL + "news");
        this.controller.recreate();
        WebView restored = this.controller.get().findViewById(R.id.webView);
        assertEquals(BuildConfig.BASE_URL + "news", shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void menuOpensPageWithTitleAndClosesDrawerAndReloads() throws Exception {
        launch();
        WebView menu = this.activity.findViewById(R.id.leftMenu);
        openDrawer();
        assertTrue(this.activity.drawer.isDrawerOpen(GravityCompat.START));
        JavaScriptInterface exec = (JavaScriptInterface) shadowOf(menu).getJavascriptInterface("exec");
        Thread bridge = new Thread(() -> exec.loadUrl(BuildConfig.BASE_URL + "requests", "Заявки"));
        bridge.start();
        bridge.join();
        settleDrawer();
        assertEquals(BuildConfig.BASE_URL + "requests", shadowOf(this.webView).getLastLoadedUrl());
        assertEquals("Заявки", this.activity.title.getText().toString());
        assertFalse(this.activity.drawer.isDrawerOpen(GravityCompat.START));
        client().onPageFinished(this.webView, BuildConfig.BASE_URL + "requests");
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
        shadowOf(this.webView).pushEntryToHistory(BuildConfig.BASE_URL + "news");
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
        assertFalse(shadowOf(this.webView).wasClearHistoryCalled());

        this.activity.webViewContent.loadUrl(BuildConfig.BASE_URL + "news", "Новости", false);
        client().onPageFinished(this.webView, BuildConfig.BASE_URL + "news");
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

        assertFalse(client().shouldOverrideUrlLoading(this.webView, BuildConfig.BASE_URL + "news"));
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

    @Test
    public void jsDialogsConfirmAndCancel() {
        launch();
        List<JsResult> confirmed = new ArrayList<>();
        JsResult alertResult = new JsResult(confirmed::add);
        assertTrue(chrome().onJsAlert(this.webView, BuildConfig.BASE_URL, "Сохранено", alertResult));
        androidx.appcompat.app.AlertDialog alert = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(this.activity.getString(R.string.app_name),
                ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(alertResult), confirmed);

        JsResult no = new JsResult(confirmed::add);
        chrome().onJsConfirm(this.webView, BuildConfig.BASE_URL, "Удалить?", no);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Да", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Нет", confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(no).wasCancelled());

        JsResult yes = new JsResult(confirmed::add);
        chrome().onJsConfirm(this.webView, BuildConfig.BASE_URL, "Удалить?", yes);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(alertResult, yes), confirmed);
        assertFalse(shadowOf(yes).wasCancelled());
    }

    @Test
    public void sslErrorCancelsAndShowsDialogInBothWebViews() {
        launch();
        WebView menu = this.activity.findViewById(R.id.leftMenu);
        for (WebView view : new WebView[]{this.webView, menu}) {
            boolean[] cancelled = new boolean[1];
            WebViewClient client = shadowOf(view).getWebViewClient();
            client.onReceivedSslError(view, new SslErrorHandler() {
                @Override
                public void cancel() {
                    cancelled[0] = true;
                }
            }, null);
            assertTrue(cancelled[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(this.activity.getString(R.string.notification_error_ssl_cert_invalid),
                    shadowOf(dialog).getMessage().toString());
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
