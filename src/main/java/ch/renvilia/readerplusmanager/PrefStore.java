/*
 * Typed getters and setters over the app's default shared preferences, one pair per key. The
 * device type and both timeouts are stored as strings and parsed with Integer.valueOf when read,
 * so a non-numeric stored value throws NumberFormatException. The sync and debug flags and the
 * last-modified time are stored natively. The defaults are device type 0, timeouts 100 and 500,
 * both flags false and last-modified 0. Every setter commits synchronously before returning.
 */
package ch.renvilia.readerplusmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ch.renvilia.usb2seriallib.Constants;

public class PrefStore {
    
    // Preference keys
    final static String PREF_SERIALPORT_DEVICETYPE = "serialport_devicetype";
    final static String PREF_SERIALPORT_RECEIVE_TIMEOUT = "serialport_receive_timeout";
    final static String PREF_SERIALPORT_TOTAL_RECEIVE_TIMEOUT = "serialport_total_receive_timeout";
    final static String PREF_DROPBOX_SYNC_ENABLED = "dropbox_sync_enabled";
    final static String PREF_DATABASE_LOCAL_LASTMODIFIED = "database_local_lastmodified";
    final static String PREF_DEBUG_ENABLED = "debug_enabled";

    /**
     * This is the same default store that the preference screens read and write, so values set
     * here show up there.
     */
    public static SharedPreferences getSharedPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static Constants.DeviceType getSerialportDeviceType(Context ctx) {
        // The stored string is used as a position in DeviceType.values(). The default "0" gives
        // the first constant, and a number outside the array throws
        // ArrayIndexOutOfBoundsException.
        int intDeviceType = Integer.valueOf(getSharedPreferences(ctx).getString(PREF_SERIALPORT_DEVICETYPE, "0"));
        return Constants.DeviceType.values()[intDeviceType];
    }

    public static void setSerialportDeviceType(Context ctx, Constants.DeviceType deviceType) {
        SharedPreferences.Editor editor = PrefStore.getSharedPreferences(ctx).edit();
        // The setter writes getValue() while the getter reads a position in values(), so a round
        // trip returns the same constant only when the two numbers agree.
        editor.putString(PREF_SERIALPORT_DEVICETYPE, String.valueOf(deviceType.getValue()));
        // commit blocks until the write is done, so a read right after this call sees the new
        // value.
        editor.commit();
    }

    public static int getSerialportReceiveTimeout(Context ctx) {
        // When the key is missing, the string default "100" is parsed, which gives 100.
        return Integer.valueOf(getSharedPreferences(ctx).getString(PREF_SERIALPORT_RECEIVE_TIMEOUT, "100"));
    }

    public static void setSerialportReceiveTimeout(Context ctx, int receiveTimeout) {
        SharedPreferences.Editor editor = PrefStore.getSharedPreferences(ctx).edit();
        editor.putString(PREF_SERIALPORT_RECEIVE_TIMEOUT, String.valueOf(receiveTimeout));
        editor.commit();
    }

    public static int getSerialportTotalReceiveTimeout(Context ctx) {
        // When the key is missing, the string default "500" is parsed, which gives 500.
        return Integer.valueOf(getSharedPreferences(ctx).getString(PREF_SERIALPORT_TOTAL_RECEIVE_TIMEOUT, "500"));
    }

    public static void setSerialportTotalReceiveTimeout(Context ctx, int receiveTimeout) {
        SharedPreferences.Editor editor = PrefStore.getSharedPreferences(ctx).edit();
        editor.putString(PREF_SERIALPORT_TOTAL_RECEIVE_TIMEOUT, String.valueOf(receiveTimeout));
        editor.commit();
    }

    public static Boolean getDropboxSyncEnabled(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_DROPBOX_SYNC_ENABLED, false);
    }

    public static void setDropboxSyncEnabled(Context ctx, Boolean dropboxSyncEnabled) {
        SharedPreferences.Editor editor = PrefStore.getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_DROPBOX_SYNC_ENABLED, dropboxSyncEnabled);
        editor.commit();
    }
    
    public static long getDatabaseLocalLastModified(Context ctx) {
        // This returns 0 until a value is first stored, which any later time compares as newer
        // than.
        return getSharedPreferences(ctx).getLong(PREF_DATABASE_LOCAL_LASTMODIFIED, 0);
    }
    
    public static void setDatabaseLocalLastModified(Context ctx, long databaseLocalLastModified) {
        SharedPreferences.Editor editor = PrefStore.getSharedPreferences(ctx).edit();
        editor.putLong(PREF_DATABASE_LOCAL_LASTMODIFIED, databaseLocalLastModified);
        editor.commit();
    }
    
    public static Boolean getDebugEnabled(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(PREF_DEBUG_ENABLED, false);
    }

    public static void setDebugEnabled(Context ctx, Boolean debugEnabled) {
        SharedPreferences.Editor editor = PrefStore.getSharedPreferences(ctx).edit();
        editor.putBoolean(PREF_DEBUG_ENABLED, debugEnabled);
        editor.commit();
    }
}
