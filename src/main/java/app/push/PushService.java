/*
 * Receives Firebase pushes and token refreshes and passes each one, with the application context,
 * straight to PushRouter. It does no work of its own.
 */
package app.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * The app's Firebase messaging service: hands each push and each new push token to Urban Airship
 * (PushRouter).
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        PushRouter.handleMessage(getApplicationContext(), message);
    }

    @Override
    public void onNewToken(String token) {
        PushRouter.handleMessageId(getApplicationContext(), token);
    }
}
