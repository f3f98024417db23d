/*
 * Creates one SettingsStore lazily and opens the private shared preferences file under lock, so
 * concurrent first calls open the file once and share one editor.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingsStore {
    public static SettingsStore instance;
    public static Object lock = new Object();
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;

    public static SettingsStore getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new SettingsStore();
                preferences = context.getSharedPreferences("com.milatro.android.sdk", Context.MODE_PRIVATE);
                editor = preferences.edit();
            }
            return instance;
        }
    }

    /**
     * Reads straight from the static preferences, so getInstance must have run first. A missing
     * key returns null.
     */
    public static String getString(String key) {
        return preferences.getString(key, null);
    }
}
