/*
 * Fetches a push registration token off the main thread and reports it to a Unity game object.
 * startGettingToken runs an AsyncTask whose background step asks InstanceID for a token for the
 * given authorized entity. Its completion step sends the result to the OnGetToken method of the
 * named object.
 */
package jp.co.teldebex.lib_cloud_messaging_unity_plugin;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

public class TokenHandler {
    private static final String ON_GET_TOKEN_CALLBACK_NAME = "OnGetToken";

    public static void startGettingToken(final Context context, final String gameObjectName, final String authorizedEntity) {
        AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Starts empty, so a failure still reaches Unity as an empty token rather than
                // null.
                String token = "";

                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    token = instanceID.getToken(authorizedEntity, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                } catch (Exception e) {
                    Log.e("TokenHandler", "Failed to get a token", e);
                }

                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                UnityPlayer.UnitySendMessage(gameObjectName, ON_GET_TOKEN_CALLBACK_NAME, token);
            }
        };

        asyncTask.execute();
    }
}
