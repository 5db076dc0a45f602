/*
 * Shows a full-screen video ad from the JSON ad passed under the AD_INFO extra, then hands over to
 * ALWebActivity. onCreate builds a black layout holding a tagged video fragment and a hidden close
 * button, locks orientation, parses the ad and fades the button in after its close delay. onStart
 * plays the ad's video through that fragment. On completion the activity reports didComplete,
 * finishes and starts ALWebActivity with the same ad and DID_SHOW_VIDEO set.
 */
package com.tapdaq.sdk.adnetworks.applovin;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.applovin.model.ad.ALAd;
import com.tapdaq.sdk.common.TMVideoActivity;
import com.tapdaq.sdk.common.TMVideoFragment;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.layout.CloseButton;

public class ALVideoActivity extends TMVideoActivity {

	private CloseButton mCloseBtn;
	/**
	 * createLayout adds the video fragment under this tag and play finds it by the same tag, so
	 * both must use this one value.
	 */
	private static String AL_VIDEO_FRAGMENT_TAG = "AL_VIDEO_FRAGMENT_TAG";

	private ALAd mData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(createLayout());

		// SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices pin the current
		// orientation by hand, and an undefined orientation falls back to NOSENSOR.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}else{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		}

		// A null AD_INFO string makes Gson return null, so mData stays null: no events are sent,
		// the close button stays hidden and play finishes the activity.
		String data = getIntent().getExtras().getString("AD_INFO");
		mData = new Gson().fromJson(data, ALAd.class);

		if (mData != null) {
			// A restored instance has already reported onShow, so it is sent only on first
			// creation.
			if (savedInstanceState == null) {
				sendListenerEvent(ALService.AL_EVENTS, "onShow", "VIDEO", mData, null);
			}

			// A close_delay of 5 fades the button in over 5000 ms and makes it clickable only when
			// the fade ends, and 0 gives a zero-length fade. A negative value keeps it hidden, and
			// since back is disabled the ad then ends only on completion.
			if (mData.close_delay >= 0) {//without close button until close delay is reached
				int delay = mData.close_delay > 0 ? mData.close_delay : 0;

				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setDuration(delay * 1000);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// The button shows as the fade begins but ignores taps until
						// onAnimationEnd.
						mCloseBtn.setVisibility(View.VISIBLE);
						mCloseBtn.setClickable(false);
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						mCloseBtn.setClickable(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

				mCloseBtn.startAnimation(anim);
			}
			else {
				mCloseBtn.setVisibility(View.GONE);
			}
		}

	}

	private View createLayout() {
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.BLACK);

		layout.setId(Utils.generateViewId());

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		TMVideoFragment fragment = new TMVideoFragment();
		// A recreated activity brings back the old fragment, whose container id is gone: it gives
		// way to the new one.
		Fragment restored = fragmentManager.findFragmentByTag(AL_VIDEO_FRAGMENT_TAG);
		if (restored != null) {
			fragmentTransaction.remove(restored);
		}
		fragmentTransaction.add(layout.getId(), fragment, AL_VIDEO_FRAGMENT_TAG);
		fragmentTransaction.commit();

		float scale = TMDevice.getDeviceScaleAsFloat(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		mCloseBtn = new CloseButton(this, (int)(20 * scale), (int)(20 * scale));
		// The button stays hidden until onCreate starts the fade, and it never appears for a
		// missing ad or a negative close_delay.
		mCloseBtn.setVisibility(View.GONE);
		mCloseBtn.setOnClickListener(new ClickClose());

		params = new RelativeLayout.LayoutParams((int)(20 * scale), (int)(20 * scale));
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.addView(mCloseBtn, params);

		return layout;
	}

	@Override
	protected void onStart() {
		super.onStart();
		play();
	}

	@Override
	public void onBackPressed() {
		//Disable backpress
	}
	
	private void play() {

		FragmentManager fragmentManager = getFragmentManager();
		Fragment vFragment = fragmentManager.findFragmentByTag(AL_VIDEO_FRAGMENT_TAG);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		// Playback needs the tagged fragment, a parsed ad and its video. Without any of them the
		// activity logs and closes.
		if(vFragment instanceof TMVideoFragment && mData != null && mData.video != null){
			if (vFragment.getView() != null) {
				vFragment.getView().setLayoutParams(layoutParams);
			}
			mPlayer = ((TMVideoFragment)vFragment).playVideo(mData.video);
			mPlayer.setOnCompletionListener(mMediaCompletionListener);
		}else{
			TLog.error("Missing Video Fragment");
			finish();
		}
	}
	
	private class ClickClose implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The button is only shown for a parsed ad, so mData is set when this runs.
			sendListenerEvent(ALService.AL_EVENTS, "onClose", "VIDEO", mData, null);
			finish();
		}
	}

	@Override
	protected void onComplete() {
		super.onComplete();
		sendListenerEvent(ALService.AL_EVENTS, "didComplete", "VIDEO", mData, null);

		finish();

		Intent intent = new Intent(this, ALWebActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("DID_SHOW_VIDEO", true);
		if (mData != null) {
			// The ad is passed on as its toString() value, which ALWebActivity parses back with
			// Gson as an ALAd. Without a parsed ad no web page follows.
			intent.putExtra("AD_INFO", mData.toString());
			startActivity(intent);
		}

	}
}
