package com.tapdaq.sdk.adnetworks.applovin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.applovin.model.ad.ALAd;
import com.tapdaq.sdk.common.TMActivity;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.layout.CloseButton;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ALWebActivity extends TMActivity {
	
	private WebView mWebView;
	private Button mCloseBtn;
	private ALAd mData;
	private StorageBase mStorage;
	/**
	 * This is set when the instance is constructed, so the render time measured in onPageFinished
	 * includes activity startup.
	 */
	private long creationTime = new Date().getTime();
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createLayout());
		
		String data = getIntent().getExtras().getString("AD_INFO");
		boolean didShowVideo = getIntent().getExtras().getBoolean("DID_SHOW_VIDEO");
		mData = new Gson().fromJson(data, ALAd.class);
		mWebView.setWebViewClient(new ALWebviewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);

		mStorage = Storage.getInstance(this);
		mStorage.putString("WEBVIEW_VERSION", mWebView.getSettings().getUserAgentString());

		mCloseBtn.setOnClickListener(new ClickCloseListener());
		
		if (mData != null) {
			
			// A null base URL loads the HTML without an origin, and the JavaScript enabled above
			// lets the ad's scripts run.
			mWebView.loadDataWithBaseURL(null, mData.html, "text/html", "UTF-8", null);

			// onShow is skipped on recreation and after a video, both cases in which it was
			// already sent.
			if (savedInstanceState == null) {
				if (!didShowVideo) {
					sendListenerEvent(ALService.AL_EVENTS, "onShow", "VIDEO", mData, null);
				}
			}
		}
		else {
			// Without a parsed ad there is nothing to render, so the activity closes at once.
			finish();
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back is routed through the close button so it sends the same onClose event before
		// finishing.
		mCloseBtn.performClick();
	}

	private View createLayout() {
		RelativeLayout layout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mWebView = new WebView(this);
		layout.addView(mWebView, params);

		float scale = TMDevice.getDeviceScaleAsFloat(this);

		mCloseBtn = new CloseButton(this, (int)(20 * scale), (int)(20 * scale));

		params = new RelativeLayout.LayoutParams((int)(20 * scale), (int)(20 * scale));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(mCloseBtn, params);

		return layout;
	}
	
	private class ClickCloseListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			sendListenerEvent(ALService.AL_EVENTS, "onClose", "VIDEO", mData, null);

			finish();
		}
	}
	
	private class ALWebviewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request is only checked on API 22 and above. On older versions this overload
			// leaves the URL to the default handling.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				TLog.debug(request.getUrl().toString());

				String requestString = request.getUrl().toString();

				if (requestString.contains("market://")) {
					Map<String, String> data = new HashMap<String, String>();
					data.put("url", requestString);
					sendListenerEvent(ALService.AL_EVENTS, "onClick", "WEB", mData, data);

					openUrl(requestString);
					// Returning true stops the WebView from loading the market link itself.
					return true;
				}
			}

			return super.shouldOverrideUrlLoading(view, request);
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			TLog.debug("Deprecated");
			TLog.debug(url);

			if (url.contains("market://")) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("url", url);
				sendListenerEvent(ALService.AL_EVENTS, "onClick", "WEB", mData, data);

				openUrl(url);
				return true;
			}


			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// This is the elapsed milliseconds since construction, cast to int: a page finishing
			// 1200 ms after creation stores 1200. The count rises by one per finished load, later
			// navigations included.
			int loadtime = (int)(new Date().getTime() - creationTime);
			mStorage.putInt("AL_RENDER_AD_LENGTH", loadtime);
			mStorage.putInt("AL_RENDER_AD_COUNT", ((mStorage.getInt("AL_RENDER_AD_COUNT")) + 1));
		}
	}

	private void openUrl(String url) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles the link it is only logged and the ad stays open.
			TLog.error(e);
		}
	}
}
