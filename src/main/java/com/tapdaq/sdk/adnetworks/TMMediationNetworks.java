/*
 * Maps a network id to its name by array position, so the array order is the id scheme.
 */
package com.tapdaq.sdk.adnetworks;

/**
 * The mediated networks by id: the id an adapter's getID returns gives the name under which
 * TMServiceManager counts it while it initialises.
 */
public class TMMediationNetworks {

    /**
     * The index is the id. Inserting or reordering a name changes the name every later id maps to.
     */
    private static final String[] NAMES = {"AdMob", "Facebook", "Chartboost", "AdColony", "AppLovin", "UnityAds", "Vungle"};

    /**
     * Null for an unknown id.
     */
    public static String getName(int id) {
        // Out-of-range ids give null, not an exception. For example, 2 gives the third name, while
        // 7 and -1 give null.
        return id >= 0 && id < NAMES.length ? NAMES[id] : null;
    }

    /**
     * Ids run from 0 to this count - 1.
     */
    public static int getTotalNetworks() {
        return NAMES.length;
    }
}
