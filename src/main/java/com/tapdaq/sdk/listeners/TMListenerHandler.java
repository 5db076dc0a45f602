/*
 * Routes ad life-cycle events to the listener registered for each ad id. Events arrive either
 * through a local broadcast on the TAPDAQ_EVENTS action, carrying id and event extras, or through
 * direct calls to handleEvent. Both paths look up the listener in a shared map and post the
 * callback to the main looper. Callers must register a listener with addListener before its events
 * arrive. A close or error event removes that entry, so later events for the same id are dropped.
 */
package com.tapdaq.sdk.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TMListenerHandler {
    /**
     * Broadcasts carry no data map, so verify events from here never reach the listener and error
     * events report the default unknown error.
     */
    private class EventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String id = intent.getStringExtra("id");
            String event = intent.getStringExtra("event");

            if(id != null && event != null){
                handleEvent(context, event, id, null);
            }
        }
    }


    /**
     * The receiver is registered for this action in the constructor, so senders must broadcast
     * locally with it.
     */
    public static final String EVENT_RECEIVER = "TAPDAQ_EVENTS";
    public static final String ACTION_CLICK = "onClick";
    public static final String ACTION_LOAD = "onLoad";
    public static final String ACTION_SHOW = "onShow";
    public static final String ACTION_ERROR = "onError";

    public static final String ACTION_COMPLETE = "didComplete";
    public static final String ACTION_ENGAGEMENT = "didEngagement";
    public static final String ACTION_REJECTION = "onRejection";
    public static final String ACTION_USER_DECLINED = "onUserDeclined";
    public static final String ACTION_VERIFIED = "didVerify";
    public static final String ACTION_CLOSE = "onClose";

    /**
     * Keyed by ad id; filled by addListener on the calling thread, and entries are removed inside
     * the posted main-thread callbacks.
     */
    private Map<String, TMAdListenerBase> mListeners;
    private EventReceiver mReceiver;

    public TMListenerHandler(Context context){
        mListeners = new HashMap<>();
        mReceiver = new EventReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, new IntentFilter(EVENT_RECEIVER));
    }

    /**
     * Tells the listener at once, on the caller's thread; a null listener is skipped.
     */
    public static void DidLoad(TMAdListenerBase listener) {
        if (listener != null) {
            listener.didLoad();
        }
    }

    /**
     * Like DidLoad, this runs on the caller's thread and ignores a null listener.
     */
    public static void DidFailToLoad(TMAdListenerBase listener, TMAdError error) {
        if (listener != null) {
            listener.didFailToLoad(error);
        }
    }

    /**
     * A null listener or id is ignored, and a second listener for the same id replaces the first.
     */
    public void addListener(TMAdListenerBase listener, String ad_id){

        if(listener != null && ad_id != null) {
            mListeners.put(ad_id, listener);
        }
    }

    public void handleEvent(Context context, final String event, final String ad_id, final Map<String,String> data){

        // The listener is looked up now, on the caller's thread, so one added after this call is
        // not notified of this event.
        final TMAdListenerBase listener = mListeners.get(ad_id);

        if(context != null) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Events for an unknown or already removed id do nothing.
                    if (listener != null) {

                        if (event.equalsIgnoreCase(ACTION_CLICK)) {
                            listener.didClick();
                        }else if (event.equalsIgnoreCase(ACTION_LOAD)){
                            listener.didLoad();
                        }else if (event.equalsIgnoreCase(ACTION_SHOW)){
                            listener.didDisplay();
                        } else if (event.equalsIgnoreCase(ACTION_COMPLETE)) {
                            // Video-only and reward-only events are dropped without notice when
                            // the listener lacks the matching subtype.
                            if(listener instanceof TMVideoAdListenerBase)
                                ((TMVideoAdListenerBase)listener).didComplete();
                        } else if (event.equalsIgnoreCase(ACTION_ENGAGEMENT)) {
                            if(listener instanceof TMVideoAdListenerBase)
                                ((TMVideoAdListenerBase)listener).didEngagement();
                        } else if (event.equalsIgnoreCase(ACTION_REJECTION)) {
                            if(listener instanceof TMRewardAdListenerBase)
                                ((TMRewardAdListenerBase)listener).onRejected();
                        } else if (event.equalsIgnoreCase(ACTION_USER_DECLINED)) {
                            if(listener instanceof TMRewardAdListenerBase)
                                ((TMRewardAdListenerBase)listener).onUserDeclined();
                        } else if (event.equalsIgnoreCase(ACTION_VERIFIED) || event.equalsIgnoreCase("onVerify")) {
                            // Both reward keys are needed. For example, data {reward_currency:
                            // coins, reward_amount: 2.5} gives didVerify with an empty first
                            // argument, coins and 2.5. A non-numeric amount throws before the
                            // call.
                            if(listener instanceof TMRewardAdListenerBase && data != null && data.containsKey("reward_currency") && data.containsKey("reward_amount")) {
                                ((TMRewardAdListenerBase)listener).didVerify("", data.get("reward_currency"), Double.parseDouble(data.get("reward_amount")));
                            }
                        } else if (event.equalsIgnoreCase(ACTION_CLOSE) || event.equalsIgnoreCase("onContinue")) {
                            // Closing ends the ad's life cycle, so the entry is removed after the
                            // callback; onContinue is handled the same way.
                            listener.didClose();
                            mListeners.remove(ad_id);
                        } else if (event.equalsIgnoreCase(ACTION_ERROR)) {

                            TMAdError error = new TMAdError(0, "Unknown Error");

                            // The default error is replaced only when both keys are present. A
                            // non-integer errorCode throws on the main thread before the listener
                            // is called.
                            if(data != null && data.containsKey("errorCode") && data.containsKey("errorMessage")){
                                int errorCode = Integer.parseInt(data.get("errorCode"));
                                String message = data.get("errorMessage");
                                error = new TMAdError(errorCode, message);
                            }

                            listener.didFailToLoad(error);

                            mListeners.remove(ad_id);
                        } else{
                            // Unknown event names are only logged, and the listener stays
                            // registered.
                            TLog.debug(String.format(Locale.getDefault(), "Unhandled Event: %s", event));
                        }
                    }
                }
            });
        }else{
            // Without a context there is no main looper to post to, so the event is dropped.
            TLog.error("Handle Event Error. Context is null");
        }
    }
}
