/*
 * Shows the 4.x mediation an app would write. onCreate makes a TMBannerAdView the content view and
 * registers ExampleAdapter with the mediation service before initialising, so the adapter is in
 * place when initialisation runs. didInitialise then starts four loads. The interstitial, the
 * video and the rewarded video each show themselves from their own didLoad, so every show follows
 * a successful load of the same "default" placement. The banner loads into the view held in the
 * banner field. Listener prints every callback with the ad's name, and OwnAdsExampleActivity
 * reuses it.
 */
package com.tapdaq.example;

import android.app.Activity;
import android.os.Bundle;

import com.tapdaq.sdk.TMBannerAdView;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.common.TMAdError;
import com.tapdaq.sdk.common.TMBannerAdSizes;
import com.tapdaq.sdk.listeners.TMAdListener;
import com.tapdaq.sdk.listeners.TMInitListener;

/**
 * The example app's 4.x screen: onCreate registers the app's adapter and initialises the
 * mediation; once initialised it loads an interstitial, a video, a rewarded video and a banner,
 * and shows each ad when it has loaded.
 */
public class MediationExampleActivity extends Activity {

    /**
     * Package-visible so ExampleApp can search it for the banner's text view.
     */
    TMBannerAdView banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        banner = new TMBannerAdView(this);
        setContentView(banner);
        Tapdaq.getInstance().getMediationService().registerAdapter(this, new ExampleAdapter(this));
        Tapdaq.getInstance().initialize(this, ExampleActivity.APP_ID, ExampleActivity.CLIENT_KEY, new TMInitListener() {
            @Override
            public void didInitialise() {
                ExampleActivity.print("mediation: didInitialise");
                loadAll();
            }

            @Override
            public void didFailToInitialise(TMAdError error) {
                // On failure nothing is loaded, so this screen shows no ad.
                ExampleActivity.print("mediation: didFailToInitialise " + error.getErrorMessage());
            }
        });
    }

    private void loadAll() {
        // Captured because inside the anonymous listeners "this" is the listener. That listener is
        // also passed to the show call, so one object prints both the load and the display events.
        final Activity activity = this;
        Tapdaq.getInstance().loadInterstitial(this, "default", new Listener("interstitial") {
            @Override
            public void didLoad() {
                super.didLoad();
                Tapdaq.getInstance().showInterstitial(activity, "default", this);
            }
        });
        Tapdaq.getInstance().loadVideo(this, "default", new Listener("video") {
            @Override
            public void didLoad() {
                super.didLoad();
                Tapdaq.getInstance().showVideo(activity, "default", this);
            }
        });
        Tapdaq.getInstance().loadRewardedVideo(this, "default", new Listener("rewarded video") {
            @Override
            public void didLoad() {
                super.didLoad();
                Tapdaq.getInstance().showRewardedVideo(activity, "default", this);
            }
        });
        // The banner needs no show call: it loads straight into the view, and the same Listener
        // class prints its events.
        banner.load(this, TMBannerAdSizes.STANDARD, new Listener("banner"));
    }

    /** Prints each callback of one ad. */
    static class Listener extends TMAdListener {
        private final String ad;

        Listener(String ad) {
            this.ad = ad;
        }

        @Override
        public void didLoad() {
            ExampleActivity.print(ad + ": didLoad");
        }

        @Override
        public void didFailToLoad(TMAdError error) {
            ExampleActivity.print(ad + ": didFailToLoad " + error.getErrorMessage());
        }

        @Override
        public void willDisplay() {
            ExampleActivity.print(ad + ": willDisplay");
        }

        @Override
        public void didDisplay() {
            ExampleActivity.print(ad + ": didDisplay");
        }

        @Override
        public void didClick() {
            ExampleActivity.print(ad + ": didClick");
        }

        @Override
        public void didClose() {
            ExampleActivity.print(ad + ": didClose");
        }

        @Override
        public void didComplete() {
            ExampleActivity.print(ad + ": didComplete");
        }

        /**
         * location is not printed, and amount is printed before reward.
         */
        @Override
        public void didVerify(String location, String reward, Double amount) {
            ExampleActivity.print(ad + ": didVerify " + amount + " " + reward);
        }
    }
}
