/*
 * Builds, in code, a debug screen that loads and shows each kind of mediated ad and writes a log
 * line for every action. onCreateView lays out a RelativeLayout grid of Load and Show buttons,
 * placement spinners filled from the mediation adapters able to display each ad type, a banner
 * view, a log list and a hidden overlay for native ads, then attaches one click-listener inner
 * class per button. Each listener logs through log(), reads its spinner's current choice and calls
 * the SDK singleton with the one shared TMDebuggerAdListener. All view fields are assigned only in
 * onCreateView, so every handler depends on it having run first.
 */
package com.tapdaq.sdk.debug;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.TMNativeAd;
import com.tapdaq.sdk.TMBannerAdView;
import com.tapdaq.sdk.TMTestNativeActivity;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAd;
import com.tapdaq.sdk.adnetworks.TDMediatedNativeAdOptions;
import com.tapdaq.sdk.adnetworks.TDMediationServiceProvider;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.layout.NativeAdTemplateLayout;
import com.tapdaq.sdk.model.TMAdSize;
import com.tapdaq.sdk.moreapps.TMMoreAppsConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TMDebuggerMediateFragment extends Fragment
{
    /**
     * Root of the whole screen. Its measured width also sizes the smart banner, and it hosts the
     * native-ad overlay as its last child.
     */
    private RelativeLayout mLayout;
    private ListView mDebugListView;
    /**
     * Backs the log list. log() inserts into it, and onCreateView hands the same instance to
     * mAdListener's constructor, so both feed one list.
     */
    private TMDebugAdapater mDebugAdapter;
    /**
     * One listener instance is passed to every load and show call. OnClickShowNative also reads
     * the loaded native ads from it through getNativeAds().
     */
    private TMDebuggerAdListener mAdListener;

    /**
     * The only banner view, reused for every size: OnClickShowBanner resizes it before each load
     * and OnClickClearBanner calls destroy on it.
     */
    private TMBannerAdView mBanner;

    /**
     * Each placement spinner is filled once by getPlacements. The load and show handlers of one ad
     * type read the same spinner, so a show targets the placement that is selected at the moment
     * of the click.
     */
    private Spinner mStaticInterstitialSpinner;
    private Spinner mVideoInterstitialSpinner;
    private Spinner mRewardedInterstitialSpinner;
    private Spinner mMediatedNativeAdSpinner;
    private Spinner mBannerSpinner;
    /**
     * Holds strings from getCreativeTypesStringList; both CP handlers turn the selection back into
     * a CreativeType with GetCreativeType.
     */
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
     * Native template view, populated by OnClickShowNative and cleared when the overlay around it
     * is tapped.
     */
    private NativeAdTemplateLayout mNativeAdLayout;
    private RelativeLayout mNativeAdLayoutContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        // The screen is built without XML. Every view that serves as an anchor gets an id from
        // Utils.generateViewId, because RelativeLayout rules refer to siblings by id.
        mLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams;

        // The Load buttons form the left column, each one BELOW the button before it, and this
        // first one sits at the top-left.
        mLoadInterstitialBtn = new Button(getActivity());
        mLoadInterstitialBtn.setId(Utils.generateViewId());
        mLoadInterstitialBtn.setText("Load");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mLayout.addView(mLoadInterstitialBtn, layoutParams);

        mLoadVideoBtn = new Button(getActivity());
        mLoadVideoBtn.setId(Utils.generateViewId());
        mLoadVideoBtn.setText("Load");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadInterstitialBtn.getId());
        mLayout.addView(mLoadVideoBtn, layoutParams);

        mLoadRewardedVideoBtn = new Button(getActivity());
        mLoadRewardedVideoBtn.setId(Utils.generateViewId());
        mLoadRewardedVideoBtn.setText("Load");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadVideoBtn.getId());
        mLayout.addView(mLoadRewardedVideoBtn, layoutParams);

        // Each Show button sits RIGHT_OF its own Load button. For the later rows, ALIGN_TOP to the
        // Load button keeps the Show button on the same row as that Load button.
        mShowInterstitialBtn = new Button(getActivity());
        mShowInterstitialBtn.setId(Utils.generateViewId());
        mShowInterstitialBtn.setText("Show Interstitial");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadInterstitialBtn.getId());
        mLayout.addView(mShowInterstitialBtn, layoutParams);

        mShowVideoBtn = new Button(getActivity());
        mShowVideoBtn.setId(Utils.generateViewId());
        mShowVideoBtn.setText("Show Video Interstitial");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mLoadVideoBtn.getId());
        layoutParams.addRule(RelativeLayout.BELOW, mShowInterstitialBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadVideoBtn.getId());
        mLayout.addView(mShowVideoBtn, layoutParams);

        mShowRewardedVideoBtn = new Button(getActivity());
        mShowRewardedVideoBtn.setId(Utils.generateViewId());
        mShowRewardedVideoBtn.setText("Show Rewarded");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mLoadRewardedVideoBtn.getId());
        layoutParams.addRule(RelativeLayout.BELOW, mShowVideoBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadRewardedVideoBtn.getId());
        mLayout.addView(mShowRewardedVideoBtn, layoutParams);

        // The banner row goes below the rewarded row: a button, then a size spinner and a Clear
        // button whose ALIGN_TOP and ALIGN_BOTTOM stretch them to the button's height.
        mShowBannerBtn = new Button(getActivity());
        mShowBannerBtn.setId(Utils.generateViewId());
        mShowBannerBtn.setText("Banner");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mShowRewardedVideoBtn.getId());
        mLayout.addView(mShowBannerBtn, layoutParams);

        mBannerSpinner = new Spinner(getActivity());
        mBannerSpinner.setId(Utils.generateViewId());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mShowBannerBtn.getId());
        mLayout.addView(mBannerSpinner, layoutParams);

        mClearBannerBtn = new Button(getActivity());
        mClearBannerBtn.setText("Clear");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mBannerSpinner.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mBannerSpinner.getId());
        mLayout.addView(mClearBannerBtn, layoutParams);

        // The offerwall, more-apps, native and CP-native rows follow, each placed BELOW the
        // previous row's Load button.
        mLoadOfferwallBtn = new Button(getActivity());
        mLoadOfferwallBtn.setId(Utils.generateViewId());
        mLoadOfferwallBtn.setText("Load");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
        mLayout.addView(mLoadOfferwallBtn, layoutParams);

        mShowOfferwallBtn = new Button(getActivity());
        mShowOfferwallBtn.setId(Utils.generateViewId());
        mShowOfferwallBtn.setText("Show Offerwall");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadOfferwallBtn.getId());
        mLayout.addView(mShowOfferwallBtn, layoutParams);

        mLoadMoreAppsBtn = new Button(getActivity());
        mLoadMoreAppsBtn.setId(Utils.generateViewId());
        mLoadMoreAppsBtn.setText("Load");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadOfferwallBtn.getId());
        mLayout.addView(mLoadMoreAppsBtn, layoutParams);

        mShowMoreAppsBtn = new Button(getActivity());
        mShowMoreAppsBtn.setId(Utils.generateViewId());
        mShowMoreAppsBtn.setText("Show MoreApps");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadOfferwallBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadMoreAppsBtn.getId());
        mLayout.addView(mShowMoreAppsBtn, layoutParams);

        mLoadNativeAdBtn = new Button(getActivity());
        mLoadNativeAdBtn.setId(Utils.generateViewId());
        mLoadNativeAdBtn.setText("Load");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadMoreAppsBtn.getId());
        mLayout.addView(mLoadNativeAdBtn, layoutParams);

        mShowNativeAdBtn = new Button(getActivity());
        mShowNativeAdBtn.setId(Utils.generateViewId());
        mShowNativeAdBtn.setText("Show Native");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadMoreAppsBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadNativeAdBtn.getId());
        mLayout.addView(mShowNativeAdBtn, layoutParams);
        

        // Placement picker for mediated native ads, on the same row, right of Show Native.
        mMediatedNativeAdSpinner = new Spinner(getActivity());
        mMediatedNativeAdSpinner.setId(Utils.generateViewId());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowNativeAdBtn.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowNativeAdBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mShowNativeAdBtn.getId());
        mLayout.addView(mMediatedNativeAdSpinner, layoutParams);


        mLoadCPNativeAdBtn = new Button(getActivity());
        mLoadCPNativeAdBtn.setId(Utils.generateViewId());
        mLoadCPNativeAdBtn.setText("Load");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadNativeAdBtn.getId());
        mLayout.addView(mLoadCPNativeAdBtn, layoutParams);

        mShowCPNativeAdBtn = new Button(getActivity());
        mShowCPNativeAdBtn.setId(Utils.generateViewId());
        mShowCPNativeAdBtn.setText("Show Native CP");

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadNativeAdBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadCPNativeAdBtn.getId());

        mLayout.addView(mShowCPNativeAdBtn, layoutParams);
        

        // Creative-type picker for the CP native row, read by both OnClickCPLoadNative and
        // OnClickCPShowNative.
        mCreativeTypeSpinner = new Spinner(getActivity());
        mCreativeTypeSpinner.setId(Utils.generateViewId());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowCPNativeAdBtn.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowCPNativeAdBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mShowCPNativeAdBtn.getId());
        mLayout.addView(mCreativeTypeSpinner, layoutParams);
        

        // Starts as WRAP_CONTENT below the CP row. OnClickShowBanner replaces these params with a
        // fixed size on each load.
        mBanner = new TMBannerAdView(getActivity());
        mBanner.setId(Utils.generateViewId());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mLoadCPNativeAdBtn.getId());
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mLayout.addView(mBanner, layoutParams);
        
        // These three spinners are added late, but their anchors already have ids. No other view
        // is positioned relative to them, so they need no id of their own.
        mStaticInterstitialSpinner = new Spinner(getActivity());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowInterstitialBtn.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowInterstitialBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mShowInterstitialBtn.getId());
        mLayout.addView(mStaticInterstitialSpinner, layoutParams);

        mVideoInterstitialSpinner = new Spinner(getActivity());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowVideoBtn.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowVideoBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mShowVideoBtn.getId());
        mLayout.addView(mVideoInterstitialSpinner, layoutParams);

        mRewardedInterstitialSpinner = new Spinner(getActivity());

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowRewardedVideoBtn.getId());
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowRewardedVideoBtn.getId());
        layoutParams.addRule(RelativeLayout.RIGHT_OF, mShowRewardedVideoBtn.getId());
        mLayout.addView(mRewardedInterstitialSpinner, layoutParams);

        ArrayAdapter adapterPlacements;

        // The codes 1, 2, 3 and 6 pick the capability check inside getPlacements. When no adapter
        // matches, the spinner stays empty and getSelectedItem later returns null, which the
        // handlers pass on as the placement.
        adapterPlacements = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getPlacements(getActivity(), 1));
        adapterPlacements.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStaticInterstitialSpinner.setAdapter(adapterPlacements);

        adapterPlacements = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getPlacements(getActivity(), 2));
        adapterPlacements.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVideoInterstitialSpinner.setAdapter(adapterPlacements);

        adapterPlacements = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getPlacements(getActivity(), 3));
        adapterPlacements.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRewardedInterstitialSpinner.setAdapter(adapterPlacements);

        adapterPlacements = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, getPlacements(getActivity(), 6));
        adapterPlacements.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mMediatedNativeAdSpinner.setAdapter(adapterPlacements);


        // The order of this array must match the switch in OnClickShowBanner, which maps the
        // selected position rather than the name. Reordering only one of them would load a size
        // other than the one displayed.
        String bannerSizes[] = {
                TMBannerAdSizes.STANDARD.name,
                TMBannerAdSizes.LARGE.name,
                TMBannerAdSizes.MEDIUM_RECT.name,
                TMBannerAdSizes.LEADERBOARD.name,
                TMBannerAdSizes.FULL.name,
                TMBannerAdSizes.SMART.name,
                TMBannerAdSizes.SKYSCRAPER.name
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, bannerSizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBannerSpinner.setAdapter(adapter);

        // The strings come from the SDK config's supported creative types, after
        // getCreativeTypesStringList has filtered them.
        List<String> supportedCreativeTypes = getCreativeTypesStringList(Tapdaq.getInstance().config().getSupportedCreativeTypes());

        final ArrayAdapter<String> creativeTypesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, supportedCreativeTypes.toArray(new String[supportedCreativeTypes.size()]));
        creativeTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCreativeTypeSpinner.setAdapter(creativeTypesAdapter);

        // Header placed under the banner, so it moves down when the banner grows.
        TextView logHeader = new TextView(getActivity());
        logHeader.setId(Utils.generateViewId());
        logHeader.setText("Logs");
        logHeader.setTextSize(16);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, mBanner.getId());
        mLayout.addView(logHeader, layoutParams);

        mDebugListView = new ListView(getActivity());
        mDebugListView.setId(Utils.generateViewId());

        // The list spans the full width and starts under the header.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, logHeader.getId());
        mLayout.addView(mDebugListView, layoutParams);


        // The adapter must exist before the listener, because the listener's constructor takes it.
        // The log starts as an empty list.
        mDebugAdapter = new TMDebugAdapater(getActivity(), new ArrayList<String>());
        mAdListener = new TMDebuggerAdListener(mDebugAdapter);
        mDebugListView.setAdapter(mDebugAdapter);

        // Each button gets its own listener class, and each of those classes reads the fields
        // assigned above.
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

        mNativeAdLayout = new NativeAdTemplateLayout(getActivity());

        // Semi-transparent overlay that hosts the native ad; tapping it hides and clears the ad
        mNativeAdLayoutContainer = new RelativeLayout(getActivity());
        mNativeAdLayoutContainer.setId(Utils.generateViewId());
        mNativeAdLayoutContainer.setVisibility(View.GONE);
        // An alpha of 100 out of 255 gives a partial black tint over the screen behind the native
        // ad.
        mNativeAdLayoutContainer.setBackgroundColor(Color.argb(100, 0, 0, 0));
        mNativeAdLayoutContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hiding the overlay and clearing the template means the next Show Native starts
                // from an empty template.
                view.setVisibility(View.GONE);
                mNativeAdLayout.clear();
            }
        });

        // The native ad area is 320 by 250 dp, converted to pixels with the device scale. For
        // example, a scale of 2.0 gives 640 by 500 px, centered in the overlay.
        layoutParams = new RelativeLayout.LayoutParams(
                (int)(320 * TMDevice.getDeviceScaleAsFloat(getActivity())),
                (int)(250 * TMDevice.getDeviceScaleAsFloat(getActivity())));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mNativeAdLayoutContainer.addView(mNativeAdLayout, layoutParams);

        // The overlay fills the parent and is added after every other view, so it is drawn above
        // them when visible.
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mLayout.addView(mNativeAdLayoutContainer, layoutParams);

        // From API 21, buttons get elevation from their default state list animator and then draw
        // above siblings that have none, whatever the child order. Clearing the animator on all
        // sixteen buttons keeps the overlay drawn over them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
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

    // adType: 1 static interstitial, 2 video, 3 rewarded video, 6 native
    private String[] getPlacements(Context context, int adType)
    {
        // Gathers placement names from every adapter the mediation service returns, limited to
        // adapters that report they can display the requested ad type.
        List<TMAdapter> adapters = TDMediationServiceProvider.getMediationService().getAllAdapters();

        // The HashSet merges a placement shared by several adapters into one entry. Its iteration
        // order is unspecified, so the spinner order does not follow adapter order.
        Set<String> placements = new HashSet<>();
        for (TMAdapter adapter : adapters)
        {
            // The capability check runs before the adType comparison, so canDisplayInterstitial is
            // called for every adapter whatever the code. For adType 3 and an adapter that can
            // show interstitials, the first test fails on adType and evaluation moves on to the
            // video and rewarded checks. Any code other than 1, 2, 3 or 6 adds nothing.
            if (adapter.canDisplayInterstitial(context) && (adType == 1))
            {
                placements.addAll(Arrays.asList(adapter.getPlacements()));
            }
            else if (adapter.canDisplayVideo(context) && (adType == 2))
            {
                placements.addAll(Arrays.asList(adapter.getPlacements()));
            }
            else if (adapter.canDisplayRewardedVideo(context) && (adType == 3))
            {
                placements.addAll(Arrays.asList(adapter.getPlacements()));
            }
            else if (adapter.canDisplayNative(context) && (adType == 6))
            {
                placements.addAll(Arrays.asList(adapter.getPlacements()));
            }
        }

        // Returns an empty array when no adapter matched.
        return placements.toArray(new String[placements.size()]);
    }

    /**
     * Drops the six listed creative types and keeps the rest in input order. An empty input, or
     * one holding only dropped types, leaves the creative-type spinner empty.
     */
    private List<String> getCreativeTypesStringList(List<CreativeType> creativeTypes)
    {
        List<String> list = new ArrayList<>();

        for (CreativeType creativeType : creativeTypes)
        {
            if (creativeType == CreativeType.INTERSTITIAL_PORTRAIT ||
                    creativeType == CreativeType.INTERSTITIAL_LANDSCAPE ||
                    creativeType == CreativeType.VIDEO_INTERSTITIAL ||
                    creativeType == CreativeType.REWARDED_VIDEO_INTERSTITIAL ||
                    creativeType == CreativeType.BANNER ||
                    creativeType == CreativeType.NATIVE)
            {
                continue;
            }
            // The CP handlers parse this text back with CreativeType.GetCreativeType, so the form
            // produced here must be one that method accepts.
            list.add(creativeType.toStringForJSON(getActivity()));
        }

        return list;
    }

    private void log(String log)
    {
        // Inserting at index 0 keeps the newest entry at the top of the log list.
        mDebugAdapter.insert(log, 0);
    }

    private class OnClickLoadInterstitial implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Load Interstitial");
            // Uses the placement selected in the static spinner; this is null when that spinner
            // has no entries.
            String placement = (String)mStaticInterstitialSpinner.getSelectedItem();
            Tapdaq.getInstance().loadInterstitial(getActivity(), placement, mAdListener);
        }
    }

    private class OnClickLoadVideoInterstitial implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Load Video Interstitial");
            String placement = (String)mVideoInterstitialSpinner.getSelectedItem();
            // Reads the video spinner, the same one OnClickShowVideoInterstitial reads.
            Tapdaq.getInstance().loadVideo(getActivity(), placement, mAdListener);
        }
    }

    private class OnClickLoadRewardedInterstitial implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Load Rewarded Interstitial");
            String placement = (String)mRewardedInterstitialSpinner.getSelectedItem();
            // Reads the rewarded spinner, the same one OnClickShowRewardInterstitial reads.
            Tapdaq.getInstance().loadRewardedVideo(getActivity(), placement, mAdListener);
        }
    }

    private class OnClickShowInterstitial implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            log("Show Interstitial");
            String placement = (String)mStaticInterstitialSpinner.getSelectedItem();
            // Shows from the placement currently selected in the static spinner, which may differ
            // from the one used for the load if the selection changed.
            Tapdaq.getInstance().showInterstitial(getActivity(), placement, mAdListener);
        }
    }

    private class OnClickShowVideoInterstitial implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            log("Show Video Interstitial");
            String placement = (String)mVideoInterstitialSpinner.getSelectedItem();
            Tapdaq.getInstance().showVideo(getActivity(), placement, mAdListener);
        }
    }

    private class OnClickShowRewardInterstitial implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            log("Show Reward Interstitial");
            String placement = (String)mRewardedInterstitialSpinner.getSelectedItem();
            Tapdaq.getInstance().showRewardedVideo(getActivity(), placement, mAdListener);
        }
    }

    private class OnClickShowBanner implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Every branch of the switch below, default included, replaces this null.
            TMAdSize size = null;

            // The position indexes bannerSizes from onCreateView. The default branch, which also
            // catches INVALID_POSITION (-1), falls back to STANDARD.
            switch (mBannerSpinner.getSelectedItemPosition())
            {
                case 0:
                    size = TMBannerAdSizes.STANDARD;
                    break;
                case 1:
                    size = TMBannerAdSizes.LARGE;
                    break;
                case 2:
                    size = TMBannerAdSizes.MEDIUM_RECT;
                    break;
                case 3:
                    size = TMBannerAdSizes.LEADERBOARD;
                    break;
                case 4:
                    size = TMBannerAdSizes.FULL;
                    break;
                case 5:
                    // The smart size takes its width from the current width of the root layout, in
                    // dp as the other sizes, and a fixed height of 50. If the layout has not been
                    // measured yet, getWidth() is 0, and the width > 0 check below then falls back
                    // to WRAP_CONTENT.
                    size = new TMAdSize((int) (mLayout.getWidth() / TMDevice.getDeviceScaleAsFloat(getActivity())), 50, TMBannerAdSizes.SMART.name);
                    break;
                case 6:
                    size = TMBannerAdSizes.SKYSCRAPER;
                    break;
                default:
                    size = TMBannerAdSizes.STANDARD;
                    break;
            }

            // Converts the dp size to pixels. For a smart banner on a 1080 px wide layout with a
            // scale of 3.0, size.width is 360, giving 1080 by 150 px. A dimension of 0 or less
            // becomes WRAP_CONTENT.
            final float dpToPix = TMDevice.getDeviceScaleAsFloat(getActivity());
            int width = (int)(size.width * dpToPix);
            int height = (int)(size.height * dpToPix);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((width > 0) ? width : RelativeLayout.LayoutParams.WRAP_CONTENT, (height > 0) ? height : RelativeLayout.LayoutParams.WRAP_CONTENT);
            // New LayoutParams replace the ones set in onCreateView, so the BELOW and
            // CENTER_HORIZONTAL rules must be repeated. Without them the banner would move to the
            // top-left, over the buttons.
            layoutParams.addRule(RelativeLayout.BELOW, mLoadCPNativeAdBtn.getId());
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mBanner.setLayoutParams(layoutParams);

            // Asks for a new layout pass so the new size takes effect on screen.
            mBanner.requestLayout();

            log("Load Banner");
            // Loads with the same size object that set the view's dimensions, so the request and
            // the view match.
            mBanner.load(getActivity(), size, mAdListener);
        }
    }

    private class OnClickClearBanner implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            log("Clear Banner");
            // Calls destroy on the shared banner view; a later Banner click calls load on that
            // same view again.
            mBanner.destroy(getActivity());
        }
    }

    private class OnClickLoadOfferwall implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Load Offerwall");
            // Offerwall requests take no placement, so no spinner is read.
            Tapdaq.getInstance().loadOfferwall(getActivity(), mAdListener);
        }
    }

    private class OnClickShowOfferwall implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Show Ofterwall");
            Tapdaq.getInstance().showOfferwall(getActivity(), mAdListener);
        }
    }

    private class OnClickLoadMoreApps implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Load MoreApps");
            // Each load passes a newly constructed TMMoreAppsConfig.
            Tapdaq.getInstance().loadMoreApps(getActivity(), new TMMoreAppsConfig(), mAdListener);
        }
    }

    private class OnClickShowMoreApps implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Show MoreApps");
            Tapdaq.getInstance().showMoreApps(getActivity(), mAdListener);
        }
    }

    private class OnClickLoadNative implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Load Native Ad");

            // Options for this request only: videos in the mediated native ad start muted.
            TDMediatedNativeAdOptions options = new TDMediatedNativeAdOptions()
                    .setStartVideoMuted(true);

            String placement = (String)mMediatedNativeAdSpinner.getSelectedItem();
            // The placement comes from the mediated-native spinner and is null when it has no
            // entries.
            Tapdaq.getInstance().loadMediatedNativeAd(getActivity(), placement, options, mAdListener);
        }
    }

    private class OnClickShowNative implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Show Native Ad");

            // When no native ad has been collected, only the log line is written. Otherwise the
            // last element of getNativeAds(), the most recently added one, is used.
            if (mAdListener != null && mAdListener.getNativeAds().size() > 0)
            {
                // Show the most recently loaded native ad
                TDMediatedNativeAd nativeAd = mAdListener.getNativeAds().get(mAdListener.getNativeAds().size() - 1);

                mNativeAdLayoutContainer.setVisibility(View.VISIBLE);
                // Removing and re-adding the container makes it the last child, so it draws over
                // all earlier views once visible.
                mLayout.removeView(mNativeAdLayoutContainer);
                mLayout.addView(mNativeAdLayoutContainer);

                // Populates the template inside the overlay that was made visible above.
                mNativeAdLayout.populate(nativeAd);
            }
        }
    }

    private class OnClickCPLoadNative implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Load CP Native Ad");

            String creativeTypeString = (String)mCreativeTypeSpinner.getSelectedItem();
            // The placement tag "default" on the next line must match the one OnClickCPShowNative
            // uses, so that show looks up what this load requested.
            CreativeType creativeType = CreativeType.GetCreativeType(creativeTypeString);
            Tapdaq.getInstance().loadNativeAdvert(getActivity(), creativeType, "default", mAdListener);
        }
    }

    private class OnClickCPShowNative implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            log("Show CP Native Ad");

            String creativeTypeString = (String)mCreativeTypeSpinner.getSelectedItem();
            CreativeType creativeType = CreativeType.GetCreativeType(creativeTypeString);
            // Fetches the ad for the selected creative type under the same "default" tag. A null
            // result means nothing further happens beyond the log line.
            TMNativeAd nativeAd = Tapdaq.getInstance().getNativeAdvert(getActivity(), creativeType, "default", mAdListener);

            if (nativeAd != null)
            {
                // The test activity is started only when IsActivityAvailable returns true for
                // TMTestNativeActivity.
                if(TMAdapter.IsActivityAvailable(getActivity(), TMTestNativeActivity.class))
                {
                    Intent intent = new Intent(getActivity(), TMTestNativeActivity.class);
                    Gson gson = new Gson();
                    // Gson serializes the whole ad object to a JSON string under the extra key
                    // "Ad", and the receiving activity must read that same key.
                    intent.putExtra("Ad", gson.toJson(nativeAd));
                    startActivity(intent);
                    TLog.debug("Native Ad Received");
                }
            }
        }
    }
}
