package de.obvenix.epaper.FirebaseMessaging;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.obvenix.epaper.util.AppController;

/**
 * Empfängt Push-Nachrichten: der Text wird unter "pushmessage" gespeichert, MainActivity zeigt ihn
 * beim nächsten Start einmal. Ein neuer Token wird beim Server registriert.
 */
public class EpaperMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            getSharedPreferences("appconfig", Context.MODE_PRIVATE).edit()
                    .putString("pushmessage", remoteMessage.getNotification().getBody()).apply();
        }
    }

    @Override
    public void onNewToken(String token) {
        AppController.getInstance().sendRegistrationToServer(token, this);
    }
}
