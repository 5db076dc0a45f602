/*
 * Holds one ad request. The three public constructors differ only in which optional part is set:
 * none, the mediated options, or the creative type. The other parts stay null. All fields are
 * final, so a request never changes after it is built.
 */
package com.tapdaq.sdk.adnetworks;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.listeners.TMAdListener;

/**
 * One request to an adapter: the ad type (TMAdType number), the placement tag, the listener, and
 * for own native ads the creative type, for mediated native ads the options.
 */
public class TDAdRequest {

    private final int mAdType;
    private final CreativeType mCreativeType;
    private final String mTag;
    private final TDMediatedNativeAdOptions mOptions;
    private final TMAdListener mListener;

    public TDAdRequest(String sharedId, int adType, String tag, TMAdListener listener) {
        this(adType, null, tag, null, listener);
    }

    public TDAdRequest(String sharedId, int adType, String tag, TDMediatedNativeAdOptions options, TMAdListener listener) {
        this(adType, null, tag, options, listener);
    }

    public TDAdRequest(String sharedId, int adType, CreativeType creativeType, String tag, TMAdListener listener) {
        this(adType, creativeType, tag, null, listener);
    }

    /**
     * Every public constructor delegates here, and at most one of creativeType and options is
     * non-null.
     */
    private TDAdRequest(int adType, CreativeType creativeType, String tag, TDMediatedNativeAdOptions options, TMAdListener listener) {
        mAdType = adType;
        mCreativeType = creativeType;
        mTag = tag;
        mOptions = options;
        mListener = listener;
    }

    public int getAdType() {
        return mAdType;
    }

    public CreativeType getCreativeType() {
        // Null unless the CreativeType constructor built this request.
        return mCreativeType;
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Null but for mediated native requests.
     */
    public TDMediatedNativeAdOptions getOptions() {
        return mOptions;
    }

    public TMAdListener getListener() {
        return mListener;
    }
}
