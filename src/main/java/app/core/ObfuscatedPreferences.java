package app.core;

import android.content.SharedPreferences;
import android.util.Log;

public final class ObfuscatedPreferences {
    private final SettingsSource obfuscator;
    private final SharedPreferences prefs;

    public ObfuscatedPreferences(SharedPreferences preferences, SettingsSource obfuscator) {
        this.prefs = preferences;
        this.obfuscator = obfuscator;
    }

    public final void putString(String key, String value) {
        SharedPreferences.Editor edit = this.prefs.edit();
        // The key is passed along with the value, so the stored form is tied to that key.
        edit.putString(key, this.obfuscator.obfuscate(value, key));
        // commit writes synchronously; its success flag is ignored.
        edit.commit();
    }

    public final String getString(String key, String defValue) {
        String v = this.prefs.getString(key, null);
        if (v == null) {
            return defValue;
        }
        try {
            return this.obfuscator.unobfuscate(v, key);
        } catch (ValidationException e) {
            Log.w("PreferenceObfuscator", "Validation error while reading preference: " + key);
            return defValue;
        }
    }
}
