/*
 * A FrameLayout that shows one banner ad from a mediation adapter. Either load overload sets
 * mAdapter on the caller's thread, then posts work to the main looper that asks the adapter for a
 * view and puts it in place of the current children. destroy posts to the same looper, where it
 * releases and clears mAdapter and removes the shown view, so loads and destroy take effect in the
 * order they were posted.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.model.TMAdSize;

public class TMBannerAdView extends FrameLayout {

    /**
     * Adapter from the most recent load call; both load overloads write it, and destroy releases
     * and nulls it.
     */
    private TMAdapter mAdapter;

    public TMBannerAdView(Context context) {
        super(context);
    }

    public TMBannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TMBannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TMAdapter getAdapter(Activity activity, TMAdSize size){
        return Tapdaq.getInstance().getMediationService().selectBannerAdapter(activity, size);
    }

    /**
     * The adapter is chosen at once on the calling thread, but only the posted task uses it; if
     * the mediation service returns none, the listener gets a failure with code 0.
     */
    public void load(final Activity activity, final TMAdSize size, final TMAdListener listener){
        mAdapter = getAdapter(activity, size);
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null){
                    TMBannerAdView.this.load(activity, size, mAdapter, listener);
                }else {
                    TMListenerHandler.DidFailToLoad(listener, new TMAdError(0, "No Ad Network Available"));
                }
            }
        });
    }

    /**
     * mAdapter is overwritten even with null; a null adapter posts nothing, so this overload then
     * gives the listener no callback at all.
     */
    public void load(final Activity activity, final TMAdSize size, final TMAdapter adapter, final TMAdListener listener){
        mAdapter = adapter;

        if (mAdapter != null) {
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TLog.info(String.format("Load Banner for: %s", adapter.getName()));
                    // mAdapter is read again here because a destroy posted before this task may
                    // have released and cleared it in the meantime.
                    ViewGroup adView = mAdapter != null ? mAdapter.loadAd(activity, size, listener) : null;
                    // The old banner is removed only when the adapter returns a view, so a null
                    // result leaves the previous banner showing.
                    if (adView != null) {
                        removeAllViews();
                        addView(adView);
                    }
                }
            });
        }
    }


    /**
     * This is posted to the same looper as the loads, so it runs after any load posted before it;
     * a load that the adapter-choosing overload posts later finds no adapter and attaches nothing.
     */
    public void destroy(Context context){
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.destroy();
                    mAdapter = null;
                }
                removeAllViews();
            }
        });
    }
}
