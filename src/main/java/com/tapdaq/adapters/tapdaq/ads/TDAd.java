/*
 * Connects an own ad's screen to the listener that asked for it. show reports willDisplay and
 * didDisplay at once and registers one local broadcast receiver for TDAdService.TD_EVENTS. That
 * receiver turns the screen's broadcasts into didClick, didComplete and didClose. The receiver is
 * kept in a static field, so showing another own ad first unregisters the earlier one.
 */
package com.tapdaq.adapters.tapdaq.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.tapdaq.sdk.ads.TDAdService;
import com.tapdaq.sdk.listeners.TMAdListenerBase;
import com.tapdaq.sdk.listeners.TMListenerHandler;
import com.tapdaq.sdk.listeners.TMVideoAdListenerBase;
import com.tapdaq.sdk.model.ads.TMAd;

import java.util.UUID;

/**
 * An own ad ready to show. A subclass starts its screen after show(): the listener hears the
 * display, then the click, the video's completion and the close that the screen broadcasts
 * (TDAdService.TD_EVENTS). One own ad's screen shows at a time, so the events go to the last one
 * shown.
 */
public class TDAd {

    private static BroadcastReceiver sShown;

    protected final TMAd mAd;
    protected String mBroadcastId;

    public TDAd(TMAd ad) {
        mAd = ad;
    }

    public void show(Activity activity, final TMAdListenerBase listener) {
        mBroadcastId = UUID.randomUUID().toString();
        if (sShown != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(sShown);
        }
        sShown = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action extra is compared ignoring case; an action that matches none of the
                // three is ignored.
                String action = intent.getStringExtra("action");
                if (TMListenerHandler.ACTION_CLICK.equalsIgnoreCase(action)) {
                    listener.didClick();
                } else if (TMListenerHandler.ACTION_COMPLETE.equalsIgnoreCase(action) && listener instanceof TMVideoAdListenerBase) {
                    ((TMVideoAdListenerBase) listener).didComplete();
                } else if (TMListenerHandler.ACTION_CLOSE.equalsIgnoreCase(action)) {
                    // Close ends the ad: the receiver unregisters itself before telling the
                    // listener, so no later broadcast reaches this listener.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                    listener.didClose();
                }
            }
        };
        // Registered before the display callbacks and before a subclass starts its screen, so no
        // event the screen broadcasts is missed.
        LocalBroadcastManager.getInstance(activity).registerReceiver(sShown, new IntentFilter(TDAdService.TD_EVENTS));
        listener.willDisplay();
        listener.didDisplay();
    }
}
