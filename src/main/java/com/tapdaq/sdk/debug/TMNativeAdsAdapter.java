/*
 * Lists creative types and, per row, whether a native advert is ready. The constructor filters the
 * types once through nativeTypes. getView then finds each row's placement with getPlacement and
 * asks Tapdaq.getInstance().isNativeAdvertReady on every bind, so the status is as fresh as the
 * last redraw. One shared click listener serves every button.
 */
package com.tapdaq.sdk.debug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.ads.TapdaqPlacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The native creative types of the debug screen: one row per supported native type, a button
 * labelled with the type's toString() that carries the click listener, and the placement used for
 * the type with whether its advert is ready. Interstitial types are left out.
 */
public class TMNativeAdsAdapter extends ArrayAdapter<CreativeType> {

    private final List<TapdaqPlacement> mPlacements;
    private final View.OnClickListener mListener;

    public TMNativeAdsAdapter(Context context, List<CreativeType> types, List<TapdaqPlacement> placements, View.OnClickListener listener) {
        // Resource 0 is never inflated, because getView builds every row in code.
        super(context, 0, nativeTypes(types));
        mPlacements = placements;
        mListener = listener;
    }

    private static List<CreativeType> nativeTypes(List<CreativeType> types) {
        List<CreativeType> nativeTypes = new ArrayList<>();
        for (CreativeType type : types) {
            // Nulls are skipped, and contains keeps only the first of equal types in the given
            // order. Types for which isForAdType(1) is true are dropped too.
            if (type != null && !type.isForAdType(1) && !nativeTypes.contains(type)) {
                nativeTypes.add(type);
            }
        }
        return nativeTypes;
    }

    /**
     * The first registered placement that lists the type (named by its toString()), else "default".
     */
    public String getPlacement(String type) {
        // Placements and their types are searched in list order, so when two placements list the
        // type, the earlier tag wins. The case of the name is ignored.
        for (TapdaqPlacement placement : mPlacements) {
            for (CreativeType creativeType : placement.getAdTypes()) {
                if (creativeType != null && creativeType.toString().equalsIgnoreCase(type)) {
                    return placement.getTag();
                }
            }
        }
        return "default";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        // The adapter has one view type, so only rows built below come back as convertView and the
        // cast holds.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button button = new Button(context);
            // The listener is attached once per new row; a recycled row keeps it, and only its
            // texts change below.
            button.setOnClickListener(mListener);
            row.addView(button);
            row.addView(new TextView(context));
        }

        CreativeType type = getItem(position);
        String placement = getPlacement(type.toString());
        // Runs on every bind, so scrolling or notifyDataSetChanged refreshes the status. For
        // example, placement "default" with no ready advert shows "default: Not loaded".
        boolean ready = Tapdaq.getInstance().isNativeAdvertReady(context, type, placement);
        ((Button) row.getChildAt(0)).setText(type.toString());
        ((TextView) row.getChildAt(1)).setText(String.format(Locale.ENGLISH, "%s: %s", placement, ready ? "Ready" : "Not loaded"));
        return row;
    }
}
