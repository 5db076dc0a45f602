/*
 * Builds the advert's page from its JSON extra and shows it in a WebView that it creates. The
 * template is read back under the name CBAssetManager gave it, and its placeholders are filled.
 * The page loads with the saved-files directory as its base, so file URIs and relative paths
 * resolve. The show is then broadcast on CBService.CB_EVENTS.
 */
package com.tapdaq.sdk.adnetworks.chartboost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.chartboost.model.CBWebItem;
import com.tapdaq.sdk.adnetworks.chartboost.model.ad.CBAdvert;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.FileStorage;

import java.io.File;

/**
 * Shows a Chartboost advert (extra AD_INFO, the advert's JSON): its saved template with each
 * "{{name}}" replaced by the element's value, or by the saved file of an asset element. The page
 * talks to the app through CBWebChromeClient.
 */
public class CBWebActivity extends Activity {

    private CBWebChromeClient mChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CBAdvert ad = new Gson().fromJson(getIntent().getStringExtra("AD_INFO"), CBAdvert.class);
        String page = ad == null || ad.webview == null ? null
                : new FileStorage(this).loadFile(CBAssetManager.name(ad.webview.getTemplate()), CBAssetManager.DIR);

        // No advert, no page description or no saved template: the activity ends before any view
        // is set.
        if (page == null) {
            TLog.error("Chartboost advert or its template missing");
            finish();
            return;
        }

        for (CBWebItem element : ad.webview.getElements()) {
            String value = element.getValue();
            if (CBAssetManager.isAsset(value)) {
                value = Uri.fromFile(CBAssetManager.file(this, value)).toString();
            }
            // Each element replaces every copy of its placeholder, and a null value becomes
            // nothing. For name "reward" and value "10", "{{reward}}" becomes "10". Placeholders
            // that match no element stay in the page.
            page = page.replace("{{" + element.getName() + "}}", value == null ? "" : value);
        }

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Needed for the file URIs of the saved assets to load.
        webView.getSettings().setAllowFileAccess(true);
        mChromeClient = new CBWebChromeClient(this, ad);
        webView.setWebChromeClient(mChromeClient);
        // The trailing slash makes DIR itself the base, so a relative path resolves to a file
        // inside it rather than beside it.
        webView.loadDataWithBaseURL(Uri.fromFile(new File(getFilesDir(), CBAssetManager.DIR)).toString() + "/", page, "text/html", "UTF-8", null);
        setContentView(webView);

        // Null only on first creation, so a recreation, for example after rotation, does not
        // report the show a second time.
        if (savedInstanceState == null) {
            Intent intent = new Intent(CBService.CB_EVENTS);
            intent.putExtra("action", "onShow");
            intent.putExtra("type", ad.media_type);
            intent.putExtra("value", ad.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Back closes the advert as its close button does, but not while its video plays.
     */
    @Override
    public void onBackPressed() {
        if (mChromeClient != null && !mChromeClient.isVideoPlaying()) {
            mChromeClient.close();
        }
    }
}
