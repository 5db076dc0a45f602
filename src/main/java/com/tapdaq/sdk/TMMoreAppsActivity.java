/*
 * An activity that lists native ads for the registered placements whose tags contain a configured
 * prefix. onCreate parses a JSON config from the "CONFIG" intent extra, builds the layout around a
 * list adapter, then populate takes ads that are already ready and starts loads for the rest.
 * mPending counts the unfinished loads, and whichever step brings it to zero gives mAds to the
 * list adapter and hides the progress bar. Leaving by the close button or by back sends a local
 * "onClose" broadcast for "MoreApps".
 */
package com.tapdaq.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.layout.CloseButton;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.TMModel;
import com.tapdaq.sdk.moreapps.MoreAppsListViewAdapter;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TMMoreAppsActivity extends Activity {

    /**
     * Gathered in an order set by the number in each tag, and shown only once mPending reaches
     * zero.
     */
    private List<TMNativeAd> mAds = new ArrayList<>();
    private MoreAppsListViewAdapter mAdapter;
    /**
     * Loads still running, plus one held by populate while it loops; touched only on the UI
     * thread.
     */
    private int mPending = 0;

    private TMMoreAppsConfig mConfig;

    private ProgressBar mProgressBar;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        String configStr = getIntent().getStringExtra("CONFIG");

        // If Gson throws on the extra, the error is logged and a default config is used instead.
        try {
            mConfig = new Gson().fromJson(configStr, TMMoreAppsConfig.class);

        } catch (Exception e) {
            TLog.error(e);
            mConfig = new TMMoreAppsConfig();
        }

        // Created before the layout because createLayout binds the list view to this adapter.
        mAdapter = new MoreAppsListViewAdapter(mConfig);
        setContentView(createLayout());

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        populate();

    }

    public void onBackPressed() {
        super.onBackPressed();
        sendListenerEvent("TAPDAQ_ADS", "onClose", "MoreApps", null, null);
    }

    private RelativeLayout createLayout() {

        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout topBar = new RelativeLayout(this);

        layout.setBackgroundColor(mConfig.getBackgroundColor());
        layout.setId(Utils.generateViewId());
        topBar.setId(Utils.generateViewId());

        // Sizes are scaled from density-independent units; with a scale of 2.0 the top bar is 100
        // px tall and the close button 40 px square, while the 16 margin is passed on unscaled as
        // pixels.
        float scale = TMDevice.getDeviceScaleAsFloat(this);

        mProgressBar = new ProgressBar(this);
        mProgressBar.setIndeterminate(true);
        // The spinner is tinted with the header colour by multiplying it into the drawable.
        mProgressBar.getIndeterminateDrawable().setColorFilter(mConfig.getHeaderColor(), PorterDuff.Mode.MULTIPLY);

        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The progress bar is added first, so views added later are drawn over it.
        layout.addView(mProgressBar, progressParams);

        TextView titleView = new TextView(this);
        titleView.setText(mConfig.getHeaderText());
        titleView.setTextSize(24);
        titleView.setPadding(10, 10, 10, 10);
        titleView.setTextColor(mConfig.getHeaderTextColor());

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        topBar.setBackgroundColor(mConfig.getHeaderColor());
        topBar.addView(titleView, textParams);

        RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) (50 * scale));

        layout.addView(topBar, topBarParams);

        ListView listView = new ListView(this);
        listView.setAdapter(mAdapter);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The list is placed by the top bar's id, which is why both ids are generated above.
        listParams.addRule(RelativeLayout.BELOW, topBar.getId());
        layout.addView(listView, listParams);

        int padding = 10;
        int closeSize = (int) (20 * scale);

        CloseButton closeButton = new CloseButton(this, closeSize, closeSize, padding);
        closeButton.setColor(mConfig.getHeaderCloseButtonColor());

        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                closeSize, closeSize);

        // Pins the close button to the right edge and centres it vertically in the top bar.
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeParams.addRule(RelativeLayout.CENTER_VERTICAL);

        int margin = 16;
        closeParams.setMargins(margin, margin, margin, margin);

        closeButton.setOnClickListener(new ClickClose());
        topBar.addView(closeButton, closeParams);

        return layout;
    }

    private void populate() {
        // Runs on the UI thread, where the load callbacks also change the count and the list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only this creative type is asked for or loaded.
                CreativeType type = CreativeType.SQUARE_MEDIUM;
                TapdaqConfig config = Tapdaq.getInstance().config(TMMoreAppsActivity.this);

                // Held until every load has started, so a load that fails at once cannot publish
                // the list early.
                mPending++;
                for (TapdaqPlacement p : config.getRegisteredPlacements()) {

                    // The match uses contains, so the prefix may appear anywhere in the tag, not
                    // only at its start.
                    if (p.getTag().contains(mConfig.getPlacementPrefix())) {

                        String tag = p.getTag();

                        if (Tapdaq.getInstance().isNativeAdvertReady(TMMoreAppsActivity.this, type, tag)) {
                            // An ad that is ready already is added at once, with no load and no
                            // change to the count.
                            TMNativeAd ad = Tapdaq.getInstance().getNativeAdvert(TMMoreAppsActivity.this, type, tag, new TMAdListener());
                            addItemToList(tag, ad);

                        } else {
                            mPending++;
                            Tapdaq.getInstance().loadNativeAdvert(TMMoreAppsActivity.this, type, tag, new AdListener(type, tag));

                        }
                    }
                }

                // The list is published here only when no load is still pending; otherwise the
                // callback that brings the count to zero publishes it.
                if (--mPending == 0) {

                    // The publish step is posted rather than run directly, so it runs as a later
                    // message on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setItems(mAds);
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }

            }
        });
    }

    /**
     * Finds a zero-based slot from the tag by removing every copy of the prefix and parsing what
     * is left, less one: with prefix "more_", tag "more_3" gives 2. A remainder that is not a
     * number is logged and gives 0, and 0 or negatives clamp to 0. The ad is inserted at the slot
     * only if the list is already longer than it, otherwise appended, so the final order depends
     * on the order in which ads arrive.
     */
    private void addItemToList(String tag, TMNativeAd ad) {
        String numberStr = tag.replace(mConfig.getPlacementPrefix(), "");
        int position = 0;

        try {
            position = Integer.parseInt(numberStr) - 1;
            if (position < 0) {
                position = 0;
            }
        } catch (Exception e) {
            TLog.error(e);
        }

        if (mAds.size() > position) {
            mAds.add(position, ad);

        } else {
            mAds.add(ad);
        }

    }

    /**
     * Listener for one loading placement; it keeps the type and tag so the loaded ad can be
     * fetched by them.
     */
    private class AdListener extends TMAdListener {

        private CreativeType mType;
        private String mTag;

        AdListener(CreativeType type, String tag) {
            mType = type;
            mTag = tag;
        }

        @Override
        public void didLoad() {
            super.didLoad();
            // The loaded ad is fetched by type and tag and added before the count drops, so the
            // publish below includes it.
            TMNativeAd ad = Tapdaq.getInstance().getNativeAdvert(TMMoreAppsActivity.this, mType, mTag, new TMAdListener());
            addItemToList(mTag, ad);
            mPending--;

            if (mPending == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setItems(mAds);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            super.didFailToLoad(error);
            mPending--;

            if (mPending == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setItems(mAds);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });

            }
        }
    }

    /**
     * Sends the same close event as back, then finishes the activity.
     */
    private class ClickClose implements View.OnClickListener {

        public void onClick(View v) {
            sendListenerEvent("TAPDAQ_ADS", "onClose", "MoreApps", null, null);
            TMMoreAppsActivity.this.finish();

        }
    }

    /**
     * The broadcast's intent action is the broadcaster string; the ad is sent as Gson JSON, which
     * is the text "null" for a null ad, and each entry of extra becomes an extra of its own.
     * LocalBroadcastManager delivers it only to receivers registered in this app's process.
     */
    protected void sendListenerEvent(String broadcaster, String action, String type, TMModel ad, Map<String, String> extra) {
        Intent intent = new Intent(broadcaster);
        intent.putExtra("action", action);
        intent.putExtra("type", type);
        intent.putExtra("value", new Gson().toJson(ad));

        if (extra != null) {
            for (String k : extra.keySet()) {
                intent.putExtra(k, extra.get(k));
            }
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
