/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, on either strings or raw byte
 * arrays. The string methods turn the text and key into UTF-8 bytes and pass them to the byte
 * methods. Ciphertext is Base64-encoded on the way out and decoded on the way in. Both byte
 * methods call one shared cipher routine that differs only by mode. Every call uses the same
 * constant IV, so the same text and key always give the same ciphertext.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographer {

    /**
     * Sixteen ASCII characters, so its UTF-8 bytes give exactly the 16-byte IV that AES-CBC
     * requires.
     */
    private static final String IV_STRING = "Abanking16String";
    private static final String charset = "UTF-8";

    public static String aesEncryptString(String clearText, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        // The key's UTF-8 length must be 16, 24 or 32 bytes, or cipher.init throws
        // InvalidKeyException.
        byte[] keyBytes = key.getBytes(charset);
        byte[] raw = aesEncryptBytes(clearText.getBytes(charset), keyBytes);
        // Base64.DEFAULT wraps long output and adds a trailing newline; aesDecryptString decodes
        // with the same flag, so it accepts that form.
        return Base64.encodeToString(raw, Base64.DEFAULT);
    }

    public static String aesDecryptString(String cryptedText, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        byte[] raw = Base64.decode(cryptedText, Base64.DEFAULT);
        byte[] keyBytes = key.getBytes(charset);
        // A wrong key or damaged ciphertext usually fails here as BadPaddingException, because the
        // padding check runs after decryption.
        byte[] clearBytes = aesDecryptBytes(raw, keyBytes);
        return new String(clearBytes, charset);
    }

    public static byte[] aesEncryptBytes(byte[] clearBytes, byte[] keyBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        return cryptoOperation(clearBytes, keyBytes, Cipher.ENCRYPT_MODE);
    }

    public static byte[] aesDecryptBytes(byte[] cryptedBytes, byte[] keyBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
        return cryptoOperation(cryptedBytes, keyBytes, Cipher.DECRYPT_MODE);
    }


    private static byte[] cryptoOperation(byte[] bytes, byte[] keyBytes, int cipherMode) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        byte[] ivbytes = IV_STRING.getBytes(charset);
        IvParameterSpec iv = new IvParameterSpec(ivbytes);
        // A new Cipher is made on each call, so these static methods share no mutable cipher
        // state.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(cipherMode, key, iv);
        // Encryption pads up to the next multiple of 16 bytes: a 5-byte input gives 16 bytes, and
        // a 16-byte input gives 32.
        return cipher.doFinal(bytes);
    }

}
