package kv.burmistr.ru.ads.services.messaging;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent("onMessageReceived");
        intent.putExtra("remoteMessage", remoteMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
