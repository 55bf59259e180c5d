/*
 * Maps a key to a .gif file in the app cache directory, deleting a stale copy first so callers get
 * a path to read or fill.
 */
package tds.statref.imagecache;

import android.content.Context;

import java.io.File;

import tds.statref.util.Utilities;

public final class DiskCache {

    private File dir;

    public DiskCache(Context context) {
        dir = context.getCacheDir();
        if (!dir.exists()) dir.mkdirs();
    }

    public final File fileFor(String url) {
        File f = new File(dir, url + ".gif");

        // Clean up any cache images over 1 week old
        if (f.lastModified() < Utilities.currentTimeMillis() - (86400000L * 7)) {
            f.delete();
        }

        return f;
    }
}
