/*
 * Holds the debug log lines and shows each one with the platform's one-line list row.
 */
package com.tapdaq.sdk.debug;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The log lines of the debug screen, one text row each.
 */
public class TMDebugAdapater extends ArrayAdapter<String> {

    public TMDebugAdapater(Context context, List<String> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    /**
     * A copy of the lines in list order.
     */
    public List<String> getItems() {
        // Read through getCount and getItem, so the copy follows the adapter's current order. That
        // order is newest first when the lines come from TMDebuggerAdListener.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            items.add(getItem(i));
        }
        return items;
    }
}
