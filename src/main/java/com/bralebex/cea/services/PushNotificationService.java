/*
 * Receives Firebase Cloud Messaging callbacks. A new token is saved in Configuration and, when a
 * user is stored and the device code is valid, sent to the server with the result ignored. A
 * message with a notification payload is rebroadcast inside the app through LocalBroadcastManager
 * as INTENT_PUSH_NOTIFICATION. The broadcast carries the title, the body and at most one id or
 * link taken from the data payload. Data-only messages are just logged.
 */
package com.bralebex.cea.services;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bralebex.cea.data.Configuration;
import com.bralebex.cea.data.Connector;
import com.bralebex.cea.data.Device;

public class PushNotificationService extends FirebaseMessagingService
{
    /**
     * These are the action and extra keys that in-app receivers use to read the rebroadcast
     * notification.
     */
    public final static String INTENT_PUSH_NOTIFICATION = "PushNotificationService.INTENT_PUSH_NOTIFICATION";
    public final static String INTENT_EXTRA_TITLE = "PushNotificationService.INTENT_EXTRA_TITLE";
    public final static String INTENT_EXTRA_BODY = "PushNotificationService.INTENT_EXTRA_BODY";
    public final static String INTENT_EXTRA_REPORT_ID = "PushNotificationService.INTENT_REPORT_EXTRA_ID";
    public final static String INTENT_EXTRA_NEWS_ID = "PushNotificationService.INTENT_NEWS_EXTRA_ID";
    public final static String INTENT_EXTRA_LINK = "PushNotificationService.INTENT_EXTRA_LINK";

    @Override
    public void onNewToken(@NonNull String token)
    {
        Log.w(getClass().toString(), "onNewToken");
        Configuration configuration = new Configuration(this);
        configuration.setPushToken(token);
        Device device = configuration.getDevice();
        // Without a stored user, or with an invalid device code, the token is only saved locally.
        if(configuration.getUser() != null && device.isCodigo_valido()){
            Connector connector = new Connector(this);
            // Sends the token read back from configuration; because the callback is empty, a
            // failed upload is neither retried nor reported.
            connector.setPushToken(configuration.getPushToken(),
                    (statusCode, message) -> {
                    });
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage)
    {
        Log.w(getClass().toString(), "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.w(getClass().toString(), "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.w(getClass().toString(), "Message Notification Body: "
                    + remoteMessage.getNotification().getBody());

            Intent intent = new Intent(INTENT_PUSH_NOTIFICATION);
            intent.putExtra(INTENT_EXTRA_TITLE, remoteMessage.getNotification().getTitle());
            intent.putExtra(INTENT_EXTRA_BODY, remoteMessage.getNotification().getBody());

            // The keys are checked in this order and only the first one present is attached, so a
            // payload with both "reporte" and "noticia" carries only the report id. Both id values
            // are parsed as int, and a non-numeric value throws NumberFormatException.
            if(remoteMessage.getData().containsKey("reporte")){
                intent.putExtra(INTENT_EXTRA_REPORT_ID,
                        Integer.parseInt(remoteMessage.getData().get("reporte")));
            }else if(remoteMessage.getData().containsKey("noticia")){
                intent.putExtra(INTENT_EXTRA_NEWS_ID,
                        Integer.parseInt(remoteMessage.getData().get("noticia")));
            }else if(remoteMessage.getData().containsKey("link")){
                intent.putExtra(INTENT_EXTRA_LINK, remoteMessage.getData().get("link"));
            }

            // This is a local broadcast, so only receivers registered in this app's process get
            // it; if none is registered, the notification goes no further.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }
}
