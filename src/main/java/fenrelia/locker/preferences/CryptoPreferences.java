/*
 * Keeps the lock screen intent URI and a salted PIN hash in the default shared preferences. Writes
 * go through one lazily created editor, which commit() writes synchronously and then drops.
 * Readers always query the preferences, so a value that is set but not yet committed is invisible
 * to isPinSet, checkPin and getLockScreenIntent. After destroy() drops both references, any
 * further call throws.
 */
package fenrelia.locker.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The stored lock screen intent and the lock screen PIN, kept as a salted SHA-256 hash.
 * Setters are buffered until commit(); getters read the stored values.
 */
public class CryptoPreferences {
    static final String KEY_LOCKSCREEN_URI = "lockScreenUri";
    static final String KEY_PIN_HASH = "pinHash";
    static final String KEY_PIN_SALT = "pinSalt";
    private SharedPreferences mPrefs;
    private SharedPreferences.Editor mEditor;

    public CryptoPreferences(Context context) {
        mPrefs = Pref.getSharedPreferences(context);
    }

    private SharedPreferences.Editor editor() {
        if (mEditor == null)
            mEditor = mPrefs.edit();
        return mEditor;
    }

    /**
     * The stored lock screen Intent, or null when none is stored.
     */
    public Intent getLockScreenIntent() throws URISyntaxException {
        String uri = mPrefs.getString(KEY_LOCKSCREEN_URI, null);
        return uri == null ? null : Intent.parseUri(uri, 0);
    }

    public void setLockScreenUri(String uri) {
        editor().putString(KEY_LOCKSCREEN_URI, uri);
    }

    public void setNoLockScreen() {
        editor().remove(KEY_LOCKSCREEN_URI);
    }

    public boolean isPinSet() {
        return mPrefs.getString(KEY_PIN_HASH, null) != null;
    }

    public void setPin(String pin) {
        // A fresh random 16-byte salt for each PIN, stored beside the hash as 32 hex characters,
        // so equal PINs give different hashes.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        String salt = toHex(bytes);
        editor().putString(KEY_PIN_SALT, salt).putString(KEY_PIN_HASH, hash(salt, pin));
    }

    public void removePin() {
        editor().remove(KEY_PIN_HASH).remove(KEY_PIN_SALT);
    }

    public boolean checkPin(String pin) {
        String stored = mPrefs.getString(KEY_PIN_HASH, null);
        // Recomputes the hash with the stored salt and compares the hex strings; a null PIN or a
        // missing stored hash returns false.
        return stored != null && pin != null
                && stored.equals(hash(mPrefs.getString(KEY_PIN_SALT, ""), pin));
    }

    public void commit() {
        if (mEditor != null) {
            mEditor.commit();
            mEditor = null;
        }
    }

    public void destroy() {
        mEditor = null;
        mPrefs = null;
    }

    private static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The salt text is put before the PIN and the UTF-8 bytes are hashed; the 32-byte
            // digest becomes 64 lowercase hex characters.
            return toHex(md.digest((salt + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
