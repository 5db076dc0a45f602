/*
 * Builds, entirely in code, a debug screen for one ad network adapter: a header of version and
 * readiness labels, rows of load and show buttons per ad format, a banner view, a native ad
 * overlay and a log list. The adapter arrives through setAdapter. onResume then fills the labels,
 * and showAdapterView hides each row the adapter cannot serve. Each button handler writes its
 * action to the top of the log and sends the adapter a request. The request carries a fixed shared
 * ID, a format number and the one TMDebuggerAdListener, which is built around the same log adapter
 * and collects loaded native ads for the Show Native Ad overlay.
 */
package com.tapdaq.sdk.debug;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tapdaq.adapters.TMTapdaqAdapter;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.TMBannerAdView;
import com.tapdaq.sdk.TMTestNativeActivity;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDAdRequest;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAdOptions;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.layout.NativeAdTemplateLayout;
import com.tapdaq.sdk.model.TMAdSize;

import java.util.ArrayList;
import java.util.List;

public class TMDebuggerAdapterFragment extends Fragment {

    /**
     * Each shared ID is used by both the load handler and the show handler of one format, so a
     * show request names the same ID as the load before it. The plain native and CP native
     * handlers both use DEBUG_SHARED_ID_NATIVE.
     */
    private final String DEBUG_SHARED_ID_STATIC = "debug_id_STATIC";
    private final String DEBUG_SHARED_ID_VIDEO = "debug_id_VIDEO";
    private final String DEBUG_SHARED_ID_REWARDED_VIDEO = "debug_id_REWARDED_VIDEO";
    private final String DEBUG_SHARED_ID_OFFERWALL = "debug_id_OFFERWALL";
    private final String DEBUG_SHARED_ID_MOREAPPS = "debug_id_MOREAPPS";
    private final String DEBUG_SHARED_ID_NATIVE = "debug_id_NATIVE";

    /**
     * Root view returned by onCreateView. onResume hides it when no adapter is set, and
     * OnClickShowBanner reads its measured width to size the SMART banner.
     */
    private RelativeLayout mLayout;

    private TextView mAdapterNameLbl;
    private TextView mTapdaqSDKLbl;
    private TextView mAdapterSDKLbl;
    private TextView mAdapterNetworkSDKLbl;
    private TextView mAdapterStatusLbl;

    private ListView mDebugListView;
    /**
     * Backs the log list. log() inserts at position 0, so the newest entry is shown first. The
     * same instance is handed to the ad listener.
     */
    private TMDebugAdapater mDebugAdapter;

    private TMBannerAdView mBanner;

    private Spinner mBannerSpinner;
    private Spinner mCreativeTypeSpinner;


    private Button mLoadInterstitialBtn;
    private Button mLoadVideoBtn;
    private Button mLoadRewardedVideoBtn;
    private Button mShowInterstitialBtn;
    private Button mShowVideoBtn;
    private Button mShowRewardedVideoBtn;
    private Button mShowBannerBtn;
    private Button mClearBannerBtn;
    private Button mLoadOfferwallBtn;
    private Button mShowOfferwallBtn;
    private Button mLoadMoreAppsBtn;
    private Button mShowMoreAppsBtn;
    private Button mLoadNativeAdBtn;
    private Button mShowNativeAdBtn;
    private Button mLoadCPNativeAdBtn;
    private Button mShowCPNativeAdBtn;

    /**
     * Assigned only through setAdapter. The click handlers use it without a null check, and
     * onResume hides the whole layout when it is null, so no button can be reached without an
     * adapter.
     */
    private TMAdapter mSelectedAdapter;
    /**
     * Full-screen translucent overlay that holds mNativeAdLayout. It starts GONE,
     * OnClickShowNative makes it visible, and tapping it hides it again and clears the template.
     */
    private RelativeLayout mNativeAdLayoutContainer;
    private NativeAdTemplateLayout mNativeAdLayout;

    /**
     * The one listener given to every request and to the banner load. OnClickShowNative reads back
     * the native ads it has collected.
     */
    private TMDebuggerAdListener mAdListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Views are created and placed with RelativeLayout rules instead of XML. Any view that
        // another view names in a BELOW, RIGHT_OF or ALIGN_* rule first gets an id from
        // Utils.generateViewId, because those rules find their anchor by id.
        mLayout = new RelativeLayout(getActivity());

        RelativeLayout.LayoutParams lp;


        // The info block stacks four header rows below the centred adapter name. Each value label
        // sits RIGHT_OF its header and ALIGN_TOP with it, so the header and its value share a
        // line.
        RelativeLayout infoLayout = new RelativeLayout(getActivity());
        infoLayout.setId(Utils.generateViewId());


