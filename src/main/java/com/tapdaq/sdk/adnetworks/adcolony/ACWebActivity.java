/*
 * Shows an ad's HTML5 end card, or its in-video engagement page, in a WebView whose layout is
 * built in code, and reports what the user does as local broadcasts on ACService.AC_EVENTS.
 * onCreate parses the ad from the AD_INFO extra, wires either a browser-style nav bar (engagement)
 * or replay and close overlay buttons (end card), then loads the page, first fetching mraid.js
 * text when the ad enables it. ACWebClient sends mraid: URLs to ACMRaidManager, store and YouTube
 * links to other apps, and serves the fetched mraid.js from memory. It also records load timing in
 * fields that OnClickClose later sends with the onContinue event. Replay reopens ACVideoActivity,
 * and sendAssetRequested reports asset downloads for TMActivity.
 */
package com.tapdaq.sdk.adnetworks.adcolony;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACAsset;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.response.ACAd;
import com.tapdaq.sdk.common.TMActivity;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;
import com.tapdaq.sdk.network.HttpClientBase;
import com.tapdaq.sdk.network.TClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class ACWebActivity extends TMActivity {

    /**
     * Parsed by Gson from the AD_INFO JSON extra. It is null when the extra is absent, and the
     * activity then finishes without wiring any buttons or loading a page.
     */
    private ACAd mAd;
    /**
     * Taken from the REPLAY extra and echoed unchanged in the card_shown, replay and onContinue
     * broadcasts.
     */
    private boolean mReplay;
    /**
     * Chooses the mode: true loads the engagement click_action page with the nav bar, false loads
     * the companion html5_tag with replay and close overlays.
     */
    private boolean mIsEngagement;
    private ImageButton mReplayBtn;
    private ImageButton mCloseBtn;

    /**
     * Created GONE in createLayout and made visible only in engagement mode, so end cards use the
     * whole screen area of the WebView.
     */
    private RelativeLayout mWebNav;
    private ImageButton mWebBackBtn;
    private ImageButton mWebForwardBtn;
    private ImageButton mWebRefreshBtn;
    private ImageButton mWebCloseBtn;

    private WebView mWebView;

    /**
     * Created only once mAd is parsed; ACWebClient hands every mraid: navigation to it.
     */
    private ACMRaidManager mMRManager;

    /**
     * Body of mraid.js from the optional fetch in onCreate; while it is null the request
     * interceptors fall through and the WebView loads mraid.js itself.
     */
    private String mMRaid;

    /**
     * These load flags and times are written by ACWebClient callbacks and read only when
     * OnClickClose builds the onContinue event.
     */
    private boolean mHtml5_endcard_loading_started;
    private boolean mHtml5_endcard_loading_ended;
    private double mHtml5_endcard_loading_time;
    /**
     * Set in onCreate before the page is requested, so both the loading time and the time spent
     * count from activity creation, including any mraid.js fetch.
     */
    private Date mStartTime;
    private boolean mHtml5_endcard_loading_timeout;
    private double mEndcard_time_spent;
    private boolean mEndcard_dissolved;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In portrait the activity only asks for landscape and does nothing more in this pass: no
        // layout, no ad parsing, no card_shown event.
        if (TMDevice.isDevicePortrait(this) == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setContentView(createLayout());

            mStartTime = new Date();

            // The three extras are read only on the landscape path, after setContentView has
            // created every view the rest of onCreate touches.
            mReplay = getIntent().getBooleanExtra("REPLAY", false);
            String ad = getIntent().getStringExtra("AD_INFO");
            mIsEngagement = getIntent().getBooleanExtra("ENGAGEMENT", false);

            Gson gson = new Gson();
            mAd = gson.fromJson(ad, ACAd.class);

            if (mAd != null) {
                mMRManager = new ACMRaidManager(mAd);

                mWebView.getSettings().setJavaScriptEnabled(true);
                mWebView.setWebViewClient(new ACWebClient());

                // In engagement mode each nav button gets an image and a listener only when the ad
                // enables it; a disabled one stays in the bar, transparent and with no action.
                if (mIsEngagement) {
                    if (mAd.in_app_browser.background_bar_image != null) {
                        requestImage(mAd.in_app_browser.background_bar_image, mWebNav);
                    }

                    if (mAd.in_app_browser.back.enabled) {
                        requestImage(mAd.in_app_browser.back.image_normal, mWebBackBtn);

                        mWebBackBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The guard keeps a tap on back at the first page from doing
                                // anything; forward below is guarded the same way.
                                if (mWebView.canGoBack())
                                    mWebView.goBack();
                            }
                        });
                    }

                    if (mAd.in_app_browser.forward.enabled) {
                        requestImage(mAd.in_app_browser.forward.image_normal, mWebForwardBtn);

                        mWebForwardBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mWebView.canGoForward())
                                    mWebView.goForward();
                            }
                        });
                    }

                    if (mAd.in_app_browser.reload.enabled) {
                        requestImage(mAd.in_app_browser.reload.image_normal, mWebRefreshBtn);

                        mWebRefreshBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mWebView.reload();
                            }
                        });
                    }

                    if (mAd.in_app_browser.close.enabled) {
                        requestImage(mAd.in_app_browser.close.image_normal, mWebCloseBtn);

                        // The engagement close button shares OnClickClose with the end card, so
                        // both paths send the same onContinue event.
                        mWebCloseBtn.setOnClickListener(new OnClickClose());
                    }

                    mWebNav.setVisibility(View.VISIBLE);
                } else {
                    // End card mode shows both overlays and sets their listeners even when the ad
                    // gives no image for them.
                    mReplayBtn.setVisibility(View.VISIBLE);
                    mCloseBtn.setVisibility(View.VISIBLE);

                    mReplayBtn.setOnClickListener(new OnClickReplay());
                    mCloseBtn.setOnClickListener(new OnClickClose());

                    if (mAd.companion_ad.html5.replay != null) {
                        requestImage(mAd.companion_ad.html5.replay.image_normal, mReplayBtn);
                    }
                    if (mAd.companion_ad.html5.close != null) {
                        requestImage(mAd.companion_ad.html5.close.image_normal, mCloseBtn);
                    }
                }
            } else {
                finish();
            }

            // With mraid_js enabled the page is loaded from this fetch's callbacks, else at once.
            // A failed fetch still loads the page, but mMRaid stays null, and the interceptors
            // then let mraid.js come from the network.
            if (mAd != null && this.mAd.companion_ad.html5.mraid_js.enabled) {
                TClient.getInstance().executeStringGet(this.mAd.companion_ad.html5.mraid_js.url, new HttpClientBase.ResponseStringHandler() {
                    @Override
                    public void onSuccess(String response) {
                        ACWebActivity.this.mMRaid = response;
                        loadPage();
                    }

                    @Override
                    public void onError(Exception e) {
                        loadPage();
                    }
                });
            } else if (mAd != null) {
                loadPage();
            }

            // Sent right after the load is started or the mraid.js fetch is issued, so the page
            // may not have loaded yet.
            Intent intent = new Intent(ACService.AC_EVENTS);
            intent.putExtra("action", "card_shown");
            intent.putExtra("type", "VIDEO");
            intent.putExtra("value", new Gson().toJson(mAd));
            intent.putExtra("session_time", ACSession.getSessionTime(getApplicationContext()));
            intent.putExtra("replay", mReplay);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    private View createLayout() {
        // Sizes below are 40 units times this scale; with a scale of 2.0 each nav button and the
        // bar are 80 pixels.
        final float scale = TMDevice.getDeviceScaleAsFloat(this);

        RelativeLayout rl = new RelativeLayout(this);

        mWebNav = new RelativeLayout(this);
        mWebNav.setId(Utils.generateViewId());
        mWebNav.setVisibility(View.GONE);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rl.addView(mWebNav, rlp1);

        ImageView backBar = new ImageView(this);
        // The bar image fills the nav width at button height, giving the nav row its height.
        rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(40 * scale));
        mWebNav.addView(backBar, rlp1);

        mWebBackBtn = new ImageButton(this);
        mWebBackBtn.setId(Utils.generateViewId());
        mWebBackBtn.setBackgroundColor(Color.TRANSPARENT);
        rlp1 = new RelativeLayout.LayoutParams((int)(40 * scale), (int)(40 * scale));
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mWebNav.addView(mWebBackBtn, rlp1);

        mWebForwardBtn = new ImageButton(this);
        mWebForwardBtn.setId(Utils.generateViewId());
        mWebForwardBtn.setBackgroundColor(Color.TRANSPARENT);
        rlp1 = new RelativeLayout.LayoutParams((int)(40 * scale), (int)(40 * scale));
        // Back and forward get generated ids because the next button is placed RIGHT_OF them;
        // refresh and close need none since nothing anchors to them.
        rlp1.addRule(RelativeLayout.RIGHT_OF, mWebBackBtn.getId());
        mWebNav.addView(mWebForwardBtn, rlp1);

        mWebRefreshBtn = new ImageButton(this);
        mWebRefreshBtn.setBackgroundColor(Color.TRANSPARENT);
        rlp1 = new RelativeLayout.LayoutParams((int)(40 * scale), (int)(40 * scale));
        rlp1.addRule(RelativeLayout.RIGHT_OF, mWebForwardBtn.getId());
        mWebNav.addView(mWebRefreshBtn, rlp1);

        mWebCloseBtn = new ImageButton(this);
        mWebCloseBtn.setBackgroundColor(Color.TRANSPARENT);
        rlp1 = new RelativeLayout.LayoutParams((int)(40 * scale), (int)(40 * scale));
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mWebNav.addView(mWebCloseBtn, rlp1);

        mWebView = new WebView(this);
        rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The WebView fills the rest of the screen below the nav bar, which is why mWebNav needs
        // an id.
        rlp1.addRule(RelativeLayout.BELOW, mWebNav.getId());
        rl.addView(mWebView, rlp1);


        // Replay and close are added after the WebView, so RelativeLayout draws them over its top
        // left and top right corners.
        mReplayBtn = new ImageButton(this);
        mReplayBtn.setBackgroundColor(Color.TRANSPARENT);
        mReplayBtn.setVisibility(View.GONE);
        rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addView(mReplayBtn, rlp1);

        mCloseBtn = new ImageButton(this);
        mCloseBtn.setBackgroundColor(Color.TRANSPARENT);
        mCloseBtn.setVisibility(View.GONE);
        rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(mCloseBtn, rlp1);

        return rl;
    }

    /**
     * This expects mAd to be non-null. It is called only from onCreate and the mraid fetch
     * callbacks, and only when mAd was parsed.
     */
    private void loadPage() {

        // Engagement mode opens the ad's click_action URL; otherwise the companion html5_tag is
        // passed straight to loadUrl.
        if (mIsEngagement) {
            mWebView.loadUrl(mAd.video.in_video_engagement.click_action);
        } else {
            mWebView.loadUrl(mAd.companion_ad.html5.html5_tag);
        }
    }

    /**
     * Routes navigations and resource loads for mWebView; the SDK checks in each overload pair are
     * meant to make only one overload act on a given API level.
     */
    private class ACWebClient extends WebViewClient {

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            TLog.debug("shouldOverrideUrlLoading - Deprecated");
            TLog.debug(url);
            // URLs are matched by substring, in order: mraid commands first, then store links,
            // then YouTube, then mraid.js. A URL hitting an earlier test never reaches the later
            // ones.
            if (url.contains("mraid://"))
            {
                TLog.debug("custom event");
                mMRManager.handleCommand(ACWebActivity.this, mWebView, url);

                return true;
            }
            else if (url.contains("market://") || url.contains("amzn://")) {
                // The activity finishes and the store link opens outside the app; returning true
                // stops the WebView from loading it itself.
                finish();
                openUrlWithNativeBrowser(url);

                return true;
            }
            else if (url.contains("youtube")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + url));
                intent.putExtra("VIDEO_ID", url);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    TLog.error(e);
                }

                return true;
            }
            else if (url.contains("mraid.js")) {
                // A navigation to mraid.js is swallowed so the page stays put; the script itself
                // is served through shouldInterceptRequest.
                return true;
            }

            return false;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            TLog.debug("shouldOverrideUrlLoading");

            // Only above LOLLIPOP is the request handled here. Otherwise the framework's default
            // forwards to the String overload above, which has no SDK check.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                String requestInfo = request.getUrl().toString();
                TLog.debug(requestInfo);
                if (requestInfo.contains("mraid:")) {
                    mMRManager.handleCommand(ACWebActivity.this, mWebView, requestInfo);

                    return true;
                }
                else if (requestInfo.contains("market://") || requestInfo.contains("amzn://")) {
                    finish();
                    openUrlWithNativeBrowser(requestInfo);

                    return true;
                }
                else if (requestInfo.contains("youtube")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + requestInfo));
                    intent.putExtra("VIDEO_ID", requestInfo);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        TLog.error(e);
                    }

                    return true;
                }

                // Anything else returns false, letting the WebView load it, unless it names
                // mraid.js.
                return requestInfo.contains("mraid.js");
            }

            return super.shouldOverrideUrlLoading(view, request);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            TLog.debug("shouldInterceptRequest");
            // Above LOLLIPOP this overload serves mraid.js; on LOLLIPOP itself the call drops to
            // super, whose default forwards to the String overload, which handles that level.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                TLog.debug(request.getUrl().toString());
                // endsWith means a URL with a query string, such as mraid.js?v=1, is not matched
                // and loads from the network.
                if (request.getUrl().toString().endsWith("mraid.js")) {
                    if (mMRaid != null) {
                        try {
                            // The fetched text is handed back as a UTF-8 JavaScript response, so
                            // the page gets the copy fetched in onCreate instead of a network
                            // load.
                            InputStream responseData = new ByteArrayInputStream(mMRaid.getBytes("UTF-8"));
                            return new WebResourceResponse("text/javascript", "UTF-8", responseData);
                        } catch (UnsupportedEncodingException uee) {
                            TLog.debug("shouldInterceptRequest - UnsupportedEncodingException");
                            // Returning null lets the WebView load the resource normally.
                            return null;
                        }
                    }

                }
            }

            return super.shouldInterceptRequest(view, request);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Acts only at LOLLIPOP or lower, so it does not repeat what the request overload
            // already does on newer versions.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                TLog.debug(url);
                if (url.endsWith("mraid.js")) {
                    if (mMRaid != null) {
                        try {
                            InputStream responseData = new ByteArrayInputStream(mMRaid.getBytes("UTF-8"));
                            return new WebResourceResponse("text/javascript", "UTF-8", responseData);
                        } catch (UnsupportedEncodingException uee) {
                            TLog.debug("shouldInterceptRequest - UnsupportedEncodingException");
                            return null;
                        }
                    }

                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            TLog.debug("onPageStarted");
            TLog.debug(url);

            // Set on every page start, including later navigations inside the engagement browser,
            // and never cleared.
            mHtml5_endcard_loading_started = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            TLog.debug("onPageFinished");

            mHtml5_endcard_loading_ended = true;
            Date endDate = new Date();
            // Seconds since mStartTime, overwritten by each finished page: a start at 1000 ms and
            // a finish at 3500 ms gives 2.5.
            mHtml5_endcard_loading_time = (endDate.getTime() - mStartTime.getTime()) / 1000.0;
        }

        private void openUrlWithNativeBrowser(String url)
        {
            // Opens the URL in whatever app handles ACTION_VIEW; if none does, the error is logged
            // and the user stays where they were.
            Intent nativeBrowserIntent;
            nativeBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(nativeBrowserIntent);
            } catch (ActivityNotFoundException e) {
                TLog.error(e);
            }
        }
    }

    private void runJavascript(String script)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(script, null);
        }
        else
        {
            mWebView.loadUrl("javascript:" + script);
        }
    }

    /**
     * Restarts the ad video as a replay, closes this card, and reports a replay event carrying the
     * previous REPLAY flag.
     */
    private class OnClickReplay implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), ACVideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("AD_INFO", mAd.toString());
            // REPLAY is true so the new video activity, and this card if it comes back, mark their
            // events as replays.
            intent.putExtra("REPLAY", true);
            startActivity(intent);

            finish();

            Intent rsIntent = new Intent(ACService.AC_EVENTS);
            rsIntent.putExtra("action", "replay");
            rsIntent.putExtra("type", "VIDEO");
            rsIntent.putExtra("value", new Gson().toJson(mAd));
            rsIntent.putExtra("session_time", ACSession.getSessionTime(getApplicationContext()));
            rsIntent.putExtra("replay", mReplay);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(rsIntent);
        }
    }

    private class OnClickClose implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // finish() only schedules the close, so the time and broadcast below still run.
            finish();

            Date endDate  = new Date();
            // Seconds the card was open, counted from onCreate: opened at 10000 ms and closed at
            // 17250 ms gives 7.25.
            mEndcard_time_spent = (endDate.getTime() - mStartTime.getTime()) / 1000.0;

            Intent intent = new Intent(ACService.AC_EVENTS);
            intent.putExtra("action", "onContinue");
            intent.putExtra("type", "VIDEO");
            intent.putExtra("value", new Gson().toJson(mAd));
            intent.putExtra("session_time", ACSession.getSessionTime(getApplicationContext()));
            intent.putExtra("replay", mReplay);
            // The load fields are sent as they stand at close; if no page finished yet,
            // loading_ended is false and loading_time is 0.
            intent.putExtra("html5_endcard_loading_started", mHtml5_endcard_loading_started);
            intent.putExtra("html5_endcard_loading_ended", mHtml5_endcard_loading_ended);
            intent.putExtra("html5_endcard_loading_time", mHtml5_endcard_loading_time);
            intent.putExtra("html5_endcard_loading_timeout", mHtml5_endcard_loading_timeout);
            intent.putExtra("endcard_time_spent", mEndcard_time_spent);
            intent.putExtra("endcard_dissolved", mEndcard_dissolved);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    }

    /**
     * Called by TMActivity when it requests an asset; reports it as an ASSET request event on the
     * same broadcast channel.
     */
    @Override
    protected void sendAssetRequested(String url, long size) {
        // Only the URL and the size come from the caller; every other constructor argument is a
        // fixed value.
        ACAsset asset = new ACAsset(url,
                true,
                1,
                "wifi",
                0.0,
                1.0,
                size);

        // Unlike the card events, this one carries no replay flag.
        Intent intent = new Intent(ACService.AC_EVENTS);
        intent.putExtra("action", "request");
        intent.putExtra("type", "ASSET");
        intent.putExtra("value", new Gson().toJson(asset));
        intent.putExtra("session_time", ACSession.getSessionTime(getApplicationContext()));
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }
}
