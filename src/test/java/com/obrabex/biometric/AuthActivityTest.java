/*
 * Launches AuthActivity with every text extra set and reads the shown prompt back through
 * Robolectric's BiometricPrompt shadow. It then cancels the session and checks the result the
 * activity returns. The test reads the platform prompt, so it relies on the androidx prompt
 * handing off to android.hardware.biometrics.BiometricPrompt at the SDK level Robolectric runs.
 */
package com.obrabex.biometric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {

    @Test
    public void showsTheGivenTextsAndAnswersACancelAsError() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)
                .putExtra("title", "Log in")
                .putExtra("subtitle", "Security")
                .putExtra("description", "Touch the sensor")
                .putExtra("negativeButtonText", "Use PIN");
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();

        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Log in", prompt.getTitle());
        assertEquals("Security", prompt.getSubtitle());
        assertEquals("Touch the sensor", prompt.getDescription());
        assertEquals("Use PIN", prompt.getNegativeButtonText());

        // The cancel reaches the callback as an error on the main executor. The main looper must
        // be idled before the activity has a result.
        ShadowBiometricPrompt.cancelCurrentSession();
        shadowOf(Looper.getMainLooper()).idle();

        // Even a cancel ends with RESULT_OK. Only the result extra marks it as an error, and the
        // code comes back as a decimal string.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("error", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertEquals(String.valueOf(BiometricPrompt.BIOMETRIC_ERROR_CANCELED), shadowOf(activity).getResultIntent().getStringExtra("errorCode"));
    }
}
