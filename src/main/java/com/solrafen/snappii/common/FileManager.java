/*
 * Resolves a "storage" folder under the external app files directory, falling back to the internal
 * files directory, and creates a subfolder for each control there. The folder is chosen once and
 * cached, while mkdirs runs on every access, so a deleted folder is created again.
 */
package com.solrafen.snappii.common;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's storage folder (under the external files dir, else the internal one).
 */
public class FileManager {

    private final Context context;
    private File storage;

    public FileManager(Context context) {
        this.context = context;
    }

    public void init(Activity activity) {
        // Only forces storage to be resolved early; the activity is not used.
        getStorage();
    }

    private synchronized File getStorage() {
        if (storage == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, which triggers
            // the internal fallback.
            File base = context.getExternalFilesDir(null);
            storage = new File(base != null ? base : context.getFilesDir(), "storage");
        }
        storage.mkdirs();
        return storage;
    }

    public File fileToStorage(String controlId, String name, String ext) {
        File dir = new File(getStorage(), controlId);
        dir.mkdirs();
        // For example, controlId "c1", name "photo" and ext "jpg" give storage/c1/photo.jpg.
        return new File(dir, name + "." + ext);
    }

    public void writeStreamToFile(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The input stream is closed as well, even when writing fails, so the caller gives up
            // ownership of it.
            in.close();
        }
    }
}
