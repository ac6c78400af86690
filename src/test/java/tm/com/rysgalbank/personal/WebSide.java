/*
 * Calls are posted as JSON to the androidBridge JavaScript interface, and answers are read back
 * from the last script the bridge evaluated in the WebView, matched by callbackId. Constructing it
 * starts MainActivity, and send, answer and call then go through that activity's bridge.
 */
package tm.com.rysgalbank.personal;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app under Robolectric and talks to its bridge the way native-bridge.js does. */
public class WebSide {

    /**
     * Static, so callback ids stay unique across instances within one JVM, which lets answer match
     * on the id alone.
     */
    private static int lastCallbackId;

    public final MainActivity activity;

    public WebSide() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        // Set before the activity is built, so the bridge finds a WebView package when it starts.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call as the web side does and returns its callbackId. */
    public String send(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the answer the WebView receives for callbackId: {success, data} or {success, error}. */
    public JSONObject answer(String callbackId) throws Exception {
        for (int i = 0; i < 500; i++) {
            // Idles the main looper so posted plugin work runs, polling up to 500 times at 10 ms.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView()).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so each answer must be read before
            // another script replaces it.
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // The JSON argument is cut from between the first '(' and the last ')' of the call
                // script.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for call " + callbackId);
    }

    public JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(send(pluginId, methodName, options));
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }
}
