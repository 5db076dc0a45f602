/*
 * Downloads a list of URLs into files under the app's files directory and reports the outcome to a
 * listener. saveTemplates and saveAssets build the list and hand it to fetch with a success
 * callback and a failure callback. fetch runs on a new thread, skips URLs whose file already
 * exists and posts exactly one callback to the main looper. CBWebActivity finds each saved file by
 * its URL through the same file and name methods.
 */
package com.tapdaq.sdk.adnetworks.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.tapdaq.sdk.adnetworks.chartboost.model.CBTemplate;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBWebItem;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.Encrypter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMListenerHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches the page templates the prefetch names and the assets of each advert into the app's
 * files, under a name taken from the URL, and reports when they are there: templates end the
 * network's init, assets end an advert's load.
 */
class CBAssetManager {

    /**
     * Subdirectory of the files directory that holds every saved file; CBWebActivity also loads
     * its pages with this directory as the base.
     */
    static final String DIR = "Chartboost";

    private TMAdapter.AdapterListener mAdapterListener;
    private TMListenerHandler mListenerHandler;

    CBAssetManager(TMAdapter.AdapterListener adapterListener, TMListenerHandler listenerHandler) {
        mAdapterListener = adapterListener;
        mListenerHandler = listenerHandler;
    }

    /**
     * Init succeeds once every template is saved. It fails when one can't be fetched, or when
     * there is none, since no advert can be shown then.
     */
    void saveTemplates(final Activity activity, Collection<CBTemplate> templates) {
        // A null collection gives an empty list, so it fails the same way as one with no
        // templates.
        List<String> urls = new ArrayList<>();
        if (templates != null) {
            for (CBTemplate template : templates) {
                urls.add(template.getUrl());
            }
        }
        if (urls.isEmpty()) {
            if (mAdapterListener != null) {
                mAdapterListener.onInitFailure(activity, 2, new TMAdError(0, "No Chartboost templates"));
            }
            return;
        }
        // Templates already saved are skipped by fetch, so a later init downloads only new ones.
        fetch(activity, urls, new Runnable() {
            @Override
            public void run() {
                if (mAdapterListener != null) {
                    mAdapterListener.onInitSuccess(activity, 2);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (mAdapterListener != null) {
                    mAdapterListener.onInitFailure(activity, 2, new TMAdError(0, "Chartboost template fetch failed"));
                }
            }
        });
    }

    /**
     * Fetches the advert's template, unless it is kept already, and each element that is an asset,
     * then tells the advert's listener it is loaded, or that it failed.
     */
    void saveAssets(final Activity activity, List<CBWebItem> elements, String template, final String adId, final int type) {
        List<String> urls = new ArrayList<>();
        // The template goes first, then the elements that isAsset accepts, in their order. With
        // one element holding an https URL and one holding 10, the list is the template and that
        // URL; 10 stays a parameter that is filled into the page.
        urls.add(template);
        for (CBWebItem element : elements) {
            if (isAsset(element.getValue())) {
                urls.add(element.getValue());
            }
        }
        fetch(activity, urls, new Runnable() {
            @Override
            public void run() {
                mListenerHandler.handleEvent(activity, TMListenerHandler.ACTION_LOAD, adId, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                TLog.error("Chartboost assets of ad type " + type + " failed");
                Map<String, String> error = new HashMap<>();
                error.put("errorCode", "0");
                error.put("errorMessage", "Chartboost asset fetch failed");
                mListenerHandler.handleEvent(activity, TMListenerHandler.ACTION_ERROR, adId, error);
            }
        });
    }

    static boolean isAsset(String value) {
        return value != null && (value.startsWith("http://") || value.startsWith("https://"));
    }

    /**
     * The name a URL's content is kept under in DIR.
     */
    static String name(String url) {
        return Encrypter.SHA1(url);
    }

    /**
     * Resolves to name(url) inside DIR under the files directory. The same URL always gives the
     * same file, which is how fetch knows a URL is already saved and how the page finds its
     * assets.
     */
    static File file(Context context, String url) {
        return new File(new File(context.getFilesDir(), DIR), name(url));
    }

    /**
     * Fetches the URLs not kept yet on a thread of its own, then runs done, or failed if one of
     * them can't be fetched, on the main looper.
     */
    private void fetch(final Context context, final List<String> urls, final Runnable done, final Runnable failed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A failed URL clears ok, but the loop goes on. The other URLs are still saved, so
                // a retry fetches only what is missing.
                boolean ok = true;
                for (String url : urls) {
                    try {
                        if (!file(context, url).exists()) {
                            save(file(context, url), download(url));
                        }
                    } catch (IOException | RuntimeException e) {
                        TLog.error(e);
                        ok = false;
                    }
                }
                // The callback runs on the main thread whichever thread called fetch, and only one
                // of done and failed runs.
                new Handler(context.getMainLooper()).post(ok ? done : failed);
            }
        }).start();
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, such as 404, throws, so that URL counts as failed and no
            // file is written for it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": " + connection.getResponseCode());
            }
            // Read in 8192-byte chunks into memory. Nothing reaches disk until the whole body has
            // been read, so a dropped connection leaves no file.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static void save(File file, byte[] data) throws IOException {
        // Creates DIR on the first save; on later saves the directory already exists and the call
        // changes nothing.
        file.getParentFile().mkdirs();
        // Replaces any file with that name; the stream is closed even when the write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
