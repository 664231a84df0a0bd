/*
 * Encrypts and decrypts text with AES in CBC mode under a 128-bit key. The key is created on first
 * use and stored Base64-encoded in private preferences, so every EventCipher of the installation
 * uses the same key. Output is Base64 of a fresh 16-byte IV followed by the cipher text, and
 * decrypt splits it the same way.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the offline events files (AES, with a key made once per installation and kept in the
 * app's private preferences). The text form is Base64 of the IV followed by the cipher text.
 */
public class EventCipher {

    private static final String prefsName = "io.abbi.abbisdk.events";
    private static final String keyName = "events_key";
    private static final String transformation = "AES/CBC/PKCS5Padding";
    private static final int ivLength = 16;
    private final SecretKey key;

    public EventCipher(Context context) {
        key = loadKey(context);
    }

    private static SecretKey loadKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String stored = prefs.getString(keyName, null);
        // A stored key is reused as is; a key is generated only when none was saved.
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey newKey = generator.generateKey();
            prefs.edit().putString(keyName, Base64.encodeToString(newKey.getEncoded(), Base64.NO_WRAP)).apply();
            return newKey;
        } catch (Exception e) {
            Logger.logError("Couldn't create the events key: " + e.getMessage());
            return null;
        }
    }

    public String encrypt(String content) throws Exception {
        byte[] iv = new byte[ivLength];
        // A new random IV per call makes equal texts encrypt differently. Example: 5 bytes of
        // UTF-8 pad to 16, and adding the 16-byte IV gives 32 bytes, or 44 Base64 characters.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String content) throws Exception {
        byte[] in = Base64.decode(content, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(transformation);
        // The first 16 bytes are the IV and the rest is the cipher text. Text made with another
        // key, or a corrupt file, fails in doFinal, and the exception goes to the caller.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, ivLength));
        byte[] decrypted = cipher.doFinal(in, ivLength, in.length - ivLength);
        return new String(decrypted, "UTF-8");
    }
}
