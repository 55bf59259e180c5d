/*
 * Keeps one process-wide TocInfo of title data, loaded from
 * ShadowSvrInterface.getCertificateTitles on first use and reloaded after saveConfig stores a new
 * offline account file. Each read of the cache here holds lock, so a reload cannot swap the cache
 * in the middle of a lookup; getLock exposes the same monitor. saveConfig writes the account info,
 * signature and encrypted key to the internal storage directory, and readConfigKey decrypts that
 * key again.
 */
package tds.statref.model;

import tds.jni.ShadowSvrInterface;
import tds.statref.imagecache.TitleEntry;
import tds.statref.imagecache.TocInfo;
import tds.statref.model2.ContentType;
import tds.statref.util.AesCipher;
import tds.statref.util.StringUtils;
import tds.statref.util.SyncState;
import tds.statref.util.Utilities;

public final class ResourceCache {

    private static TocInfo cache;
    public static Object lock = new Object();

    public static String getStringResource(int id) {
        synchronized (lock) {
            if (cache == null) {
                loadCache();
            }
            return cache.titlesById.get(id);
        }
    }

    public static void loadCache() {
        synchronized (lock) {
            cache = ShadowSvrInterface.getCertificateTitles();
        }
    }

    public static boolean saveConfig(OfflineAccountResource resource) {
        // Only a resource without an error message is saved; otherwise nothing is written and
        // false is returned.
        if (StringUtils.isEmpty(resource.errorMessage)) {
            synchronized (lock) {
                String dir = StorageHelper.getDirPath(ContentType.Internal);
                if (!StorageHelper.ensureDir(dir)) {
                    return false;
                }
                try {
                    // A failed write returns false before the sync state is reset or the cache
                    // reloaded; files written before the failure stay in place.
                    Utilities.writeFile(dir + "config", resource.accountInfo.getBytes("UTF-8"));
                    Utilities.writeFile(dir + "config_s", resource.signature);
                    // The key file is written only when a key was received, so an earlier config_k
                    // may remain.
                    if (!StringUtils.isEmpty(resource.accountKey)) {
                        Utilities.writeStringFile(dir + "config_k", AesCipher.encrypt(resource.accountKey));
                    }
                } catch (Exception ex) {
                    return false;
                }
                StorageHelper.clearErrorMessage();
                SyncState.resetSync();
                // Java monitors are reentrant, so loadCache can take lock again while saveConfig
                // holds it.
                loadCache();
                return true;
            }
        }
        String sb = "Certificate Resource contained an error message: " + resource.errorMessage;
        return false;
    }

    public static String getStringOrUnknown(int id) {
        synchronized (lock) {
            if (cache == null) {
                loadCache();
            }
            String val = cache.namesById.get(id);
            if (val == null) {
                return "Unknown";
            }
            return val;
        }
    }

    public static TocInfo getCache() {
        synchronized (lock) {
            if (cache == null) {
                loadCache();
            }
            return cache;
        }
    }

    public static int getCount() {
        synchronized (lock) {
            if (cache == null) {
                loadCache();
            }
            return cache.getMedcalcEntryId();
        }
    }

    public static TitleEntry getEntry(int id) {
        synchronized (lock) {
            if (cache == null) {
                loadCache();
            }
            return cache.entriesById.get(id);
        }
    }

    public static Object getLock() {
        return lock;
    }

    public static boolean isEntryFlagged(int id) {
        // getEntry takes the lock itself; an unknown id counts as not subscribed.
        TitleEntry entry = getEntry(id);
        if (entry == null) {
            return false;
        }
        return entry.isSubscribed;
    }

    public static int getEntryValue(int entryId) {
        synchronized (lock) {
            if (cache == null) {
                loadCache();
            }
            // A linear search by titleId returns that entry's sortOrder, or 1 when no entry
            // matches.
            for (TitleEntry te : cache.entries) {
                if (te.titleId == entryId) {
                    return te.sortOrder;
                }
            }
            return 1;
        }
    }

    public static String readConfigKey() {
        String pre = StorageHelper.getDirPath(ContentType.Internal);
        // Any failure reading or decrypting config_k gives an empty key.
        try {
            return AesCipher.decrypt(Utilities.readFileAsString(pre + "config_k"));
        } catch (Exception ex) {
            return "";
        }
    }
}
