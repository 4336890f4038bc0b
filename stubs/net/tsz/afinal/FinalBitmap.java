/*
 * Replacement for afinal's FinalBitmap (net.tsz.afinal), which no registry this project reaches
 * serves; only utils.ImageUtils uses it. Loading hands on to Glide; the loaded bitmaps are kept in
 * a memory cache and a disk cache folder of the configured sizes, looked up by their URL.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {

    private final Context context;
    private int loadingImage;
    private int loadfailImage;
    private File diskCacheDir;
    private long diskCacheSize = 10 * 1024 * 1024;
    private int loadThreadSize = 1;
    private LruCache<String, Bitmap> memoryCache = newMemoryCache(4 * 1024 * 1024);
    private ExecutorService diskWriter;

    private FinalBitmap(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        diskCacheDir = new File(this.context.getCacheDir(), "afinal");
    }

    public static FinalBitmap create(Context context) {
        return new FinalBitmap(context);
    }

    public void configLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void configLoadfailImage(int resId) {
        loadfailImage = resId;
    }

    /** Glide sizes each picture to its view, so no further limit is applied. */
    public void configBitmapMaxWidth(int maxWidth) {
    }

    public void configDiskCachePath(String path) {
        diskCacheDir = new File(path);
    }

    public void configDiskCacheSize(int size) {
        diskCacheSize = size;
    }

    public void configMemoryCacheSize(int size) {
        memoryCache = newMemoryCache(size);
    }

    public void configBitmapLoadThreadSize(int size) {
        // Here the size only shapes the disk-writer pool, and only if set before the first write
        // creates it; unlike afinal, where it sizes the pool that loads the bitmaps, loading runs
        // through Glide.
        loadThreadSize = size;
    }

    /** Shows the picture at url in imageView: from the caches when there, else loaded by Glide. */
    public void display(ImageView imageView, final String url) {
        Bitmap cached = getBitmapFromCache(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        Glide.with(context).load(url).asBitmap().placeholder(loadingImage).error(loadfailImage)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        super.onResourceReady(bitmap, animation);
                        memoryCache.put(url, bitmap);
                        writeToDisk(url, bitmap);
                    }
                });
    }

    public Bitmap getBitmapFromCache(String key) {
        Bitmap bitmap = memoryCache.get(key);
        if (bitmap == null) {
            File file = diskFile(key);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    memoryCache.put(key, bitmap);
                }
            }
        }
        return bitmap;
    }

    public void clearCache() {
        memoryCache.evictAll();
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private synchronized void writeToDisk(final String key, final Bitmap bitmap) {
        if (diskWriter == null) {
            diskWriter = Executors.newFixedThreadPool(Math.max(1, loadThreadSize));
        }
        diskWriter.execute(new Runnable() {
            @Override
            public void run() {
                diskCacheDir.mkdirs();
                try (OutputStream out = new FileOutputStream(diskFile(key))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    return;
                }
                trimDisk();
            }
        });
    }

    /** Deletes the oldest files until the folder fits the disk cache size. */
    private synchronized void trimDisk() {
        File[] files = diskCacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && total > diskCacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File diskFile(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(diskCacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static LruCache<String, Bitmap> newMemoryCache(int maxBytes) {
        return new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }
}
