/*
 * Debug screen that shows one native ad. It receives the ad as a JSON string extra and rebuilds a
 * TMNativeAd from it with Gson. onCreate picks a theme and builds the view tree in code through
 * createLayout. It then calls populate, which fills the text views, starts the icon download,
 * loads the stored creative and reports a display. Tapping the call-to-action button reports a
 * click through the same ad object, which also opens the ad's destination.
 */
package com.tapdaq.sdk;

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
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;

import java.util.Locale;

public class TMTestNativeActivity extends TMLifecycleActivity {

    /**
     * Built by Gson from the "Ad" extra, so its wrapped ad field is filled reflectively from the
     * JSON rather than through the constructor.
     */
    private TMNativeAd mAd;

    private ImageView   mCreativeImg;
    private ImageView   mIconImg;

    private TextView    mNameTxt;
    private TextView    mTitleTxt;
    private TextView    mDescTxt;
    private TextView    mDevNameTxt;
    private TextView    mAgeRatingTxt;
    private TextView    mAppSizeTxt;
    private TextView    mAvgReviewTxt;
    private TextView    mTotalReviewsTxt;
    private TextView    mCategoryTxt;
    private TextView    mAppVersionTxt;
    private TextView    mPriceTxt;
    private TextView    mCurrencyTxt;

    private Button      mCtaBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before createLayout, because views
        // built in code take their styling from the activity's theme when they are constructed.
        // The newest theme the API level supports is used: Material from Lollipop, Holo from
        // Honeycomb, plain Light below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            setTheme(android.R.style.Theme_Material_Light);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            setTheme(android.R.style.Theme_Holo_Light);
        }
        else
        {
            setTheme(android.R.style.Theme_Light);
        }

        super.onCreate(savedInstanceState);

        // The layout must exist before populate runs, since populate writes into the view fields
        // that createLayout assigns.
        setContentView(createLayout());

        //Debug title with the Tapdaq SDK version.
        String title = String.format(Locale.ENGLISH, "Debug (%s)", "android-sdk_3.5.0");
        SpannableString s = new SpannableString(title);
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // On Lollipop and above, the action bar is hidden when one is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(getActionBar() != null)
            {
                getActionBar().hide();
            }
        }

        // If the extra is missing, Gson returns null for a null string. The resulting exception in
        // populate, like any parse error, is only logged, and the views stay empty.
        String data = getIntent().getStringExtra("Ad");
        try
        {
            mAd = new Gson().fromJson(data, TMNativeAd.class);
            populate();
        }
        catch (Exception e)
        {
            TLog.error(e);
        }
    }

    private ViewGroup createLayout()
    {
        // Pixel sizes are density-scaled, e.g. 16 dp of padding becomes 32 px on a device whose
        // scale is 2.0.
        float scale = TMDevice.getDeviceScaleAsFloat(this);

        RelativeLayout layout = new RelativeLayout(this);
        int padding = (int) (scale * 16);
        layout.setPadding(padding, padding, padding, padding);

        //Creative
        mCreativeImg = new ImageView(this);
        // The creative sits in the top-right corner at its natural size.
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.addView(mCreativeImg, relativeParams);

        //Add Informative Views
        ScrollView scrollView = new ScrollView(this);
        LinearLayout scrollLayout = new LinearLayout(this);
        scrollLayout.setOrientation(LinearLayout.VERTICAL);
        // One params object is shared by every child of the vertical list, so all of them wrap
        // their content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        //Metadata
        {
            mIconImg = new ImageView(this);
            scrollLayout.addView(mIconImg, params);

            mNameTxt = new TextView(this);
            scrollLayout.addView(mNameTxt, params);

            mTitleTxt = new TextView(this);
            scrollLayout.addView(mTitleTxt, params);

            mDescTxt = new TextView(this);
            scrollLayout.addView(mDescTxt, params);

            mDevNameTxt= new TextView(this);
            scrollLayout.addView(mDevNameTxt, params);

            mAgeRatingTxt = new TextView(this);
            scrollLayout.addView(mAgeRatingTxt, params);

            mAppSizeTxt = new TextView(this);
            scrollLayout.addView(mAppSizeTxt, params);

            mAvgReviewTxt = new TextView(this);
            scrollLayout.addView(mAvgReviewTxt, params);

            mTotalReviewsTxt = new TextView(this);
            scrollLayout.addView(mTotalReviewsTxt, params);

            mCategoryTxt = new TextView(this);
            scrollLayout.addView(mCategoryTxt, params);

            mAppVersionTxt = new TextView(this);
            scrollLayout.addView(mAppVersionTxt, params);

            mPriceTxt = new TextView(this);
            scrollLayout.addView(mPriceTxt, params);

            mCurrencyTxt = new TextView(this);
            scrollLayout.addView(mCurrencyTxt, params);
        }

        mCtaBtn = new Button(this);
        // The button needs an id because the scroll view is positioned with an ABOVE rule that
        // refers to it.
        mCtaBtn.setId(Utils.generateViewId());
        relativeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The call-to-action button spans the full width along the bottom edge.
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(mCtaBtn, relativeParams);

        relativeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Keeps the scrolling metadata list above the bottom button instead of running underneath
        // it.
        relativeParams.addRule(RelativeLayout.ABOVE, mCtaBtn.getId());
        scrollView.addView(scrollLayout);

        layout.addView(scrollView, relativeParams);

        return layout;
    }

    private void populate()
    {
        // String.format prints "null" for any missing field, e.g. "Price: null" when the ad has no
        // price.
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

        // The icon is fetched asynchronously over the network and set when ImageRequest.onSuccess
        // fires. The creative, by contrast, is read synchronously from local storage.
        TClient.getInstance().executeImageGET(mAd.getIconUrl(), new ImageRequest(mIconImg));
        mCreativeImg.setImageBitmap(mAd.getImage(this));

        mCtaBtn.setText(mAd.getCallToActionText());
        mCtaBtn.setOnClickListener(new OnClickAd());

        // The display is reported last, once every view is filled. It sends an impression and an
        // onShow broadcast.
        mAd.triggerDisplay(this);
    }

    /**
     * Forwards button taps to triggerClick, with this activity as the context used to launch the
     * destination.
     */
    private class OnClickAd implements View.OnClickListener
    {
        public void onClick(View v)
        {
            mAd.triggerClick(TMTestNativeActivity.this);
        }
    }

    /**
     * Callback for the icon download that writes the bitmap into the view it was constructed with;
     * an error leaves that view unchanged.
     */
    private class ImageRequest implements HttpClientBase.ResponseImageHandler
    {
        private ImageView mView;

        public ImageRequest(ImageView view)
        {
            mView = view;
        }

        @Override
        public void onSuccess(Bitmap response)
        {
            mView.setImageBitmap(response);
        }

        @Override
        public void onError(Exception e)
        {}
    }
}
