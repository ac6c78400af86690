/*
 * Smoke test that the main activity starts a Capacitor bridge with both plugins registered, and
 * that a web call reaches NativeBiometric and comes back as a success.
 */
package tm.com.rysgalbank.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsBridgeWithPluginsAndAnswersWebCalls() throws Exception {
        WebSide web = new WebSide();

        assertNotNull(web.activity.getBridge().getPlugin("NativeBiometric"));
        assertNotNull(web.activity.getBridge().getPlugin("PushNotifications"));

        JSONObject answer = web.call("NativeBiometric", "getStatus", "{}");
        assertEquals(true, answer.getBoolean("success"));
        // A fresh install reports neither biometrics nor a login.
        assertEquals("{\"biometricIsActive\":false,\"isAuth\":false}", answer.getJSONObject("data").toString());
    }
}
