/*
 * Sets up the side-menu WebView from the activity layout. It loads a fixed page, exposes the
 * JavaScript bridge under the name exec, enables JavaScript plus file and content access, and
 * turns zoom off. Any TLS certificate error cancels the load and shows a notice. reload simply
 * re-requests whatever page is current.
 */
package kv.burmistr.ru.ads.content;

import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Objects;

import kv.burmistr.ru.ads.MainActivity;
import kv.burmistr.ru.ads.R;
import kv.burmistr.ru.ads.javascript.handler.JavaScriptInterface;

public class LeftMenu {
    private final MainActivity mainActivity;
    private final Context context;
    private final WebView webView;

    /**
     * Needs MainActivity's instance and context to be available and its layout inflated, because
     * the view is looked up by id right away.
     */
    public LeftMenu(){
        this.mainActivity = MainActivity.getInstance();
        this.context = MainActivity.getContext();
        this.webView = this.mainActivity.findViewById(R.id.leftMenu);

        // Page scripts reach the bridge as window.exec, the same name the main content WebView
        // uses.
        this.webView.addJavascriptInterface(new JavaScriptInterface(context), "exec");
        this.webView.loadUrl("https://mobile.app.example/left.php");

        this.setWebViewClient();
        this.setSettings();
    }

    private void setWebViewClient(){
        this.webView.setWebViewClient(new WebClient());
    }

    private void setSettings(){
        WebSettings webSettings = this.webView.getSettings();
        Objects.requireNonNull(webSettings).setJavaScriptEnabled(true);
        Objects.requireNonNull(webSettings).setSupportZoom(false);
        Objects.requireNonNull(webSettings).setAllowFileAccess(true);
        Objects.requireNonNull(webSettings).setAllowContentAccess(true);
    }

    public void reload(){
        this.webView.reload();
    }

    /**
     * The client has no proceed path: handler.cancel() aborts the request, and the dialog offers
     * only a dismiss button whose null listener just closes it.
     */
    private class WebClient extends WebViewClient{
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            handler.cancel();
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton("Отмена", null);
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
