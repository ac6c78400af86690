/*
 * Drives MessagingService under Robolectric against a local HTTP server bound to the host and port
 * of the configured endpoint. Each test feeds a RemoteMessage to onMessageReceived and checks the
 * four places it can land: the web listener, the push-history preferences, a POST to the endpoint
 * and the system notification. The server records only the method and path, and answers 200 with
 * no body, so the tests prove that the call is made, not what it carries.
 */
package com.capacitorjs.plugins.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tm.com.rysgalbank.personal.R;
import tm.com.rysgalbank.personal.WebSide;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    /**
     * The server's handler thread adds entries while the test thread reads them, hence the
     * thread-safe list.
     */
    private final List<String> confirmations = new CopyOnWriteArrayList<>();
    private WebSide web;
    private HttpServer bankServer;
    private MessagingService service;
    private String endpointPath;

    @Before
    public void startAppAndBankServer() throws Exception {
        web = new WebSide();
        // The server must bind where the configured URL points. getPort gives -1 for a URL without
        // an explicit port, and InetSocketAddress rejects that value.
        URL endpoint = new URL(PushHistoryHandler.getEndpoint(web.activity));
        endpointPath = endpoint.getPath();
        bankServer = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
        bankServer.createContext("/", exchange -> {
            confirmations.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
            // A length of -1 means no response body, and closing the exchange ends the request so
            // the service's call returns.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        bankServer.start();
        // create() runs onCreate as the system would, before the tests call onMessageReceived
        // directly.
        service = Robolectric.buildService(MessagingService.class).create().get();
    }

    @After
    public void stopBankServer() {
        bankServer.stop(0);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) web.activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private SharedPreferences pushHistory() {
        return web.activity.getSharedPreferences("PushHistorySharedPreferences", Context.MODE_PRIVATE);
    }

    @Test
    public void dataMessageReachesWebSideHistoryBankAndNotification() throws Exception {
        // The listener is registered first, and its events are answered under the returned
        // callbackId.
        String listener = web.send("PushNotifications", "addListener", "{eventName: 'pushNotificationReceived'}");
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("id", "7").addData("title", "Transfer").addData("body", "100 TMT received").build());

        // The event nests the message: data holds the event object, whose own data holds the
        // message's key-value pairs.
        assertEquals("100 TMT received", web.answer(listener).getJSONObject("data").getJSONObject("data").getString("body"));
        // History keys are push_event_id_ followed by the message id, and each value is the JSON
        // of all the data pairs.
        assertEquals("Transfer", new JSONObject(pushHistory().getString("push_event_id_7", "{}")).getString("title"));
        // The id is appended directly to the endpoint path. For example, a path /push/ and id 7
        // give POST /push/7.
        assertEquals(List.of("POST " + endpointPath + "7"), confirmations);

        Notification notification = notifications().get(0);
        assertEquals("Transfer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("100 TMT received", notification.extras.getString(Notification.EXTRA_TEXT));
        // ARGB value: fully opaque, with RGB 084E98.
        assertEquals(0xFF084E98, notification.color);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // Reads the intent saved inside the notification's PendingIntent, whose data string is
        // pushHistory.
        assertEquals("pushHistory", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void onlyMessagesWithDataBodyAreNotified() throws Exception {
        // A data message without a body is still saved and confirmed but raises no notification.
        service.onMessageReceived(new RemoteMessage.Builder("app").addData("id", "8").addData("title", "Silent").build());
        assertTrue(pushHistory().contains("push_event_id_8"));
        assertEquals(List.of("POST " + endpointPath + "8"), confirmations);
        assertTrue(notifications().isEmpty());

        Bundle withNotification = new Bundle();
        // gcm.n.e set to 1 makes Firebase treat the bundle as carrying a notification part, titled
        // by gcm.n.title.
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "Shown by the system");
        withNotification.putString("id", "9");
        withNotification.putString("body", "text");
        service.onMessageReceived(new RemoteMessage(withNotification));
        // Messages with a notification part are left to the system. There is no history entry, no
        // second POST and no notification from the service, even though the bundle has an id and a
        // body.
        assertNull(pushHistory().getString("push_event_id_9", null));
        assertEquals(1, confirmations.size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void newTokenReachesWebSide() throws Exception {
        String listener = web.send("PushNotifications", "addListener", "{eventName: 'registration'}");
        service.onNewToken("t");

        // The token arrives wrapped as value in the registration event's data.
        assertEquals("{\"value\":\"t\"}", web.answer(listener).getJSONObject("data").toString());
    }
}
