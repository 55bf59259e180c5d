package tds.statref.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.UUID;

import tds.statref.STATRefApplication;
import tds.statref.model.StorageHelper;
import tds.statref.model2.ContentType;

/**
 * Manages the stored application settings data.
 */
public final class AppSettings {
  /**
   * Flag shared with other parts of the application.
   */
  public static boolean sharedFlag = false;

  /**
   * Convert a setting string for zoom or speed into a float value.
   *
   * @param scale  the zoom or speed setting as a string
   * @return  the scale as a floating point number
   */
  public static float parseZoomScale(String scale) {
    if (scale.equals("50%") || scale.equals("50%%") || scale.equals("0.5")) {
      return 0.5f;
    } else if (scale.equals("67%") || scale.equals("67%%") || scale.equals("0.67")) {
      return 0.67f;
    } else if (scale.equals("80%") || scale.equals("80%%") || scale.equals("0.8")) {
      return 0.8f;
    } else if (scale.equals("100%") || scale.equals("100%%") || scale.equals("1.0")) {
      return 1.0f;
    } else if (scale.equals("125%") || scale.equals("125%%") || scale.equals("1.25")) {
      return 1.25f;
    } else if (scale.equals("150%") || scale.equals("150%%") || scale.equals("1.5")) {
      return 1.5f;
    } else if (scale.equals("175%") || scale.equals("175%%") || scale.equals("1.75")) {
      return 1.75f;
    } else if (scale.equals("200%") || scale.equals("200%%") || scale.equals("2.0")) {
      return 2.0f;
    } else {
      return 1.0f;
    }
  }

  /**
   * Get the unique device identifier for this device.
   *
   * @return  the unique device identifier for this device, URL-encoded
   */
  public static String getEncodedDeviceId() {
    return Utilities.urlEncode(getDeviceId());
  }

  private static String deviceId = "";
  private static Object lock = new Object();

  /**
   * Initialize the device identifier from the Android ID and a stored UUID.
   *
   * @param context  the context to associate with this action
   */
  public static void initDeviceId(Context context) {
    synchronized (lock) {
      String tempDeviceId = "";

      try {
        deviceId = Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID);
        if (deviceId == null) {
          deviceId = "null";
        }

        String dir = StorageHelper.getDirPath(ContentType.Internal);

        // Read the stored UUID value
        try {
          String fileData = Utilities.readFileAsString(dir + "");
          if (!StringUtils.isEmpty(fileData)) {
            tempDeviceId = AesCipher.decrypt(fileData);
          }
        } catch (Exception ignored) { }

        if (StringUtils.isEmpty(tempDeviceId)) {
          tempDeviceId = UUID.randomUUID().toString();
          String fileData = AesCipher.encrypt(tempDeviceId);
          try {
            Utilities.writeStringFile(dir + "", fileData);
          } catch (Exception ignored) {}
        }
      } finally {
        deviceId = "Android_" + deviceId + tempDeviceId;
      }
    }
  }

  /**
   * Get the unique device identifier for this device.
   *
   * @return  the unique device identifier for this device
   */
  public static String getDeviceId() {
    synchronized (lock) {
      StringBuilder logText = new StringBuilder("GetDeviceID() called");
      logText.append(".  Android ID is enclosed in curly braces: {").append(deviceId).append("}");
      return deviceId;
    }
  }

  public static String getDeviceModel() {
    StringBuilder modelStr = new StringBuilder("Android");
    modelStr.append("/").append(Build.DEVICE);
    modelStr.append("/").append(Build.MANUFACTURER);
    modelStr.append(" ").append(Build.MODEL);

    return Utilities.urlEncode(modelStr.toString());
  }

  /**
   * Get whether stemming is enabled for search.
   *
   * @return  true if stemming is enabled for search, false otherwise
   */
  public static boolean isStemmingEnabled() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());

    return prefs.getBoolean("pref_stemming", true);
  }

  /**
   * Get the search filters that are enabled, as bit flags.
   *
   * @return  the sum of the flags of the enabled search filters
   */
  public static int getFilterFlags() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());

    int flags = 0;

    flags += prefs.getBoolean("pref_filter_headings", false)    ? 16  : 0;
    flags += prefs.getBoolean("pref_filter_documents", false)   ? 32  : 0;
    flags += prefs.getBoolean("pref_filter_references", false)  ? 8   : 0;
    flags += prefs.getBoolean("pref_filter_tables", false)      ? 2   : 0;
    flags += prefs.getBoolean("pref_filter_images", false)      ? 4   : 0;
    flags += prefs.getBoolean("pref_filter_videos", false)      ? 128 : 0;

    return flags;
  }

  /**
   * Get the desired layout of the main activity interface.
   *
   * @return  the desired layout
   */
  public static int getInterfaceLayout() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());
    String layout = prefs.getString("pref_interface_layout", "Automatic");

    if (layout != null) {
      if (layout.equals("Automatic")) {
        return 0;
      } else if (layout.equals("Tablet Layout")) {
        return 1;
      } else if (layout.equals("Phone Layout")) {
        return 2;
      }
    }
    return 0;
  }

  /**
   * Get the user's preference for document font size.
   *
   * @return  the user's preference for document fond size
   */
  public static float getDocFontSize() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());
    String fontSize = prefs.getString("pref_doc_font_size", "Normal");

    if (fontSize != null) {
      if (fontSize.equals("Normal")) {
        return 1.0f;
      } else if (fontSize.equals("Large")) {
        return 1.5f;
      } else if (fontSize.equals("Small")) {
        return 0.75f;
      } else if (fontSize.equals("Huge")) {
        return 2.0f;
      } else if (fontSize.equals("Tiny")) {
        return 0.5f;
      }
    }
    return 1.0f;
  }

  /**
   * Get whether the device is configured to only download in wifi.
   *
   * @return  true if the device is configured to only download in wifi, false otherwise
   */
  public static boolean isWifiOnlyDownloads() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());

    return prefs.getBoolean("pref_bundle_downloads_wifi_only", true);
  }

  /**
   * Get whether the "automatically stop narration" option is enabled.
   *
   * @return  true if the "automatically stop narration" option is enabled, false otherwise
   */
  public static boolean isTtsAutoStop() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());

    return prefs.getBoolean("pref_tts_automatic_stop", true);
  }

  /**
   * Get the user's preference for text-to-speech pitch.
   *
   * @return  the user's preference for text-to-speech pitch
   */
  public static float getTtsPitch() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());
    String pitch = prefs.getString("pref_tts_pitch", "");

    if (pitch.equals("Lowest")) {
      return 0.5f;
    } else if (pitch.equals("Lower")) {
      return 0.67f;
    } else if (pitch.equals("")) {
      return 0.8f;
    } else if (pitch.equals("Normal")) {
      return 1.0f;
    } else if (pitch.equals("High")) {
      return 1.2f;
    } else if (pitch.equals("Higher")) {
      return 1.33f;
    } else if (pitch.equals("Highest")) {
      return 1.5f;
    } else {
      return 1.0f;
    }
  }

  /**
   * Get the user's preference for text-to-speech speed.
   *
   * @return  the user's preference for text-to-speech speed
   */
  public static float getTtsSpeed() {
    SharedPreferences prefs =
        PreferenceManager.getDefaultSharedPreferences(STATRefApplication.getAppContext());
    String speed = prefs.getString("pref_tts_speed", "");

    return parseZoomScale(speed);
  }
}
