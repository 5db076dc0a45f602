/*
 * Turns a completion report into one of two abstract callbacks, run on mUiHandler. The
 * one-argument setMediationNetworksComplete reports success by passing no error.
 */
package com.tapdaq.sdk.listeners;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapdaq.sdk.common.TMAdError;

/**
 * Told when the mediation networks are done initialising; the result reaches the app on the UI
 * handler (the main looper unless one is given).
 */
public abstract class TMInitListenerBase {

    private final Handler mUiHandler;

    public TMInitListenerBase() {
        this(new Handler(Looper.getMainLooper()));
    }

    /**
     * A Handler on another looper makes both callbacks run on that looper.
     */
    public TMInitListenerBase(Handler uiHandler) {
        mUiHandler = uiHandler;
    }

    public abstract void didInitialise();

    public abstract void didFailToInitialise(TMAdError error);

    public void setMediationNetworksComplete(Context context) {
        setMediationNetworksComplete(context, null);
    }

    /**
     * A null error means success.
     */
    public void setMediationNetworksComplete(Context context, final TMAdError error) {
        // Always posted, even from the handler's own thread, so the callback runs after the
        // current message and never inside the caller.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    didInitialise();
                } else {
                    didFailToInitialise(error);
                }
            }
        });
    }
}
