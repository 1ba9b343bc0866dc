/*
 * Parental-control helpers backed by the default SharedPreferences. A lock exists when a key is
 * present, and the value stored under it is never read back. A global unlock flag and a stored PIN
 * use separate fixed keys. Writes use apply(), which updates the in-memory preferences at once and
 * saves to disk in the background, so a read right after a write sees the new state.
 */
package tv.gallelin.ott.models;

import android.content.Context;

import androidx.preference.PreferenceManager;

public class Util {

    private static final String DEFAULT_PIN = "1234";

    public static boolean isLocked(Context context, long id){
        // Locking is per channel through the key "LOCKED_CHANNEL" plus the id. For example, id 42
        // checks "LOCKED_CHANNEL42".
        return PreferenceManager.getDefaultSharedPreferences(context).contains("LOCKED_CHANNEL" + id);
    }

    public static void lockChannel(Context context, long id){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LOCKED_CHANNEL"+id, id).apply();
    }

    public static void unlockChannel(Context context, long id){
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("LOCKED_CHANNEL"+id).apply();
    }

    public static boolean isUnLockedAllChannel(Context context){
        // Only the key's presence counts, so the stored boolean value is never consulted. Removing
        // the key is the only way to clear the flag.
        return PreferenceManager.getDefaultSharedPreferences(context).contains("UNLOCKED_ALL_CHANNEL");
    }

    public static void unlockAllChannels(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("UNLOCKED_ALL_CHANNEL", true).apply();
    }

    public static void removeUnlockAllChannels(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("UNLOCKED_ALL_CHANNEL").apply();
    }

    public static void setPin(Context context, String pin){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("INVIVO_PIN", pin).apply();
    }

    private static String getPin(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString("INVIVO_PIN", "");
    }

    /**
     * An empty string stands for no PIN, so calling setPin with "" counts the same as never
     * setting one.
     */
    private static boolean hasPin(Context context){
        String pin = PreferenceManager.getDefaultSharedPreferences(context).getString("INVIVO_PIN", "");
        return !pin.equals("");
    }

    /**
     * When a PIN is stored, the input must equal it exactly.
     */
    public static boolean isCorrectPin(Context context, String pin){
        if (hasPin(context))
            return pin.equals(getPin(context));
        else {
            // without a stored PIN, every second character of the input is compared with the default
            StringBuilder shortPin = new StringBuilder();
            // Joins the characters at indices 0, 2, 4 and 6. For example, "a_b_c_d" becomes
            // "abcd". The input must therefore have at least seven characters.
            for (int i = 0; i <= 6; i+=2){
                shortPin.append(pin.charAt(i));
            }
            if (shortPin.toString().equals(DEFAULT_PIN))
                return true;
        }
        return false;
    }

}
