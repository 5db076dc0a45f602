/*
 * Downloads ad images and videos and keeps them as files named after the url's path with every "/"
 * turned into "~", so a path /a/b.png gives ~a~b.png, and urls that differ only in host or query
 * share one entry. The listener overload of cache looks an image up through getCachedBitmap and
 * downloads it only on a miss. It then saves the image through FileStorage and reads it back to
 * decide which result to report. Videos go through Files.write into the context cache directory
 * under the same naming.
 */
package com.tapdaq.sdk.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.tapdaq.sdk.TapdaqError;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

public class TMCache {

    public void cache(final Context context, final String url, final TMAdListenerBase listener) {
        // A cache miss and a load exception both return null here, so either one leads to a
        // download.
        Bitmap bitmap = getCachedBitmap(context, url, listener);
        if (bitmap == null) {
            TClient.getInstance().executeImageGET(context, url, TDDeviceInfo.getWidth(context), TDDeviceInfo.getHeight(context), new HttpClientBase.ResponseImageHandler() {
                @Override
                public void onSuccess(final Bitmap response) {
                    // Only a saved image counts as loaded; a failed save reports didFailToLoad
                    // instead, also on the main looper.
                    TMCache.this.cache(context, url, response);
                    // The three-argument cache passes no listener and only logs its errors, so
                    // reading the image back is the only way to learn whether the save worked.
                    final boolean saved = getCachedBitmap(context, url) != null;
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (saved) {
                                TMListenerHandler.DidLoad(listener);
                            } else {
                                TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "Image failed to save"));
                            }
                        }
                    });
                }

                @Override
                public void onError(Exception e) {
                    // Unlike onSuccess, this posts nothing when there is no listener.
                    if (listener != null) {
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "Image failed to load"));
                            }
                        });
                    }
                }
            });
        }
        else {
            // A cache hit reports at once on the caller's thread, not through the main looper.
            TMListenerHandler.DidLoad(listener);
        }
    }

    /**
     * Saves the video into the cache folder beside the images, under the name an image of the url
     * would have, unless it is there already; then reports DidLoad, or DidFailToLoad when the
     * download or the save fails. A download reports on the main looper.
     */
    public void cacheVideo(final Context context, final String url, final TMAdListenerBase listener) {
        final File file;
        try {
            // A url that fails to parse is reported synchronously, before any download starts.
            file = getCachedVideo(context, url);
        } catch (MalformedURLException e) {
            TLog.error(e);
            TMListenerHandler.DidFailToLoad(listener, new TMAdError(TapdaqError.FAILED_TO_CACHE_VIDEO_INVALID_PATH, TapdaqError.FAILED_TO_CACHE_VIDEO_INVALID_PATH_MESSAGE));
            return;
        }
        // Existence is the only check, so any file already under this name counts as cached and is
        // never downloaded again.
        if (file.exists()) {
            TMListenerHandler.DidLoad(listener);
            return;
        }
        TClient.getInstance().executeFileGET(url, new HttpClientBase.ResponseFileHandler() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // Files.write with no options creates the file or truncates an existing one
                    // before writing the bytes.
                    Files.write(file.toPath(), data);
                    TMListenerHandler.DidLoad(listener);
                } catch (IOException e) {
                    TLog.error(e);
                    TMListenerHandler.DidFailToLoad(listener, new TMAdError(TapdaqError.FAILED_TO_CACHE_VIDEO, TapdaqError.FAILED_TO_CACHE_VIDEO_MESSAGE));
                }
            }

            @Override
            public void onError(Exception e) {
                TMListenerHandler.DidFailToLoad(listener, new TMAdError(TapdaqError.FAILED_TO_DOWNLOAD_VIDEO, TapdaqError.FAILED_TO_DOWNLOAD_VIDEO_MESSAGE));
            }
        });
    }

    /**
     * Where cacheVideo saves the video of the url.
     */
    public File getCachedVideo(Context context, String url) throws MalformedURLException {
        // The name is derived as in cache and getCachedBitmap, so a path /v/clip.mp4 becomes
        // ~v~clip.mp4 directly inside getCacheDir().
        return new File(context.getCacheDir(), new URL(url).getPath().replace("/", "~"));
    }

    public void cache(Context context, String url, Bitmap bitmap) {
        // With a null listener, a failure is only logged.
        cache(context, url, bitmap, null);
    }

    public void cache(Context context, String url, Bitmap bitmap, TMAdListenerBase listener) {
        try {
            URL urlParsed = new URL(url);
            // This key must be derived exactly as in getCachedBitmap, or saved images will never
            // be found again.
            String path = urlParsed.getPath().replace("/", "~");

            FileStorage storage = new FileStorage(context);
            storage.saveImage(path, bitmap, true);

        } catch (Exception e) {
            TLog.error(e);

            if (listener != null) {
                listener.didFailToLoad(new TMAdError(0, e.getMessage()));
            }
        }
    }

    public Bitmap getCachedBitmap(Context context, String url) {
        return getCachedBitmap(context, url, null);
    }

    public Bitmap getCachedBitmap(Context context, String url, TMAdListenerBase listener) {
        try {
            URL urlParsed = new URL(url);
            String path = urlParsed.getPath().replace("/", "~");

            FileStorage storage = new FileStorage(context);
            // The value from loadImage is returned as is; a null from this method can also mean
            // that the url or storage threw.
            return storage.loadImage(path);
        } catch (Exception e) {
            TLog.error(e);

            if (listener != null) {
                listener.didFailToLoad(new TMAdError(0, e.getMessage()));
            }
        }
        return null;
    }
}
