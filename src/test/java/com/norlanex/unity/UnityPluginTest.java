/*
 * Tests the cloud messaging plugin inside the host activity. Getting a token reports it to a named
 * Unity game object, which shows up as a log line under the tag "Unity". A delivered message
 * becomes a notification whose tap opens CustomUnityPlayerActivity.
 */
package com.norlanex.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import jp.co.teldebex.lib_cloud_messaging_unity_plugin.GcmListenerService;
import jp.co.teldebex.lib_cloud_messaging_unity_plugin.TokenHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class UnityPluginTest extends LinkHostTestBase {
    @Test
    public void startGettingTokenSendsTheMessagingTokenToTheGameObject() throws Exception {
        TokenHandler.startGettingToken(activity, "Messaging", "sender-1");
        waitFor(() -> !ShadowLog.getLogsForTag("Unity").isEmpty());
        // Asks InstanceID again for the same sender and scope; the test expects the token the
        // plugin sent, in the form GameObject.OnGetToken(token).
        String token = InstanceID.getInstance(activity).getToken("sender-1", "GCM", null);
        assertFalse(token.isEmpty());
        assertEquals("Messaging.OnGetToken(" + token + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void aMessageShowsANotificationThatOpensTheGame() {
        Intent message = new Intent().putExtra("from", "sender-1")
                .putExtra("Title", "Event").putExtra("Message", "The event starts now");
        // The message extras "Title" and "Message" become the notification's title and text, and
        // its content intent targets the game activity.
        Robolectric.buildService(GcmListenerService.class, message).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Event", shadowOf(notification).getContentTitle());
        assertEquals("The event starts now", shadowOf(notification).getContentText());
        assertEquals(CustomUnityPlayerActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
