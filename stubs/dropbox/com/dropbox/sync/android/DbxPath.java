/*
 * Stand-in for the Dropbox Sync SDK's path: a name below the account's root folder.
 */
package com.dropbox.sync.android;

public class DbxPath {
    public static final DbxPath ROOT = new DbxPath("");

    private final String path;

    private DbxPath(String path) {
        this.path = path;
    }

    public DbxPath(DbxPath parent, String name) {
        this(parent.path + "/" + name);
    }

    @Override
    public String toString() {
        return path;
    }
}
