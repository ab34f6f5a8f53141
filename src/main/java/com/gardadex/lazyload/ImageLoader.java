package com.gardadex.lazyload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.gardadex.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads images from URLs off the main thread and keeps them in two caches: decoded bitmaps in
 * memory, and the downloaded bytes as files in the context's cache dir. Bitmaps are set on the
 * views on the main thread.
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    /**
     * Cache files start with this, so clearCache removes only the files of this loader.
     */
    private static final String FILE_PREFIX = "img_";

    private static final int THREADS = 3;
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 30000;

    private final LruCache<String, Bitmap> memoryCache;

    /**
     * The URL each view should show last. A load whose URL no longer matches the one stored for
     * its view drops its result, so a recycled view never gets the older image. Weak keys let
     * views that are gone be collected.
     */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private final ThreadPoolExecutor executor;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final File cacheDir;

    public ImageLoader(Context context) {
        // An eighth of the heap, counted in kilobytes.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
            }
        };
        cacheDir = context.getCacheDir();
        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, TAG + "-" + count.incrementAndGet());
                // Loads must never keep the process alive.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        };
        executor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        // Idle threads end, so loaders of screens that are gone leave no threads behind.
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Shows the image at url in imageView. A bitmap already in memory is set at once; otherwise
     * the view is cleared and the image is loaded in the background. With a null imageView the
     * image is only loaded into the caches. A null or empty url clears the view.
     */
    public void DisplayImage(String url, ImageView imageView) {
        if (url == null || url.length() == 0) {
            if (imageView != null) {
                imageViews.remove(imageView);
                imageView.setImageDrawable(null);
            }
            return;
        }
        if (imageView != null) {
            imageViews.put(imageView, url);
        }
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
            return;
        }
        if (imageView != null) {
            imageView.setImageDrawable(null);
        }
        executor.execute(new PhotoLoader(url, imageView));
    }

    /**
     * Empties the memory cache and deletes this loader's files from the cache dir.
     */
    public void clearCache() {
        memoryCache.evictAll();
        if (cacheDir == null) {
            return;
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(FILE_PREFIX)) {
                f.delete();
            }
        }
    }

    /**
     * From the file cache, or else from the network through the file cache. Null when the image
     * cannot be had.
     */
    private Bitmap getBitmap(String url) {
        File f = getCacheFile(url);
        if (f != null && f.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
            // A broken file is fetched again.
            f.delete();
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            is = conn.getInputStream();
            if (f == null) {
                // No cache dir: decode straight from the network.
                return BitmapFactory.decodeStream(is);
            }
            // Written under a name of its own first, so a load of the same URL running at the
            // same time never reads a half written file.
            File tmp = File.createTempFile(FILE_PREFIX, ".part", cacheDir);
            OutputStream os = new FileOutputStream(tmp);
            try {
                Util.CopyStream(is, os);
            } finally {
                os.close();
            }
            // CopyStream hides read errors, so a short file is taken as a failed download.
            int length = conn.getContentLength();
            if (length >= 0 && tmp.length() != length) {
                tmp.delete();
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
            if (bitmap == null || !tmp.renameTo(f)) {
                tmp.delete();
            }
            return bitmap;
        } catch (Throwable e) {
            // OutOfMemoryError included: a missing image is better than a crash.
            Log.w(TAG, "Could not load " + url + ": " + e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private File getCacheFile(String url) {
        if (cacheDir == null) {
            return null;
        }
        return new File(cacheDir, FILE_PREFIX + md5(url));
    }

    private static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return Integer.toHexString(str.hashCode());
        }
    }

    /**
     * True when the view has since been given another URL (or none).
     */
    private boolean imageViewReused(String url, ImageView imageView) {
        return !url.equals(imageViews.get(imageView));
    }

    private class PhotoLoader implements Runnable {
        private final String url;
        private final ImageView imageView;

        PhotoLoader(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        public void run() {
            if (imageView != null && imageViewReused(url, imageView)) {
                return;
            }
            Bitmap bitmap = memoryCache.get(url);
            if (bitmap == null) {
                bitmap = getBitmap(url);
                if (bitmap != null) {
                    memoryCache.put(url, bitmap);
                }
            }
            if (imageView == null || bitmap == null) {
                return;
            }
            final Bitmap result = bitmap;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again here, on the main thread, where the view gets its URLs.
                    if (!imageViewReused(url, imageView)) {
                        imageView.setImageBitmap(result);
                    }
                }
            });
        }
    }
}
