/*
 * Finds and caches the app's storage locations: internal files, the primary external ("media")
 * dir, and a removable ("secondary") card. It checks whether each can be written, frees and sizes
 * files, and formats byte counts for display. Each location and each writable check sits behind a
 * TimedCache whose loader computes the value. The writable loaders call getDirPath, which reads
 * the dir caches, so the dir caches must resolve before writability is judged. Paths returned from
 * here always end in "/" or are empty, and callers rely on that to join file names.
 */
package tds.statref.model;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import tds.statref.STATRefApplication;
import tds.statref.cache.CacheLoader;
import tds.statref.cache.TimedCache;
import tds.statref.model2.ContentType;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class StorageHelper {
    private static DecimalFormat sizeFormat;
    private static TimedCache<File> secondaryDirCache;
    private static TimedCache<Boolean> secondaryWritableCache;
    private static TimedCache<File> mediaDirCache;
    private static TimedCache<Boolean> mediaWritableCache;

    static {
        // "#.#" keeps at most one decimal place and drops a trailing zero.
        sizeFormat = new DecimalFormat("#.#");
        // Each getter creates its cache only when the field is still null, so these assignments
        // and later calls share one instance.
        secondaryDirCache = getSecondaryDirCache();
        secondaryWritableCache = getSecondaryWritableCache();
        mediaDirCache = getMediaDirCache();
        mediaWritableCache = getMediaWritableCache();
    }

    /**
     * Paths that do not exist or are directories add nothing to the total.
     */
    public static long sumFileSizes(String[] paths) {
        long total = 0;
        for (int i = 0; i < paths.length; i++) {
            File f = new File(paths[i]);
            if (f.isFile()) {
                total += f.length();
            }
        }
        return total;
    }

    private static File toAppDataDir(File dir) {
        String path = dir.getAbsolutePath();
        // Trimming a trailing slash avoids a double slash. For example, "/mnt/extSdCard/" becomes
        // "/mnt/extSdCard/Android/data/tds.statref/files/".
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return new File(path + "/Android/data/tds.statref/files/");
    }

    public static String formatByteSize(long sz) {
        // Thresholds sit one below each power of 1000, and units use decimal (1000-based) steps.
        // For example, 1500 gives "1.5 KB" and 2500000 gives "2.5 MB". A value of 999 gives "1 KB"
        // after rounding.
        if (sz < 999L) {
            return sz + " B";
        }
        if (sz < 999999L) {
            return sizeFormat.format(sz / 1000.0d) + " KB";
        } else if (sz < 999999999) {
            return sizeFormat.format(sz / 1000000.0d) + " MB";
        } else if (sz < 999999999999L) {
            return sizeFormat.format(sz / 1.0E9d) + " GB";
        } else {
            return sizeFormat.format(sz / 1.0E12d) + " TB";
        }
    }

    public static String formatListSize(List<String> list) {
        long total = 0;
        for (int i = 0; i < list.size(); i++) {
            File f = new File(list.get(i));
            if (f.isFile()) {
                total += f.length();
            }
        }
        return formatByteSize(total);
    }

    /**
     * This returns "" when a location cannot be found, for example when no card is present.
     * Otherwise the path ends with "/".
     */
    public static String getDirPath(ContentType kind) {
        File dir = null;
        switch (kind) {
            case Internal:
                dir = STATRefApplication.getAppContext().getFilesDir();
                break;
            case Media:
                dir = getMediaDirCache().get();
                break;
            case Secondary:
                dir = getSecondaryDirCache().get();
                break;
            default:
                break;
        }
        if (dir == null) {
            return "";
        }
        String path = dir.getAbsolutePath();
        if (!path.endsWith("/")) {
            return path + "/";
        }
        return path;
    }

    public static boolean isMediaAvailable() {
        return getMediaWritableCache().get();
    }

    /**
     * A null or empty path is refused rather than resolved against the working directory. An
     * existing path counts as success even if it is a plain file.
     */
    public static boolean ensureDir(String path) {
        if (path == null || path.equals("")) {
            return false;
        }
        File dir = new File(path);
        if (dir.exists()) {
            return true;
        }
        return dir.mkdirs();
    }

    public static String getFxFilesDir(ContentType kind) {
        String baseDir = getDirPath(kind);
        if (StringUtils.isEmpty(baseDir)) {
            return "";
        }
        return baseDir + "FxFiles/";
    }

    /**
     * Failures are swallowed. Recording an error must not raise a new one.
     */
    public static void writeErrorMessage(String message) {
        String dirPath = getDirPath(ContentType.Internal);
        try {
            Utilities.writeStringFile(dirPath + "errmsg", message);
        } catch (Exception e) {
        }
    }

    public static boolean isSecondaryAvailable() {
        return getSecondaryWritableCache().get();
    }

    public static long getFreeBytes(ContentType kind) {
        String baseDir = getDirPath(kind);
        if (StringUtils.isEmpty(baseDir)) {
            return 0;
        }
        // The block count is cast to long before multiplying so that large volumes do not overflow
        // int. For example, 3,000,000 blocks × 4096 bytes is about 12 GB.
        StatFs statFS = new StatFs(baseDir);
        return ((long) statFS.getAvailableBlocks()) * ((long) statFS.getBlockSize());
    }

    /**
     * This returns null when the file is missing or unreadable.
     */
    public static String readErrorMessage() {
        String baseDir = getDirPath(ContentType.Internal);
        try {
            return Utilities.readFileAsString(baseDir + "errmsg");
        } catch (Exception e) {
            return null;
        }
    }

    // Checks that the directory exists (creating it if needed) and that a probe file can be created in it.
    private static boolean isWritableDir(String loc) {
        if (loc.equals("") || !ensureDir(loc)) {
            return false;
        }
        File tempFile = new File(loc, "statref.probe");
        try {
            // An existing probe file that can be deleted already proves the directory is writable,
            // so no new file is created.
            if (tempFile.exists() && tempFile.delete() && !tempFile.exists()) {
                return true;
            }
            // Creating and then deleting the probe tests real write access. The probe is removed
            // on both outcomes.
            if (!tempFile.createNewFile()) {
                tempFile.delete();
                return false;
            }
            tempFile.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void clearErrorMessage() {
        String baseDir = getDirPath(ContentType.Internal);
        new File(baseDir + "errmsg").delete();
    }

    public static void clearConfigFiles() {
        String baseDir = getDirPath(ContentType.Internal);
        new File(new StringBuilder().append(baseDir).append("config").toString()).delete();
        new File(new StringBuilder().append(baseDir).append("config_s").toString()).delete();
    }

    /**
     * Available locations are listed as secondary, media, then internal, one per line, and each
     * ends in "FxFiles/". The internal dir is included whenever its path is non-blank.
     */
    public static String getAllDirsText() {
        List<String> filesDirs = new ArrayList<>();
        if (isSecondaryAvailable()) {
            String secondaryDir = getFxFilesDir(ContentType.Secondary);
            if (!StringUtils.isBlank(secondaryDir)) {
                filesDirs.add(secondaryDir);
            }
        }
        if (isMediaAvailable()) {
            String mediaDir = getFxFilesDir(ContentType.Media);
            if (!StringUtils.isBlank(mediaDir)) {
                filesDirs.add(mediaDir);
            }
        }
        String internalDir = getFxFilesDir(ContentType.Internal);
        if (!StringUtils.isBlank(internalDir)) {
            filesDirs.add(internalDir);
        }
        return StringUtils.join("\n", filesDirs);
    }

    private static TimedCache<File> getSecondaryDirCache() {
        if (secondaryDirCache == null) {
            secondaryDirCache = new TimedCache<>(new CacheLoader() {
                @Override
                public final Object load() {
                    return StorageHelper.findSecondaryExternal();
                }
            });
        }
        return secondaryDirCache;
    }

    private static TimedCache<Boolean> getSecondaryWritableCache() {
        if (secondaryWritableCache == null) {
            secondaryWritableCache = new TimedCache<>(new CacheLoader() {
                @Override
                public final Object load() {
                    String base = StorageHelper.getDirPath(ContentType.Secondary);
                    return Boolean.valueOf(!StringUtils.isEmpty(base) && StorageHelper.isWritableDir(base));
                }
            });
        }
        return secondaryWritableCache;
    }

    private static TimedCache<File> getMediaDirCache() {
        if (mediaDirCache == null) {
            mediaDirCache = new TimedCache<>(new CacheLoader() {
                @Override
                public final Object load() {
                    return StorageHelper.findPrimaryExternal();
                }
            });
        }
        return mediaDirCache;
    }

    private static TimedCache<Boolean> getMediaWritableCache() {
        if (mediaWritableCache == null) {
            mediaWritableCache = new TimedCache<>(new CacheLoader() {
                @Override
                public final Object load() {
                    String base = StorageHelper.getDirPath(ContentType.Media);
                    // Media counts as writable only when a path is known, the volume reports the
                    // "mounted" state, and a probe file can be written there.
                    return Boolean.valueOf(base.equals("") ? false : "mounted".equals(EnvironmentCompat.getStorageState(new File(base))) && StorageHelper.isWritableDir(base));
                }
            });
        }
        return mediaWritableCache;
    }

    // Looks for a removable card: the second external files dir, else one of the known vendor mount points.
    private static File findSecondaryExternal() {
        try {
            File[] dirs;
            // From KitKat on, the platform lists the app's external dirs, and index 1 (when
            // present) is the removable volume. Older devices, or a list with one entry, fall
            // through to fixed mount points.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dirs = ContextCompat.getExternalFilesDirs(STATRefApplication.getAppContext(), null);
                if (dirs.length >= 2) {
                    return dirs[1];
                }
            }
            File defaultExtDir = Environment.getExternalStorageDirectory();
            File auxExternal1 = new File("/mnt/sdcard-ex");
            // A candidate is skipped when it is the primary external dir itself, so the primary
            // volume is never reported as secondary.
            if (auxExternal1.exists() && !auxExternal1.equals(defaultExtDir)) {
                return toAppDataDir(auxExternal1);
            }
            File auxExternal2 = new File("/mnt/extSdCard");
            if (auxExternal2.exists() && !auxExternal2.equals(defaultExtDir)) {
                return toAppDataDir(auxExternal2);
            }
            File auxExternal3 = new File("/sdcard/external_sd");
            if (auxExternal3.exists() && !auxExternal3.equals(defaultExtDir)) {
                return toAppDataDir(auxExternal3);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Prefers the first of the app's external dirs and falls back to the single external files
     * dir. Either can be null when no external storage is mounted.
     */
    private static File findPrimaryExternal() {
        try {
            File[] dirs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                dirs = ContextCompat.getExternalFilesDirs(STATRefApplication.getAppContext(), null);
                if (dirs.length > 0) {
                    return dirs[0];
                }
            }
            return STATRefApplication.getAppContext().getExternalFilesDir(null);
        } catch (Exception e) {
            return null;
        }
    }
}
