/*
 * Stand-in for the Dropbox Sync SDK's file status.
 */
package com.dropbox.sync.android;

public class DbxFileStatus {
    public final boolean isLatest;

    DbxFileStatus(boolean isLatest) {
        this.isLatest = isLatest;
    }
}
