/*
 * Keeps a username and password encrypted under a key derived from a user PIN, and lets either the
 * PIN or a biometric prompt unlock them from JavaScript through Capacitor. setPinCode derives an
 * AES key from the PIN with PBKDF2 and a stored salt, writes random check data encrypted into a
 * file and keeps the same data in preferences; authentication re-derives the key, compares the two
 * and counts down remaining attempts. setCredentials and getCredentials encrypt and decrypt the
 * credentials with that same PIN-derived key. setBiometric creates an authentication-bound RSA key
 * pair, shows AuthActivity and on success stores the PIN encrypted with it; biometricAuthActivity
 * later decrypts that PIN after a successful prompt and returns the credentials. State is shared
 * across calls through several SharedPreferences files, one keystore entry and the check file, so
 * setPinCode must run before the other PIN operations can find a salt.
 */
package com.obrabex.biometric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.biometric.BiometricManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;

@CapacitorPlugin(name = "NativeBiometric")
public class NativeBiometricPlugin extends Plugin {

    /**
     * Preferences file holding the encrypted username and password; logout clears it and getStatus
     * reads it only to test that both values exist.
     */
    private static final String CREDENTIALS_SHARED_PREFERENCES = "NativeBiometricCredentialsSharedPreferences";
    /**
     * Alias of the RSA key pair in the Android keystore; generateAuthKey replaces it, the
     * setPinCode callback encrypts with its public key and biometricAuthActivity decrypts with its
     * private key.
     */
    private static final String NATIVE_BIOMETRIC_KEY_STORE = "NativeBiometricKeyStore";
    /**
     * Preferences file behind getSharedPreferences(), holding the salt, the PIN check data and
     * both attempt counters.
     */
    private static final String NATIVE_BIOMETRIC_SHARED_PREFERENCES = "NativeBiometricSharedPreferences";
    private static final String NATIVE_BIOMETRIC_PIN_DATA = "NativeBiometricPinData";
    /**
     * Attempt limit configured by setPinCode; the current count is reset to this value after a
     * correct PIN or a successful getCredentials.
     */
    private static final String NATIVE_BIOMETRIC_PIN_REMAINS_FULL = "NativeBiometricPinRemainsFull";
    /**
     * Remaining attempts; authentication seeds it from the full count when absent and lowers it by
     * one per failure.
     */
    private static final String NATIVE_BIOMETRIC_PIN_REMAINS_CURRENT = "NativeBiometricPinRemainsCurrent";
    /**
     * Name of the preferences file with the isAuth and biometricIsActive flags, written by
     * ChangeStatus and read by getNativeBiometricStatus.
     */
    private static final String STATUS = "NativeBiometricStatus";

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Used on API 23 and later; encryptString prefixes each value with its own random nonce.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * Used below API 23 through the BC provider, with no nonce stored alongside the ciphertext.
     */
    private static final String AES_MODE = "AES/ECB/PKCS7Padding";
    /**
     * Preference key for the Base64 salt, read back by getStoredSalt.
     */
    private static final String SALT_STORE = ANDROID_KEY_STORE + "_salt";
    /**
     * Nonce used by decryptGcm for stored values that do not begin with their own nonce; its
     * length matches GCM_IV_LENGTH.
     */
    private static final byte[] FIXED_IV = new byte[12];
    private static final int GCM_IV_LENGTH = 12;

    /**
     * Recreated at the start of isAvailable and showAuthenticationScreen, so it carries no state
     * between calls.
     */
    private BiometricManager biometricManager;

    /**
     * Codes returned as biometryType by isAvailable; getStatus compares against NONE to decide
     * whether any feature exists.
     */
    private static final int NONE                     = 0;
    private static final int FINGERPRINT              = 0b11;
    private static final int FACE_AUTHENTICATION      = 0b100;
    private static final int IRIS_AUTHENTICATION      = 0b101;


