/*
 * Typed get and put methods over string keys, plus a presence check, single removal and clearing;
 * what a getter returns for a missing key is left to the implementation.
 */
package com.tapdaq.sdk.storage;

/**
 * Key-value store of the SDK's settings.
 */
public interface StorageBase {
    boolean contains(String key);

    void remove(String key);

    void clear();

    void putBoolean(String key, boolean value);

    boolean getBoolean(String key);

    void putString(String key, String value);

    String getString(String key);

    void putInt(String key, int value);

    int getInt(String key);

    void putLong(String key, long value);

    long getLong(String key);
}
