/*
 * A callback pair for the launch request: success passes an Activity, the traffic settings and the
 * network list, while failure passes only a Context and the error.
 */
package com.tapdaq.sdk.adnetworks;

import android.app.Activity;
import android.content.Context;

import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.model.launch.TMAdNetwork;
import com.tapdaq.sdk.model.launch.TMTraffic;

import java.util.List;

/**
 * Receives the launch response's networks, or why there are none.
 */
public interface CredentialsListener {

    void onReceivedCredentials(Activity activity, TMTraffic traffic, List<TMAdNetwork> networks);

    void onFailedToReceiveCredentials(Context context, TMAdError error);
}
