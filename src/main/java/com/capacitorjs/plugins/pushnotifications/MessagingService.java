/*
 * Handles Firebase Cloud Messaging callbacks for the app. Every incoming message first goes to
 * PushNotificationsPlugin. Data-only messages then go further: their payload is saved through
 * PushHistoryHandler under an id-based key, a POST is sent to a stored endpoint with the id
 * appended, and a local notification is built from the data's title and body. New registration
 * tokens are passed to the plugin. Exceptions in these steps are caught and logged rather than
 * thrown.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebasePlugin";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The plugin receives every message, including ones with a notification block, before the
        // filtering below.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
        try {
            // Messages that carry a notification payload stop here, so saving, the POST and the
            // local notification happen only for data-only messages.
            if (remoteMessage.getNotification() != null) {
                return;
            }
            String body = "";
            String id = null;
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                // body is null when the key is absent; TextUtils.isEmpty below treats null as
                // empty.
                body = data.get("body");
                // An explicit id in the data takes priority over the Firebase message id; for
                // example, data id "42" is saved under push_event_id_42.
                if (data.containsKey("id")) {
                    id = data.get("id");
                } else if (remoteMessage.getMessageId() != null) {
                    id = remoteMessage.getMessageId();
                }
                if (id != null) {
                    PushHistoryHandler.savePushToSharedPreferences(String.format("%s%s", "push_event_id_", id), data, getApplicationContext());
                }
            }
            // An id that is present but empty is still saved above, but it skips the POST.
            if (!TextUtils.isEmpty(id)) {
                String endpoint = PushHistoryHandler.getEndpoint(getApplicationContext());
                if (endpoint != null && !endpoint.isEmpty()) {
                    // The id is appended with no separator, so an endpoint ending in "/" plus id
                    // "42" posts to ".../42".
                    performPostCall(endpoint + id);
                }
            }
            if (!TextUtils.isEmpty(body)) {
                fireNotification(remoteMessage);
            }
        } catch(Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each refreshed token is passed to the plugin.
        PushNotificationsPlugin.onNewToken(token);
    }

    public void fireNotification(RemoteMessage remoteMessage) {
        try {
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                // Reuses the app's launch intent, but clears its package, sets its data to
                // pushHistory and sets its action to ACTION_VIEW; a missing launch intent throws
                // and is caught below.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName()).setPackage(null).setData(Uri.parse("pushHistory")).setAction(Intent.ACTION_VIEW).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            );

                PendingIntent pendingIntent;
                // From Android 12 on, a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is used there; older versions get a one-shot mutable intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(
                            this, 0, intent, PendingIntent.FLAG_IMMUTABLE
                    );
            } else {
                    pendingIntent = PendingIntent.getActivity(
                            this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE
                    );
            }
                String msgBody = data.get("body");
                String msgTitle = data.get("title");

                // On Android 8 and later, the PushDefaultForeground channel must already exist or
                // nothing is shown; the icon is looked up by name, and getIdentifier returns 0
                // when no ic_notification drawable exists.
                NotificationCompat.Builder notificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), "PushDefaultForeground")
                                .setSmallIcon(getApplicationContext().getResources().getIdentifier("ic_notification", "drawable", getApplicationContext().getPackageName()))
                                .setContentTitle(msgTitle)
                                .setContentText(msgBody)
                                .setColor(Color.parseColor("#084E98"))
                                .setContentIntent(pendingIntent)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

                NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Notification id 0 is fixed, so each new notification replaces the previous one
                // instead of stacking.
                notificationManager.notify(0, notificationBuilder.build());
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }


    public void performPostCall(String requestURL) {
        URL url;
        HttpURLConnection conn = null;
        String response = "";
        try {
            url = new URL(requestURL);

            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            // Both the read and connect timeouts are 15000 ms, that is 15 seconds each.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");


            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // Nothing is written to the stream, so the POST goes out with an empty body.
            writer.flush();
            writer.close();
            os.close();
            int responseCode=conn.getResponseCode();

            // Only a 200 response is read, with its lines joined without newlines; any other code
            // leaves response empty.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=br.readLine()) != null) {
                    response+=line;
                }
                br.close();
            }
        }
        catch(MalformedURLException e) {
            Log.d(TAG, "___________response_err = "+e.getMessage());
        }
        catch (IOException err) {
            Log.d(TAG, "___________response_err = "+err.getMessage());
        }
        catch (Exception ignored) {
            Log.d(TAG, "___________response_err = "+ignored.getMessage());
        }
        finally {
            // Runs whether the request succeeded or threw, so the connection is released in both
            // cases.
            if (conn != null) conn.disconnect();
        }
        // Logs an empty string after any failure or non-200 reply.
        Log.d(TAG, "response = "+response);
    }
}
