package kv.burmistr.ru.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class FileUploadTest extends AppTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final List<Uri[]> received = new ArrayList<>();

    private void launchWithCamera() {
        // DCIM under the external storage root as on a device, one root for all (FileProvider caches it)
        Path storage = Paths.get("target", "external-storage").toAbsolutePath();
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        launch();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(this.activity.getPackageManager()).addActivityIfNotPresent(camera);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(this.activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        }
    }

    private Intent chooseFiles() {
        assertTrue(chrome().onShowFileChooser(this.webView, this.received::add, null));
        return shadowOf(this.activity).getNextStartedActivityForResult().intent;
    }

    private void result(Intent chooser, int resultCode, Intent data) {
        shadowOf(this.activity).receiveResult(chooser, resultCode, data);
    }

    @Test
    public void chooserAsksPermissionsOffersCameraAndPickerAndReturnsPickedFile() {
        launchWithCamera();
        chrome().onShowFileChooser(this.webView, this.received::add, null);
        ShadowActivity.PermissionsRequest request = shadowOf(this.activity).getLastRequestedPermission();
        assertEquals(1003, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        this.activity.onRequestPermissionsResult(1003, PERMISSIONS, new int[]{0, -1, -1});

        ShadowActivity.IntentForResult chooser = shadowOf(this.activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Parcelable[] cameras = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) cameras[0]).getAction());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) cameras[1]).getAction());
        Uri photo = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kvartira.burmistr.app.fileprovider", photo.getAuthority());

        Uri picked = Uri.parse("content://media/external/images/media/1");
        result(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, this.received.get(0));
    }

    @Test
    public void resultGivesSeveralFilesCameraPhotoOrNull() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        launchWithCamera();
        chooseFiles();
        Intent chooser = chooseFiles();
        assertNull(this.received.get(0));

        Uri first = Uri.parse("content://media/external/images/media/1"), second = Uri.parse("content://media/external/video/media/2");
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent several = new Intent();
        several.setClipData(clip);
        result(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{first, second}, this.received.get(1));

        chooser = chooseFiles();
        File photo = this.activity.webViewContent.photoFile;
        result(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse("file:" + photo.getAbsolutePath())}, this.received.get(2));

        chooser = chooseFiles();
        photo = this.activity.webViewContent.photoFile;
        Files.write(photo.toPath(), new byte[]{1});
        result(chooser, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{Uri.fromFile(photo)}, this.received.get(3));

        result(chooseFiles(), Activity.RESULT_CANCELED, null);
        assertNull(this.received.get(4));
    }
}
