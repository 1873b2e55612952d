/*
 * Turns each incoming push message into a system notification. onMessageReceived reads the Title
 * and Message strings from the data bundle and hands them to sendNotification. That method builds
 * a notification that opens CustomUnityPlayerActivity when tapped, takes its icons from drawables
 * looked up by name at runtime, and plays the default notification sound.
 */
package jp.co.teldebex.lib_cloud_messaging_unity_plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.norlanex.unity.CustomUnityPlayerActivity;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    private static final String LARGE_ICON_NAME = "notification_large_icon";
    private static final String SMALL_ICON_NAME = "notification_small_icon";
    private static final String CONTENT_TITLE_KEY = "Title";
    private static final String CONTENT_TEXT_KEY = "Message";
    /**
     * Every notification is posted with this one id, so a new message replaces the one still shown
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0;
    private static final int PENDING_INTENT_REQUEST_CODE = 0;


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // getString returns null when the key is absent, and that null is passed to the builder
        // unchanged.
        String contentTitle = data.getString(CONTENT_TITLE_KEY);
        String contentText = data.getString(CONTENT_TEXT_KEY);

        sendNotification(contentTitle, contentText);
    }

    /**
     * Make notification and send it.
     */
    private void sendNotification(String contentTitle, String contentText) {
        Intent intent = new Intent(this, CustomUnityPlayerActivity.class);
        // If the activity is already running in the task, CLEAR_TOP closes the activities above it
        // instead of starting a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, PENDING_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT);

        // The drawable is found by name at runtime, so the app must ship one named
        // notification_large_icon; getIdentifier returns 0 when it is missing.
        Bitmap largeIcon = BitmapFactory.decodeResource(
                getResources(),
                getResources().getIdentifier(
                        LARGE_ICON_NAME, "drawable", getPackageName()
                )
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(
                        getResources().getIdentifier(SMALL_ICON_NAME, "drawable", getPackageName())
                )
                .setLargeIcon(largeIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
