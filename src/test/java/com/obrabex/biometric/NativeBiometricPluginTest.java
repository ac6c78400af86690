/*
 * Exercises, straight through the bridge, the NativeBiometric calls that need no prompt. They
 * cover PIN storage and checks with a countdown of wrong tries, credentials stored under a key,
 * status, logout and device availability. The data and error helpers first assert success or
 * failure, so a call answering the other way fails with the whole answer in the message. Each test
 * starts a fresh app, and within a test each call reads what earlier calls stored.
 */
package com.obrabex.biometric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.io.File;

import tm.com.rysgalbank.personal.WebSide;

@RunWith(RobolectricTestRunner.class)
public class NativeBiometricPluginTest {

    private WebSide web;

    @Before
    public void startApp() {
        web = new WebSide();
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = web.call("NativeBiometric", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // optJSONObject gives null instead of throwing when the answer carries no data.
        return answer.optJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject answer = web.call("NativeBiometric", method, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private void storePinAndCredentials() throws Exception {
        assertTrue(data("setPinCode", "{pin: '1234', pinRemains: 3}").getBoolean("isSave"));
        // The key is the PIN just set, and later reads must pass the same key.
        data("setCredentials", "{username: 'anna', password: 'secret', key: '1234'}");
    }

    @Test
    public void pinCodeAuthenticatesAndCountsDownWrongPins() throws Exception {
        assertTrue(data("setPinCode", "{pin: '1234', pinRemains: 3}").getBoolean("isSave"));
        // Saving the PIN writes ss/test.ss under the app's files directory, and logout is later
        // checked to delete it.
        assertTrue(new File(web.activity.getFilesDir(), "ss/test.ss").exists());

        // A right PIN reports the full count, and each wrong one lowers it by one: 3, then 2, then
        // 1.
        assertEquals("{\"isAuth\":true,\"pinRemains\":3}", data("authentication", "{pin: '1234'}").toString());
        assertEquals("{\"isAuth\":false,\"pinRemains\":2}", data("authentication", "{pin: '0000'}").toString());
        assertEquals("{\"isAuth\":false,\"pinRemains\":1}", data("authentication", "{pin: '0000'}").toString());

        // The options omit pinRemains, yet a right PIN afterwards reports 3 again.
        assertTrue(data("setPinCode", "{pin: '5678'}").getBoolean("isSave"));
        assertEquals("{\"isAuth\":true,\"pinRemains\":3}", data("authentication", "{pin: '5678'}").toString());
    }

    @Test
    public void credentialsComeBackWithTheirKey() throws Exception {
        // Before anything is saved, the lookup fails instead of returning empty fields.
        assertEquals("No credentials found", error("getCredentials", "{key: '1234'}"));
        storePinAndCredentials();

        JSONObject credentials = data("getCredentials", "{key: '1234'}");
        assertEquals("anna", credentials.getString("username"));
        assertEquals("secret", credentials.getString("password"));
        assertEquals("1234", credentials.getString("pin"));

        // Each case has its own message: a missing password is rejected on save, and a missing key
        // and a wrong key are rejected on read.
        assertEquals("Missing properties", error("setCredentials", "{username: 'anna', key: '1234'}"));
        assertEquals("No key to encript", error("getCredentials", "{}"));
        assertEquals("Failed to get credentials", error("getCredentials", "{key: '0000'}"));
    }

    @Test
    public void settingTheSamePinAgainKeepsCredentialsReadable() throws Exception {
        storePinAndCredentials();
        // Saving the same PIN again must leave the stored credentials readable under that key.
        data("setPinCode", "{pin: '1234', pinRemains: 3}");

        assertEquals("anna", data("getCredentials", "{key: '1234'}").getString("username"));
    }

    @Test
    public void statusFollowsAuthenticationAndLogoutClearsAll() throws Exception {
        storePinAndCredentials();
        data("authentication", "{pin: '1234'}");
        // isAuth turns true only after a right PIN, and biometricIsActive stays false without
        // setBiometric.
        assertEquals("{\"biometricIsActive\":false,\"isAuth\":true}", data("getStatus", "{}").toString());

        // removeBiometric answers with the resulting state even when biometrics were never turned
        // on.
        assertEquals("{\"biometricIsActive\":false}", data("removeBiometric", "{}").toString());

        // logout clears the credentials, the auth flag, the PIN file and every entry in the
        // plugin's preferences.
        data("logout", "{}");
        assertEquals("No credentials found", error("getCredentials", "{key: '1234'}"));
        assertEquals("{\"biometricIsActive\":false,\"isAuth\":false}", data("getStatus", "{}").toString());
        assertFalse(new File(web.activity.getFilesDir(), "ss/test.ss").exists());
        assertTrue(web.activity.getSharedPreferences("NativeBiometricSharedPreferences", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void isAvailableFollowsTheDevice() throws Exception {
        ShadowBiometricManager biometricManager = Shadow.extract(web.activity.getSystemService(BiometricManager.class));
        biometricManager.setCanAuthenticate(false);
        // When the manager refuses, the answer is unavailable with biometryType 0.
        assertEquals("{\"isAvailable\":false,\"biometryType\":0}", data("isAvailable", "{}").toString());

        biometricManager.setCanAuthenticate(true);
        shadowOf(web.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        // Face alone gives type 4, and adding fingerprint changes the answer to 3.
        assertEquals("{\"isAvailable\":true,\"biometryType\":4}", data("isAvailable", "{}").toString());

        shadowOf(web.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        assertEquals(3, data("isAvailable", "{}").getInt("biometryType"));
    }
}
