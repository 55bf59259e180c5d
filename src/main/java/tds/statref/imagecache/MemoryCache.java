/*
 * Holds bitmaps by key through soft references, so the collector may free them under memory
 * pressure. get then returns null, just as for an unknown key.
 */
package tds.statref.imagecache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class MemoryCache {

    private HashMap<String, SoftReference<Bitmap>> softRefs = new HashMap<>();

    public final Bitmap get(String url) {
        SoftReference<Bitmap> sRef = softRefs.get(url);
        return sRef == null ? null : sRef.get();
    }

    public final void put(String url, Bitmap bmp) {
        softRefs.put(url, new SoftReference<>(bmp));
    }
}
