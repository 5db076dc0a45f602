/*
 * Acts as a mediation network for the example. It counts as ready only when the base class holds
 * keys (mKeys), and it reports every load as succeeded at once. On show it plays a fixed sequence
 * of events through a TMListenerHandler. initialise must run before any show, because it creates
 * the handler that show uses, and it reports success to mListener under getID(). Loading a banner
 * returns a frame that holds a text view naming the requested size.
 */
package com.tapdaq.example;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.TMAdSize;

import java.util.HashMap;
import java.util.Map;

/**
 * The example app's own mediation adapter, handed in the way a third-party adapter library is:
 * it starts with the keys the launch gives it, loads at once and reports its ads' events.
 */
public class ExampleAdapter extends TMAdapter {

    private TMListenerHandler events;

    public ExampleAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public String getName() {
        // A fixed network name; show registers listeners and sends every event under it, so the
        // handler matches events to this adapter's listener.
        return "AdMob";
    }

    @Override
    public int getID() {
        return 0;
    }

    @Override
    public void initialise(Activity activity) {
        super.initialise(activity);
        // Without keys the adapter stays silent: no handler is created, no init success is
        // reported, and every can-display check below returns false.
        if (mKeys != null) {
            events = new TMListenerHandler(activity);
            mListener.onInitSuccess(activity, getID());
        }
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        return mKeys != null;
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return mKeys != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return mKeys != null;
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize adSize) {
        return mKeys != null;
    }

    @Override
    public void loadInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
        // Succeeds at once for every placement, without fetching anything.
        TMListenerHandler.DidLoad(listener);
    }

    @Override
    public void loadVideo(Activity activity, String placement, TMAdListenerBase listener) {
        TMListenerHandler.DidLoad(listener);
    }

    @Override
    public void loadRewardedVideo(Activity activity, String placement, TMAdListenerBase listener) {
        TMListenerHandler.DidLoad(listener);
    }

    @Override
    public void showInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
        show(activity, listener, null);
    }

    @Override
    public void showVideo(Activity activity, String placement, TMAdListenerBase listener) {
        show(activity, listener, "didComplete");
    }

    @Override
    public void showRewardedVideo(Activity activity, String placement, TMRewardAdListenerBase listener) {
        show(activity, listener, "onVerify");
    }

    /**
     * Plays one ad's life in order. willDisplay goes to the listener directly; the listener is
     * then registered under this adapter's name, and "onShow", an optional end event and "onClose"
     * are sent for that name. end is null for interstitials, "didComplete" for video and
     * "onVerify" for rewarded video. Only the end event carries the reward map of 10 "coins".
     */
    private void show(Activity activity, TMAdListenerBase listener, String end) {
        Map<String, String> reward = new HashMap<>();
        reward.put("reward_currency", "coins");
        reward.put("reward_amount", "10");
        listener.willDisplay();
        events.addListener(listener, getName());
        events.handleEvent(activity, "onShow", getName(), null);
        if (end != null) {
            events.handleEvent(activity, end, getName(), reward);
        }
        events.handleEvent(activity, "onClose", getName(), null);
    }

    @Override
    public ViewGroup loadAd(Activity activity, TMAdSize adSize, TMAdListenerBase listener) {
        TMListenerHandler.DidLoad(listener);
        // The banner is a plain text view labelled with adSize.name inside a FrameLayout, so its
        // text can be found by walking the view tree; ExampleApp reads it that way.
        TextView banner = new TextView(activity);
        banner.setText("banner " + adSize.name);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(activity);
        frame.addView(banner);
        return frame;
    }
}
