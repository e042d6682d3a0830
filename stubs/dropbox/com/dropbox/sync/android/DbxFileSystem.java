/*
 * Stand-in for the Dropbox Sync SDK's file system: paths resolve to files in the account's
 * folder on this machine, so there is nothing to wait for.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.IOException;

public class DbxFileSystem {
    private final DbxAccount account;

    private DbxFileSystem(DbxAccount account) {
        this.account = account;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws IOException {
        if (account == null || !account.manager.hasLinkedAccount()) {
            throw new IOException("No linked Dropbox account");
        }
        if (!account.root.isDirectory() && !account.root.mkdirs()) {
            throw new IOException("Cannot create " + account.root);
        }
        return new DbxFileSystem(account);
    }

    /**
     * Returns at once in this stub, whereas in the Dropbox Sync SDK this call blocks until the
     * first sync with the server finishes.
     */
    public void awaitFirstSync() {
    }

    public boolean exists(DbxPath path) {
        return file(path).exists();
    }

    public DbxFile open(DbxPath path) throws IOException {
        if (!exists(path)) {
            throw new IOException(path + " does not exist");
        }
        return new DbxFile(account.manager, file(path));
    }

    public DbxFile create(DbxPath path) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        if (!file.createNewFile()) {
            throw new IOException(path + " exists already");
        }
        return new DbxFile(account.manager, file);
    }

    public void shutDown() {
    }

    private File file(DbxPath path) {
        return new File(account.root, path.toString());
    }
}
