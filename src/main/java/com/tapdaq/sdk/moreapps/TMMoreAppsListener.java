package com.tapdaq.sdk.moreapps;

import com.tapdaq.sdk.listeners.TMAdListener;

/**
 * Hears the More Apps screen's load, display, close and failures; every callback is empty, so a
 * subclass overrides only the ones it needs.
 */
public class TMMoreAppsListener extends TMAdListener {
}