        mAdapterNameLbl = new TextView(getActivity());
        mAdapterNameLbl.setId(Utils.generateViewId());
        mAdapterNameLbl.setTextSize(20);
        mAdapterNameLbl.setTypeface(Typeface.DEFAULT_BOLD);
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        infoLayout.addView(mAdapterNameLbl, lp);

        TextView tapdaqSDKHeader = new TextView(getActivity());
        tapdaqSDKHeader.setId(Utils.generateViewId());
        tapdaqSDKHeader.setText("Tapdaq Version: ");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mAdapterNameLbl.getId());
        infoLayout.addView(tapdaqSDKHeader, lp);

        // The value labels need no id, because no rule refers to them.
        mTapdaqSDKLbl = new TextView(getActivity());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, tapdaqSDKHeader.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, tapdaqSDKHeader.getId());
        infoLayout.addView(mTapdaqSDKLbl, lp);

        TextView adapterSDKHeader = new TextView(getActivity());
        adapterSDKHeader.setId(Utils.generateViewId());
        adapterSDKHeader.setText("Adapter Version: ");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, tapdaqSDKHeader.getId());
        infoLayout.addView(adapterSDKHeader, lp);

        mAdapterSDKLbl = new TextView(getActivity());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, adapterSDKHeader.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, adapterSDKHeader.getId());
        infoLayout.addView(mAdapterSDKLbl, lp);


        TextView adapterNetworkSDKHeader = new TextView(getActivity());
        adapterNetworkSDKHeader.setId(Utils.generateViewId());
        adapterNetworkSDKHeader.setText("Network SDK Version: ");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, adapterSDKHeader.getId());
        infoLayout.addView(adapterNetworkSDKHeader, lp);

        mAdapterNetworkSDKLbl = new TextView(getActivity());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, adapterNetworkSDKHeader.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, adapterNetworkSDKHeader.getId());
        infoLayout.addView(mAdapterNetworkSDKLbl, lp);


        TextView adapterStatusHeader = new TextView(getActivity());
        adapterStatusHeader.setId(Utils.generateViewId());
        adapterStatusHeader.setText("Adapter Status: ");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, adapterNetworkSDKHeader.getId());
        infoLayout.addView(adapterStatusHeader, lp);

        mAdapterStatusLbl = new TextView(getActivity());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, adapterStatusHeader.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, adapterStatusHeader.getId());
        infoLayout.addView(mAdapterStatusLbl, lp);


        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // infoLayout spans the full width, and every control row below is anchored, directly or
        // through other rows, BELOW its id.
        mLayout.addView(infoLayout, lp);

        // Init UI elements
        mLoadInterstitialBtn = new Button(getActivity());
        // Load buttons form a left column, each BELOW the one before it. The matching Show buttons
        // are placed RIGHT_OF them, giving one row per format.
        mLoadInterstitialBtn.setId(Utils.generateViewId());
        mLoadInterstitialBtn.setText("Load");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, infoLayout.getId());
        mLayout.addView(mLoadInterstitialBtn, lp);


        mLoadVideoBtn = new Button(getActivity());
        mLoadVideoBtn.setId(Utils.generateViewId());
        mLoadVideoBtn.setText("Load");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadInterstitialBtn.getId());
        mLayout.addView(mLoadVideoBtn, lp);


        mLoadRewardedVideoBtn = new Button(getActivity());
        mLoadRewardedVideoBtn.setId(Utils.generateViewId());
        mLoadRewardedVideoBtn.setText("Load");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadVideoBtn.getId());
        mLayout.addView(mLoadRewardedVideoBtn, lp);


        mShowInterstitialBtn = new Button(getActivity());
        mShowInterstitialBtn.setId(Utils.generateViewId());
        mShowInterstitialBtn.setText("Show Interstitial");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, mLoadInterstitialBtn.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, mLoadInterstitialBtn.getId());
        mLayout.addView(mShowInterstitialBtn, lp);


        mShowVideoBtn = new Button(getActivity());
        mShowVideoBtn.setId(Utils.generateViewId());
        mShowVideoBtn.setText("Show Video Interstitial");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The Show button is aligned with the top of its Load button and placed to its right, so
        // it stays on that Load button's row.
        lp.addRule(RelativeLayout.ALIGN_TOP, mLoadVideoBtn.getId());
        lp.addRule(RelativeLayout.BELOW, mShowInterstitialBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mLoadVideoBtn.getId());
        mLayout.addView(mShowVideoBtn, lp);


        mShowRewardedVideoBtn = new Button(getActivity());
        mShowRewardedVideoBtn.setId(Utils.generateViewId());
        mShowRewardedVideoBtn.setText("Show Rewarded");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_TOP, mLoadRewardedVideoBtn.getId());
        lp.addRule(RelativeLayout.BELOW, mShowVideoBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mLoadRewardedVideoBtn.getId());
        mLayout.addView(mShowRewardedVideoBtn, lp);


        // BANNER
        mShowBannerBtn = new Button(getActivity());
        mShowBannerBtn.setId(Utils.generateViewId());
        mShowBannerBtn.setText("Banner");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mShowRewardedVideoBtn.getId());
        mLayout.addView(mShowBannerBtn, lp);

        // ALIGN_TOP and ALIGN_BOTTOM stretch the spinner to the Banner button's height. Its
        // entries come from arraySpinner further down, and their order must match the positions
        // OnClickShowBanner switches on.
        mBannerSpinner = new Spinner(getActivity());
        mBannerSpinner.setId(Utils.generateViewId());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mShowBannerBtn.getId());
        mLayout.addView(mBannerSpinner, lp);

        mClearBannerBtn = new Button(getActivity());
        // The Clear button sits to the right of the size spinner, on the Banner row.
        mClearBannerBtn.setText("Clear");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.RIGHT_OF, mBannerSpinner.getId());
        lp.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mBannerSpinner.getId());
        mLayout.addView(mClearBannerBtn, lp);


        // OFFERWALL
        mLoadOfferwallBtn = new Button(getActivity());
        mLoadOfferwallBtn.setId(Utils.generateViewId());
        mLoadOfferwallBtn.setText("Load");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The offerwall row goes below the Banner button. Its Show button uses the same BELOW
        // anchor plus RIGHT_OF, so both buttons share the row.
        lp.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
        mLayout.addView(mLoadOfferwallBtn, lp);

        mShowOfferwallBtn = new Button(getActivity());
        mShowOfferwallBtn.setId(Utils.generateViewId());
        mShowOfferwallBtn.setText("Show Offerwall");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mLoadOfferwallBtn.getId());
        mLayout.addView(mShowOfferwallBtn, lp);

        // MoreApps
        mLoadMoreAppsBtn = new Button(getActivity());
        mLoadMoreAppsBtn.setId(Utils.generateViewId());
        mLoadMoreAppsBtn.setText("Load");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadOfferwallBtn.getId());
        mLayout.addView(mLoadMoreAppsBtn, lp);

        mShowMoreAppsBtn = new Button(getActivity());
        mShowMoreAppsBtn.setId(Utils.generateViewId());
        mShowMoreAppsBtn.setText("Show MoreApps");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadOfferwallBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mLoadMoreAppsBtn.getId());
        mLayout.addView(mShowMoreAppsBtn, lp);

        // Native Ad
        mLoadNativeAdBtn = new Button(getActivity());
        mLoadNativeAdBtn.setId(Utils.generateViewId());
        mLoadNativeAdBtn.setText("Load");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadMoreAppsBtn.getId());
        mLayout.addView(mLoadNativeAdBtn, lp);

        mShowNativeAdBtn = new Button(getActivity());
        mShowNativeAdBtn.setId(Utils.generateViewId());
        mShowNativeAdBtn.setText("Show Native Ad");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadMoreAppsBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mLoadNativeAdBtn.getId());
        mLayout.addView(mShowNativeAdBtn, lp);


        mLoadCPNativeAdBtn = new Button(getActivity());
        mLoadCPNativeAdBtn.setId(Utils.generateViewId());
        mLoadCPNativeAdBtn.setText("Load");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadNativeAdBtn.getId());
        mLayout.addView(mLoadCPNativeAdBtn, lp);

        mShowCPNativeAdBtn = new Button(getActivity());
        mShowCPNativeAdBtn.setId(Utils.generateViewId());
        mShowCPNativeAdBtn.setText("Show Native CP");
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mLoadNativeAdBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mLoadCPNativeAdBtn.getId());
        mLayout.addView(mShowCPNativeAdBtn, lp);

        // The creative type spinner sits right of Show Native CP, stretched to that button's
        // height. Its items are the supported creative types from the Tapdaq config.
        mCreativeTypeSpinner = new Spinner(getActivity());
        mCreativeTypeSpinner.setId(Utils.generateViewId());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_TOP, mShowCPNativeAdBtn.getId());
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, mShowCPNativeAdBtn.getId());
        lp.addRule(RelativeLayout.RIGHT_OF, mShowCPNativeAdBtn.getId());
        mLayout.addView(mCreativeTypeSpinner, lp);

        // Banner Ads
        mBanner = new TMBannerAdView(getActivity());
        // The banner starts at WRAP_CONTENT below the CP native row. OnClickShowBanner later
        // replaces its layout params with sized ones that keep the same BELOW anchor.
        mBanner.setId(Utils.generateViewId());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, mLoadCPNativeAdBtn.getId());
        mLayout.addView(mBanner, lp);

        String[] arraySpinner = new String[]{
                TMBannerAdSizes.STANDARD.name,
                TMBannerAdSizes.LARGE.name,
                TMBannerAdSizes.MEDIUM_RECT.name,
                TMBannerAdSizes.LEADERBOARD.name,
                TMBannerAdSizes.FULL.name,
                TMBannerAdSizes.SMART.name,
                TMBannerAdSizes.SKYSCRAPER.name
        };

        // Apply the adapter to the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arraySpinner);
        // Spinner positions map to sizes in OnClickShowBanner: 0 is STANDARD and 6 is SKYSCRAPER.
        // Reordering this array changes which size each entry loads.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBannerSpinner.setAdapter(adapter);

        // The list is filtered by getCreativeTypesStringList. If it comes out empty, the spinner
        // has no selected item and showAdapterView hides the whole CP native row.
        List<String> stringCreativeList = getCreativeTypesStringList(Tapdaq.getInstance().config().getSupportedCreativeTypes());
        // The array is sized to the list, so toArray fills this array rather than allocating a new
        // one.
        String[] arraySpinnerCreativeTypes = new String[stringCreativeList.size()];
        ArrayAdapter<String> adapterCreativeTypes = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stringCreativeList.toArray(arraySpinnerCreativeTypes));
        adapterCreativeTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCreativeTypeSpinner.setAdapter(adapterCreativeTypes);

        // Logs
        TextView logHeader = new TextView(getActivity());
        logHeader.setId(Utils.generateViewId());
        logHeader.setText("Logs");
        logHeader.setTextSize(16);
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.BELOW, mBanner.getId());
        mLayout.addView(logHeader, lp);

        mDebugListView = new ListView(getActivity());
        mDebugListView.setId(Utils.generateViewId());
        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The log list fills the width below the Logs header, under the banner.
        lp.addRule(RelativeLayout.BELOW, logHeader.getId());
        mLayout.addView(mDebugListView, lp);

        // The log adapter starts empty, and the listener is built around the same instance. Auto
        // retry is switched off on the listener before any click handler is attached.
        mDebugAdapter = new TMDebugAdapater(getActivity(), new ArrayList<>());
        mAdListener = new TMDebuggerAdListener(mDebugAdapter);
        mAdListener.setAutoRetry(false);
        mDebugListView.setAdapter(mDebugAdapter);


        // Add Listeners
        mLoadInterstitialBtn.setOnClickListener(new OnClickLoadInterstitial());
        mLoadVideoBtn.setOnClickListener(new OnClickLoadVideoInterstitial());
        mLoadRewardedVideoBtn.setOnClickListener(new OnClickLoadRewardedInterstitial());
        mShowInterstitialBtn.setOnClickListener(new OnClickShowInterstitial());
        mShowVideoBtn.setOnClickListener(new OnClickShowVideoInterstitial());
        mShowRewardedVideoBtn.setOnClickListener(new OnClickShowRewardInterstitial());
        mShowBannerBtn.setOnClickListener(new OnClickShowBanner());
        mClearBannerBtn.setOnClickListener(new OnClickClearBanner());
        mLoadOfferwallBtn.setOnClickListener(new OnClickLoadOfferwall());
        mShowOfferwallBtn.setOnClickListener(new OnClickShowOfferwall());
        mLoadMoreAppsBtn.setOnClickListener(new OnClickLoadMoreApps());
        mShowMoreAppsBtn.setOnClickListener(new OnClickShowMoreApps());
        mLoadNativeAdBtn.setOnClickListener(new OnClickLoadNative());
        mShowNativeAdBtn.setOnClickListener(new OnClickShowNative());
        mLoadCPNativeAdBtn.setOnClickListener(new OnClickCPLoadNative());
        mShowCPNativeAdBtn.setOnClickListener(new OnClickCPShowNative());


        // The native template is centred in the overlay at 320 by 250 dp, converted to pixels with
        // the device scale. At scale 2.0, for example, it is 640 by 500 pixels. The overlay's
        // argb(100, 0, 0, 0) background dims the screen behind it.
        mNativeAdLayout = new NativeAdTemplateLayout(getActivity());
        mNativeAdLayoutContainer = new RelativeLayout(getActivity());
        mNativeAdLayoutContainer.setVisibility(View.GONE);
        mNativeAdLayoutContainer.setBackgroundColor(Color.argb(100, 0, 0, 0));
        // A tap anywhere on the overlay hides it and clears the template, ready for the next Show
        // Native Ad.
        mNativeAdLayoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                mNativeAdLayout.clear();
            }
        });
        lp = new RelativeLayout.LayoutParams(
                (int)(320*TMDevice.getDeviceScaleAsFloat(getActivity())),
                (int)(250*TMDevice.getDeviceScaleAsFloat(getActivity())));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mNativeAdLayoutContainer.addView(mNativeAdLayout, lp);

        lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The overlay is added last, so it draws above every other child of mLayout when visible.
        mLayout.addView(mNativeAdLayoutContainer, lp);



        // setStateListAnimator exists only from API 21. Setting it to null removes the buttons'
        // default press elevation animation there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mLoadInterstitialBtn.setStateListAnimator(null);
            mShowInterstitialBtn.setStateListAnimator(null);
            mLoadVideoBtn.setStateListAnimator(null);
            mShowVideoBtn.setStateListAnimator(null);
            mLoadRewardedVideoBtn.setStateListAnimator(null);
            mShowRewardedVideoBtn.setStateListAnimator(null);
            mLoadNativeAdBtn.setStateListAnimator(null);
            mShowNativeAdBtn.setStateListAnimator(null);
            mLoadOfferwallBtn.setStateListAnimator(null);
            mShowOfferwallBtn.setStateListAnimator(null);
            mLoadMoreAppsBtn.setStateListAnimator(null);
            mShowMoreAppsBtn.setStateListAnimator(null);
            mShowBannerBtn.setStateListAnimator(null);
            mClearBannerBtn.setStateListAnimator(null);
            mLoadCPNativeAdBtn.setStateListAnimator(null);
            mShowCPNativeAdBtn.setStateListAnimator(null);
        }

        return mLayout;
    }

    /**
     * Call this before the fragment resumes. showAdapterView and every button handler read
     * mSelectedAdapter; without one (as when the system recreates the fragment) the screen stays
     * empty.
     */
    public void setAdapter(TMAdapter adapter) {
        mSelectedAdapter = adapter;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The labels are refreshed on every resume, so a changed adapter status shows up after
        // returning to this screen.
        if (mSelectedAdapter != null) {
            mAdapterNameLbl.setText(mSelectedAdapter.getName());
            mTapdaqSDKLbl.setText(Tapdaq.getSDKVersion());
            mAdapterSDKLbl.setText(mSelectedAdapter.getAdapterVersion());
            mAdapterNetworkSDKLbl.setText(mSelectedAdapter.getSdkVersion());

            // Status is decided in this order. An empty adapter version gives Not Integrated. A
            // version that differs from the Tapdaq SDK version, ignoring case, gives the mismatch
            // message. An initialised adapter gives Ready. Otherwise the adapter's status picks
            // the message. Example: versions match, the adapter is not initialised, its status is
            // INITIATED, credentials are present and a required activity is missing, which gives
            // "Missing Activities in AndroidManifest.xml".
            String status = "Not Ready";
            if (!mSelectedAdapter.getAdapterVersion().isEmpty()) {
                if (!Tapdaq.getSDKVersion().equalsIgnoreCase(mSelectedAdapter.getAdapterVersion())) {
                    status = "Not Ready, Adapter mismatch version";
                } else if (mSelectedAdapter.isInitialised(getActivity())) {
                    status = "Ready";
                } else {

                    // A status not named in this switch leaves the default "Not Ready".
                    switch (mSelectedAdapter.getStatus()) {
                        case DISABLED:
                            status = "Not Ready, Disabled";
                            break;
                        case FAILED:
                            status = "Not Ready, Failed to initialise";
                            break;
                        case TIMEOUT:
                            status = "Not Ready, Timed Out";
                            break;
                        case WAITING:
                            status = "Not Ready, Initialising";
                            break;
                        case INITIATED:
                            if (!mSelectedAdapter.hasCredentials(getActivity())) {
                                status = "Missing Credentials";
                            } else if (!mSelectedAdapter.hasRequiredActivities(getActivity())) {
                                status = "Missing Activities in AndroidManifest.xml";
                            } else {
                                status = "Ready";
                            }
                            break;
                    }
                }
            } else {
                status = "Not Integrated";
            }
            mAdapterStatusLbl.setText(status);
        }

        // With no adapter, the whole root layout is GONE and showAdapterView is never called,
        // because it dereferences mSelectedAdapter.
        if (mSelectedAdapter != null) {
            showAdapterView();
        } else {
            mLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every resume, so row visibility follows the adapter's current answers. Each check
     * shows or hides a whole row together, spinner and Clear button included.
     */
    private void showAdapterView() {

        // Only the STANDARD size is checked. The other sizes in the spinner stay selectable
        // whenever STANDARD is available.
        if (mSelectedAdapter.isBannerAvailable(getActivity(), TMBannerAdSizes.STANDARD)) {
            mShowBannerBtn.setVisibility(View.VISIBLE);
            mBannerSpinner.setVisibility(View.VISIBLE);
            mClearBannerBtn.setVisibility(View.VISIBLE);
        } else {
            mShowBannerBtn.setVisibility(View.GONE);
            mBannerSpinner.setVisibility(View.GONE);
            mClearBannerBtn.setVisibility(View.GONE);
        }
        if (mSelectedAdapter.canDisplayInterstitial(getActivity())) {
            mShowInterstitialBtn.setVisibility(View.VISIBLE);
            mLoadInterstitialBtn.setVisibility(View.VISIBLE);
        } else {
            mShowInterstitialBtn.setVisibility(View.GONE);
            mLoadInterstitialBtn.setVisibility(View.GONE);
        }
        if (mSelectedAdapter.canDisplayVideo(getActivity())) {
            mShowVideoBtn.setVisibility(View.VISIBLE);
            mLoadVideoBtn.setVisibility(View.VISIBLE);
        } else {
            mShowVideoBtn.setVisibility(View.GONE);
            mLoadVideoBtn.setVisibility(View.GONE);
        }
        if (mSelectedAdapter.canDisplayRewardedVideo(getActivity())) {
            mShowRewardedVideoBtn.setVisibility(View.VISIBLE);
            mLoadRewardedVideoBtn.setVisibility(View.VISIBLE);
        } else {
            mShowRewardedVideoBtn.setVisibility(View.GONE);
            mLoadRewardedVideoBtn.setVisibility(View.GONE);
        }
        if (mSelectedAdapter.canDisplayOfferwall(getActivity())) {
            mLoadOfferwallBtn.setVisibility(View.VISIBLE);
            mShowOfferwallBtn.setVisibility(View.VISIBLE);
        } else {
            mLoadOfferwallBtn.setVisibility(View.GONE);
            mShowOfferwallBtn.setVisibility(View.GONE);
        }
        // 7: MoreApps ad type
        if (mSelectedAdapter.canDisplayAdType(getActivity(), 7)) {
            mLoadMoreAppsBtn.setVisibility(View.VISIBLE);
            mShowMoreAppsBtn.setVisibility(View.VISIBLE);
        } else {
            mLoadMoreAppsBtn.setVisibility(View.GONE);
            mShowMoreAppsBtn.setVisibility(View.GONE);
        }
        if (mSelectedAdapter.canDisplayNative(getActivity())) {
            mLoadNativeAdBtn.setVisibility(View.VISIBLE);
            mShowNativeAdBtn.setVisibility(View.VISIBLE);
        } else {
            mLoadNativeAdBtn.setVisibility(View.GONE);
            mShowNativeAdBtn.setVisibility(View.GONE);
        }
        // 4: CP native ad type
        if (mSelectedAdapter.canDisplayAdType(getActivity(), 4) && mCreativeTypeSpinner.getSelectedItem() != null) {
            mLoadCPNativeAdBtn.setVisibility(View.VISIBLE);
            mShowCPNativeAdBtn.setVisibility(View.VISIBLE);
            mCreativeTypeSpinner.setVisibility(View.VISIBLE);
        } else {
            mLoadCPNativeAdBtn.setVisibility(View.GONE);
            mShowCPNativeAdBtn.setVisibility(View.GONE);
            mCreativeTypeSpinner.setVisibility(View.GONE);
        }
    }


    /**
     * Keeps the input order and drops the six listed types. Each remaining type is converted with
     * toStringForJSON. An empty input gives an empty list, which in turn hides the CP native row.
     */
    private List<String> getCreativeTypesStringList(List<CreativeType> types) {

        List<String> stringTypes = new ArrayList<String>();
        for (CreativeType type : types) {
            if (type != CreativeType.INTERSTITIAL_PORTRAIT &&
                    type != CreativeType.INTERSTITIAL_LANDSCAPE &&
                    type != CreativeType.VIDEO_INTERSTITIAL &&
                    type != CreativeType.REWARDED_VIDEO_INTERSTITIAL &&
                    type != CreativeType.BANNER &&
                    type != CreativeType.NATIVE) {
                stringTypes.add(type.toStringForJSON(getActivity()));
            }
        }
        return stringTypes;
    }

    private void log(String log) {
        // ArrayAdapter.insert notifies the list by default, so the new line appears at the top at
        // once.
        mDebugAdapter.insert(log, 0);
    }

    /**
     * Each load handler and its show handler build requests with the same shared ID, the same
     * format number and the same placement string "default", so the show refers to what was
     * loaded.
     */
    private class OnClickLoadInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Load Interstitial with: " + mSelectedAdapter.getName());
            mSelectedAdapter.loadInterstitial(getActivity(), new TDAdRequest(
                    DEBUG_SHARED_ID_STATIC,
                    1,
                    "default", mAdListener));
        }
    }

    private class OnClickLoadVideoInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Load Video Interstitial with: " + mSelectedAdapter.getName());
            mSelectedAdapter.loadVideo(getActivity(), new TDAdRequest(
                    DEBUG_SHARED_ID_VIDEO,
                    2,
                    "default", mAdListener));
        }
    }

    private class OnClickLoadRewardedInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Load Rewarded Interstitial with: " + mSelectedAdapter.getName());
            mSelectedAdapter.loadRewardedVideo(getActivity(), new TDAdRequest(
                    DEBUG_SHARED_ID_REWARDED_VIDEO,
                    3,
                    "default", mAdListener));
        }
    }


    private class OnClickShowInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Show Interstitial with: " + mSelectedAdapter.getName());
            TDAdRequest request = new TDAdRequest(
                    DEBUG_SHARED_ID_STATIC,
                    1,
                    "default",
                    mAdListener);
            mSelectedAdapter.showInterstitial(getActivity(), request);
        }
    }

    private class OnClickShowVideoInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Show Video Interstitial with: " + mSelectedAdapter.getName());
            TDAdRequest request = new TDAdRequest(
                    DEBUG_SHARED_ID_VIDEO,
                    2,
                    "default",
                    mAdListener);
            mSelectedAdapter.showVideo(getActivity(), request);
        }
    }

    private class OnClickShowRewardInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Show Reward Interstitial with: " + mSelectedAdapter.getName());
            TDAdRequest request = new TDAdRequest(
                    DEBUG_SHARED_ID_REWARDED_VIDEO,
                    3,
                    "default",
                    mAdListener);
            // Unlike the other show calls, this one takes a third argument, passed as null here.
            mSelectedAdapter.showRewardedVideo(getActivity(), request, null);
        }
    }

    private class OnClickShowBanner implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            TMAdSize size = null;
            // Any position not listed falls to the default branch and becomes STANDARD, including
            // -1 when nothing is selected. So size is never null below.
            switch (mBannerSpinner.getSelectedItemPosition()) {
                case 0:
                default: {
                    size = TMBannerAdSizes.STANDARD;
                }
                break;
                case 1: {
                    size = TMBannerAdSizes.LARGE;
                }
                break;
                case 2: {
                    size = TMBannerAdSizes.MEDIUM_RECT;
                }
                break;
                case 3: {
                    size = TMBannerAdSizes.LEADERBOARD;
                }
                break;
                case 4: {
                    size = TMBannerAdSizes.FULL;
                }
                break;
                case 5: {
                    // SMART uses the current width of the root layout, in dp as the other sizes,
                    // with a fixed height of 50. It keeps the SMART name.
                    size = new TMAdSize((int) (mLayout.getWidth() / TMDevice.getDeviceScaleAsFloat(getActivity())), 50, TMBannerAdSizes.SMART.name);
                }
                break;
                case 6: {
                    size = TMBannerAdSizes.SKYSCRAPER;
                }
                break;
            }

            // Ad sizes are in dp and are converted to pixels here. A dimension of 0 or less
            // becomes WRAP_CONTENT. Example: a 320 by 50 size at scale 3.0 gives 960 by 150
            // pixels. SMART on a 1080 pixel wide layout at scale 3.0 gives 360 by 50 dp, which
            // also ends up as 1080 by 150 pixels.
            float scale = TMDevice.getDeviceScaleAsFloat(getActivity());

            int width = (int) (size.width * scale);
            int height = (int) (size.height * scale);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
                    height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.BELOW, mLoadCPNativeAdBtn.getId());
            // The new params replace the old ones, so the BELOW and CENTER_HORIZONTAL rules are
            // added again. Without them the banner would lose its place under the CP native row.
            // They are set before load, so the view already has the requested size.
            mBanner.setLayoutParams(lp);
            mBanner.requestLayout();

            log("Load Banner with: " + mSelectedAdapter.getName());
            mBanner.load(getActivity(), size, mSelectedAdapter, mAdListener);
        }
    }

    private class OnClickClearBanner implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Clear Banner");
            // Clears the banner through the view itself, without involving the selected adapter.
            mBanner.destroy(getActivity());
        }
    }

    private class OnClickLoadOfferwall implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Load Offerwall");
            mSelectedAdapter.loadOfferwall(getActivity(), new TDAdRequest(
                    DEBUG_SHARED_ID_OFFERWALL,
                    5,
                    "default", mAdListener));
        }
    }

    private class OnClickShowOfferwall implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Show Offerwall");
            TDAdRequest request = new TDAdRequest(
                    DEBUG_SHARED_ID_OFFERWALL,
                    5,
                    "default",
                    mAdListener);
            mSelectedAdapter.showOfferwall(getActivity(), request);
        }
    }

    private class OnClickLoadMoreApps implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Load MoreApps");
            mSelectedAdapter.loadMoreApps(getActivity(), new TDAdRequest(
                    DEBUG_SHARED_ID_MOREAPPS,
                    7,
                    "default", mAdListener));
        }
    }

    private class OnClickShowMoreApps implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Show MoreApps");
            TDAdRequest request = new TDAdRequest(
                    DEBUG_SHARED_ID_MOREAPPS,
                    7,
                    "default",
                    mAdListener);
            mSelectedAdapter.showMoreApps(getActivity(), request);
        }
    }


    private class OnClickLoadNative implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Load Native Ad");
            // Native requests ask for videos to start muted, and pass these options through the
            // overloaded TDAdRequest constructor.
            TDMediatedNativeAdOptions options = new TDMediatedNativeAdOptions()
                    .setStartVideoMuted(true);
            mSelectedAdapter.loadNativeAd(getActivity(), new TDAdRequest(
                    DEBUG_SHARED_ID_NATIVE,
                    6,
                    "default", options, mAdListener));
        }
    }

    private class OnClickShowNative implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Show Native Ad");
            // Only the first collected native ad is shown, and it stays in the listener's list.
            // With none collected, the click only logs.
            if (mAdListener != null && mAdListener.getNativeAds().size() > 0) {
                TDMediatedNativeAd ad = mAdListener.getNativeAds().get(0);
                mNativeAdLayoutContainer.setVisibility(View.VISIBLE);
                mNativeAdLayout.populate(ad);
            }
        }
    }

    private class OnClickCPLoadNative implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Load CP Native Ad");
            // The spinner holds strings made by toStringForJSON. GetCreativeType maps the selected
            // one back to a CreativeType for the request.
            String creativeTypeStr = (String)mCreativeTypeSpinner.getSelectedItem();
            CreativeType creativeType = CreativeType.GetCreativeType(creativeTypeStr);
            mSelectedAdapter.loadNativeAd(getActivity(), new TDAdRequest(
                    DEBUG_SHARED_ID_NATIVE,
                    4,
                    creativeType,
                    "default", mAdListener));
        }
    }

    private class OnClickCPShowNative implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            log("Show CP Native Ad");
            String creativeTypeStr = (String) mCreativeTypeSpinner.getSelectedItem();
            CreativeType creativeType = CreativeType.GetCreativeType(creativeTypeStr);
            // Only TMTapdaqAdapter offers getNativeAd, so for any other adapter this click only
            // logs. The ad is serialised with Gson into the "Ad" extra, and the test activity is
            // started only when IsActivityAvailable reports it for this activity.
            if (mSelectedAdapter instanceof TMTapdaqAdapter) {
                TMNativeAd ad = ((TMTapdaqAdapter)mSelectedAdapter).getNativeAd(new TDAdRequest(
                        DEBUG_SHARED_ID_NATIVE,
                        4,
                        creativeType,
                        "default", mAdListener));
                if (TMAdapter.IsActivityAvailable(getActivity(), TMTestNativeActivity.class)) {
                    Intent intent = new Intent(getActivity(), TMTestNativeActivity.class);
                    intent.putExtra("Ad", new Gson().toJson(ad));
                    startActivity(intent);
                    TLog.debug("Native Ad Received");
                }
            }
        }
    }
}
