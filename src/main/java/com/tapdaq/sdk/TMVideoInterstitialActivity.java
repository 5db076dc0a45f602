/*
 * Plays an advert's cached video in a fragment on a black full-screen layout. onCreate decodes the
 * advert, builds the layout, commits a TMVideoFragment into it and sends the impression on a fresh
 * start. onStart later finds that fragment, gets the cached file and starts playback, keeping the
 * player in the inherited mPlayer. A missing fragment or file closes the screen. All events go
 * through TMInterstitialActivity.sendEvent, so receivers see the same action, type and value
 * extras as for the image screen.
 */
package com.tapdaq.sdk;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.common.TMVideoActivity;
import com.tapdaq.sdk.common.TMVideoFragment;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.layout.CloseButton;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.network.TMServiceClient;
import com.tapdaq.sdk.storage.TMCache;

import java.io.File;

/**
 * The SDK's own cross-promo interstitial for an advert with a video, started as
 * TMInterstitialActivity is, with the advert as JSON ("Ad") and its placement tag ("Tag"). It plays
 * the video that TMCache.cacheVideo saved, full screen, with a close button on the top-right corner.
 * It gives TMInterstitialActivity's events and stats: the impression when shown; a tap posts the
 * click and opens the advert; close and back close it. When the video ends it sends didComplete.
 */
public class TMVideoInterstitialActivity extends TMVideoActivity {

    /**
     * onStart finds the fragment again by this tag, and that includes a fragment the fragment
     * manager restored after recreation.
     */
    private static final String VIDEO_FRAGMENT_TAG = "TM_VIDEO_FRAGMENT_TAG";

    private TMAd mAd;
    private String mTag;
    /**
     * The screen size, not the video's, is the size reported with clicks and impressions.
     */
    private TMAdSize mSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAd = new Gson().fromJson(getIntent().getStringExtra("Ad"), TMAd.class);
        mTag = getIntent().getStringExtra("Tag");
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mSize = new TMAdSize(metrics.widthPixels, metrics.heightPixels);

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        // The layout needs an id because the fragment transaction adds the fragment by its
        // container id.
        layout.setId(Utils.generateViewId());
        // Unlike the image screen, a tap here does not close. The screen stays behind the opened
        // advert, and onStart keeps the existing player on return.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TMServiceClient().click(TMVideoInterstitialActivity.this, mAd, TMAdType.getString(1), mTag, mSize);
                TMInterstitialActivity.sendEvent(TMVideoInterstitialActivity.this, mAd, "onClick");
                new TMNativeAd(mAd, null, mTag).open(TMVideoInterstitialActivity.this);
            }
        });
        // commit only schedules the transaction, so the fragment's view may not exist yet;
        // playback waits for onStart.
        getFragmentManager().beginTransaction().add(layout.getId(), new TMVideoFragment(), VIDEO_FRAGMENT_TAG).commit();

        // 4 % of the longer screen side, as on TMInterstitialActivity.
        int closeSize = (int) (0.04 * Math.max(metrics.widthPixels, metrics.heightPixels));
        CloseButton closeButton = new CloseButton(this, closeSize, closeSize);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // The button sits in the same layout that holds the fragment, at the top-right corner.
        layout.addView(closeButton, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.RIGHT));
        setContentView(layout);

        // One impression per start, not again when the system recreates the screen.
        if (savedInstanceState == null) {
            new TMStatsManager(this).sendImpression(this, mAd, mSize, TMAdType.getString(1), mTag);
        }
    }

    /**
     * Plays once the fragment's view is there; a return from the advert's target goes on playing.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // mPlayer is null only until playback first starts here; later starts leave the running
        // player alone.
        if (mPlayer == null) {
            TMVideoFragment fragment = (TMVideoFragment) getFragmentManager().findFragmentByTag(VIDEO_FRAGMENT_TAG);
            File video = null;
            // Any exception from the cache is logged and treated like a missing file.
            try {
                video = new TMCache().getCachedVideo(this, mAd.getVideoUrl());
            } catch (Exception e) {
                TLog.error(e);
            }
            // Every failure closes with onClose and returns, so a null fragment or file is never
            // used.
            if (fragment == null || video == null || !video.exists()) {
                TLog.error("No cached video to play");
                close();
                return;
            }
            mPlayer = fragment.playVideo(video.getPath());
            // Completion goes to the inherited listener; the onComplete override below adds this
            // screen's broadcast.
            mPlayer.setOnCompletionListener(mMediaCompletionListener);
        }
    }

    @Override
    protected void onComplete() {
        super.onComplete();
        // The parent's handling runs first, then TDAdService gets the complete action.
        TMInterstitialActivity.sendEvent(this, mAd, TMListenerHandler.ACTION_COMPLETE);
    }

    @Override
    public void onBackPressed() {
        close();
    }

    private void close() {
        // The same once-only guard as on the image screen.
        if (!isFinishing()) {
            TMInterstitialActivity.sendEvent(this, mAd, "onClose");
            finish();
        }
    }
}
