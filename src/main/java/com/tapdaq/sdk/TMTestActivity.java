/*
 * Builds a debug screen, entirely in code, for trying out ad networks. The screen stacks three
 * layers in one RelativeLayout and switches them by visibility: a list of every mediation adapter,
 * a panel of load and show buttons, and a native-ad list. A list row or the Mediate button calls
 * showAdapterView, which stores the choice in mSelectedAdapter. The button listeners then either
 * drive that adapter directly with placement "default", or, when it is null, go through the SDK
 * singleton with a placement picked in a spinner. Every ad callback reaches AdListener, which adds
 * a line to the on-screen log, and the open panel, adapter name and log survive recreation through
 * the saved-instance Bundle.
 */
package com.tapdaq.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapdaq.sdk.adnetworks.TMMediationNetworks;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMAdapter;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.common.TMEmptyService;
import com.tapdaq.sdk.debug.TMDebugAdapater;
import com.tapdaq.sdk.debug.TMNativeAdsAdapter;
import com.tapdaq.sdk.debug.TMServiceAdapter;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.model.TMAdSize;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TMTestActivity extends Activity {

    /**
     * Every view field below is created by createLayout, so none of them may be touched before
     * onCreate has called it.
     */
    private TMServiceAdapter mServiceAdapter;
    private ListView mServiceListView;
    /**
     * Rows of the service list, in the same order the list adapter shows them, so a row position
     * indexes straight into it. It holds the registered adapters first, followed by placeholder
     * adapters for network IDs that have none.
     */
    private List<TMAdapter> mAdapters;
    /**
     * A null value is the "All" mode: actions then go through the SDK singleton and the placement
     * spinners instead of a single adapter.
     */
    private TMAdapter mSelectedAdapter;
    /**
     * Full-screen panel laid over the service list. onBackPressed and onSaveInstanceState read its
     * visibility to tell which screen is showing.
     */
    private RelativeLayout mAdapterLayout;
    private ListView mDebugListView;
    private TMDebugAdapater mDebugAdapter;
    private Button mNativeBtn;
    private Button mMediateBtn;
    /**
     * Banner slot inside mAdapterLayout. The log title is placed below it, so the log list moves
     * down when a banner takes up space.
     */
    private TMBannerAdView mBanner;
    private Button mClearBannerBtn;
    private Button mShowBannerBtn;
    /**
     * Banner size picker. Its item order must match the position switch in OnClickShowBanner.
     */
    private Spinner mSpinner;
    private Button mShowRewardedVideoBtn;
    private Button mShowVideoBtn;
    private Button mShowInterstitialBtn;
    /**
     * Native-ad overlay, added last in createLayout so it draws above both other layers.
     */
    private RelativeLayout mNativeLayout;
    private ListView mNativeListView;
    /**
     * Stays null until showNativeAds runs, which is why AdListener.didLoad checks it before
     * refreshing.
     */
    private TMNativeAdsAdapter mNativeAdapter;
    /**
     * Placement pickers for the All mode only; showAdapterView hides them when a single adapter is
     * selected.
     */
    private Spinner mStaticInterstitialSpinner;
    private Spinner mVideoInterstitialSpinner;
    private Spinner mRewardedIntersitialSpinner;
    private Button mLoadRewardedVideoBtn;
    private Button mLoadVideoBtn;
    private Button mLoadInterstitialBtn;

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before any view is built, because a theme
        // applied after the views exist would not restyle them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material_Light);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Light);
        } else {
            setTheme(android.R.style.Theme_Light);
        }
        super.onCreate(savedInstanceState);
        // createLayout assigns every view field, and the listener wiring and adapters below depend
        // on those fields being set.
        setContentView(createLayout());

        String title = String.format(Locale.ENGLISH, "Debug (%s)", "android-sdk_4.10.0");
        SpannableString spanText = new SpannableString(title);
        spanText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // On Lollipop and later the action bar is hidden. The block below still colours it and
        // sets its title, so that styling only shows on older versions where the bar stays
        // visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (getActionBar() != null) {
                getActionBar().hide();
            }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (getActionBar() != null) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
                getActionBar().setTitle(spanText);
            }
        }

        mMediateBtn.setOnClickListener(new OnClickMediate());
        mNativeBtn.setOnClickListener(new OnClickNativeAds());
        mLoadInterstitialBtn.setOnClickListener(new OnClickLoadInterstitial());
        mLoadVideoBtn.setOnClickListener(new OnClickLoadVideoInterstitial());
        mLoadRewardedVideoBtn.setOnClickListener(new OnClickLoadRewardedInterstitial());
        mShowInterstitialBtn.setOnClickListener(new OnClickShowInterstitial());
        mShowVideoBtn.setOnClickListener(new OnClickShowVideoInterstitial());
        mShowRewardedVideoBtn.setOnClickListener(new OnClickShowRewardInterstitial());
        mShowBannerBtn.setOnClickListener(new OnClickShowBanner());
        mClearBannerBtn.setOnClickListener(new OnClickClearBanner());

        // This order is also the order of the position switch in OnClickShowBanner; position 0 is
        // STANDARD and position 5 is SMART.
        String[] items = {
                TMBannerAdSizes.STANDARD.name,
                TMBannerAdSizes.LARGE.name,
                TMBannerAdSizes.MEDIUM_RECT.name,
                TMBannerAdSizes.LEADERBOARD.name,
                TMBannerAdSizes.FULL.name,
                TMBannerAdSizes.SMART.name
        };
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);

        mAdapters = new ArrayList<>();
        // Network IDs run from 0 to getTotalNetworks() - 1, and each ID with no registered adapter
        // gets a placeholder wrapping TMEmptyService(id) appended to the list. For example, with 3
        // networks and registered IDs 0 and 2, one placeholder for ID 1 is added, giving the row
        // order 0, 2, 1.
        List<TMAdapter> adapters = Tapdaq.getInstance().getMediationService().getAllAdapters();
        for (int i = 0; i < TMMediationNetworks.getTotalNetworks(); i++) {
            boolean found = false;
            for (TMAdapter registered : adapters) {
                // This is a linear scan of the registered adapters for each ID, which is cheap at
                // the small number of networks involved.
                if (registered.getID() == i) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                adapters.add(new com.tapdaq.sdk.common.TMServiceAdapter(this, new TMEmptyService(i)));
            }
        }
        mAdapters.addAll(adapters);

        // All rows share one OnClickAdapter, which tells rows apart by position rather than by the
        // view itself.
        mServiceAdapter = new TMServiceAdapter(this, mAdapters, new OnClickAdapter());
        mServiceListView.setAdapter(mServiceAdapter);

        // The log list starts empty; restoreActivity may fill it from a saved Bundle.
        mDebugAdapter = new TMDebugAdapater(this, new ArrayList<String>());
        mDebugListView.setAdapter(mDebugAdapter);
        ArrayAdapter<String> debugAdapter;

        // Type codes follow getPlacements: 1 is static interstitial, 2 is video and 3 is rewarded
        // video. Each spinner lists the union of placements from the adapters able to show that
        // format.
        debugAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getPlacements(this, 1));
        debugAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mStaticInterstitialSpinner.setAdapter(debugAdapter);

        debugAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getPlacements(this, 2));
        debugAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVideoInterstitialSpinner.setAdapter(debugAdapter);

        debugAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getPlacements(this, 3));
        debugAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRewardedIntersitialSpinner.setAdapter(debugAdapter);

        setTitle("Debug View");
        // This call runs last because it looks adapters up in mAdapters and writes into
        // mDebugAdapter, which are both set up above.
        restoreActivity(savedInstanceState);
    }

    /**
     * Later children of a RelativeLayout draw above earlier ones, so the two MATCH_PARENT white
     * panels added after the service list cover it whenever they are visible. Views that serve as
     * anchors for RelativeLayout rules get an ID from Utils.generateViewId, because rules refer to
     * siblings by ID.
     */
    private View createLayout() {
        RelativeLayout layout = new RelativeLayout(this);

        LinearLayout testBtnLayout = new LinearLayout(this);
        testBtnLayout.setId(Utils.generateViewId());
        testBtnLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams testBtnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams testBtnParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Both buttons carry equal weight, so the row's spare width is split evenly between them.
        testBtnParams.weight = 0.5f;
        mMediateBtn = new Button(this);
        mMediateBtn.setText("Mediate");
        testBtnLayout.addView(mMediateBtn, testBtnParams);
        mNativeBtn = new Button(this);
        mNativeBtn.setText("Native");
        testBtnLayout.addView(mNativeBtn, testBtnParams);
        layout.addView(testBtnLayout, testBtnLayoutParams);

        mServiceListView = new ListView(this);
        RelativeLayout.LayoutParams serviceListViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The service list fills everything under the Mediate and Native row.
        serviceListViewParams.addRule(RelativeLayout.BELOW, testBtnLayout.getId());
        layout.addView(mServiceListView, serviceListViewParams);

        mAdapterLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The panel stays hidden until showAdapterView makes it visible.
        mAdapterLayout.setVisibility(View.GONE);
        mAdapterLayout.setBackgroundColor(Color.WHITE);
        layout.addView(mAdapterLayout, controlLayoutParams);

        // The panel is a grid: the Load buttons are stacked in the first column, the Show buttons
        // sit to their right, and the placement spinners fill out the rest of each row.
        RelativeLayout.LayoutParams btnLayoutParams;
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mLoadInterstitialBtn = new Button(this);
        mLoadInterstitialBtn.setId(Utils.generateViewId());
        mLoadInterstitialBtn.setText("Load");
        mAdapterLayout.addView(mLoadInterstitialBtn, btnLayoutParams);

        mLoadVideoBtn = new Button(this);
        mLoadVideoBtn.setId(Utils.generateViewId());
        mLoadVideoBtn.setText("Load");
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.BELOW, mLoadInterstitialBtn.getId());
        mAdapterLayout.addView(mLoadVideoBtn, btnLayoutParams);

        mLoadRewardedVideoBtn = new Button(this);
        mLoadRewardedVideoBtn.setId(Utils.generateViewId());
        mLoadRewardedVideoBtn.setText("Load");
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.BELOW, mLoadVideoBtn.getId());
        mAdapterLayout.addView(mLoadRewardedVideoBtn, btnLayoutParams);

        mShowInterstitialBtn = new Button(this);
        mShowInterstitialBtn.setId(Utils.generateViewId());
        mShowInterstitialBtn.setText("Show Interstitial");
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadInterstitialBtn.getId());
        mAdapterLayout.addView(mShowInterstitialBtn, btnLayoutParams);

        mShowVideoBtn = new Button(this);
        mShowVideoBtn.setId(Utils.generateViewId());
        mShowVideoBtn.setText("Show Video Interstitial");
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The Show button is anchored to its Load button's top and its right side, so both buttons
        // stay on the same row.
        btnLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mLoadVideoBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.BELOW, mShowInterstitialBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadVideoBtn.getId());
        mAdapterLayout.addView(mShowVideoBtn, btnLayoutParams);

        mShowRewardedVideoBtn = new Button(this);
        mShowRewardedVideoBtn.setId(Utils.generateViewId());
        mShowRewardedVideoBtn.setText("Show Rewarded");
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mLoadRewardedVideoBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.BELOW, mShowVideoBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mLoadRewardedVideoBtn.getId());
        mAdapterLayout.addView(mShowRewardedVideoBtn, btnLayoutParams);

        mShowBannerBtn = new Button(this);
        mShowBannerBtn.setId(Utils.generateViewId());
        mShowBannerBtn.setText("Banner");
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.BELOW, mShowRewardedVideoBtn.getId());
        mAdapterLayout.addView(mShowBannerBtn, btnLayoutParams);

        // The size spinner takes the Banner button's top and bottom, so it matches that button's
        // height on the same row.
        mSpinner = new Spinner(this);
        mSpinner.setId(Utils.generateViewId());
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mShowBannerBtn.getId());
        mAdapterLayout.addView(mSpinner, btnLayoutParams);

        // This button gets no ID because no other view is positioned relative to it.
        mClearBannerBtn = new Button(this);
        mClearBannerBtn.setText("Clear");
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mSpinner.getId());
        btnLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowBannerBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowBannerBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mSpinner.getId());
        mAdapterLayout.addView(mClearBannerBtn, btnLayoutParams);

        // The banner sits under the Banner row, and the log title and log list are chained below
        // it.
        mBanner = new TMBannerAdView(this);
        mBanner.setId(Utils.generateViewId());
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.BELOW, mShowBannerBtn.getId());
        mAdapterLayout.addView(mBanner, btnLayoutParams);

        TextView logTitle = new TextView(this);
        logTitle.setId(Utils.generateViewId());
        logTitle.setText("Logs");
        logTitle.setTextSize(16);
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.BELOW, mBanner.getId());
        mAdapterLayout.addView(logTitle, btnLayoutParams);

        mDebugListView = new ListView(this);
        mDebugListView.setId(Utils.generateViewId());
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        btnLayoutParams.addRule(RelativeLayout.BELOW, logTitle.getId());
        mAdapterLayout.addView(mDebugListView, btnLayoutParams);

        // The placement spinners have no IDs and take the remaining width to the right of their
        // Show buttons, aligned to that button's top and bottom.
        mStaticInterstitialSpinner = new Spinner(this);
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowInterstitialBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowInterstitialBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mShowInterstitialBtn.getId());
        mAdapterLayout.addView(mStaticInterstitialSpinner, btnLayoutParams);

        mVideoInterstitialSpinner = new Spinner(this);
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowVideoBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowVideoBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mShowVideoBtn.getId());
        mAdapterLayout.addView(mVideoInterstitialSpinner, btnLayoutParams);

        mRewardedIntersitialSpinner = new Spinner(this);
        btnLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mShowRewardedVideoBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mShowRewardedVideoBtn.getId());
        btnLayoutParams.addRule(RelativeLayout.RIGHT_OF, mShowRewardedVideoBtn.getId());
        mAdapterLayout.addView(mRewardedIntersitialSpinner, btnLayoutParams);

        // The native overlay is hidden until showNativeAds and closes on back.
        mNativeLayout = new RelativeLayout(this);
        mNativeLayout.setVisibility(View.GONE);
        mNativeLayout.setBackgroundColor(Color.WHITE);
        controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(mNativeLayout, controlLayoutParams);

        mNativeListView = new ListView(this);
        controlLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mNativeLayout.addView(mNativeListView, controlLayoutParams);

        return layout;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ID 0 is the value onOptionsItemSelected switches on.
        MenuItem refresh = menu.add(0, 0, 0, "Refresh");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case 0:
                TLog.debug("Refresh");
                // This only redraws the rows from mAdapters; the list is not rebuilt, so networks
                // are not scanned again.
                mServiceAdapter.notifyDataSetChanged();
                break;
        }
        return false;
    }

    private class OnClickAdapter implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // getPositionForView gives the row's adapter position, also once the list has
            // scrolled; it returns -1 (INVALID_POSITION) for a view outside the list, and such
            // clicks are ignored.
            int index = mServiceListView.getPositionForView(view);
            if (index >= 0) {
                TMAdapter adapter = mAdapters.get(index);
                // The null check only guards the log line. A null entry still reaches
                // showAdapterView, which treats it as the All mode.
                if (adapter != null) {
                    TLog.debug("Click " + adapter.getName());
                }
                showAdapterView(adapter);
            }
        }
    }

    /**
     * Passing null opens the panel in All mode, with every button and all three placement spinners
     * shown.
     */
    private class OnClickMediate implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showAdapterView(null);
        }
    }

    private class OnClickNativeAds implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showNativeAds();
        }
    }

    private class OnClickLoadInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // With an adapter selected, the call goes straight to it with placement "default" and
            // a listener that has auto-retry turned off. Otherwise the SDK singleton loads through
            // mediation, using the spinner's placement and the listener's default retry setting.
            if (mSelectedAdapter != null) {
                log("Load Interstitial with: " + mSelectedAdapter.getName());
                AdListener adListener = new AdListener();
                adListener.setAutoRetry(false);
                mSelectedAdapter.loadInterstitial(TMTestActivity.this, "default", adListener);
            } else {
                // getSelectedItem returns null when the spinner is empty, which happens when no
                // adapter reported a placement for static interstitials.
                String placement = (String) mStaticInterstitialSpinner.getSelectedItem();
                Tapdaq.getInstance().loadInterstitial(TMTestActivity.this, placement, new AdListener());
            }
        }
    }

    private class OnClickLoadVideoInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // This follows the same split as the interstitial load, using the video spinner and
            // the loadVideo calls.
            if (mSelectedAdapter != null) {
                log("Load Video Interstitial with: " + mSelectedAdapter.getName());
                AdListener adListener = new AdListener();
                adListener.setAutoRetry(false);
                mSelectedAdapter.loadVideo(TMTestActivity.this, "default", adListener);
            } else {
                String placement = (String) mVideoInterstitialSpinner.getSelectedItem();
                Tapdaq.getInstance().loadVideo(TMTestActivity.this, placement, new AdListener());
            }
        }
    }

    private class OnClickLoadRewardedInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // This follows the same split again, using the rewarded spinner and the
            // loadRewardedVideo calls.
            if (mSelectedAdapter != null) {
                log("Load Rewarded Interstitial with: " + mSelectedAdapter.getName());
                AdListener adListener = new AdListener();
                adListener.setAutoRetry(false);
                mSelectedAdapter.loadRewardedVideo(TMTestActivity.this, "default", adListener);
            } else {
                String placement = (String) mRewardedIntersitialSpinner.getSelectedItem();
                Tapdaq.getInstance().loadRewardedVideo(TMTestActivity.this, placement, new AdListener());
            }
        }
    }

    private class OnClickShowInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Showing uses the same split as loading, so a direct show goes to the selected
            // adapter with placement "default".
            if (mSelectedAdapter != null) {
                log("Show Interstitial with: " + mSelectedAdapter.getName());
                AdListener adListener = new AdListener();
                adListener.setAutoRetry(false);
                mSelectedAdapter.showInterstitial(TMTestActivity.this, "default", adListener);
            } else {
                log("Show Interstitial");
                String placement = (String) mStaticInterstitialSpinner.getSelectedItem();
                Tapdaq.getInstance().showInterstitial(TMTestActivity.this, placement, new AdListener());
            }
        }
    }

    private class OnClickShowVideoInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Video show uses the same split, with the video spinner feeding the mediated path.
            if (mSelectedAdapter != null) {
                log("Show Video Interstitial with: " + mSelectedAdapter.getName());
                AdListener adListener = new AdListener();
                adListener.setAutoRetry(false);
                mSelectedAdapter.showVideo(TMTestActivity.this, "default", adListener);
            } else {
                log("Show Video Interstitial");
                String placement = (String) mVideoInterstitialSpinner.getSelectedItem();
                Tapdaq.getInstance().showVideo(TMTestActivity.this, placement, new AdListener());
            }
        }
    }

    private class OnClickShowRewardInterstitial implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Rewarded show uses the same split, with the rewarded spinner feeding the mediated
            // path.
            if (mSelectedAdapter != null) {
                log("Show Reward Interstitial with: " + mSelectedAdapter.getName());
                AdListener adListener = new AdListener();
                adListener.setAutoRetry(false);
                mSelectedAdapter.showRewardedVideo(TMTestActivity.this, "default", adListener);
            } else {
                log("Show Reward Interstitial");
                String placement = (String) mRewardedIntersitialSpinner.getSelectedItem();
                Tapdaq.getInstance().showRewardedVideo(TMTestActivity.this, placement, new AdListener());
            }
        }
    }

    private class OnClickShowBanner implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TMAdSize adSize = null;

            // Positions map to sizes in the order of the items array built in onCreate; for
            // example, position 2 is MEDIUM_RECT.
            switch (mSpinner.getSelectedItemPosition()) {
                case 0:
                    adSize = TMBannerAdSizes.STANDARD;
                    break;
                case 1:
                    adSize = TMBannerAdSizes.LARGE;
                    break;
                case 2:
                    adSize = TMBannerAdSizes.MEDIUM_RECT;
                    break;
                case 3:
                    adSize = TMBannerAdSizes.LEADERBOARD;
                    break;
                case 4:
                    adSize = TMBannerAdSizes.FULL;
                    break;
                case 5:
                    adSize = TMBannerAdSizes.SMART;
                    break;
            }

            // With an adapter selected, the overload taking that adapter loads the banner from it.
            // In All mode the banner is loaded without naming an adapter.
            if (mSelectedAdapter != null) {
                log("Load Banner with: " + mSelectedAdapter.getName());
                mBanner.load(TMTestActivity.this, adSize, mSelectedAdapter, new AdListener());
            } else {
                log("Load Banner");
                mBanner.load(TMTestActivity.this, adSize, new AdListener());
            }
        }
    }

    private class OnClickClearBanner implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            log("Clear Banner");
            // destroy works on the same banner view that the Banner button loads into.
            mBanner.destroy(TMTestActivity.this);
        }
    }

    /**
     * The insert is posted to the main looper, so the list adapter is always changed on the UI
     * thread, whichever thread calls log. Inserting at index 0 keeps the newest line at the top.
     */
    private void log(final String log) {
        final Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mDebugAdapter.insert(log, 0);
            }
        });
    }

    /**
     * This reads the keys written by onSaveInstanceState. A "Layout" of "Adapter" without an
     * "Adapter" key reopens the All mode. A saved name that matches no adapter, compared ignoring
     * case, leaves the service list showing.
     */
    private void restoreActivity(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("Layout")) {
                String layout = savedInstanceState.getString("Layout");
                if (layout != null) {
                    if (layout.equalsIgnoreCase("Adapter")) {
                        if (savedInstanceState.containsKey("Adapter")) {
                            String adapterName = savedInstanceState.getString("Adapter");
                            for (TMAdapter adapter : mAdapters) {
                                if (adapter.getName().equalsIgnoreCase(adapterName)) {
                                    showAdapterView(adapter);
                                    break;
                                }
                            }
                        } else {
                            showAdapterView(null);
                        }
                    } else if (layout.equalsIgnoreCase("Native")) {
                        showNativeAds();
                    }
                }
            }

            if (savedInstanceState.containsKey("DebugData")) {
                String data = savedInstanceState.getString("DebugData");
                // The anonymous TypeToken subclass keeps the List<String> element type that
                // erasure would otherwise drop, so Gson builds a list of strings.
                Type type = new TypeToken<List<String>>() {
                }.getType();
                List<String> debugData = new Gson().fromJson(data, type);
                // The lines come back in their saved order, which is newest first, because log
                // inserts at the top.
                mDebugAdapter.addAll(debugData);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the adapter panel first, then the native overlay, and only leaves the
        // activity when neither panel is open.
        if (mAdapterLayout.getVisibility() == View.VISIBLE) {
            mAdapterLayout.setVisibility(View.GONE);
            mServiceListView.setVisibility(View.VISIBLE);
            setTitle("Debug View");
        } else if (mNativeLayout.getVisibility() == View.VISIBLE) {
            // showNativeAds never hid the service list, so hiding the overlay alone is enough to
            // reveal it again.
            mNativeLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the adapter's name is stored, and restoreActivity finds the adapter again by
        // matching that name. The All mode stores no "Adapter" key, which is how restoreActivity
        // tells the two cases apart.
        if (mAdapterLayout.getVisibility() == View.VISIBLE) {
            savedInstanceState.putString("Layout", "Adapter");
            if (mSelectedAdapter != null) {
                savedInstanceState.putString("Adapter", mSelectedAdapter.getName());
            }
        } else if (mNativeLayout.getVisibility() == View.VISIBLE) {
            savedInstanceState.putString("Layout", "Native");
        }

        // The log is saved as a JSON array string, which restoreActivity parses back with Gson.
        if (mDebugAdapter != null) {
            List<String> data = mDebugAdapter.getItems();
            String debugData = new Gson().toJson(data);
            savedInstanceState.putString("DebugData", debugData);
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * One listener class serves every ad format, and each callback writes its event name to the
     * on-screen log.
     */
    private class AdListener extends TMAdListener {

        @Override
        public void didClose() {
            log("didClose");
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            log("didFailToLoad. Errorcode: " + error.getErrorCode() + " Message: " + error.getErrorMessage());
        }

        @Override
        public void didClick() {
            log("didClick");
        }

        @Override
        public void willDisplay() {
            log("willDisplay");
        }

        @Override
        public void didDisplay() {
            log("didDisplay");
        }

        /**
         * Refreshing the native list lets its rows reflect adverts that have just finished
         * loading. Like the log, the refresh is posted to the main looper.
         */
        @Override
        public void didLoad() {
            log("didLoad");
            if (mNativeAdapter != null) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mNativeAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void didComplete() {
            log("didComplete");
        }

        @Override
        public void didEngagement() {
            log("didEngagement");
        }

        @Override
        public void didRewardFail(TMAdError error) {
            // The super call keeps whatever base handling TMAdListener has for a reward failure,
            // and the log line is added after it.
            super.didRewardFail(error);
            log("didRewardFail. Errorcode: " + error.getErrorCode() + " Message: " + error.getErrorMessage());
        }

        @Override
        public void onUserDeclined() {
            log("onUserDeclined");
        }

        @Override
        public void didVerify(String location, String reward, Double value) {
            // For example, location "home", reward "coins" and value 5.0 are logged as "didVerify.
            // Location: home - Value: 5.0 coins".
            log("didVerify. Location: " + location + " - Value: " + value + " " + reward);
        }
    }

    // type: 1 = static interstitial, 2 = video interstitial, 3 = rewarded video
    private String[] getPlacements(Context context, int type) {
        // Placements are collected in a HashSet, so a name shared by several adapters appears
        // once, and the spinner order is not fixed. For example, with type 1, A offering
        // {"default","menu"} and B offering {"default"}, both able to show interstitials, the
        // result has two entries. A type other than 1, 2 or 3 gives an empty array.
        List<TMAdapter> adapters = Tapdaq.getInstance().getMediationService().getAllAdapters();
        Set<String> placements = new HashSet<>();
        for (TMAdapter adapter : adapters) {
            // Each capability check runs before its type comparison, so the can-display methods
            // are called for adapters even when the type does not match.
            if (adapter.canDisplayInterstitial(context) && type == 1) {
                placements.addAll(Arrays.asList(adapter.getPlacements()));
            } else if (adapter.canDisplayVideo(context) && type == 2) {
                placements.addAll(Arrays.asList(adapter.getPlacements()));
            } else if (adapter.canDisplayRewardedVideo(context) && type == 3) {
                placements.addAll(Arrays.asList(adapter.getPlacements()));
            }
        }
        return placements.toArray(new String[placements.size()]);
    }

    /**
     * A non-null adapter shows only the buttons for the formats it reports it can display, and
     * hides the placement spinners because direct calls use "default". Banner availability is
     * tested only for the STANDARD size. A null adapter shows every control and sets the title to
     * "All".
     */
    private void showAdapterView(TMAdapter adapter) {
        mSelectedAdapter = adapter;
        mAdapterLayout.setVisibility(View.VISIBLE);
        mServiceListView.setVisibility(View.GONE);
        if (mSelectedAdapter != null) {
            setTitle(mSelectedAdapter.getName());
            if (mSelectedAdapter.isBannerAvailable(TMTestActivity.this, TMBannerAdSizes.STANDARD)) {
                mShowBannerBtn.setVisibility(View.VISIBLE);
                mSpinner.setVisibility(View.VISIBLE);
                mClearBannerBtn.setVisibility(View.VISIBLE);
            } else {
                mShowBannerBtn.setVisibility(View.GONE);
                mSpinner.setVisibility(View.GONE);
                mClearBannerBtn.setVisibility(View.GONE);
            }

            if (mSelectedAdapter.canDisplayInterstitial(TMTestActivity.this)) {
                mShowInterstitialBtn.setVisibility(View.VISIBLE);
                mLoadInterstitialBtn.setVisibility(View.VISIBLE);
            } else {
                mShowInterstitialBtn.setVisibility(View.GONE);
                mLoadInterstitialBtn.setVisibility(View.GONE);
            }

            if (mSelectedAdapter.canDisplayVideo(TMTestActivity.this)) {
                mShowVideoBtn.setVisibility(View.VISIBLE);
                mLoadVideoBtn.setVisibility(View.VISIBLE);
            } else {
                mShowVideoBtn.setVisibility(View.GONE);
                mLoadVideoBtn.setVisibility(View.GONE);
            }

            if (mSelectedAdapter.canDisplayRewardedVideo(TMTestActivity.this)) {
                mShowRewardedVideoBtn.setVisibility(View.VISIBLE);
                mLoadRewardedVideoBtn.setVisibility(View.VISIBLE);
            } else {
                mShowRewardedVideoBtn.setVisibility(View.GONE);
                mLoadRewardedVideoBtn.setVisibility(View.GONE);
            }

            mStaticInterstitialSpinner.setVisibility(View.GONE);
            mVideoInterstitialSpinner.setVisibility(View.GONE);
            mRewardedIntersitialSpinner.setVisibility(View.GONE);
        } else {
            setTitle("All");

            mShowBannerBtn.setVisibility(View.VISIBLE);
            mSpinner.setVisibility(View.VISIBLE);
            mClearBannerBtn.setVisibility(View.VISIBLE);
            mShowInterstitialBtn.setVisibility(View.VISIBLE);
            mShowVideoBtn.setVisibility(View.VISIBLE);
            mShowRewardedVideoBtn.setVisibility(View.VISIBLE);
            mLoadInterstitialBtn.setVisibility(View.VISIBLE);
            mLoadVideoBtn.setVisibility(View.VISIBLE);
            mLoadRewardedVideoBtn.setVisibility(View.VISIBLE);

            mStaticInterstitialSpinner.setVisibility(View.VISIBLE);
            mVideoInterstitialSpinner.setVisibility(View.VISIBLE);
            mRewardedIntersitialSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new list adapter is built on every open and replaces any earlier one, from the placements
     * and creative types the config currently reports. The service list underneath stays visible,
     * covered by this overlay.
     */
    private void showNativeAds() {
        mNativeLayout.setVisibility(View.VISIBLE);

        List<TapdaqPlacement> placements = Tapdaq.getInstance().config(TMTestActivity.this).getRegisteredPlacements();
        List<CreativeType> creativeTypes = Tapdaq.getInstance().config(TMTestActivity.this).getSupportedCreativeTypes();
        mNativeAdapter = new TMNativeAdsAdapter(this, creativeTypes, placements, new OnClickShowNativeAd());
        mNativeListView.setAdapter(mNativeAdapter);
    }

    /**
     * The intent names the class explicitly, so it resolves only when that activity is declared in
     * the manifest. When nothing resolves, an error is logged and false is returned.
     */
    private boolean isActivityAvailable(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities.size() > 0) {
            return true;
        } else {
            TLog.error(String.format(Locale.ENGLISH, "Class %s missing from AndroidManifest.xml", cls.getName()));
            return false;
        }
    }

    private class OnClickShowNativeAd implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tapped button's text is taken as a creative type name and compared with each
            // supported type's toString, ignoring case. If several types match, the last one in
            // the list is used.
            final Button btn = (Button)v;
            final String name = btn.getText().toString();
            List<CreativeType> creativeTypes = Tapdaq.getInstance().config(TMTestActivity.this).getSupportedCreativeTypes();
            CreativeType creativeType = null;
            for (CreativeType c : creativeTypes) {
                if(c.toString().equalsIgnoreCase(name)) {
                    creativeType = c;
                }
            }
            if(creativeType != null) {
                String placement = mNativeAdapter.getPlacement(creativeType.toString());
                // A ready advert is fetched and opened. Otherwise a load is started, and didLoad
                // refreshes the list so the user can tap again once it arrives.
                if (Tapdaq.getInstance().isNativeAdvertReady(TMTestActivity.this, creativeType, placement)) {
                    TMNativeAd ad = Tapdaq.getInstance().getNativeAdvert(TMTestActivity.this, creativeType, placement, new AdListener());
                    if (ad != null) {
                        // The native screen is only started when the manifest declares it;
                        // otherwise isActivityAvailable logs the error and nothing opens.
                        if (isActivityAvailable(TMTestActivity.this, TMTestNativeActivity.class)) {
                            Intent intent = new Intent(TMTestActivity.this, TMTestNativeActivity.class);
                            // The advert is passed as a JSON string under the "Ad" extra, so
                            // TMTestNativeActivity has to read it back from that key.
                            intent.putExtra("Ad", new Gson().toJson(ad));
                            startActivity(intent);
                            TLog.debug("Native Ad Received");
                        }
                    } else {
                        // This dialog covers the case where the advert was reported ready but
                        // getNativeAdvert still returned null.
                        AlertDialog.Builder builder = new AlertDialog.Builder(TMTestActivity.this);
                        builder.setTitle("No ad available");
                        builder.setPositiveButton("OK", null);
                        builder.setCancelable(true);
                        builder.create().show();
                    }
                } else {
                    Tapdaq.getInstance().loadNativeAdvert(TMTestActivity.this, creativeType, placement, new AdListener());
                }
            }
        }
    }
}
