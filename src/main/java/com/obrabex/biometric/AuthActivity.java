/*
 * Shows a biometric prompt built from the texts in its starting intent, and finishes at the first
 * callback, returning the outcome to the caller as extras. Every outcome (success, error or one
 * failed attempt) finishes with RESULT_OK. Callers must therefore read the result extra, not the
 * result code, to tell the outcomes apart.
 */
package com.obrabex.biometric;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

public class AuthActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String negativeButtonText = intent.getStringExtra("negativeButtonText");

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(intent.getStringExtra("title"))
                .setSubtitle(intent.getStringExtra("subtitle"))
                .setDescription(intent.getStringExtra("description"))
                .setNegativeButtonText(negativeButtonText != null ? negativeButtonText : "Cancel")
                .build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Errors include the user cancelling or pressing the negative button, and the
                // platform's error code is passed through.
                finishActivity("error", errorCode);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                finishActivity("success", 0);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // The prompt would normally keep listening after one rejected attempt, but
                // finishing here turns a single mismatch into the final answer.
                finishActivity("failed", 0);
            }
        });

        biometricPrompt.authenticate(promptInfo);
    }

    private void finishActivity(String result, int errorCode) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        // The code is sent as a string, and success and failed always send "0".
        intent.putExtra("errorCode", String.valueOf(errorCode));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
