/*
 * Stand-in for the Dropbox Sync SDK's open file: a file in the account's folder on this machine,
 * which is always the latest version.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxFile {
    private final File file;

    DbxFile(File file) {
        this.file = file;
    }

    public DbxFileStatus getSyncStatus() {
        return new DbxFileStatus(true);
    }

    public void update() {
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
    }

    public void close() {
    }
}
