/*
 * Runs end to end the NativeBiometric calls that open AuthActivity. The activity the plugin starts
 * for a result is taken from the main activity's shadow, built from that intent, and driven by a
 * scripted device answer; its result is then fed back to the plugin. Setup installs the in-memory
 * AndroidKeyStore provider, reports biometrics as available, and stores a PIN and credentials, so
 * setBiometric and biometricAuthentication have something to unlock.
 */
package com.obrabex.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;
import tm.com.rysgalbank.personal.WebSide;

@RunWith(RobolectricTestRunner.class)
public class BiometricLoginTest {

    private WebSide web;

    @Before
    public void startAppWithPinAndCredentials() throws Exception {
        // Security.addProvider does nothing when a provider with that name is already installed,
        // so any existing AndroidKeyStore is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        web = new WebSide();
        ((ShadowBiometricManager) Shadow.extract(web.activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        web.call("NativeBiometric", "setPinCode", "{pin: '1234', pinRemains: 3}");
        web.call("NativeBiometric", "setCredentials", "{username: 'anna', password: 'secret', key: '1234'}");
    }

    /** Sends the call, runs the AuthActivity it starts, lets the device answer the prompt, and hands the result back. */
    private JSONObject withPrompt(String method, String options, Runnable device) throws Exception {
        String callbackId = web.send("NativeBiometric", method, options);
        ShadowActivity main = shadowOf(web.activity);
        ShadowActivity.IntentForResult request = null;
        // The plugin starts the activity after the call is posted, so the loop idles the main
        // looper and polls up to 500 times at 10 ms, about five seconds in all.
        for (int i = 0; request == null && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = main.getNextStartedActivityForResult();
            Thread.sleep(10);
        }
        assertEquals(AuthActivity.class.getName(), request.intent.getComponent().getClassName());

        // setup() creates and resumes the activity, which shows the prompt, so device acts on a
        // live session.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request.intent).setup().get();
        device.run();
        // Idling delivers the prompt callback, which sets the result and finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(auth.isFinishing());
        // Hands the result back as the system would, so the main activity routes it to the waiting
        // plugin call.
        main.receiveResult(request.intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        return web.answer(callbackId);
    }

    @Test
    public void setBiometricKeepsThePinForBiometricLogin() throws Exception {
        // The prompt shown when enabling biometrics takes its title from the options.
        JSONObject answer = withPrompt("setBiometric", "{pin: '1234', title: 'Turn on'}", () -> {
            assertEquals("Turn on", ShadowBiometricPrompt.getCurrentPrompt().getTitle());
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        });
        assertEquals("{\"biometricIsActive\":true}", answer.getJSONObject("data").toString());

        shadowOf(web.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        assertEquals(true, web.call("NativeBiometric", "getStatus", "{}").getJSONObject("data").getBoolean("biometricIsActive"));

        answer = withPrompt("biometricAuthentication", "{title: 'Log in'}", ShadowBiometricPrompt::authenticateCurrentSessionSuccessfully);
        // A biometric login returns the stored credentials together with the PIN kept by
        // setBiometric.
        assertEquals("{\"username\":\"anna\",\"password\":\"secret\",\"pin\":\"1234\"}", answer.getJSONObject("data").toString());
    }

    @Test
    public void promptErrorsAndFailuresReject() throws Exception {
        JSONObject answer = withPrompt("setBiometric", "{pin: '1234'}",
                () -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Locked"));
        // The rejection carries AuthActivity's result extra, here error, not the platform message
        // Locked.
        assertEquals("Verification error: error", answer.getJSONObject("error").getString("message"));

        answer = withPrompt("biometricAuthentication", "{}", ShadowBiometricPrompt::failCurrentSessionOnce);
        // One failed attempt already ends the call, because AuthActivity finishes on the first
        // failure.
        assertEquals("Verification failed", answer.getJSONObject("error").getString("message"));
    }
}
