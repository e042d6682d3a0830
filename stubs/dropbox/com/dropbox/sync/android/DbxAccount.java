/*
 * Stand-in for the Dropbox Sync SDK's linked account: the folder that holds its files.
 */
package com.dropbox.sync.android;

import java.io.File;

public class DbxAccount {
    final DbxAccountManager manager;
    final File root;

    DbxAccount(DbxAccountManager manager, File root) {
        this.manager = manager;
        this.root = root;
    }
}
