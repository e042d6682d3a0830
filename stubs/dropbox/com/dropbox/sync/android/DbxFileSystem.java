/*
 * Stand-in for the Dropbox Sync SDK's file system: paths resolve to files in the account's
 * folder on this machine, so there is nothing to sync.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;

public class DbxFileSystem {
    private final File root;

    private DbxFileSystem(File root) {
        this.root = root;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws IOException {
        if (account == null || !account.manager.hasLinkedAccount()) {
            throw new IOException("No linked Dropbox account");
        }
        if (!account.root.isDirectory() && !account.root.mkdirs()) {
            throw new IOException("Cannot create " + account.root);
        }
        return new DbxFileSystem(account.root);
    }

    public void awaitFirstSync() {
    }

    public boolean exists(DbxPath path) {
        return file(path).exists();
    }

    public DbxFile open(DbxPath path) throws IOException {
        if (!exists(path)) {
            throw new IOException(path + " does not exist");
        }
        return new DbxFile(file(path));
    }

    public DbxFile create(DbxPath path) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        if (!file.createNewFile()) {
            throw new IOException(path + " exists already");
        }
        return new DbxFile(file);
    }

    public void shutDown() {
    }

    private File file(DbxPath path) {
        return new File(root, path.toString());
    }
}
