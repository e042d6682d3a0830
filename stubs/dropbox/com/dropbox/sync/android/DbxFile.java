/*
 * Stand-in for the Dropbox Sync SDK's open file: a file in the account's folder on this machine.
 * It is the latest version while the folder's file is still the one this app last wrote or fetched.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxFile {
    private final DbxAccountManager manager;
    private final File file;

    DbxFile(DbxAccountManager manager, File file) {
        this.manager = manager;
        this.file = file;
    }

    public DbxFileStatus getSyncStatus() {
        return new DbxFileStatus(file.lastModified() == manager.knownVersion(file));
    }

    public void update() {
        manager.setKnownVersion(file);
    }

    public FileInputStream getReadStream() throws IOException {
        return new FileInputStream(file);
    }

    public void writeFromExistingFile(File source, boolean shareable) throws IOException {
        InputStream is = new FileInputStream(source);
        OutputStream os = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } finally {
            is.close();
            os.close();
        }
        manager.setKnownVersion(file);
    }

    public void close() {
    }
}
