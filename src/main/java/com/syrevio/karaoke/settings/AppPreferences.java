/*
 * Static accessors that read and write app settings in the default SharedPreferences of the given
 * Context. Every setter commits at once, and every getter passes its own default for when the key
 * is absent. String-typed settings go through putString and getString, including the count and the
 * lower-device flag, while hiddenSong and effect are stored as real boolean entries.
 */
package com.syrevio.karaoke.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.syrevio.karaoke.callback.MainTabs;

public class AppPreferences implements MainTabs
{
    /**
     * Each call opens a fresh editor and uses commit(), which writes to storage synchronously
     * before returning; the boolean it returns is ignored here.
     */
    public static void putString(final Context context, final String key, final String string)
    {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, string);
        edit.commit();
    }
    
    /**
     * The value argument is the fallback returned when the key has never been written.
     */
    public static String getString(final Context context, final String key, final String value) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, value);
    }
    
    public static void setRandom(final Context context, final String s) {
    	putString(context, "sp_random", s);
    }
    
    public static String getRandom(final Context context) {
        return getString(context, "sp_random", "");
    }
    
    // The count is stored as a string preference
    public static Integer getCount(final Context context) {
        // An unset key yields "0" and therefore 0; a stored value that is not a decimal integer
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(getString(context, "sp_count", "0"));
    }
    
    public static void setCount(final Context context, final int n) {
    	// For example n = 7 is saved as "7", which getCount parses back to 7.
    	putString(context, "sp_count", String.valueOf(n));
    }
    
    public static void setBoxName(final Context context, final String s) {
    	putString(context, "sp_box_name", s);
    }
    
    public static String getBoxName(final Context context) {
        return getString(context, "sp_box_name", "KaraokeBox");
    }
    
    public static void setConnectionPass(final Context context, final String s) {
    	putString(context, "sp_connection_pass", s);
    }
    
    public static String getConnectionPass(final Context context) {
        // Falls back to a fixed built-in value until a pass has been saved.
        return getString(context, "sp_connection_pass", "123456");
    }

    public static void setDefaultBoxIp(final Context context, final String s) {
    	putString(context, "sp_default_box_ip", s);
    }
    
    public static String getDefaultBoxIp(final Context context) {
        // Unlike the other string getters the default is null, so callers get null until an IP has
        // been saved.
        return getString(context, "sp_default_box_ip", null);
    }
    
    public static void setHiddenSong(final Context context, final boolean b) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("hiddenSong", b);
        edit.commit();
    }
    
    public static boolean isHiddenSong(final Context context) {
        // Defaults to true, so songs count as hidden until setHiddenSong(false) is called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hiddenSong", true);
    }
    
    public static void setEffect(final Context context, final boolean b) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("effect", b);
        edit.commit();
    }
    
    public static boolean isEffect(final Context context) {
        // Also defaults to true until explicitly turned off.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("effect", true);
    }
    
    // Stored as a string preference, not a boolean one
    public static void setLowerDevice(final Context context, final boolean b) {
    	// String.valueOf writes the text "true" or "false", so it must be read back with
    	// getString, not getBoolean.
    	putString(context, "lower_device", String.valueOf(b));
    }
}
