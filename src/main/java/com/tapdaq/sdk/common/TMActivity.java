/*
 * Gives the networks' ad screens two helpers. requestImage fetches an image through TClient and
 * places it on a view. sendListenerEvent packs an event into an intent and broadcasts it locally.
 * Subclasses override sendAssetRequested to learn of each image fetched.
 */
package com.tapdaq.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;

import java.util.Map;

/**
 * Base of the networks' ad screens: fetches their button and bar images, and reports their events
 * to the network's service as local broadcasts.
 */
public class TMActivity extends Activity {

    /**
     * Fetches the image and shows it in the view: as the image of an ImageView, as the background
     * of any other view. Then reports the fetched asset through sendAssetRequested.
     */
    protected void requestImage(final String url, final View target) {
        TClient.getInstance().executeImageGET(this, url, 0, 0, new HttpClientBase.ResponseImageHandler() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // An ImageView receives the bitmap itself; any other view receives it as its
                // background.
                if (target instanceof ImageView) {
                    ((ImageView) target).setImageBitmap(bitmap);
                } else {
                    target.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
                // The size is the decoded bitmap's memory, not the download's length: a 100 by 50
                // image at 4 bytes per pixel reports 20,000.
                sendAssetRequested(url, bitmap.getByteCount());
            }

            @Override
            public void onError(Exception error) {
                // On failure the view keeps what it had, and no asset is reported.
                TLog.error(error);
            }
        });
    }

    /**
     * Called for each image fetched, with its size in bytes. Does nothing here.
     */
    protected void sendAssetRequested(String url, long size) {
    }

    /**
     * Broadcasts the event to the service listening on broadcastAction: extras "action" (the
     * event), "type", "value" (the ad as JSON), and each of the extras given.
     */
    protected void sendListenerEvent(String broadcastAction, String event, String type, Object ad, Map<String, String> extras) {
        Intent intent = new Intent(broadcastAction);
        intent.putExtra("action", event);
        intent.putExtra("type", type);
        // Gson turns a null ad into the text "null".
        intent.putExtra("value", new Gson().toJson(ad));
        if (extras != null) {
            for (Map.Entry<String, String> extra : extras.entrySet()) {
                // Extras go in after the standard three, so an extra with the same key, such as
                // "action", replaces that value.
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        // Local broadcasts reach receivers in this process only.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
