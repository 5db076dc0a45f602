/*
 * Shows an image interstitial only once its creative is in the disk cache. onCreate decodes the
 * advert from the intent and sets an empty dimmed layout as the content. It then asks TMCache for
 * the image, and the callback either builds the views through show or closes the screen. Every way
 * out (backdrop, close button, back, a click, a failed load) ends in close, which sends a single
 * onClose broadcast and finishes. sendEvent is static so the video screen reports in the same
 * form.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.tapdaq.sdk.ads.TDAdService;
import com.tapdaq.sdk.ads.interstitial.CloseButtonView;
import com.tapdaq.sdk.analytics.TMStatsManager;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdType;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.ads.TMAd;
import com.tapdaq.sdk.model.analytics.TMAdSize;
import com.tapdaq.sdk.network.TMServiceClient;
import com.tapdaq.sdk.storage.TMCache;

/**
 * The SDK's own cross-promo interstitial, which TDAdService starts with the advert as JSON ("Ad")
 * and its placement tag ("Tag"). It is drawn as the 2.x InterstitialDialog draws one: the creative at
 * up to 80 % of the screen, keeping its shape, with a close button on its top-right corner; a touch
 * outside closes it. A tap posts the click, opens the advert and closes. Its events go to
 * TDAdService as "TAPDAQ_ADS" broadcasts of the interstitial ad type.
 */
public class TMInterstitialActivity extends Activity {

    /**
     * Decoded from the "Ad" extra in onCreate before anything else runs; the click handler, close
     * and sendEvent all read it.
     */
    private TMAd mAd;
    private String mTag;
    /**
     * The dimmed root; its child count tells whether show has already built the creative's frame.
     */
    private FrameLayout mLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAd = new Gson().fromJson(getIntent().getStringExtra("Ad"), TMAd.class);
        mTag = getIntent().getStringExtra("Tag");

        mLayout = new FrameLayout(this);
        // Alpha 160 of 255 gives black at about 63 % opacity over the app behind.
        mLayout.setBackgroundColor(Color.argb(160, 0, 0, 0));
        // The image and close button have their own click listeners and take their own taps, so
        // only touches outside them reach this listener and close the screen.
        mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        setContentView(mLayout);

        // The creative is usually cached on disk already; otherwise it is fetched first.
        new TMCache().cache(this, mAd.getImageUrl(), new TMAdListener() {
            @Override
            public void didLoad() {
                // The bitmap is read back from the cache, not taken from the callback; a null
                // bitmap closes the screen instead of showing nothing.
                Bitmap image = new TMCache().getCachedBitmap(TMInterstitialActivity.this, mAd.getImageUrl());
                if (image == null) {
                    close();
                } else if (mLayout.getChildCount() == 0) {
                    // A null saved state means a fresh start rather than a recreation, and that
                    // decides whether the impression is sent.
                    show(image, savedInstanceState == null);
                }
            }

            @Override
            public void didFailToLoad(TMAdError error) {
                close();
            }
        });
    }

    private void show(final Bitmap image, boolean firstShow) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 4 % of the longer screen side; the creative is inset by half of it, so the button sits
        // on its corner.
        int closeSize = (int) (0.04 * Math.max(metrics.widthPixels, metrics.heightPixels));
        // Example: a 1080 x 1920 screen gives closeSize 76 and margin 38.
        int margin = closeSize / 2;
        // The smaller of the two ratios keeps the aspect ratio within 80 % of both sides, and it
        // can be above 1, so small creatives are enlarged. Example: a 600 x 500 image on 1080 x
        // 1920 gives min(1.44, 3.072) = 1.44, so 864 x 720.
        double scale = Math.min(0.8 * metrics.widthPixels / image.getWidth(), 0.8 * metrics.heightPixels / image.getHeight());
        // The creative's own pixel size, not the scaled one, is what the click and the impression
        // report.
        final TMAdSize size = new TMAdSize(image.getWidth(), image.getHeight());

        FrameLayout frame = new FrameLayout(this);
        ImageView imageView = new ImageView(this);
        // FIT_XY does not distort, because the layout size below already has the image's
        // proportions.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is posted before the advert opens, and close then finishes this screen
                // behind the advert's target.
                new TMServiceClient().click(TMInterstitialActivity.this, mAd, TMAdType.getString(1), mTag, size);
                sendEvent(TMInterstitialActivity.this, mAd, "onClick");
                new TMNativeAd(mAd, null, mTag).open(TMInterstitialActivity.this);
                close();
            }
        });
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int) (image.getWidth() * scale), (int) (image.getHeight() * scale));
        // Equal margins make the frame closeSize larger than the image in each direction, so the
        // button at the frame's top-right corner is centred on the image's corner.
        imageParams.setMargins(margin, margin, margin, margin);
        frame.addView(imageView, imageParams);

        CloseButtonView closeButton = new CloseButtonView(this, closeSize);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        // With no vertical gravity given, FrameLayout places the button at the top, so RIGHT alone
        // puts it top-right.
        frame.addView(closeButton, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.RIGHT));
        // WRAP_CONTENT lets the frame take the image's size plus margins, and it is centred on the
        // backdrop.
        mLayout.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // One impression per start, not again when the system recreates the screen.
        if (firstShow) {
            new TMStatsManager(this).sendImpression(this, mAd, size, TMAdType.getString(1), mTag);
        }
    }

    @Override
    public void onBackPressed() {
        close();
    }

    /**
     * The isFinishing check means onClose is sent once, even when a tap, back and a load failure
     * all arrive.
     */
    private void close() {
        if (!isFinishing()) {
            sendEvent(this, mAd, "onClose");
            finish();
        }
    }

    /**
     * The event of the advert's screen (this one or TMVideoInterstitialActivity) to TDAdService.
     */
    static void sendEvent(Context context, TMAd ad, String action) {
        Intent intent = new Intent(TDAdService.TD_EVENTS);
        intent.putExtra("action", action);
        intent.putExtra("type", TMAdType.getString(1));
        // The advert travels as its toString form.
        intent.putExtra("value", ad.toString());
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
