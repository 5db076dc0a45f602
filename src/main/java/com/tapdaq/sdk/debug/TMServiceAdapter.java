/*
 * Binds TMAdapter objects to two-line rows built in code. A new row is laid out once and then
 * reused. Each bind rewrites its name and status from getName and isInitialised, so the status
 * follows the last redraw.
 */
package com.tapdaq.sdk.debug;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapdaq.sdk.common.TMAdapter;

import java.util.List;

/**
 * The networks of the debug screen: one row per adapter with its name and whether it is
 * initialised. The row itself carries the click listener, so the listener can ask the list for the
 * row's position.
 */
public class TMServiceAdapter extends ArrayAdapter<TMAdapter> {

    private final View.OnClickListener mListener;

    public TMServiceAdapter(Context context, List<TMAdapter> adapters, View.OnClickListener listener) {
        super(context, 0, adapters);
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            // 12 dp in pixels: at density 2.0 this is 24 px on each side.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            TextView name = new TextView(context);
            // setTextSize(float) is in sp, so the name follows the user's font scale.
            name.setTextSize(18);
            row.addView(name);
            row.addView(new TextView(context));
            // Set once, when the row is created; recycled rows keep it.
            row.setOnClickListener(mListener);
        }

        TMAdapter adapter = getItem(position);
        ((TextView) row.getChildAt(0)).setText(adapter.getName());
        ((TextView) row.getChildAt(1)).setText(adapter.isInitialised(context) ? "Initialised" : "Not Initialised");
        return row;
    }
}
