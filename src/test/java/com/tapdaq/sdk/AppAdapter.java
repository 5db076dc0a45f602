/*
 * Test adapter that acts as a network: it records each call in calls, loads at once with success
 * or a forced no-fill error, and on show replays a fixed sequence of events through a
 * TMListenerHandler. Tests read calls and a Log listener's events to check what the SDK did.
 * initialise must have run with keys before any show, because show uses the handler that only
 * initialise creates.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMServiceErrorHandler;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.listeners.TMRewardAdListenerBase;
import com.tapdaq.sdk.model.TMAdSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app's own adapter, handed in as a third-party adapter library is: it starts once the launch
 * gives it keys, serves what its keys name, reports failures to TMServiceErrorHandler and its ad's
 * events through a TMListenerHandler.
 */
public class AppAdapter extends TMAdapter {

    final String name;
    final int id;
    /**
     * A test sets this to make every load fail; it is read at each load, so it can be flipped
     * between loads.
     */
    boolean fail;
    /**
     * A synchronized list, so adds from several threads do not corrupt it.
     */
    final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private TMListenerHandler events;

    AppAdapter(Activity activity, String name, int id) {
        super(activity);
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void initialise(Activity activity) {
        super.initialise(activity);
        // Without keys nothing is recorded and no init callback fires.
        if (mKeys != null) {
            events = new TMListenerHandler(activity);
            // The entry carries the app id, e.g. "init abc" for the app id abc, so a test can
            // check which keys arrived.
            calls.add("init " + getAppId(activity));
            mListener.onInitSuccess(activity, id);
        }
    }

    @Override
    public boolean canDisplayInterstitial(Context context) {
        // Each format is offered only when its own key is present, e.g. keys holding only an
        // interstitial id allow interstitials but not videos.
        return mKeys != null && mKeys.getInterstitial_id() != null;
    }

    @Override
    public boolean canDisplayVideo(Context context) {
        return mKeys != null && mKeys.getVideo_id() != null;
    }

    @Override
    public boolean canDisplayRewardedVideo(Context context) {
        return mKeys != null && mKeys.getRewarded_video_id() != null;
    }

    @Override
    public boolean isBannerAvailable(Context context, TMAdSize adSize) {
        return mKeys != null && mKeys.getBanner_id() != null;
    }

    @Override
    public void loadInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
        // The type numbers 1, 2 and 3 match those TMLoadTask uses for interstitial, video and
        // rewarded video.
        load(activity, 1, placement, listener);
    }

    @Override
    public void loadVideo(Activity activity, String placement, TMAdListenerBase listener) {
        load(activity, 2, placement, listener);
    }

    @Override
    public void loadRewardedVideo(Activity activity, String placement, TMAdListenerBase listener) {
        load(activity, 3, placement, listener);
    }

    private void load(Activity activity, int type, String placement, TMAdListenerBase listener) {
        // E.g. a video load records "load 2".
        calls.add("load " + type);
        if (fail) {
            // Failure goes through TMServiceErrorHandler with code 7 and the message "no fill", so
            // the listener's didFailToLoad gets that error.
            TMServiceErrorHandler.ServiceError(activity, name, type, placement, new TMAdError(7, "no fill"), listener);
        } else {
            // Success is reported straight away, with no delay.
            TMListenerHandler.DidLoad(listener);
        }
    }

    @Override
    public void showInterstitial(Activity activity, String placement, TMAdListenerBase listener) {
        // The middle event of an interstitial is a click.
        show(activity, listener, "onClick", null);
    }

    @Override
    public void showVideo(Activity activity, String placement, TMAdListenerBase listener) {
        show(activity, listener, "didComplete", null);
    }

    @Override
    public void showRewardedVideo(Activity activity, String placement, TMRewardAdListenerBase listener) {
        Map<String, String> reward = new HashMap<>();
        // Both reward values are strings, as the Map<String, String> event data requires.
        reward.put("reward_currency", "coins");
        reward.put("reward_amount", "5");
        show(activity, listener, "onVerify", reward);
    }

    /**
     * Records "show" and calls willDisplay directly; after that, the handler gets the show event,
     * the given event and the close event, in that order.
     */
    private void show(Activity activity, TMAdListenerBase listener, String event, Map<String, String> data) {
        calls.add("show");
        listener.willDisplay();
        // The listener is registered under the adapter's name before any event, and every event
        // names that same adapter.
        events.addListener(listener, name);
        events.handleEvent(activity, "onShow", name, null);
        events.handleEvent(activity, event, name, data);
        events.handleEvent(activity, "onClose", name, null);
    }

    @Override
    public ViewGroup loadAd(Activity activity, TMAdSize adSize, TMAdListenerBase listener) {
        // The size's name is recorded after "banner ", so a test can see which size was asked for.
        calls.add("banner " + adSize.name);
        TMListenerHandler.DidLoad(listener);
        // A new, empty FrameLayout is returned as the banner view.
        return new FrameLayout(activity);
    }

    @Override
    public void destroy() {
        calls.add("destroy");
    }

    /** A listener that writes down each callback. */
    public static class Log extends TMAdListener {
        /**
         * A synchronized list, so callbacks can be recorded from other threads while the test
         * reads it.
         */
        public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void didLoad() {
            events.add("didLoad");
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            // E.g. the forced failure above is recorded as "didFailToLoad 7 no fill".
            events.add("didFailToLoad " + error.getErrorCode() + " " + error.getErrorMessage());
        }

        @Override
        public void willDisplay() {
            events.add("willDisplay");
        }

        @Override
        public void didDisplay() {
            events.add("didDisplay");
        }

        @Override
        public void didClick() {
            events.add("didClick");
        }

        @Override
        public void didClose() {
            events.add("didClose");
        }

        @Override
        public void didComplete() {
            events.add("didComplete");
        }

        @Override
        public void didVerify(String location, String reward, Double amount) {
            // The amount is printed as a Double, e.g. 5.0 for an amount of 5.
            events.add("didVerify " + reward + " " + amount);
        }
    }
}