    /**
     * Checks features in a fixed order and returns the first one present, so a device with both
     * fingerprint and face hardware reports FINGERPRINT, which is 3.
     */
    private int getAvailableFeature() {
        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return FINGERPRINT;
        } else if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_FACE)) {
            return FACE_AUTHENTICATION;
        } else if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_IRIS)) {
            return IRIS_AUTHENTICATION;
        } else {
            return NONE;
        }
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        final JSObject ret = new JSObject();
        biometricManager = BiometricManager.from(getContext());

        // isAvailable follows what BiometricManager reports while biometryType follows only
        // declared hardware, so the two can disagree, for example when the hardware exists but
        // nothing is enrolled.
        if (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
            ret.put("isAvailable", false);
        } else {
            ret.put("isAvailable", true);
        }

        ret.put("biometryType", getAvailableFeature());

        call.resolve(ret);
    }

    @PluginMethod
    public void biometricAuthentication(PluginCall call) {
        // The callback name selects which @ActivityCallback method receives the prompt result;
        // this one leads to recovering the stored PIN and then the credentials.
        this.showAuthenticationScreen(call, "biometricAuthActivity");
    }

    public void showAuthenticationScreen(PluginCall call, String callBackMethod) {
        biometricManager = BiometricManager.from(getContext());

        if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            // Get params
            Intent fingerprintAuthIntent = new Intent(getContext(), AuthActivity.class);

            // The title always has a value, defaulting to Authenticate; the other extras are
            // copied only when the caller supplied them.
            fingerprintAuthIntent.putExtra("title", call.getString("title", "Authenticate"));
            if (call.hasOption("isAuth")) {
                fingerprintAuthIntent.putExtra("isAuth", call.getString("isAuth"));
            }
            if (call.hasOption("subtitle")) {
                fingerprintAuthIntent.putExtra("subtitle", call.getString("subtitle"));
            }
            if (call.hasOption("description")) {
                fingerprintAuthIntent.putExtra("description", call.getString("description"));
            }
            if (call.hasOption("negativeButtonText")) {
                fingerprintAuthIntent.putExtra("negativeButtonText", call.getString("negativeButtonText"));
            }

            // Keeps the call alive so the activity callback can resolve or reject it after the
            // prompt returns.
            saveCall(call);
            startActivityForResult(call, fingerprintAuthIntent, callBackMethod);
        } else {
            call.reject("Verification error", String.valueOf(biometricManager.canAuthenticate()));
        }
    }

    @PluginMethod
    public void setCredentials(PluginCall call) {
        // All three are required; key is the PIN whose derived AES key encrypts both values.
        String username = call.getString("username", null);
        String password = call.getString("password", null);
        String key = call.getString("key", null);

        if (username != null && password != null && key != null) {
            SharedPreferences.Editor sharedPreferencesEditor = getContext().getSharedPreferences(CREDENTIALS_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();

            try {
                // encryptString reads the salt stored by setPinCode, so credentials can only be
                // saved after a PIN has been set and must be read back with the same PIN.
                sharedPreferencesEditor.putString("username", encryptString(username, key));
                sharedPreferencesEditor.putString("password", encryptString(password, key));
                // Both encrypted values are committed in one edit before the call resolves.
                sharedPreferencesEditor.apply();
                call.resolve();
            } catch (GeneralSecurityException e) {
                call.reject("Failed to save credentials", e);
                e.printStackTrace();
            } catch (IOException e) {
                call.reject("Failed to save credentials", e);
                e.printStackTrace();
            }  catch (Exception e) {
                call.reject("Failed to save credentials", e);
                e.printStackTrace();
            }
        } else {
            call.reject("Missing properties");
        }
    }

    @PluginMethod
    public void getCredentials(PluginCall call) {
        // A missing key reaches userCredentials as null and is rejected there.
        String key = call.getString("key", null);
        this.userCredentials(call, key);
    }

    /**
     * Decrypts both stored values with the key derived from the given PIN and returns them
     * together with the PIN; shared by getCredentials and by the biometric callback, which passes
     * the PIN it recovered from the keystore.
     */
    public void userCredentials(PluginCall call, String key) {
        SharedPreferences encryptedSharedPrefs = getContext().getSharedPreferences(CREDENTIALS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String username = encryptedSharedPrefs.getString("username", null);
        String password = encryptedSharedPrefs.getString("password", null);

        if (key != null) {
            if (username != null && password != null) {
                try {
                    JSObject ret = new JSObject();
                    // A wrong PIN makes decryption throw, which lands in the generic catch and
                    // rejects the call.
                    ret.put("username", decryptString(username, key));
                    ret.put("password", decryptString(password, key));
                    ret.put("pin", key);
                    call.resolve(ret);
                    // Successful decryption counts as a correct PIN, so remaining attempts are
                    // reset to the configured limit, for example current 2 with limit 5 becomes 5.
                    Integer pinRemainsFull = getSharedPreferences().getInt(NATIVE_BIOMETRIC_PIN_REMAINS_FULL, 0);
                    getSharedPreferences().edit().putInt(NATIVE_BIOMETRIC_PIN_REMAINS_CURRENT, pinRemainsFull).apply();
                } catch (GeneralSecurityException e) {
                    call.reject("Failed to get credentials", e);
                } catch (IOException e) {
                    call.reject("Failed to get credentials", e);
                } catch (Exception e) {
                    call.reject("Failed to get credentials", e);
                    e.printStackTrace();
                }
            } else {
                call.reject("No credentials found");
            }
        } else {
            call.reject("No key to encript");
        }
    }

    // Get status is auth & is biometric active
    @PluginMethod
    public void getStatus(PluginCall call) {
        final JSObject ret = new JSObject();
        Status status = getNativeBiometricStatus();

        // biometricIsActive from the status preferences is reported only when the device declares
        // a fingerprint, face or iris feature.
        if (getAvailableFeature() != NONE) {
            ret.put("biometricIsActive", status.biometricIsActive);
        } else {
            ret.put("biometricIsActive", false);
        }

        SharedPreferences encryptedSharedPrefs = getContext().getSharedPreferences(CREDENTIALS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String username = encryptedSharedPrefs.getString("username", null);
        String password = encryptedSharedPrefs.getString("password", null);

        // isAuth from the status preferences is reported only while both encrypted credentials
        // exist.
        if (username != null && password != null) {
            ret.put("isAuth", status.isAuth );
        } else {
            ret.put("isAuth", false);
        }

        call.resolve(ret);
    }

    @ActivityCallback
    private void biometricAuthActivity(PluginCall call, ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            if (data.hasExtra("result")) {
                // failed and error reject with the activity's errorCode; any other value is
                // rejected the same way through default.
                switch (data.getStringExtra("result")) {
                    case "failed":
                        call.reject("Verification failed", data.getStringExtra("errorCode"));
                        break;
                    case "error":
                        call.reject("Verification error: " + data.getStringExtra("result"), data.getStringExtra("errorCode"));
                        break;
                    case "success":

                        try {
                            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                            keyStore.load(null);

                            // Private key of the pair created by generateAuthKey; it requires user
                            // authentication, which the prompt just completed supplies for the
                            // one-second window set at key creation.
                            Key key = keyStore.getKey(NATIVE_BIOMETRIC_KEY_STORE, null);
                            SharedPreferences sharedPreferences = getContext().getSharedPreferences("BIOMETRIC_SECURE_DATA", Context.MODE_PRIVATE);

                            // Holds the PIN encrypted by the setPinCode callback, Base64 encoded.
                            String pinData = sharedPreferences.getString("pin", null);
                            byte[] encrypt = Base64.decode(pinData, Base64.DEFAULT);

                            String pin = null;
                            try {
                                byte[] data_decrypt;
                                // The API 23 branch uses the same OAEP padding family the
                                // setPinCode callback used to encrypt the PIN.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    Cipher inputCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                                    inputCipher.init(Cipher.DECRYPT_MODE, key);
                                    data_decrypt = inputCipher.doFinal(encrypt);
                                    pin = new String(data_decrypt, "UTF-8");
                                } else {
                                    Cipher cipher = Cipher.getInstance(AES_MODE, "BC");
                                    cipher.init(Cipher.DECRYPT_MODE, key);
                                    data_decrypt = cipher.doFinal(encrypt);
                                    pin = new String(data_decrypt, "UTF-8");
                                }
                            } catch (Exception e) {
                                // Any decryption failure is rethrown so the outer catch rejects
                                // with the AuthActivity error code.
                                throw new Exception("encryptString");
                            }

                            // The recovered PIN is then used exactly like a PIN passed to
                            // getCredentials, including resetting the attempt counter on success.
                            this.userCredentials(call, pin);
                            break;
                        }  catch (Exception e) {
                            call.reject("get data failed", data.getStringExtra("errorCode"));
                            break;
                        }
                    default:
                        call.reject("Verification error: " + data.getStringExtra("result"), data.getStringExtra("errorCode"));
                        break;
                }
            }
        }
    }

    @PluginMethod
    public void logout(PluginCall call) {
        // Removes credentials, status flags, the biometric-encrypted PIN, salt and counters, and
        // the PIN check file; the keystore key pair stays in place.
        getContext().getSharedPreferences(CREDENTIALS_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
        getContext().getSharedPreferences(STATUS, Context.MODE_PRIVATE).edit().clear().apply();
        getContext().getSharedPreferences("BIOMETRIC_SECURE_DATA", Context.MODE_PRIVATE).edit().clear().apply();
        getSharedPreferences().edit().clear().apply();
        getFile().delete();
        call.resolve();
    }

    // not use on PIN CODE
    // set pin if biometric auth
    @PluginMethod
    public void setBiometric(PluginCall call) {
        final JSObject ret = new JSObject();

        // Biometric unlock needs API 23; older devices resolve with biometricIsActive false
        // without touching the keystore. Newer devices get a fresh key pair replacing any previous
        // one before the prompt, and the call's pin option is later read by the setPinCode
        // callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.generateAuthKey();
            this.showAuthenticationScreen(call, "setPinCode");
        } else  {
            ret.put("biometricIsActive", false);
            call.resolve(ret);
        }
    }

    // not use on PIN CODE
    @PluginMethod
    public void removeBiometric(PluginCall call) {
        final JSObject ret = new JSObject();
        // Removes only the biometric-encrypted PIN; the keystore key stays, and the status keeps
        // isAuth true while switching biometricIsActive off.
        getContext().getSharedPreferences("BIOMETRIC_SECURE_DATA", Context.MODE_PRIVATE).edit().clear().apply();
        this.ChangeStatus(true, false);
        ret.put("biometricIsActive", false);
        call.resolve(ret);
    }

    // not use on PIN CODE
    @ActivityCallback
    private void setPinCode(PluginCall call, ActivityResult result) {
        final JSObject ret = new JSObject();
        // Read from the call saved by setBiometric; if absent, pin.getBytes throws and the call is
        // rejected as a verification failure.
        String pin = call.getString("pin", null);

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();

            if (data.hasExtra("result")) {
                switch (data.getStringExtra("result")) {
                    case "failed":
                        // Unlike biometricAuthActivity, this callback rejects with the fixed codes
                        // 10 or 0 instead of forwarding the AuthActivity error code.
                        call.reject("Verification failed", "10");
                        break;
                    case "error":
                        call.reject("Verification error: " + data.getStringExtra("result"), "0");
                        break;
                    case "success":

                        try {
                            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                            keyStore.load(null);

                            // Public half of the pair created by generateAuthKey, copied into a
                            // KeyFactory key from its X.509 encoding before use.
                            PublicKey certificateKey = keyStore.getCertificate(NATIVE_BIOMETRIC_KEY_STORE).getPublicKey();
                            PublicKey publicKey = KeyFactory.getInstance(certificateKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(certificateKey.getEncoded()));

                            // OAEP uses SHA-256 for the main digest and SHA-1 for MGF1;
                            // biometricAuthActivity decrypts with the named transformation, and
                            // both sides have to agree on these parameters for the PIN to decrypt.
                            OAEPParameterSpec oaepParams = new OAEPParameterSpec(
                                    "SHA-256",
                                    "MGF1",
                                    MGF1ParameterSpec.SHA1,
                                    PSource.PSpecified.DEFAULT
                            );

                            Cipher inputCipher;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                inputCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams);
                            }  else {
                                inputCipher = Cipher.getInstance(AES_MODE, "BC");
                                inputCipher.init(Cipher.ENCRYPT_MODE, certificateKey);
                            }

                            byte[] plaintext_bytes = pin.getBytes("UTF-8");
                            byte[] result_encrypt = inputCipher.doFinal(plaintext_bytes);

                            SharedPreferences.Editor editor = getContext().getSharedPreferences("BIOMETRIC_SECURE_DATA", Context.MODE_PRIVATE).edit();
                            // Replaces any previously stored biometric PIN; the setPinCode plugin
                            // method clears this entry whenever a new PIN is set.
                            editor.putString("pin", Base64.encodeToString(result_encrypt, Base64.DEFAULT));
                            editor.apply();

                            // Marks both authenticated and biometric unlock active, which
                            // getStatus then reports.
                            this.ChangeStatus(true, true);
                            ret.put("biometricIsActive", true);
                            call.resolve(ret);
                            break;
                        }  catch (Exception e) {
                            call.reject("Verification failed", "10");
                            break;
                        }
                    default:
                        call.reject("Verification error: " + data.getStringExtra("result"), "0");
                        break;
                }
            }
        }
    }

    // Method not use on PIN CODE
    private boolean generateAuthKey() {
        // Replaces the keystore entry with a new RSA key pair limited to OAEP padding and to use
        // shortly after user authentication. Failures while deleting are only printed, so a
        // missing entry is not an error; only generator errors return false.
        try {
            try {
                KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
                keyStore.load(null);
                keyStore.deleteEntry(NATIVE_BIOMETRIC_KEY_STORE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Generation Key Store
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);
            // API 30 and later state the one-second window and strong biometrics explicitly; older
            // versions set the same one-second validity through the earlier builder method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                kpg.initialize(new KeyGenParameterSpec.Builder(
                        NATIVE_BIOMETRIC_KEY_STORE,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationParameters(1, KeyProperties.AUTH_BIOMETRIC_STRONG)
                        .build());
            } else {
                kpg.initialize(new KeyGenParameterSpec.Builder(
                        NATIVE_BIOMETRIC_KEY_STORE,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationValidityDurationSeconds(1)
                        .build());
            }

            // Generating under the alias stores the pair in the keystore; the returned pair object
            // is not kept.
            kpg.generateKeyPair();

            return true;
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return false;
        }
    }


    // -------- [ PIN CODE ] ------------------------------------------------
    // -------- [ PIN CODE ] ------------------------------------------------
    // -------- [ PIN CODE ] ------------------------------------------------

    private String encryptString(final String plaintext, final String pin) throws Exception {
        Key key;
        Cipher cipher = null;
        byte[] iv = null;

        // The salt comes from setPinCode; the same PIN and salt always derive the same key, which
        // is what lets decryptString reverse this.
        byte[] salt = Base64.decode(getStoredSalt(), Base64.DEFAULT);

        try {
            key = this.getKeyFromPin(pin, salt);

            // On API 23 and later each call draws a fresh 12-byte nonce with a 128-bit tag; below
            // that the BC AES mode runs without a nonce.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                iv = new byte[GCM_IV_LENGTH];
                new SecureRandom().nextBytes(iv);
                cipher = Cipher.getInstance(TRANSFORMATION);
                GCMParameterSpec spec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            } else  {
                cipher = Cipher.getInstance(AES_MODE, "BC");
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
        } catch (Exception e) {
            // Key derivation and cipher setup failures share one generic message; failures in
            // doFinal below propagate as their own exceptions.
            throw new Exception("encryptString");
        }


        byte[] bytes = plaintext.getBytes("UTF-8");
        byte[] encrypted = cipher.doFinal(bytes);
        // Only the GCM path prepends the nonce: a 5-byte plaintext gives 12 nonce bytes, 5
        // ciphertext bytes and 16 tag bytes, 33 in all, before Base64.
        if (iv != null) {
            byte[] combined = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, combined, 0, iv.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            encrypted = combined;
        }
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Tries the current layout first, nonce in bytes 0 to 11 and ciphertext plus tag after it, so
     * a 33-byte value decrypts its last 21 bytes. A tag mismatch falls back to the whole buffer
     * under FIXED_IV; inputs of 12 bytes or fewer go straight there. A wrong key fails both
     * attempts and the fallback's exception reaches the caller, while other
     * GeneralSecurityExceptions from the first attempt are not caught.
     */
    private byte[] decryptGcm(byte[] bytes, Key key) throws GeneralSecurityException {
        if (bytes.length > GCM_IV_LENGTH) {
            try {
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, GCM_IV_LENGTH));
                return cipher.doFinal(bytes, GCM_IV_LENGTH, bytes.length - GCM_IV_LENGTH);
            } catch (AEADBadTagException e) {
                // values stored in the earlier layout carry no leading nonce
            }
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, FIXED_IV));
        return cipher.doFinal(bytes);
    }

    /**
     * Reverses encryptString with the stored salt; any failure inside, including a wrong PIN, is
     * rethrown as a plain Exception so callers reject with their own message.
     */
    private String decryptString(String encrypted, String pin) throws Exception {
        byte[] bytes = Base64.decode(encrypted, Base64.DEFAULT);
        Cipher cipher;

        byte[] salt = Base64.decode(getStoredSalt(), Base64.DEFAULT);

        try {
            Key key = this.getKeyFromPin(pin, salt);

            byte[] plaintext;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                plaintext = decryptGcm(bytes, key);
            } else  {
                cipher = Cipher.getInstance(AES_MODE, "BC");
                cipher.init(Cipher.DECRYPT_MODE, key);
                plaintext = cipher.doFinal(bytes);
            }

            return new String(plaintext, "UTF-8");
        } catch (Exception e) {
            throw new Exception("encryptString");
        }
    }


    @PluginMethod
    public void setPinCode(PluginCall call) {
        // A missing pin makes getKeyFromPin throw, which resolves with isSave false.
        String pin = call.getString("pin");
        // The attempt limit defaults to the stored limit, or 0 when none was ever set.
        Integer pinRemains = call.getInt("pinRemains", getSharedPreferences().getInt(NATIVE_BIOMETRIC_PIN_REMAINS_FULL, 0));

        String storedSalt = getStoredSalt();
        byte[] salt;
        // An existing salt is reused, so credentials already encrypted under the same PIN stay
        // readable; a salt is generated only when none is stored.
        if (storedSalt == null) {
            salt = this.generateSalt();
        } else {
            salt = Base64.decode(storedSalt, Base64.DEFAULT);
        }

        // generate data
        SecureRandom random = new SecureRandom();
        // 64 random bytes, Base64 encoded, serve as check data: kept in preferences and, encrypted
        // with the PIN key, in the file, so authentication recognises a right PIN by decrypting
        // the file to the same string.
        byte bytes[] = new byte[64];
        random.nextBytes(bytes);
        String data = Base64.encodeToString(bytes, Base64.DEFAULT);

        final JSObject ret = new JSObject();

        Key key = null;

        // Write in the file
        try {
            // The file is written before anything is committed to preferences, so on failure the
            // preferences keep their previous salt, check data and limit.
            key = this.getKeyFromPin(pin, salt);
            serialize(data, getFile(), key);
        } catch (Exception e) {
            ret.put("isSave", false);
            call.resolve(ret);
            return;
        }

        // Save in the store salt, pin data & remains pin
        getSharedPreferences()
            .edit()
            .putString(SALT_STORE, Base64.encodeToString(salt, Base64.DEFAULT))
            .putString(NATIVE_BIOMETRIC_PIN_DATA, data)
            .putInt(NATIVE_BIOMETRIC_PIN_REMAINS_FULL, pinRemains)
            .apply();

        ret.put("isSave", true);

        // Clear fingerprint data
        getContext().getSharedPreferences("BIOMETRIC_SECURE_DATA", Context.MODE_PRIVATE).edit().clear().apply();
        call.resolve(ret);
    }

    // Method only PIN CODE
    @PluginMethod
    public void authentication(PluginCall call) {
        // Derives the key from the given PIN, decrypts the check file and compares it with the
        // stored check data, ignoring leading and trailing whitespace.
        String pin = call.getString("pin");
        Integer pinRemains = 0;

        // if use pin to login
        if (getSharedPreferences().contains(NATIVE_BIOMETRIC_PIN_REMAINS_CURRENT)) {
            pinRemains = getSharedPreferences().getInt(NATIVE_BIOMETRIC_PIN_REMAINS_CURRENT, 0);
        } else {
            pinRemains = getSharedPreferences().getInt(NATIVE_BIOMETRIC_PIN_REMAINS_FULL, 0);
            getSharedPreferences().edit().putInt(NATIVE_BIOMETRIC_PIN_REMAINS_CURRENT, pinRemains).apply();
        }

        final JSObject ret = new JSObject();

        Key key = null;
        byte[] salt = null;

        String data = null;
        String fileData = null;

        try {
            salt = Base64.decode(getStoredSalt(), Base64.DEFAULT);
            key = this.getKeyFromPin(pin, salt);
            data = getSharedPreferences().getString(NATIVE_BIOMETRIC_PIN_DATA, null);
            fileData = (String) this.deserialize(getFile(), key);

            // A match restores the full limit and a mismatch lowers the count, for example 5
            // becomes 4; missing stored data counts as a mismatch.
            if (data != null && fileData.trim().equals(data.trim())) {
                pinRemains = getSharedPreferences().getInt(NATIVE_BIOMETRIC_PIN_REMAINS_FULL, 0);
                ret.put("isAuth", true);
                ret.put("pinRemains", pinRemains);
            } else {
                pinRemains--;
                ret.put("isAuth", false);
                ret.put("pinRemains", pinRemains);
            }

            this.ChangeStatus(true);

            getSharedPreferences()
                .edit()
                .putInt(NATIVE_BIOMETRIC_PIN_REMAINS_CURRENT, pinRemains)
                .apply();

            call.resolve(ret);
        } catch (Exception e) {
            // Reading the file with a wrong key normally throws, so most wrong PINs end here; any
            // exception costs one attempt, and nothing here stops the count going below zero.
            pinRemains--;

            getSharedPreferences()
                .edit()
                .putInt(NATIVE_BIOMETRIC_PIN_REMAINS_CURRENT, pinRemains)
                .apply();

            ret.put("isAuth", false);
            ret.put("pinRemains", pinRemains);
            call.resolve(ret);
        }
    }

    /**
     * Preferences file for salt, check data and counters; logout clears it.
     */
    private SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(NATIVE_BIOMETRIC_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    private String getStoredSalt() {
        SharedPreferences preferences = getSharedPreferences();

        // Null until setPinCode has stored a salt.
        return preferences.getString(SALT_STORE, null);
    }

    private byte [] generateSalt() {
        // Each new salt is 16 random bytes.
        byte [] salt = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt);

        return salt;
    }

    private Key getKeyFromPin(String password, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA1, 2000 iterations and a 256-bit result, giving the AES key for the
        // credentials and the check file.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 2000, 256);
        SecretKeyFactory f;

        try {
            f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            return f.generateSecret(spec);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new Exception("error getKeyFromPin");
        }
    }

    private File getFile() throws IllegalArgumentException {
        // The ss subfolder of the app files directory is created on demand.
        File baseDir = new File(getContext().getFilesDir(), "ss/");

        if (!baseDir.exists()) {
            baseDir.mkdir();
        }

        String fileName = null;
        try {
            // The UTF-8 round trip and slash replacement leave the name unchanged, so the path is
            // always ss/test.ss under the app files directory.
            fileName = new String("test".getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e.getMessage());
        }

        String replaceFileName = fileName.replaceAll("/", "z");
        File secretTestFile = new File(baseDir, replaceFileName + ".ss");

        return secretTestFile;
    }

    /**
     * Writes a 16-byte random IV in clear, then the Java-serialized object through an AES-CBC
     * cipher stream, so deserialize must read the IV first and use the same key.
     */
    private void serialize(Serializable object, File file, Key key) throws Exception {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = new FileOutputStream(file);

            SecureRandom random = new SecureRandom();
            byte[] iv = new byte[16];
            random.nextBytes(iv);

            IvParameterSpec ivParams = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);

            fos.write(ivParams.getIV());
            oos = new ObjectOutputStream(new CipherOutputStream(fos, cipher));
            oos.writeObject(object);
        } finally {
            // Closing the object stream first also closes the cipher stream, which writes the
            // final padded block; closing fos afterwards has no further effect.
            if (oos != null) oos.close();
            if (fos != null) fos.close();
        }
    }

    /**
     * Mirrors serialize: reads the IV prefix, then decrypts and deserializes the rest with the
     * given key. A wrong key typically fails at padding or while parsing the stream, which
     * authentication treats as a failed attempt.
     */
    private Serializable deserialize(File inputFile, Key key) throws Exception {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(inputFile);

            byte[] iv = new byte[16];
            fis.read(iv);

            IvParameterSpec ivReader = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivReader);
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            ois = new ObjectInputStream(cis);
            return (Serializable) ois.readObject();
        } finally {
            if (fis != null) fis.close();
            if (ois != null) ois.close();
        }
    }

    /**
     * Updates only isAuth, leaving biometricIsActive as stored.
     */
    private void ChangeStatus(boolean isAuth) {
        SharedPreferences.Editor sharedPreferencesEditor = getContext().getSharedPreferences(STATUS, Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putBoolean("isAuth", isAuth);
        sharedPreferencesEditor.apply();
    }

    /**
     * Sets both flags in one edit.
     */
    private void ChangeStatus(boolean isAuth, boolean biometricIsActive) {
        SharedPreferences.Editor sharedPreferencesEditor = getContext().getSharedPreferences(STATUS, Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putBoolean("isAuth", isAuth);
        sharedPreferencesEditor.putBoolean("biometricIsActive", biometricIsActive);
        sharedPreferencesEditor.apply();
    }

    /**
     * Both flags read false when the status file is empty, for example after logout.
     */
    private Status getNativeBiometricStatus() {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(STATUS, Context.MODE_PRIVATE);
        boolean isAuth = sharedPreferences.getBoolean("isAuth", false);
        boolean biometricIsActive = sharedPreferences.getBoolean("biometricIsActive", false);
        return new Status(isAuth, biometricIsActive);
    }

}
