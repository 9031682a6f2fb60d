/*
 * Finds the folder where the app writes its own files and creates it on first use.
 */
package unnamed;

import android.content.Context;

import java.io.File;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * The app's folder, made if missing. External storage, which other apps can read, when
     * external is true; else the app's private files folder.
     */
    public static File getStorageDir(final Context context, final boolean external) {
        final File dir = external ? context.getExternalFilesDir(null) : context.getFilesDir();
        // getExternalFilesDir gives null when external storage is unavailable; that null skips
        // creation and is returned to the caller as is.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
