/*
 * Callbacks for the result of initialisation that do nothing by default, so a subclass overrides
 * only the one it needs; the Handler constructor passes the handler to the base class.
 */
package com.tapdaq.sdk.listeners;

import android.os.Handler;

import com.tapdaq.sdk.common.TMAdError;

public class TMInitListener extends TMInitListenerBase {

    public TMInitListener() {
        super();
    }

    public TMInitListener(Handler uiHandler) {
        super(uiHandler);
    }

    @Override
    public void didInitialise() {
    }

    @Override
    public void didFailToInitialise(TMAdError error) {
    }

}
