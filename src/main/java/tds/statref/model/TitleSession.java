/*
 * Brings a downloaded title to an open state in the native layer. A title must first pass these
 * checks in order: it is in the resource cache, it has not expired, it is marked free and it is
 * fully present on local storage. ensureTitleIsOpen runs every check while holding the
 * ResourceCache lock and then the entry's language object. It polls ShadowSvrInterface for status
 * and closes and reopens the file when the title is not already open. checkTitleOpen and
 * resetTitle call it with no context, so no message is shown. getLock hands out one lock object
 * per item id from a static map.
 */
package tds.statref.model;

import android.content.Context;

import java.io.File;
import java.util.TreeMap;

import tds.jni.ShadowSvrInterface;
import tds.statref.imagecache.TitleEntry;
import tds.statref.model2.FxStatus;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class TitleSession extends Resource
{
   /**
    * Holds one lock object per item id; getLock adds entries and nothing here removes them, and
    * the map itself is used as the monitor because TreeMap does its own locking for nothing.
    */
   private static TreeMap<Integer, Object> lockMap = new TreeMap<Integer, Object>();
   public int titleId = -1;

   public TitleSession(int atitleId)
   {
      titleId = atitleId;
   }

   @Override
   public final void parseResponse(byte[] resourceBytes, String[] urlParts, Headers attribs)
   {
      // not implemented
   }

   /**
    * Returns the same Object for every call with one id, creating it on the first request, so
    * callers that synchronize on it serialize their work per item; lookup and insert share one
    * lock, so two threads cannot create two locks for the same id.
    */
   public static Object getLock(int anitemId)
   {
      synchronized (lockMap)
      {
         Object ret = lockMap.get(anitemId);
         if (ret == null)
         {
            ret = new Object();
            lockMap.put(anitemId, ret);
         }
         return ret;
      }
   }

   public static boolean ensureTitleIsOpen(int anitemId, boolean showErrors, Context acontext)
   {
      // When local assets are not in use, this returns false at once without touching the cache,
      // the file or the native layer.
      if (!LinkResolver.useLocalAssets)
      {
         new StringBuilder().append("EnsureTitleIsOpen(").append(anitemId).append(", ").append(showErrors).append(") called from online mode.").toString();
         return false;
      }

      // bring an fx to a usable state

      boolean isOpen = false;

      // if the title is not in the title cache, we were not authorized to use it
      synchronized (ResourceCache.getLock())
      {
         // A null entry means the id is absent from the resource cache; as in every failure branch
         // below, a message appears only when a context was passed.
         TitleEntry matchEntry = ResourceCache.getEntry(anitemId);
         if (matchEntry == null)
         {
            if (acontext != null)
               Utilities.showAlert(acontext, "This title is not currently authorized to open on this device.  Please return to the login screen and log in with your account credentials.");
            return false;
         }

         // if the title has past its expiration date, we cannot use it
         long millis = Utilities.parseDate(matchEntry.description);
         // Expiry compares the date parsed from the entry's description with the current time;
         // because of <=, a title expiring exactly now counts as expired.
         if (millis <= Utilities.currentTimeMillis())
         {
            if (acontext != null)
               Utilities.showToastWithDuration(acontext, "This title has expired.", true);
            return false;
         }

         // if the title is not activated, we cannot use it
         if (!matchEntry.isFree)
         {
            if (acontext != null)
            {
               // A loadable entry is told it is not activated; any other entry is told it needs
               // other activated titles on the device.
               if (RequestQueue.isLoadable(matchEntry))
                  Utilities.showToastWithDuration(acontext, "This title is not activated.", true);
               else
                  Utilities.showAlert(acontext, "This product is only available when you have other activated titles on this device.");
            }
            return false;
         }

         // Any exception here, including an InterruptedException from Thread.sleep, reaches the
         // catch below and yields false.
         try
         {
            // if the title is not fully downloaded, there is nothing to do...
            synchronized (matchEntry.language)
            {
               // The entry's language object serves as the monitor, so other code locking the same
               // object cannot run alongside this check-and-open sequence.
               FxBundle fx = new FxBundle(matchEntry.language);
               File fxf = fx.getFile();
               if (!fxf.exists())
               {
                  if (acontext != null)
                     Utilities.showToastWithDuration(acontext, "Unable to locate this title on your local storage device(s).", true);
                  return false;
               }
               else if (fx.getVersion() != fx.size || fx.getVersion() <= 0 || StringUtils.isEmpty(fx.getVersionLabel()))
               {
                  // The file exists, but its version differs from its size, is not positive, or
                  // has an empty label; each of these is treated as an incomplete download.
                  if (showErrors)
                     new StringBuilder().append("WARNING: EnsureTitleIsOpen() was called on fx ").append(anitemId).append(" which is not fully downloaded!").toString();
                  if (acontext != null)
                     Utilities.showToastWithDuration(acontext, "This title is not fully downloaded.", true);
                  return false;
               }
               else
               {
                  // check the current fx status
                  int operationTimer = 0;

                  int fxStatus = ShadowSvrInterface.getFxStatus(anitemId);
                  if (fxStatus == FxStatus.OPEN)
                     isOpen = true;  // already open
                  else
                  {
                     // Polling runs only when a context was given, at 20 tries of 50 ms, about 1
                     // s; with no context, an initializing title skips the wait and goes straight
                     // to close and reopen.
                     if (fxStatus == FxStatus.INITIALIZING)
                     {
                        // if the library is initializing, wait up to 1s for it when there's a context
                        while (acontext != null && fxStatus == FxStatus.INITIALIZING && operationTimer < 20)
                        {
                           // operationTimer is shared with the second wait loop, so both waits
                           // together stop after 20 polls; if 15 are spent here, only 5 remain
                           // below.
                           operationTimer++;
                           new StringBuilder().append("FX still initializing (").append(operationTimer).append(")").toString();
                           Thread.sleep(50);
                           fxStatus = ShadowSvrInterface.getFxStatus(anitemId);
                        }
                        isOpen = fxStatus == FxStatus.OPEN;
                     }
                     if (!isOpen)
                     {
                        // The native handle is closed and the downloader status cleared before
                        // reopening, so the open starts from a known state.
                        ShadowSvrInterface.closeFx(anitemId); // if status was not ready, this can't hurt
                        FxDownloader.setStatus(anitemId, (FileSpec) null);
                        // 0 means the file could not be opened, -1 an unsupported old format and
                        // -2 a newer format; any other value that differs from anitemId is
                        // reported as an ID mismatch.
                        int openStatus = ShadowSvrInterface.openFile(fx.path);
                        if (openStatus == 0)  // it couldn't be opened
                        {
                           if (acontext != null)
                              Utilities.showAlert(acontext, "Unable to open this title.\n\nRecommended actions:\n\n* Restart this device.\n\nOR\n\n* Delete the title (long-press it in the title list) and redownload it.\n\nOR\n\n* Contact support.");
                        }
                        else if (openStatus == -1)
                        {
                           if (acontext != null)
                              Utilities.showAlert(acontext, "Unable to open this title because the file format is no longer supported.\n\nPlease delete the title (long-press it in the title list) and redownload it to receive the latest version.\n\nIf this problem occurs again after redownloading the title, please contact support.");
                        }
                        else if (openStatus == -2)
                        {
                           if (acontext != null)
                              Utilities.showAlert(acontext, "This title uses a new format which is not supported by this version of STAT!Ref.  You must update your STAT!Ref application before you can open this title.");
                        }
                        else if (openStatus != anitemId)
                        {
                           if (acontext != null)
                              Utilities.showAlert(acontext, "Unable to access this title due to an ID mismatch.  If this problem persists, please contact support.");
                        }

                        // These alerts do not end the method; the result comes only from
                        // re-reading the status, so a mismatch whose status reads OPEN still
                        // returns true.
                        fxStatus = ShadowSvrInterface.getFxStatus(anitemId);
                        if (fxStatus == FxStatus.OPEN || fxStatus == FxStatus.INITIALIZING)
                        {
                           // if the library is initializing, wait up to 1s for it when there's a context
                           while (acontext != null && fxStatus == FxStatus.INITIALIZING && operationTimer < 20)
                           {
                              operationTimer++;
                              new StringBuilder().append("FX initializing (").append(operationTimer).append(")").toString();
                              Thread.sleep(50);
                              fxStatus = ShadowSvrInterface.getFxStatus(anitemId);
                           }
                           // Unlike the first wait, INITIALIZING also counts as open here, so a
                           // title still initializing after the polls, or when no context was
                           // given, is reported as open.
                           isOpen = fxStatus == FxStatus.OPEN || fxStatus == FxStatus.INITIALIZING;
                           if (!isOpen)
                           {
                              if (acontext != null)
                                 Utilities.showToastWithDuration(acontext, "The title file failed to open.", true);
                           }
                        }
                     }
                  }
               }
               // If the status after reopening is neither OPEN nor INITIALIZING, isOpen stays
               // false and no toast is shown.
               return isOpen;
            }
         }
         catch (Exception ex)
         {
            new StringBuilder().append("Exception thrown in EnsureTitleIsOpen(").append(anitemId).append(", ").append(showErrors).append(")").toString();
            if (acontext != null)
               Utilities.showAlert(acontext, "Unable to access this title due to an unknown error.  If this problem persists, please contact support.");
            return false;
         }
      }
   }

   public static boolean checkTitleOpen(int anitemId)
   {
      // A null context suppresses every user message; showErrors only affects the
      // incomplete-download warning text.
      return ensureTitleIsOpen(anitemId, true, null);
   }

   public static void resetTitle(int anitemId)
   {
      // The title is closed even when it is open, then reopened; the boolean from
      // ensureTitleIsOpen is discarded, so resetTitle gives no signal of success.
      ShadowSvrInterface.closeFx(anitemId);  // if the fx was in a bad state, this can't hurt
      FxDownloader.setStatus(anitemId, (FileSpec) null);

      // reopen the fx
      ensureTitleIsOpen(anitemId, true, null);  // check to see if the fx is functional again
   }
}
