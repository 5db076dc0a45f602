/*
 * Key-value persistence backed by a private SharedPreferences file chosen in the constructor:
 * TAPDAQ_TEST while Tapdaq.TESTING() is true, and TAPDAQ otherwise, which keeps test and live data
 * in separate files. Every write opens an editor, applies one change and commits synchronously.
 * Reads return fixed defaults when a key is absent.
 */
package com.tapdaq.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapdaq.sdk.Tapdaq;

import java.util.Map;

public class Storage implements StorageBase {

    private SharedPreferences preferences;

    public Storage (Context ctx) {
        if (Tapdaq.TESTING()) {
            preferences = ctx.getSharedPreferences("TAPDAQ_TEST", Context.MODE_PRIVATE);
        } else {
            preferences = ctx.getSharedPreferences("TAPDAQ", Context.MODE_PRIVATE);
        }
    }

    /**
     * A new Storage each call; all of them share the same preferences file.
     */
    public static Storage getInstance(Context ctx) {
        return new Storage(ctx);
    }

    @Override
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    @Override
    public void remove(String key) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        // commit blocks until the write is stored; its boolean success result is dropped here and
        // in every other writer.
        editor.commit();
    }

    @Override
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    @Override
    public boolean getBoolean(String key) {
        // Missing keys read as false here, null for strings and 0 for ints and longs, so a stored
        // default cannot be told apart from an absent key without calling contains.
        return preferences.getBoolean(key, false);
    }

    @Override
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    @Override
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    @Override
    public void putLong(String key, long value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    @Override
    public long getLong(String key) {
        return preferences.getLong(key, 0);
    }

    public Map getAll() {
        return preferences.getAll();
    }
}
