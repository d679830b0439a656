package kv.burmistr.ru.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import kv.burmistr.ru.ads.services.messaging.MessagingService;

public class PushTest extends AppTest {
    private static final String URL = BuildConfig.BASE_URL + "requests/5";

    /** Hands a notification message to the app's messaging service, as FCM does. */
    private void receive(String body, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Заявка");
        bundle.putString("gcm.n.body", body);
        bundle.putString("url", url);
        bundle.putString("title", "Заявка №5");
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    private TextView snackbarText() {
        return this.activity.findViewById(com.google.android.material.R.id.snackbar_text);
    }

    @Test
    public void messageShowsSnackbarWhoseActionOpensItsPage() {
        launch();
        receive("Принята в работу", URL);
        assertEquals("Заявка\nПринята в работу", snackbarText().getText().toString());
        TextView action = this.activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("Открыть", action.getText().toString());
        action.performClick();
        assertEquals(URL, shadowOf(this.webView).getLastLoadedUrl());
        assertEquals("Заявка №5", this.activity.title.getText().toString());
    }

    @Test
    public void noSnackbarForOpenPageOrMissingBody() {
        launch();
        receive("Принята в работу", BuildConfig.BASE_URL);
        assertNull(snackbarText());
        receive(null, URL);
        assertNull(snackbarText());
    }

    @Test
    public void openedFromNotificationLoadsItsPage() {
        launch(launchIntent().putExtra("url", URL).putExtra("title", "Заявка №5"));
        assertEquals(URL, shadowOf(this.webView).getLastLoadedUrl());
        assertEquals("Заявка №5", this.activity.title.getText().toString());
        client().onPageFinished(this.webView, URL);
        assertTrue(shadowOf(this.webView).wasClearHistoryCalled());
    }
}
