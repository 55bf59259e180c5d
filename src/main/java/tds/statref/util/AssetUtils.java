package tds.statref.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import tds.statref.STATRefApplication;

/**
 * Provides asset handling utilities.
 */
public final class AssetUtils {
  /**
   * Read an asset file as a string.
   *
   * @param filepath  the filepath of the asset to read
   * @return  the file contents, or the part read before an error.
   */
  public static String readAssetText(String filepath) {
    return readAssetContent(filepath, STATRefApplication.getAppContext());
  }

  /**
   * Read an asset file as a string, each line followed by a newline.
   *
   * @param name     the filepath of the asset to read
   * @param context  the context to associate with this action
   * @return  the file contents, or the part read before an error
   */
  private static String readAssetContent(String name, Context context) {
    StringBuilder buf = new StringBuilder();
    BufferedReader in = null;

    try {
      InputStream is = context.getAssets().open(name);
      in = new BufferedReader(new InputStreamReader(is));

      String str;
      while ((str = in.readLine()) != null) {
        buf.append(str);
        buf.append('\n');
      }
    } catch (IOException ignored) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {}
      }
    }
    return buf.toString();
  }

  /**
   * Copy an asset file to the specified location.
   *
   * @param assetname  the filepath of the asset to copy from
   * @param path       the filepath of the destination to copy to
   * @param context    the context to associate with this action
   */
  public static void copyAsset(String assetname, String path, Context context) {
    BufferedInputStream in = null;
    BufferedOutputStream out = null;

    try {
      in = new BufferedInputStream(context.getAssets().open(assetname));
      out = new BufferedOutputStream(new FileOutputStream(path));

      int b;

      while ((b = in.read()) != -1) {
        out.write(b);
      }

    } catch (IOException e) {
      //fail silently
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {}
      }
      if (out != null) {
        try {
          out.flush();
        } catch (IOException ignored){}
        try {
          out.close();
        } catch (IOException ignored){}
      }
    }
  }

  /**
   * Surrounds a path with prerequisite script tags.
   *
   * @param path  path to be surrounded by the script tags
   * @return the surrounded path
   */
  public static String scriptTag(String path) {
    return "<script type=\"text/javascript\" src=\"" + path + "\"></script>\n";
  }

  /**
   * Surrounds a path with prerequisite link tags.
   *
   * @param path  path to be surrounded by the link tags
   * @return  the surrounded path
   */
  public static String stylesheetLink(String path) {
    return "<link href=\"" + path + "\" rel=\"stylesheet\" type=\"text/css\" />\n";
  }
}
