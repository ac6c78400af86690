/*
 * Stores received push data in a private shared-preferences file, one JSON object per key, and
 * reads the push confirmation endpoint from the PushNotifications plugin configuration.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.CapConfig;

import org.json.JSONObject;

import java.util.Map;

public class PushHistoryHandler {

    private static final String PUSH_HISTORY_SHARED_PREFERENCES = "PushHistorySharedPreferences";
    private static final String PLUGIN_ID = "PushNotifications";
    private static final String ENDPOINT = "endpoint";

    public static void savePushToSharedPreferences(String key, Map<String, String> data, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PUSH_HISTORY_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(key, new JSONObject(data).toString());
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // entry, so a read straight after the write sees it.
        editor.apply();
    }

    public static String getEndpoint(Context context) {
        return CapConfig.loadDefault(context).getPluginConfiguration(PLUGIN_ID).getString(ENDPOINT);
    }
}
