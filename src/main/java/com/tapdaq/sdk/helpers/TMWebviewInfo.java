/*
 * Reads the WebView provider's version code from WebView.getCurrentWebViewPackage.
 */
package com.tapdaq.sdk.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

/**
 * The device's WebView implementation.
 */
public class TMWebviewInfo {

    /**
     * The version code of the WebView package in use; 0 when none is known.
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info != null ? info.versionCode : 0;
    }
}
