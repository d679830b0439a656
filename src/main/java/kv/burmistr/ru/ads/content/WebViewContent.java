/*
 * Drives the main content WebView. The constructor configures settings, cookies, the two clients
 * and the exec JavaScript bridge; the activity then loads pages through loadUrl and navigates with
 * canGoBack and goBack. When a page finishes, the client reads that URL's cookies to pick up user
 * and company ids, a location on/off flag and the session cookie. It starts or stops the
 * foreground location service from these and persists the session to private preferences, so the
 * next constructor can restore it. File inputs on the page go through onShowFileChooser, which
 * parks the WebView's callback in mFilePathCallback and opens a picker-plus-camera chooser whose
 * result returns to the activity under INPUT_FILE_REQUEST_CODE.
 */
package kv.burmistr.ru.ads.content;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import kv.burmistr.ru.ads.MainActivity;
import kv.burmistr.ru.ads.R;
import kv.burmistr.ru.ads.helpers.Permissions;
import kv.burmistr.ru.ads.javascript.handler.JavaScriptInterface;
import kv.burmistr.ru.ads.services.location.LocationService;

public class WebViewContent {
    private final MainActivity mainActivity;
    private final Context context;
    public final WebView webView;
    /**
     * title is the heading requested by loadUrl, where an empty value means use the page's own
     * title. userID and companyID stay null until a finished page's cookies supply them.
     * getCurrentPosition holds the last seen value of the location flag cookie.
     */
    private String title = "", userID, companyID, getCurrentPosition = "false";
    /**
     * Set by loadUrl and consumed once in onPageFinished, then reset to false.
     */
    private Boolean clearHistory = false;
    /**
     * True once startGettingUserLocation has been issued, which keeps repeated page loads from
     * starting or stopping the service twice.
     */
    private boolean setPositionListener = false;
    private static final String SESSION_KEY = "laravel_session";
    private CookieManager cookieManager;

    // location
    public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 1002;

    // image or video file chooser
    public static final int PERMISSION_REQUEST_CAMERA = 1003;
    public static final int INPUT_FILE_REQUEST_CODE = 1;

