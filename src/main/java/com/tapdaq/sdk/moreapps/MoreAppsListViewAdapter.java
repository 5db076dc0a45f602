/*
 * Supplies native ads to an Android list, one MoreAppsItemView per row. A row is reused when the
 * view passed in is already a MoreAppsItemView, and every getView call fills it again from the ad
 * and the config. The button text and colours switch between the installed style from the config
 * and the ad's own call-to-action style. A tap on the button calls the ad's triggerClick.
 */
package com.tapdaq.sdk.moreapps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tapdaq.sdk.TMNativeAd;

import java.util.ArrayList;
import java.util.List;

public class MoreAppsListViewAdapter extends BaseAdapter {

    private TMMoreAppsConfig mConfig;
    /**
     * setItems copies the given list into this one, so later changes to the caller's list do not
     * show here.
     */
    private List<TMNativeAd> mAds = new ArrayList<>();

    public MoreAppsListViewAdapter() {
        mConfig = new TMMoreAppsConfig();
    }

    public MoreAppsListViewAdapter(TMMoreAppsConfig config) {
        mConfig = config;
    }

    public void addItem(TMNativeAd ad)
    {
        mAds.add(ad);
        notifyDataSetChanged();
    }

    public void setItems(List<TMNativeAd> ads)
    {
        mAds.clear();
        mAds.addAll(ads);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAds.size();
    }

    @Override
    public Object getItem(int i) {

        // An index at or past the end returns null instead of throwing; getView then shows an
        // empty title.
        if (mAds.size() > i) {
            return mAds.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TMNativeAd ad = (TMNativeAd) getItem(i);

        MoreAppsItemView v;

        // A recycled view of any other type is replaced rather than cast.
        if (view == null || !(view instanceof MoreAppsItemView)) {
            v = new MoreAppsItemView(viewGroup.getContext());
        } else {
            v = (MoreAppsItemView) view;
        }

        if (ad != null) {
            v.setTitle(ad.getAppName());
            v.setTitleTextColor(mConfig.getAppNameColor());
            v.setImage(ad.getImage(viewGroup.getContext()));
            // A new listener on each bind keeps a reused row from clicking the ad it showed
            // before.
            v.setClickListener(new OnClickItem(ad));

            // Installed or not
            if (ad.isInstalled(viewGroup.getContext()) || ad.hasValidCustomUrl(viewGroup.getContext())) {
                v.setButtonText(mConfig.getInstalledButtonText());
                v.setButtonColor(mConfig.getInstalledAppButtonColor());
                v.setButtonTextColor(mConfig.getInstalledAppButtonTextColor());
            } else {
                v.setButtonText(ad.getCallToActionText());
                v.setButtonColor(mConfig.getAppButtonColor());
                v.setButtonTextColor(mConfig.getAppButtonTextColor());
            }
        } else {
            // Only the title is cleared; a reused row keeps its previous image, button and click
            // listener.
            v.setTitle("");
        }

        return v;
    }

    private class OnClickItem implements View.OnClickListener {

        private TMNativeAd mAd;

        OnClickItem(TMNativeAd ad) {
            mAd = ad;
        }

        @Override
        public void onClick(View v) {
            mAd.triggerClick(v.getContext());
        }
    }
}
