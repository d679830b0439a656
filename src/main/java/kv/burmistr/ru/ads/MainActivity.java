package kv.burmistr.ru.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.RemoteMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kv.burmistr.ru.ads.content.LeftMenu;
import kv.burmistr.ru.ads.content.WebViewContent;

public class MainActivity extends AppCompatActivity {

    public static final String BASE_URL = "https://app.service.example/";

    public DrawerLayout drawer;
    public WebViewContent webViewContent;
    public LeftMenu leftMenu;
    private GoogleApiClient mGoogleApiClient;

    private static MainActivity instance;

    public ProgressBar progressBar;
    public TextView title;
    public Toolbar mToolbar;

    private BroadcastReceiver onMessageReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivity.instance = this;

        if (mGoogleApiClient == null)
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).build();

        setContentView(R.layout.activity_main);

        drawer = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.progressBar);
        title = findViewById(R.id.appbar__title);
        webViewContent = new WebViewContent();
        // A fresh start loads the start page. On recreation, the history saved in
        // onSaveInstanceState is restored instead.
        if (savedInstanceState == null) {
            webViewContent.webView.loadUrl(BASE_URL);
        } else {
            webViewContent.webView.restoreState(savedInstanceState);
        }
        leftMenu = new LeftMenu();

        setToolbar();

        onMessageReceived = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent != null && intent.hasExtra("remoteMessage")) {
                    MainActivity.this.onMessageReceived(intent.getParcelableExtra("remoteMessage"));
                }
            }
        };

        fromPushCheck();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then steps back in web history, and only then leaves the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else if (webViewContent.canGoBack()) {
            webViewContent.goBack();
        }
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webViewContent.webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only while the activity is resumed. Broadcasts sent while paused
        // are not seen here.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(onMessageReceived,
                new IntentFilter("onMessageReceived"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(onMessageReceived);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is the web view's file chooser
        if (requestCode != WebViewContent.INPUT_FILE_REQUEST_CODE || webViewContent.mFilePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        List<Uri> result = null;
        if (resultCode == Activity.RESULT_OK) {
            // A result that is OK but has no intent is treated as a camera capture written to
            // mCameraPhotoPath.
            if (intent == null) {
                if (webViewContent.mCameraPhotoPath != null) {
                    result = new ArrayList<Uri>() {{add(Uri.parse(webViewContent.mCameraPhotoPath));}};
                }
            } else {
                ClipData clipData = intent.getClipData();
                String dataString = intent.getDataString();
                List<Uri> results = new ArrayList<>();

                if (clipData != null) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results.add(clipData.getItemAt(i).getUri());
                    }
                    result = results;
                } else if (dataString != null) {
                    result = new ArrayList<Uri>() {{add(Uri.parse(dataString));}};
                } else if(webViewContent.photoFile != null && webViewContent.photoFile.length() > 0) {
                    result = new ArrayList<Uri>() {{add(Uri.fromFile(webViewContent.photoFile));}};
                }
            }
        }
        // Each chosen or captured URI is also sent to the media scanner.
        if (result != null) {
            for (Uri uri: result) {
                getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(uri));
            }
        }
        // Both are reset so the next chooser cannot return files from this one.
        webViewContent.videoFile = null;
        webViewContent.photoFile = null;
        // The chooser callback gets exactly one answer, with null meaning cancel. Clearing it
        // afterwards means a later result with this request code falls through to super.
        webViewContent.mFilePathCallback.onReceiveValue(result != null ? result.toArray(new Uri[0]) : null);
        webViewContent.mFilePathCallback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case WebViewContent.PERMISSION_REQUEST_ACCESS_FINE_LOCATION: {
                // An interrupted permission request returns empty arrays, so the length is checked
                // before index 0.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        webViewContent.startGettingUserLocation();
                    }
                }
                break;
            }
            // The file chooser opens whether or not the camera permission was granted.
            case WebViewContent.PERMISSION_REQUEST_CAMERA: {
                webViewContent.openFile();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void fromPushCheck() {
        Intent i = getIntent();
        // The "url" and "title" extras come with the intent that started the activity. A missing
        // title becomes "".
        if (i.getStringExtra("url") != null) {
            webViewContent.loadUrl(
                i.getStringExtra("url"),
                i.getStringExtra("title") != null ? Objects.requireNonNull(i.getStringExtra("title")) : "",
                true
            );
        }
    }

    private void setToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar == null) return;
        setSupportActionBar(mToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
    }

    private String getPath(String url) {
        try {
            URL _url = new URL(url);
            return _url.getHost() + _url.getPath();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    private boolean hasAction(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("url")) {
            return
                !getPath(webViewContent.getUrl()).equals(
                getPath(remoteMessage.getData().get("url"))
            );
        }
        return true;
    }

    public void onMessageReceived(final RemoteMessage remoteMessage) {
        if (!hasAction(remoteMessage)) return;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // A message without a notification body is never shown, even if it has a "url".
        if (notification == null || notification.getBody() == null) return;
        // The duration is 5000 ms.
        Snackbar snackbar = Snackbar.make(
            findViewById(R.id.webView),
            (notification.getTitle() != null ? notification.getTitle() + "\n" : "") + notification.getBody(),
            5000
        );
        if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("url")) {
            snackbar.setAction("Открыть", view -> webViewContent.loadUrl(
                remoteMessage.getData().get("url"),
                remoteMessage.getData().containsKey("title") ? Objects.requireNonNull(remoteMessage.getData().get("title")) : "",
                false
            ));
        }
        snackbar.show();
    }

    /**
     * instance is set in onCreate and holds the most recently created activity. Calling this
     * before any onCreate throws a NullPointerException.
     */
    public static Context getContext() {
        return MainActivity.instance.getApplicationContext();
    }

    public static MainActivity getInstance() {
        return MainActivity.instance;
    }
}