    public static final String EXTRA_FROM_NOTIFICATION = "EXTRA_FROM_NOTIFICATION";
    /**
     * Pending WebView file-chooser callback. It must receive exactly one value (a Uri array or
     * null), or the page's file input cannot open a chooser again.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    public String mCameraPhotoPath, mCameraVideoPath;
    public File photoFile, videoFile;

    public WebViewContent(){
        this.mainActivity = MainActivity.getInstance();
        this.context = MainActivity.getContext();
        this.webView = mainActivity.findViewById(R.id.webView);

        this.setSettings();
        this.setListeners();
        this.setCookieManager();
        this.setWebViewClient();
        this.setWebChromeClient();

        // This order matters: setCookieManager must run before setSession, which dereferences
        // cookieManager. The stored session is restored before any page loads, with an empty value
        // when nothing has been saved yet.
        this.setSession(this.getSessionValue());
        this.webView.addJavascriptInterface(new JavaScriptInterface(this.context), "exec");
    }

    /**
     * Cookie acceptance is configured per WebView with third-party cookies on API 21 and later,
     * and through the global setAcceptCookie switch on older releases.
     */
    private void setCookieManager(){
        this.cookieManager = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.cookieManager.setAcceptThirdPartyCookies(this.webView, true);
        } else {
            this.cookieManager.setAcceptCookie(true);
        }
    }

    private void setWebViewClient(){
        this.webView.setWebViewClient(new MainWebViewClient());
    }

    private void setWebChromeClient(){
        this.webView.setWebChromeClient(new MainWebChromeClient());
    }

    /**
     * ACTION_DIAL only opens the dialer with the tel: number filled in; it places no call and
     * needs no call permission.
     */
    private void phoneCall(String url){
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
        this.mainActivity.startActivity(intent);
    }

    /**
     * Builds a chooser whose main entry is a multi-select picker limited to images and videos.
     * Photo and video capture are offered as extra entries only when both survive the checks
     * below. The selection comes back through the activity's onActivityResult under
     * INPUT_FILE_REQUEST_CODE.
     */
    public void openFile(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // Output files are prepared only when both a photo and a video capture app resolve on the
        // device.
        if (takePictureIntent.resolveActivity(this.mainActivity.getPackageManager()) != null && takeVideoIntent.resolveActivity(this.mainActivity.getPackageManager()) != null) {
            this.photoFile = null;
            this.videoFile = null;

            try {
                this.photoFile = this.createImageFile();
                takePictureIntent.putExtra("PhotoPath", this.mCameraPhotoPath);
            } catch (IOException ex) {
            }

            try {
                videoFile = this.createVideoFile();
                takeVideoIntent.putExtra("VideoPath", this.mCameraVideoPath);
            } catch (IOException ex) {
            }

            // The camera writes into EXTRA_OUTPUT. A null file drops that capture intent, and then
            // the check further down removes both camera options together.
            if (photoFile != null) {
                this.mCameraPhotoPath = "file:" + this.photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(this.photoFile));
            } else {
                takePictureIntent = null;
            }

            if (videoFile != null) {
                this.mCameraVideoPath = "file:" + this.videoFile.getAbsolutePath();
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(this.videoFile));
            } else {
                takeVideoIntent = null;
            }
        }
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("*/*");
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"video/*", "image/*"});

        Intent[] intentArray;
        // Both capture intents are needed; if either is null the chooser shows only the picker.
        if(takePictureIntent != null && takeVideoIntent != null) {
            intentArray = new Intent[]{takePictureIntent, takeVideoIntent};
        } else {
            intentArray = new Intent[0];
        }

        Intent chooserIntent = Intent.createChooser(pickIntent, "Выберете файлы");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        this.mainActivity.startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
    }

    /**
     * Above API 23, file: Uris handed to other apps trigger FileUriExposedException, so a
     * FileProvider content Uri is used. Its authority is the package name plus .fileprovider,
     * which must match the provider declared in the manifest.
     */
    private Uri getUriForFile(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(this.mainActivity, this.mainActivity.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        return uri;
    }

    /**
     * Returns only a path under DCIM/Camera named IMG_ plus a timestamp to the second. The file
     * itself is not created here; the camera app writes it. Two calls in the same second yield the
     * same name.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "IMG_" + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");

        // mkdir creates only the last path segment. If the directory is still missing afterwards,
        // null is returned and the photo capture option is dropped.
        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                return null;
            }
        }

        return new File(storageDir.getAbsolutePath() + "/" + fileName + ".jpg");
    }

    /**
     * Same scheme as createImageFile, but with the VID_ prefix and a .mp4 extension.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "VID_" + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/Camera");

        if (!storageDir.exists()) {
            if (!storageDir.mkdir()) {
                return null;
            }
        }

        return new File(storageDir.getAbsolutePath() + "/" + fileName + ".mp4");
    }

    /**
     * Matches LeftMenu's settings plus DOM storage, which pages need for localStorage and
     * sessionStorage.
     */
    private void setSettings(){
        WebSettings webSettings = this.webView.getSettings();
        Objects.requireNonNull(webSettings).setJavaScriptEnabled(true);
        Objects.requireNonNull(webSettings).setSupportZoom(false);
        Objects.requireNonNull(webSettings).setAllowFileAccess(true);
        Objects.requireNonNull(webSettings).setAllowContentAccess(true);
        Objects.requireNonNull(webSettings).setDomStorageEnabled(true);
    }

    private void setListeners(){
        this.setDownloadListener();
    }

    /**
     * Any download the page starts is handed to whichever app handles ACTION_VIEW for that URL;
     * nothing is saved by the WebView itself.
     */
    private void setDownloadListener(){
        this.webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            mainActivity.startActivity(i);
        });
    }

    public Boolean canGoBack(){
        return this.webView.canGoBack();
    }

    public void goBack(){
        this.webView.goBack();
    }

    /**
     * title must be non-null because equals is called on it. A non-empty title is shown
     * immediately; an empty one lets onPageFinished use the page's own title.
     */
    public void loadUrl(String url, String title, Boolean clearHistory) {
        this.title = title;
        if(!title.equals("")){
            this.mainActivity.title.setText(title);
        }

        this.clearHistory = clearHistory;
        this.webView.loadUrl(url);
    }

    public String getUrl(){
        return this.webView.getUrl();
    }

    public void reload(){
        this.webView.reload();
    }

    /**
     * apply() writes the session to the activity's private preferences asynchronously, so this
     * call does not block the UI thread.
     */
    private void saveSession(String session){
        SharedPreferences sharedPreferences = this.mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(SESSION_KEY, session);
        sharedPreferencesEditor.apply();
    }

    private String getSessionValue(){
        SharedPreferences sharedPreferences = this.mainActivity.getPreferences(Context.MODE_PRIVATE);
        return sharedPreferences.getString(SESSION_KEY, "");
    }

    /**
     * Sets the cookie on the site root so every page of that origin sends the restored session.
     */
    private void setSession(String session){
        this.cookieManager.setCookie("https://mobile.app.example/", SESSION_KEY + "=" + session);
    }

    /**
     * Parses a Cookie header such as "a=1; b=x=y; c" into {a=1, b=x=y, c=""}. The limit of 2 keeps
     * any later = inside the value, and a name without = maps to an empty string. Null or empty
     * input yields an empty map.
     */
    private HashMap<String,String> getCookies(String cookie){
        HashMap<String,String> cookies = new HashMap<>();

        if(cookie != null && !cookie.isEmpty()) {
            String[] cookieArr = cookie.split(";");
            // Entries are walked last to first, so for a duplicated name the earliest one wins.
            // For "a=1; a=3", the loop puts 3 first and then overwrites it with 1.
            for(int i = cookieArr.length; i > 0; i--){
                String[] data = cookieArr[i-1].split("=", 2);
                cookies.put(data[0].trim(), data.length > 1 ? data[1].trim() : "");
            }
        }

        return cookies;
    }

    /**
     * When either location permission is missing, this only requests them under
     * PERMISSION_REQUEST_ACCESS_FINE_LOCATION and starts nothing. Otherwise it starts
     * LocationService in the foreground with the current user and company ids.
     */
    public void startGettingUserLocation(){
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION };

        if (!Permissions.hasPermissions(permissions)){
            ActivityCompat.requestPermissions( this.mainActivity, permissions, PERMISSION_REQUEST_ACCESS_FINE_LOCATION );
        } else{
            Intent intent = new Intent(this.mainActivity, LocationService.class);
            intent.setAction("ACTION_START_FOREGROUND_SERVICE");
            intent.putExtra("userID", this.userID);
            intent.putExtra("companyID", this.companyID);
            ActivityCompat.startForegroundService(MainActivity.getContext(), intent);
        }
    }
    /**
     * The stop request is delivered as an intent action through startForegroundService, so
     * LocationService receives it as another start command.
     */
    public void stopGettingUserLocation(){
        Intent intent = new Intent(this.mainActivity, LocationService.class);
        intent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        ActivityCompat.startForegroundService(MainActivity.getContext(), intent);
    }

    private class MainWebViewClient extends WebViewClient{
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // cancel() aborts the load with no option to proceed; the dialog only informs the user
            // and is closed by its single button.
            handler.cancel();
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mainActivity);
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setNegativeButton("Отмена", null);
            final android.app.AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * tel: links go to the dialer, and returning true stops the WebView from trying to load
         * them. Every other URL shows the progress bar and falls back to the default handling,
         * where the WebView loads the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url){

            if(url.startsWith("tel:")){
                phoneCall(url);
                return true;
            } else {
                mainActivity.progressBar.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(webView, url);
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            mainActivity.progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // The progress bar is hidden here after being shown in onPageStarted or
            // shouldOverrideUrlLoading.
            mainActivity.progressBar.setVisibility(View.GONE);

            // The title is reset after every page, so a title given to loadUrl applies only to
            // that one load; later link navigations show each page's own title.
            if(title.equals("")){
                mainActivity.title.setText(webView.getTitle());
            }
            title = "";

            // clearHistory keeps the current entry, so once it runs the freshly loaded page
            // becomes the only history item and goBack has nowhere to return.
            if(clearHistory){
                webView.clearHistory();
                clearHistory = false;
            }

            // The cookies read are those for the URL just finished. Ids and the flag persist in
            // fields across pages until a later cookie replaces them.
            HashMap<String,String> cookies = getCookies(cookieManager.getCookie(url));
            if(cookies.containsKey("userID"))
                userID = cookies.get("userID");

            if(cookies.containsKey("companyID"))
                companyID = cookies.get("companyID");

            if(cookies.containsKey("getCurrentPosition")) {
                getCurrentPosition = cookies.get("getCurrentPosition");

                // Start needs the listener to be off, the flag to be exactly "true" and both ids
                // non-empty. The flag is set before the call, so it stays true even when
                // startGettingUserLocation only requested permissions.
                if (!setPositionListener && "true".equals(getCurrentPosition) && userID != null && !userID.equals("") && companyID != null && !companyID.equals("")) {
                    setPositionListener = true;
                    startGettingUserLocation();
                } else if (setPositionListener && "false".equals(getCurrentPosition)) {
                    setPositionListener = false;
                    stopGettingUserLocation();
                }
            }

            // Persisting the latest session value lets the constructor restore it on the next
            // launch.
            if(cookies.containsKey(SESSION_KEY)) {
                saveSession(cookies.get(SESSION_KEY));
            }

            super.onPageFinished(webView, url);
        }
    }

    private class MainWebChromeClient extends WebChromeClient{
        /**
         * Returning true means the app shows its own dialog. The JsResult must then be confirmed
         * or cancelled, or the page's script stays blocked. The dialog is not cancelable, so OK is
         * the only way out.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(R.string.app_name)
                    .setMessage(message).setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                        result.confirm();
                    }).setCancelable(false).create();
            dialog.show();
            return true;
        }

        /**
         * The positive button confirms, so the page's confirm() returns true; the negative button
         * cancels, so it returns false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
        {
            AlertDialog dialog = new AlertDialog.Builder(mainActivity).setTitle(R.string.app_name)
                    .setMessage(message).setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton("Да", (dialog1, which) -> {
                        result.confirm();
                    })
                    .setNegativeButton("Нет", (dialog1, which) -> {
                        result.cancel();
                    })
                    .setCancelable(false).create();
            dialog.show();
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (mFilePathCallback != null) {
                // The earlier callback is answered with null so its file input is released before
                // the new callback replaces it.
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Without camera and storage permissions only a request is made under
            // PERMISSION_REQUEST_CAMERA; the chooser opens only when they are already held.
            // Meanwhile mFilePathCallback stays pending.
            if (!Permissions.hasPermissions(permissions)) {
                ActivityCompat.requestPermissions(mainActivity, permissions, PERMISSION_REQUEST_CAMERA);
            } else {
                openFile();
            }

            // Returning true tells the WebView the chooser is handled here and that
            // mFilePathCallback will be answered later.
            return true;
        }
    }
}
