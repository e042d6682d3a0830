/*
 * Stand-in for the Dropbox Sync SDK's account manager, which no registry here serves. It is not
 * the SDK: the account's files live in the folder dropbox/ under the app's files folder, linking
 * happens at once without a sign-in, and the link state is kept in the app's preferences, with the
 * version (last-modified time) of each file that this app last wrote or fetched.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {
    private static final String PREFS = "dropbox_standin";
    private static final String KEY_LINKED = "linked";
    private static final String KEY_VERSION = "version:";

    private final Context context;

    private DbxAccountManager(Context context) {
        this.context = context;
    }

    public static DbxAccountManager getInstance(Context applicationContext, String appKey, String appSecret) {
        return new DbxAccountManager(applicationContext);
    }

    public boolean hasLinkedAccount() {
        return prefs().getBoolean(KEY_LINKED, false);
    }

    public void startLink(Activity activity, int requestCode) {
        prefs().edit().putBoolean(KEY_LINKED, true).commit();
    }

    public void unlink() {
        prefs().edit().putBoolean(KEY_LINKED, false).commit();
    }

    public DbxAccount getLinkedAccount() {
        return hasLinkedAccount() ? new DbxAccount(this, new File(context.getFilesDir(), "dropbox")) : null;
    }

    long knownVersion(File file) {
        return prefs().getLong(KEY_VERSION + file.getPath(), -1);
    }

    void setKnownVersion(File file) {
        prefs().edit().putLong(KEY_VERSION + file.getPath(), file.lastModified()).commit();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
