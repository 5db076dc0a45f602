/*
 * Shows the 2.x integration an app would write. onCreate builds a configuration with one placement
 * tag, "menu", that takes a portrait interstitial and a medium square native ad, then initialises
 * the SDK with that configuration and a callback object. The availability callbacks set
 * interstitialReady and nativeReady, and ExampleApp polls these before it calls
 * onShowInterstitialClicked and onShowNativeClicked. Both buttons therefore rely on initialisation
 * having reported availability first. Every event goes to standard output through print, with one
 * prefix, so the whole run reads as one log.
 */
package com.tapdaq.example;

import android.app.Activity;
import android.os.Bundle;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqCallbacks;
import com.tapdaq.sdk.TapdaqConfig;
import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.ads.nativead.NativeAd;
import com.tapdaq.sdk.ads.nativead.NativeAspectRatio;
import com.tapdaq.sdk.ads.nativead.NativeSize;

import java.util.Arrays;

/**
 * The example app's screen: it does what an embedding app does. onCreate configures and
 * initialises the SDK; its "buttons" show an interstitial and a native ad.
 */
public class ExampleActivity extends Activity {

    static final String APP_ID = "demo-app";
    static final String CLIENT_KEY = "demo-key";

    /**
     * Set by the availability callbacks and never reset here; ExampleApp waits for both to be true
     * before it presses either button.
     */
    boolean interstitialReady;
    boolean nativeReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The configuration is built first because initialize takes it as its last argument; the
        // placement lets the "menu" tag serve both creative types listed.
        TapdaqConfig config = Tapdaq.tapdaq().initializeWithConfiguration(this)
                .withPlacementTagSupport(TapdaqPlacement.createPlacement(
                        Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.SQUARE_MEDIUM), "menu"));
        Tapdaq.tapdaq().initialize(this, APP_ID, CLIENT_KEY, new TapdaqCallbacks() {
            @Override
            public void hasPortraitInterstitialAvailable() {
                print("callback: hasPortraitInterstitialAvailable");
                interstitialReady = true;
            }

            @Override
            public void hasAdsAvailable(NativeAspectRatio aspectRatio, NativeSize size) {
                print("callback: hasAdsAvailable " + aspectRatio + " " + size);
                nativeReady = true;
            }

            @Override
            public void willDisplayInterstitial() {
                print("callback: willDisplayInterstitial");
            }

            @Override
            public void didDisplayInterstitial() {
                print("callback: didDisplayInterstitial");
            }

            @Override
            public void didClickInterstitial() {
                print("callback: didClickInterstitial");
            }

            @Override
            public void didCloseInterstitial() {
                print("callback: didCloseInterstitial");
            }

            @Override
            public void didFailToDisplayInterstitial() {
                print("callback: didFailToDisplayInterstitial");
            }
        }, config);
    }

    void onShowInterstitialClicked() {
        Tapdaq.tapdaq().displayInterstitial(this);
    }

    NativeAd onShowNativeClicked() {
        // Asks for a square, medium native ad, the same format as the SQUARE_MEDIUM creative of
        // the "menu" placement; a null result means none was available, and only "none" is
        // printed.
        NativeAd ad = Tapdaq.tapdaq().fetchNativeAd(this, NativeAspectRatio.SQUARE, NativeSize.MEDIUM);
        if (ad != null) {
            print("native ad: " + ad.getAppName() + " by " + ad.getDeveloperName() + ", \"" + ad.getDescription()
                    + "\", button \"" + ad.getButtonText() + "\", image " + ad.getImage().getWidth() + "x"
                    + ad.getImage().getHeight() + ", icon " + (ad.getIconImage() != null));
            // Display is reported before the click, so the click follows an impression; ExampleApp
            // then reads back any activity this click started.
            ad.triggerDisplay(this);
            ad.triggerClick(this);
        } else {
            print("native ad: none");
        }
        return ad;
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
