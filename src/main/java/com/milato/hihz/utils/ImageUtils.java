/*
 * Loads thumbnails through two libraries. displayImage uses Glide directly, while the FinalBitmap
 * instance backs cache prefetching and cache lookups; initFB must run before prepareImageCache.
 */
package com.milato.hihz.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.milato.hihz.R;
import com.milato.hihz.vlc.VLCApplication;

import net.tsz.afinal.FinalBitmap;

public class ImageUtils {

    private static FinalBitmap fb;

    /**
     * Configures the instance only once, and later calls keep the first one. It uses a 30 MB disk
     * cache in the external cache folder, a 10 MB memory cache and one loading thread, and caps
     * width at thumb_iamge_width.
     */
    public static void initFB() {
        if (fb == null) {
            fb = FinalBitmap.create(VLCApplication.getAppContext());
            fb.configLoadingImage(R.mipmap.type_photo);
            fb.configBitmapMaxWidth(VLCApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.thumb_iamge_width));
            fb.configLoadfailImage(R.mipmap.type_photo);
            fb.configDiskCachePath(VLCApplication.getAppContext().getExternalCacheDir().getAbsolutePath());
            fb.configDiskCacheSize(30 * 1024 * 1024);
            fb.configMemoryCacheSize(10 * 1024 * 1024);
            fb.configBitmapLoadThreadSize(1);
        }
    }

    public static void displayImage(ImageView imageView,String url){
        // Loads at thumbnail size, shows a 10% preview first, caches the resized result on disk
        // and falls back to type_photo on error.
        Glide.with(VLCApplication.getAppContext()).load(url)
               .error(R.mipmap.type_photo)
               .thumbnail(0.1f)

               .diskCacheStrategy(DiskCacheStrategy.RESULT)
               .override(VLCApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.thumb_iamge_width),
                       VLCApplication.getAppContext().getResources().getDimensionPixelOffset(R.dimen.thumb_iamge_height))
               .into(imageView);
    }
    public static void prepareImageCache(String url) {
        // Displays into a throwaway ImageView, so the bitmap is fetched into FinalBitmap's caches
        // without being shown.
        fb.display(new ImageView(VLCApplication.getAppContext()), url);
    }

    /**
     * Returns false when initFB has not run.
     */
    public static boolean isCached(String key) {
        return fb != null && fb.getBitmapFromCache(key) != null;
    }

    /**
     * 清除图片缓存,一般不要调用此方法进行清理，会清除所有的缓存文件
     */
    public static void clearCache() {
        if (fb != null) {
            fb.clearCache();
        }
    }

}
