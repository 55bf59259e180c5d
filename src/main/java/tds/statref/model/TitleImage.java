/*
 * Decodes a downloaded cover image into a Bitmap and records which fx id it belongs to.
 */
package tds.statref.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import tds.statref.util.Utilities;

public final class TitleImage extends Resource {
    public boolean empty;
    public int fxId;
    public Bitmap image;

    public TitleImage() {
        // empty starts true and is cleared only when non-empty bytes arrive. A failed decode can
        // still leave image null with empty false.
        this.empty = true;
    }

    @Override
    public void parseResponse(byte[] newImage, String[] params, Headers extra) {
        try {
            if (newImage != null) {
                if (newImage.length > 0) {
                    this.empty = false;
                }
            }
            // A null byte array throws here and falls into the catch, which resets image and fxId.
            this.image = BitmapFactory.decodeByteArray(newImage, 0, newImage.length);
            // The fx id is taken only when exactly one parameter is given. Otherwise it stays 0.
            if (params.length == 1) {
                this.fxId = Utilities.parseIntOrDefault(params[0], 0);
            }
        } catch (Exception e) {
            this.image = null;
            this.fxId = 0;
            StringBuilder message = new StringBuilder().append("Error in TitleImage.Init(..)!  Server probably sent invalid image data; perhaps an error message. FX ID = ");
            String str = "unknown";
            if (params.length == 1) {
                str = params[0];
            }
            message.append(str);
        }
    }
}
