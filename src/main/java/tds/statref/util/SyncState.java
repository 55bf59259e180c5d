/*
 * Keeps a three-line record in sync.txt in the internal storage directory, encrypted with
 * AesCipher: a time stamp, a batch number and a last-sync time. checkSync reads and rewrites the
 * record and starts a SyncTask whenever the batch number is nonzero. resetSync and updateSyncTime
 * overwrite the record, and getLastSyncTime reads its third line. Every method holds the same
 * lock, so their read and write steps on the file do not interleave within the process.
 */
package tds.statref.util;

import android.content.Context;

import tds.statref.model.StorageHelper;
import tds.statref.model2.ContentType;

/**
 * Tracks synchronization-related metrics.
 */
public final class SyncState {
  /**
   * Shared by all four methods to guard the file and the values read from it.
   */
  private static Object lock = new Object();

  /**
   * Updates the stored sync state and starts a sync task if needed.
   *
   * @param ctx  the application context to associate with this action
   * @return  the current "batch number"
   */
  public static int checkSync(Context ctx) {
    synchronized (lock) {
      // These defaults stand when the file is missing, cannot be read or does not hold exactly
      // three lines.
      long lastSync = -1;
      int batchNum = 0;
      long lastSyncAttempt = -1;
      long curTime = Utilities.currentTimeMillis();
      String dir = StorageHelper.getDirPath(ContentType.Internal);

      try {
        String data = AesCipher.decrypt(Utilities.readFileAsString(dir + "sync.txt"));
        if (!StringUtils.isEmpty(data)) {
          // A limit of -1 keeps trailing empty fields, so the count check sees every line; any
          // other count leaves the defaults in place.
          String[] tokens = data.split("\n", -1);
          if (tokens.length == 3) {
            lastSync = Utilities.parseLongOrDefault(tokens[0], -1);
            batchNum = Utilities.parseIntOrDefault(tokens[1], 0);
            lastSyncAttempt = Utilities.parseLongOrDefault(tokens[2], -1);
            if (batchNum < 0) {
              batchNum = 10;
            }
          }
        }
      } catch (Exception ignored) { }

      // Stored time lies more than a day ahead of the current time
      boolean needSync = curTime < lastSync;
      if (needSync) {
        // Example: a stored time 90,000,000 ms ahead gives a gap over 86,400,000, so the batch
        // number rises by one; a gap of one hour does not.
        needSync = (lastSync - curTime) > 86400000;
      }

      if (needSync) {
        batchNum += 1;
      }

      try {
        StringBuilder datastr = new StringBuilder();
        // The current time replaces the first line while the batch number and third line carry
        // over, so each call refreshes the stamp.
        datastr.append(String.valueOf(curTime)).append("\n");
        datastr.append(batchNum).append("\n");
        datastr.append(lastSyncAttempt);

        String data = AesCipher.encrypt(datastr.toString());
        Utilities.writeStringFile(dir + "sync.txt", data);
      } catch (Exception ignored) {}

      // A zero batch number starts nothing; any other value starts a new task on every call.
      if (batchNum != 0) {
        SyncTask sync = new SyncTask(ctx);
        sync.start();
      }
      return batchNum;
    }
  }

  /**
   * Reset synchronization status.
   */
  public static void resetSync() {
    synchronized (lock) {
      long curTime = Utilities.currentTimeMillis();

      try {
        String dir = StorageHelper.getDirPath(ContentType.Internal);
        StringBuilder datastr = new StringBuilder();
        datastr.append(String.valueOf(curTime)).append("\n");
        // With a zero batch number and both times set to now, the next checkSync starts no task
        // unless the clock is set back by more than a day.
        datastr.append(0).append("\n");
        datastr.append(curTime);
        String data = AesCipher.encrypt(datastr.toString());

        Utilities.writeStringFile(dir + "sync.txt", data);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Update synchronization time.
   *
   * @param time  the current time to update
   */
  public static void updateSyncTime(long time) {
    synchronized (lock) {
      String dir = StorageHelper.getDirPath(ContentType.Internal);
      int batchNum = 0;

      try {
        String data = AesCipher.decrypt(Utilities.readFileAsString(dir + "sync.txt"));
        if (!StringUtils.isEmpty(data)) {
          String[] tokens = data.split("\n", -1);
          if (tokens.length == 3) {
            // Only the batch number is kept; both time fields become the given time.
            batchNum = Utilities.parseIntOrDefault(tokens[1], 0);
          }
        }
      } catch (Exception ignored) {}

      try {
        String data = AesCipher.encrypt(String.valueOf(time) + "\n" + batchNum + "\n" + time);
        Utilities.writeStringFile(dir + "sync.txt", data);
      } catch (Exception ignored) {}
    }
  }

  /**
   * Get the last synchronization time.
   *
   * @return  the last synchronization time
   */
  public static long getLastSyncTime() {
    synchronized (lock) {
      long lastSync = -1;

      try {
        String dir = StorageHelper.getDirPath(ContentType.Internal);
        String data = AesCipher.decrypt(Utilities.readFileAsString(dir + "sync.txt"));
        if (StringUtils.isEmpty(data)) {
          return -1;
        }
        String[] tokens = data.split("\n", -1);
        if (tokens.length == 3) {
          // The third line is returned, which checkSync carries over and updateSyncTime and
          // resetSync set.
          lastSync = Utilities.parseLongOrDefault(tokens[2], -1);
        }
        return lastSync;
      } catch (Exception ignored) { }

      // Reached only when reading or decrypting throws; a malformed record returns -1 through the
      // default above.
      return -1;
    }
  }
}
