/*
 * An immutable title and body pair, set once in the constructor.
 */
package com.tapdaq.sdk.adnetworks;

/**
 * A native ad that a network served through its adapter (TMAdListener.didLoad(TDMediatedNativeAd));
 * NativeAdTemplateLayout shows it.
 */
public class TDMediatedNativeAd {

    private final String mTitle;
    private final String mBody;

    public TDMediatedNativeAd(String title, String body) {
        mTitle = title;
        mBody = body;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }
}
