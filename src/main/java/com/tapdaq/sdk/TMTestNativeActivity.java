/*
 * Debug screen that shows one native ad. onCreate picks a light theme by API level, builds all
 * views in code, and rebuilds a TMNativeAd from the JSON string extra "Ad" with Gson. populate
 * then fills each labelled text field, starts the icon download, shows the cached creative, wires
 * the call-to-action button and reports an impression. Tapping the button reports a click and
 * opens the advert. populate writes into view fields that createLayout assigns, so the layout must
 * be built first.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tapdaq.sdk.helpers.TDDeviceInfo;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;

import java.util.Locale;

public class TMTestNativeActivity extends Activity {

	private TMNativeAd mAd;

	private ImageView mCreativeImg;
	private ImageView mIconImg;

	private TextView mNameTxt;
	private TextView mTitleTxt;
	private TextView mDescTxt;
	private TextView mDevNameTxt;
	private TextView mAgeRatingTxt;
	private TextView mAppSizeTxt;
	private TextView mAvgReviewTxt;
	private TextView mTotalReviewsTxt;
	private TextView mCategoryTxt;
	private TextView mAppVersionTxt;
	private TextView mPriceTxt;
	private TextView mCurrencyTxt;

	private Button mCtaBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so the window is created with it: Material from
		// API 21, Holo from API 11, otherwise the plain light theme.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setTheme(android.R.style.Theme_Material_Light);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		else {
			setTheme(android.R.style.Theme_Light);
		}

		super.onCreate(savedInstanceState);

		// This must run before populate, which writes into the view fields created here.
		setContentView(createLayout());

		String text = String.format(Locale.ENGLISH, "Debug (%s)", "android-sdk_4.10.0");
		Spannable spannable = new SpannableString(text);

		spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The action bar is hidden only on API 21 and above; older themes keep theirs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (getActionBar() != null) {
				getActionBar().hide();
			}
		}

		// Gson fills the ad's private fields directly from the JSON without calling its
		// constructor. A missing extra makes fromJson return null, so populate then throws and
		// lands in the catch below.
		String adString = getIntent().getStringExtra("Ad");
		try {
			mAd = new Gson().fromJson(adString, TMNativeAd.class);

			populate();
		}
		catch (Exception e) {
			TLog.error(e);
		}
	}

	private ViewGroup createLayout() {
		// Density converts dp to pixels: 16 dp at density 2.0 gives 32 px of padding on each side.
		float density = TMDevice.getDeviceScaleAsFloat(this);

		RelativeLayout relativeLayout = new RelativeLayout(this);
		int padding = (int)(16.0F * density);
		relativeLayout.setPadding(padding, padding, padding, padding);

		mCreativeImg = new ImageView(this);
		// The creative image is pinned to the top-right corner of the padded area.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relativeLayout.addView(mCreativeImg, layoutParams);

		ScrollView scrollView = new ScrollView(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// One params object is shared by every row of the vertical list, so all rows wrap their
		// content.
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        mIconImg = new ImageView(this);
        linearLayout.addView(mIconImg, viewParams);

        mNameTxt = new TextView(this);
        linearLayout.addView(mNameTxt, viewParams);

        mTitleTxt = new TextView(this);
        linearLayout.addView(mTitleTxt, viewParams);

        mDescTxt = new TextView(this);
        linearLayout.addView(mDescTxt, viewParams);

        mDevNameTxt = new TextView(this);
        linearLayout.addView(mDevNameTxt, viewParams);

        mAgeRatingTxt = new TextView(this);
        linearLayout.addView(mAgeRatingTxt, viewParams);

        mAppSizeTxt = new TextView(this);
        linearLayout.addView(mAppSizeTxt, viewParams);

        mAvgReviewTxt = new TextView(this);
        linearLayout.addView(mAvgReviewTxt, viewParams);

        mTotalReviewsTxt = new TextView(this);
        linearLayout.addView(mTotalReviewsTxt, viewParams);

        mCategoryTxt = new TextView(this);
        linearLayout.addView(mCategoryTxt, viewParams);

        mAppVersionTxt = new TextView(this);
        linearLayout.addView(mAppVersionTxt, viewParams);

        mPriceTxt = new TextView(this);
        linearLayout.addView(mPriceTxt, viewParams);

        mCurrencyTxt = new TextView(this);
        linearLayout.addView(mCurrencyTxt, viewParams);

		mCtaBtn = new Button(this);
		// The button needs an id so the scroll view can be placed ABOVE it.
		mCtaBtn.setId(Utils.generateViewId());
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		relativeLayout.addView(mCtaBtn, layoutParams);

		// Keeping the scroll view above the bottom-aligned button stops the list from running
		// under it.
		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ABOVE, mCtaBtn.getId());
		scrollView.addView(linearLayout);

		relativeLayout.addView(scrollView, layoutParams);

		return relativeLayout;
	}

	private void populate() {

        // A null field prints as "null" through %s, so a missing price shows "Price: null".
        mNameTxt.setText(String.format(Locale.ENGLISH, "Name: %s", mAd.getAppName()));
        mTitleTxt.setText(String.format(Locale.ENGLISH, "Title: %s", mAd.getTitle()));
        mDescTxt.setText(String.format(Locale.ENGLISH, "Description: %s", mAd.getDescription()));
        mDevNameTxt.setText(String.format(Locale.ENGLISH, "Developer: %s", mAd.getDeveloperName()));
        mAgeRatingTxt.setText(String.format(Locale.ENGLISH, "Age Rating: %s", mAd.getAgeRating()));
        mAppSizeTxt.setText(String.format(Locale.ENGLISH, "App Size: %s", mAd.getAppSize()));
        mAvgReviewTxt.setText(String.format(Locale.ENGLISH, "Average Review: %s", mAd.getAverageReview()));
        mTotalReviewsTxt.setText(String.format(Locale.ENGLISH, "Total Reviews: %s", mAd.getTotalReviews()));
        mCategoryTxt.setText(String.format(Locale.ENGLISH, "Category: %s", mAd.getCategory()));
        mAppVersionTxt.setText(String.format(Locale.ENGLISH, "App Version: %s", mAd.getAppVersion()));
        mPriceTxt.setText(String.format(Locale.ENGLISH, "Price: %s", mAd.getPrice()));
        mCurrencyTxt.setText(String.format(Locale.ENGLISH, "Currency: %s", mAd.getCurrency()));

        // The icon is fetched asynchronously at the screen's width and height, and ImageRequest
        // sets it when it arrives.
        TClient.getInstance().executeImageGET(this, mAd.getIconUrl(), TDDeviceInfo.getWidth(this), TDDeviceInfo.getHeight(this), new ImageRequest(mIconImg));

        // The creative comes only from the local cache; a null bitmap leaves this view empty.
        mCreativeImg.setImageBitmap(mAd.getImage(this));
		mCtaBtn.setText(mAd.getCallToActionText());

		mCtaBtn.setOnClickListener(new OnClickAd());

        // This runs on every onCreate, so recreating the activity, for example on rotation,
        // reports another impression.
        mAd.triggerDisplay(this);
	}

	/**
	 * Puts the downloaded bitmap into its view; errors are ignored, so a failed download leaves
	 * the icon blank.
	 */
	private class ImageRequest implements HttpClientBase.ResponseImageHandler {

		private ImageView mView;

		public ImageRequest(ImageView incView) {
			mView = incView;
		}

		@Override
		public void onSuccess(Bitmap bitmap) {
			mView.setImageBitmap(bitmap);
		}

		@Override
		public void onError(Exception error) {

		}
	}

	/**
	 * Every tap reports a fresh click and opens the advert again.
	 */
	private class OnClickAd implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			mAd.triggerClick(TMTestNativeActivity.this);
		}
	}
}
