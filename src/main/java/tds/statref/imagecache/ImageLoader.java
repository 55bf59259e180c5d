/*
 * Loads bitmaps into ImageViews off the UI thread, using a memory tier, a disk tier and then a
 * download. displayImage records the key each view should now show, paints a cached bitmap at once
 * or a placeholder, and pushes a request onto a stack shared with one background thread. That
 * thread pops the newest request, loads the bitmap from disk, a local bundle or the server, caches
 * it in memory, and posts it to the UI only if the view still wants that key. The stack serves as
 * both the lock and the wait/notify monitor between the caller and the thread.
 */
package tds.statref.imagecache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import tds.jni.ShadowSvrInterface;
import tds.statref.model.LinkResolver;
import tds.statref.model2.ApiMethod;
import tds.statref.util.Utilities;

public final class ImageLoader {

    MemoryCache      memoryCache = new MemoryCache();
    DiskCache diskCache;
    /**
     * Weak keys let views that are no longer referenced drop out of the map. Each view keeps only
     * its most recent key, so results for older keys are discarded.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    ImageLoaderThread loaderThread = new ImageLoaderThread();
    PendingQueue      pendingQueue = new PendingQueue();

    public ImageLoader(Context context) {
        // One step below normal priority, so loading yields to the UI thread.
        loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        diskCache = new DiskCache(context);
    }

    /**
     * Returns null when the file is absent or BitmapFactory cannot decode its bytes.
     */
    private static Bitmap decodeFile(File f) {
        if (f.exists()) {

            FileInputStream in = null;
            try {

                in = new FileInputStream(f);
                return BitmapFactory.decodeStream(in);
            } catch (FileNotFoundException ex) {
            } finally {
                try {
                    in.close();
                } catch (Exception ex) { };
            }
        }

        return null;
    }

    /**
     * Checks disk first. On a miss the bytes come from the local bundle, with the key parsed as an
     * int and -1 when it is not numeric, or else from the server. They are written to the cache
     * file and decoded back from it, so the next call hits disk. Any exception yields null.
     */
    private Bitmap loadBitmap(String url) {
        File f = diskCache.fileFor(url);
        Bitmap b = decodeFile(f);

        if (b != null) {
            return b;
        }

        // Download
        try {
            byte[] data = null;

            if (LinkResolver.useLocalAssets) {
                data = ShadowSvrInterface.getBundleObject(Utilities.parseIntOrDefault(url, -1), "coverpicture");
            }

            // An empty local result falls through to the server request.
            if (data == null || data.length == 0) {
                String u = LinkResolver.instance.serverConfig.buildRequestUrl(ApiMethod.TitleImage, url);
                data     = LinkResolver.instance.serverConfig.sendRequest(u, null, null).body;
            }

            if (data == null || data.length <= 0) return null;

            OutputStream out = null;
            try {
                out = new FileOutputStream(f);
                out.write(data);
            } catch (Exception ex) {
                // Drops a partly written file so a later call does not decode truncated data.
                f.delete();
            } finally {
                try {
                    out.close();
                } catch (Exception ex) { };
            }

            return decodeFile(f);
        } catch (Exception ex) { };
        return null;
    }


    /**
     * Once interrupted, the thread ends. displayImage starts it only in state NEW, so later
     * requests just queue.
     */
    public final void stop() {
        loaderThread.interrupt();
    }

    public final void displayImage(String url, ImageView view) {
        viewUrls.put(view, url);
        Bitmap b = memoryCache.get(url);

        // Check in the memory cache
        if (b != null) {
            view.setImageBitmap(b);
            return;
        }

        view.setImageResource(android.R.drawable.ic_menu_gallery);

        ImageRequest p = new ImageRequest(url, view);
        // Removal and push happen under the lock the thread waits on. Earlier requests for a
        // recycled view are dropped, so only its latest key loads.
        synchronized (pendingQueue.stack) {
            pendingQueue.removeViewRequests(view);
            pendingQueue.stack.push(p);
            pendingQueue.stack.notifyAll();
        }

        // Started lazily on the first request. The state check keeps start from being called
        // twice.
        if (loaderThread.getState() == Thread.State.NEW)
            loaderThread.start();
    }


    private final class ImageRequest {
        public String url;
        public ImageView view;

        public ImageRequest(String u, ImageView i) {
            url  = u;
            view = i;
        }
    }

    /**
     * A stack serves the newest request first, such as rows that just scrolled into view.
     */
    final class PendingQueue {
        private Stack<ImageRequest> stack = new Stack<>();

        public final void removeViewRequests(ImageView view) {
            int i = 0;
            while (i < stack.size()) {
                // The index is not advanced after a removal because later elements shift down into
                // slot i.
                if (stack.get(i).view == view) stack.remove(i);
                else i++;
            }
        }
    }

    final class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView view;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            view = i;
        }

        @Override
        public final void run() {
            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                view.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        }
    }

    final class ImageLoaderThread extends Thread {
        @Override
        public final void run() {
            try {
                while (true) {
                    int n;
                    synchronized (pendingQueue.stack) {
                        // An interrupt during wait throws InterruptedException, which ends the
                        // loop.
                        if (pendingQueue.stack.size() == 0) pendingQueue.stack.wait();
                        n = pendingQueue.stack.size();
                    }

                    if (n != 0) {
                        ImageRequest p;
                        synchronized (pendingQueue.stack) {
                            p = pendingQueue.stack.pop();
                        }

                        Bitmap b = loadBitmap(p.url);
                        // A null bitmap is also stored. Its soft reference then returns null, so
                        // the next displayImage treats it as a miss and retries.
                        memoryCache.put(p.url, b);

                        // Check if this image matches the view
                        String tag = viewUrls.get(p.view);
                        // Skips views that were given another key while this one loaded.
                        if (tag != null && tag.equals(p.url)) {
                            BitmapDisplayer disp = new BitmapDisplayer(b, p.view);
                            ((Activity) p.view.getContext()).runOnUiThread(disp);
                        }
                    }

                    // interrupted() also clears the flag. An interrupt that arrives while loading
                    // is caught here after the current request.
                    if (Thread.interrupted()) break;
                }
            } catch (InterruptedException ex) { };
        }
    }
}
