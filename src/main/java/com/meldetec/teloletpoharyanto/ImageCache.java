package com.meldetec.teloletpoharyanto;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
    Loads asset images scaled down to thumbnail size off the UI thread and keeps the most recent
    ones in memory. A finished image is handed to its ThumbnailTarget on the UI thread.
*/

public final class ImageCache {
    private static ImageCache instance;

    private final Resources resources;
    private final int maxSize;
    private final LruCache<String, BitmapDrawable> cache;
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageCache(Context context) {
        // The application's resources, so the shared cache holds no activity.
        resources = context.getApplicationContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // A third of the shorter screen side: 720 x 1280 gives 240 px.
        maxSize = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels) / 3);
        // an eighth of the memory this app may use, counted in kilobytes
        cache = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    /*
        Returns the cached image at once; otherwise starts loading it and returns null, and the
        target gets the image when it is ready.
    */
    public BitmapDrawable getDrawable(final String assetPath, final ThumbnailTarget target) {
        BitmapDrawable drawable = cache.get(assetPath);
        if (drawable != null) {
            return drawable;
        }
        // One worker thread loads in request order; a path asked for again before it finishes is
        // loaded twice.
        loader.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(assetPath);
                // A failed load never calls the target.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cache write and callback both happen on the UI thread.
                        BitmapDrawable loaded = new BitmapDrawable(resources, bitmap);
                        cache.put(assetPath, loaded);
                        target.onLoaded(loaded);
                    }
                });
            }
        });
        return null;
    }

    private Bitmap load(String assetPath) {
        try {
            // read the size first, then decode at the largest power-of-two step that still covers maxSize
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(assetPath, options);
            options.inSampleSize = 1;
            // 2000 x 1500 with maxSize 240: 750 and 375 pass, 187 does not, so the step is 4 and
            // the result is 500 x 375. Images under twice maxSize stay at step 1.
            while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(assetPath, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(String assetPath, BitmapFactory.Options options) throws IOException {
        InputStream in = resources.getAssets().open(assetPath);
        try {
            // Returns null for data that cannot be decoded, and always null in the bounds-only
            // pass.
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
