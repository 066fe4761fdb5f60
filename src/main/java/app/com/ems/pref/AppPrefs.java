/*
 * Stores the name and MAC of a suit device and a pants device as four string keys in the K13_PREF
 * preferences file. Each getter returns an empty string when its key was never written. Each
 * setter returns this, so calls chain, as in setSuitBleName(n).setSuitBleMAC(m).
 */
package app.com.ems.pref;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    private static final String K13_PREF = "K13_PREF";

    private SharedPreferences mPrefs;

    public AppPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app. Every AppPrefs built with any
        // context reads the same file.
        mPrefs = context.getSharedPreferences(K13_PREF, Context.MODE_PRIVATE);
    }

    public String getSuitBleName() {
        return mPrefs.getString("BLE_SUIT_NAME","");
    }

    public AppPrefs setSuitBleName(String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set already sees the new value.
        mPrefs.edit().putString("BLE_SUIT_NAME", value).apply();
        return this;
    }

    public String getSuitBleMAC() {
        return mPrefs.getString("BLE_SUIT_MAC","");
    }

    public AppPrefs setSuitBleMAC(String value) {
        mPrefs.edit().putString("BLE_SUIT_MAC", value).apply();
        return this;
    }

    public String getPantsBleName() {
        return mPrefs.getString("BLE_PANTS_NAME","");
    }

    public AppPrefs setPantsBleName(String value) {
        mPrefs.edit().putString("BLE_PANTS_NAME", value).apply();
        return this;
    }

    public String getPantsBleMAC() {
        return mPrefs.getString("BLE_PANTS_MAC","");
    }

    public AppPrefs setPantsBleMAC(String value) {
        mPrefs.edit().putString("BLE_PANTS_MAC", value).apply();
        return this;
    }
}
