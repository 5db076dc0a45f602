/*
 * Turns the launch HTTP response into calls on a credentials listener and, when built from a
 * mediation service, a strategy listener. onSuccess parses on the task manager, caches the raw
 * JSON, forwards the strategy, then reports credentials or a "No Networks Available" failure. A
 * null body, a null parse or any exception ends in an invalid-response error, while transport
 * failures become a connection error.
 */
package com.tapdaq.sdk.network;

import android.app.Activity;

import com.google.gson.Gson;
import com.tapdaq.sdk.TapdaqError;
import com.tapdaq.sdk.adnetworks.CredentialsListener;
import com.tapdaq.sdk.adnetworks.TMService;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.model.launch.TMAppSettings;
import com.tapdaq.sdk.storage.FileStorage;
import com.tapdaq.sdk.tasks.TDTaskManager;

import org.json.JSONObject;

public class LaunchResponseHandler implements HttpClientBase.ResponseHandler{
	
	private Activity mActivity;
	private CredentialsListener mCredListener;
	private TMService.StrategyListener mStrategyListener;
	
	public LaunchResponseHandler(Activity activity, TMService mediationService){
		mActivity = activity;
		mCredListener = mediationService.getCredentialsListener();
		mStrategyListener = mediationService.getStrategyListener();
	}
	
	/**
	 * Leaves the strategy listener null, so onSuccess skips forwarding the strategy.
	 */
	public LaunchResponseHandler(Activity activity, CredentialsListener listener){
		mActivity = activity;
		mCredListener = listener;
	}

	@Override
	public void onSuccess(final JSONObject response) {
		TLog.debug("Launch Response");
	    // Parsing, file storage and the listener calls all run inside this task rather than on the
	    // calling thread.
	    TDTaskManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (response != null) {
						TLog.debug(response.toString());
						
						Gson gson = new Gson();
						TMAppSettings app  = gson.fromJson(response.toString(), TMAppSettings.class);
						
						if(app != null){
							// The raw response is cached even when no networks were available. It is
							// saved first: loads read the strategy from it once the networks are up.
							new FileStorage(mActivity).saveFile("Launch", "v3", response.toString(), false);
							if (mStrategyListener != null) {
								mStrategyListener.onReceived(app.getStrategy());
							}

							// Passes if traffic ratios and networks both arrived, or if at least
							// one queue id arrived. In the queue-id case, the ratios or networks
							// handed on may still be null.
							if((app.getTraffic_ratios() != null && app.getNetworks() != null) || (app.getQueueIds() != null && !app.getQueueIds().isEmpty())){

						        mCredListener.onReceivedCredentials(mActivity, app.getTraffic_ratios(), app.getNetworks());
							} else {
								mCredListener.onFailedToReceiveCredentials(mActivity, new TMAdError(0, "No Networks Available"));
							}

							// Without this return, a parsed response would also fall through to
							// the invalid-response error below.
							return;
						}
					}
				} catch(Exception e){
					TLog.error(e);
				}
				// Reached on a null body, a null Gson result, or any exception above, including
				// one thrown by a listener.
				onError(new TMAdError(TapdaqError.INVALID_SERVER_RESPONSE, TapdaqError.INVALID_SERVER_RESPONSE_MESSAGE));
			}
        });
	}

	@Override
	public void onError(Exception e) {
		// Appends the exception's string form to the connection error message, then delegates to
		// the private overload.
		onError(new TMAdError(TapdaqError.HTTP_CONNECTION_ERROR, TapdaqError.HTTP_CONNECTION_ERROR_MESSAGE + e));
	}

	/**
	 * Shared end of both error paths: it logs the message, then reports failure to the credentials
	 * listener.
	 */
	private void onError(TMAdError tdError) {
		TLog.debug("ERROR");
		TLog.error(tdError.getErrorMessage());
		
		mCredListener.onFailedToReceiveCredentials(mActivity, tdError);
	}
}
