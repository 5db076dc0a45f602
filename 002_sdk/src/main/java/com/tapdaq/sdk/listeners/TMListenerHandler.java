/*
 * Routes ad lifecycle events to app listeners stored per ad id. Events arrive either through
 * direct handleEvent calls or as local broadcasts with action "TAPDAQ_EVENTS". Broadcasts are
 * caught by the receiver registered in the constructor, which reads the "id" and "event" extras.
 * Every callback is posted to the main thread of the supplied context. A separate availability
 * listener receives numeric ad types through the two onAvailable overloads. Close, continue and
 * error events end an id's registration, so later events for that id are dropped.
 */
package com.tapdaq.sdk.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TMListenerHandler
{
    /**
     * Broadcast action shared with senders such as TMNativeAd.sendEvent. The ACTION_ constants
     * below are event names, matched case-insensitively in handleEvent.
     */
    public static final String EVENT_RECEIVER = "TAPDAQ_EVENTS";
    public static final String ACTION_CLICK = "onClick";
    public static final String ACTION_LOAD = "onLoad";
    public static final String ACTION_SHOW = "onShow";
    public static final String ACTION_ERROR = "onError";
    public static final String ACTION_COMPLETE = "onComplete";
    public static final String ACTION_ENGAGEMENT = "onEngagement";
    public static final String ACTION_REJECTION = "onRejection";
    public static final String ACTION_USER_DECLINED = "onUserDeclined";
    public static final String ACTION_VERIFIED = "onVerified";
    public static final String ACTION_CLOSE = "onClose";

    /**
     * Holds one listener per ad id; registering again under the same id replaces the earlier
     * listener.
     */
    private Map<String, TMAdListener> mListeners = new HashMap<>();
    private TMAdAvailabilityListener mAdAvailabilityListener;
    private EventReceiver mReceiver;

    public TMListenerHandler(Context context)
    {
        mReceiver = new EventReceiver();

        // Each handler instance registers its own receiver, and that receiver gets every
        // "TAPDAQ_EVENTS" broadcast sent through the local manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(mReceiver, new IntentFilter(EVENT_RECEIVER));
    }

    public void addListener(TMAdListener listener, String ad_id)
    {
        // A null listener or id is ignored rather than stored.
        if(listener != null && ad_id != null)
        {
            mListeners.put(ad_id, listener);
        }
    }

    public void addAvailabilityListener(TMAdAvailabilityListener listener)
    {
        // Only one availability listener is held; a later call replaces it, and passing null
        // clears it.
        mAdAvailabilityListener = listener;
    }

    public void onAvailable(final Context context, final int type)
    {
        if(mAdAvailabilityListener != null && context != null)
        {
            // The listener runs later on the main looper, not on the caller's thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    mAdAvailabilityListener.onAvailable(type);
                }
            });

        }
        else
        {
            // If the listener or the context is missing, the event is dropped, and the warnings
            // name which one was null.
            TLog.warning(String.format(Locale.ENGLISH, "OnAvailable %d not fired", type));

            if(context == null)
            {
                TLog.warning("Context is null");
            }

            if(mAdAvailabilityListener == null)
            {
                TLog.warning("Availability Listener is null");
            }
        }
    }

    public void onAvailable(final Context context, final String creativeType)
    {
        // Interstitials are only reported when they match the current orientation
        int adType = -1;
        // "Interstitial_Portrait" gives 1 only while the device is portrait, and
        // "Interstitial_Landscape" gives 1 only while it is landscape. Any other string gives 4.
        // An interstitial whose orientation does not match keeps -1, and that -1 is still posted
        // to the listener below.
        if (creativeType.equalsIgnoreCase("Interstitial_Portrait"))
        {
            if (TMDevice.isDevicePortrait(context) == Configuration.ORIENTATION_PORTRAIT)
            {
                adType = 1;
            }
        }
        else if (creativeType.equalsIgnoreCase("Interstitial_Landscape"))
        {
            if (TMDevice.isDevicePortrait(context) == Configuration.ORIENTATION_LANDSCAPE)
            {
                adType = 1;
            }
        }
        else
        {
            adType = 4;
        }
        final int type = adType;

        if(mAdAvailabilityListener != null && context != null)
        {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    mAdAvailabilityListener.onAvailable(type);
                }
            });

        }
        else
        {
            TLog.warning(String.format(Locale.ENGLISH, "OnAvailable %s not fired", creativeType));

            if(context == null)
            {
                TLog.warning("Context is null");
            }

            if(mAdAvailabilityListener == null)
            {
                TLog.warning("Availability Listener is null");
            }
        }
    }

    public void handleEvent(final Context context, final String event, final String ad_id, final Map<String, String> data)
    {
        // The lookup happens on the calling thread before posting; if no listener is registered
        // for the id, the posted task does nothing.
        final TMAdListener listener = mListeners.get(ad_id);

        if(context != null)
        {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run()
                {
                    if (listener != null)
                    {
                        if (event.equalsIgnoreCase(ACTION_CLICK))
                        {
                            listener.onAdClick();
                        }
                        else if (event.equalsIgnoreCase(ACTION_LOAD))
                        {
                            listener.onAdLoaded();
                        }
                        else if (event.equalsIgnoreCase(ACTION_SHOW))
                        {
                            listener.onAdOpened();
                        }
                        else if (event.equalsIgnoreCase(ACTION_COMPLETE))
                        {
                            // Type-specific events reach only listeners of the matching subtype;
                            // for any other listener they are silently ignored.
                            if(listener instanceof TMVideoAdListener)
                            {
                                ((TMVideoAdListener) listener).onComplete();
                            }
                        }
                        else if (event.equalsIgnoreCase(ACTION_ENGAGEMENT))
                        {
                            if(listener instanceof TMVideoAdListener)
                            {
                                ((TMVideoAdListener) listener).onEngagement();
                            }
                        }
                        else if (event.equalsIgnoreCase(ACTION_REJECTION))
                        {
                            if(listener instanceof TMRewardAdListener)
                            {
                                ((TMRewardAdListener) listener).onRejected();
                            }
                        }
                        else if (event.equalsIgnoreCase(ACTION_USER_DECLINED))
                        {
                            if(listener instanceof TMRewardAdListener)
                            {
                                ((TMRewardAdListener) listener).onUserDeclined();
                            }
                        }
                        else if (event.equalsIgnoreCase(ACTION_VERIFIED))
                        {
                            if (listener instanceof TMRewardAdListener)
                            {
                                // The reward is delivered only when both keys are present, and the
                                // first argument is always an empty string. The amount is parsed
                                // as a double, e.g. "25" becomes 25.0. Broadcast events carry null
                                // data, so this path needs a direct handleEvent call.
                                if (data != null && data.containsKey("reward_currency") && data.containsKey("reward_amount"))
                                {
                                    ((TMRewardAdListener) listener).onVerified("", data.get("reward_currency"), Double.parseDouble(data.get("reward_amount")));
                                }
                            }
                        }
                        else if (event.equalsIgnoreCase(ACTION_CLOSE) || event.equalsIgnoreCase("onContinue"))
                        {
                            // After the close callback, the id is unregistered so further events
                            // for it find no listener.
                            listener.onAdClosed();
                            mListeners.remove(ad_id);
                        }
                        else if (event.equalsIgnoreCase(ACTION_ERROR))
                        {
                            // Without both error keys, the default code 0 with "Unknown Error" is
                            // reported. For example, data with error_code "3" and error_message
                            // "No fill" produces TMAdError(3, "No fill").
                            TMAdError error = new TMAdError(0, "Unknown Error");

                            if (data != null && data.containsKey("error_code") && data.containsKey("error_message"))
                            {
                                int errorCode = Integer.parseInt(data.get("error_code"));
                                String message = data.get("error_message");
                                error = new TMAdError(errorCode, message);
                            }

                            listener.onAdFailedToLoad(error);
                            // The listener is unregistered after a failure, just as after a close.
                            mListeners.remove(ad_id);
                        }
                        else
                        {
                            TLog.debug(String.format(Locale.getDefault(), "Unhandled Event: %s", event));
                        }
                    }
                }
            });
        }
        else
        {
            TLog.error("Handle Event Error. Context is null");
        }
    }

    private class EventReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts missing either extra are ignored. The rest are handled with null data, so
            // this path never delivers a verified reward or specific error details.
            String id = intent.getStringExtra("id");
            String event = intent.getStringExtra("event");

            if (id != null && event != null)
            {
                handleEvent(context, event, id, null);
            }
        }
    }

}
