/*
 * Holds the ad configuration: which creative types are supported, how many adverts may be cached,
 * and which placements are registered. Some settings are written to a shared storage singleton so
 * that a later construction can read them back. The constructor clears the per-session keys,
 * reloads the stored cache count and creative types, and registers a "default" placement that
 * covers the current types. The chainable with* methods return this, and both creative-type
 * setters rebuild the default placement so it follows the current type list.
 * getSupportedTypesWithTags turns the registered placements into one string per creative type,
 * listing the tags that use it.
 */
package com.tapdaq.sdk;

import android.content.Context;

import com.tapdaq.sdk.ads.TapdaqPlacement;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.storage.Storage;
import com.tapdaq.sdk.storage.StorageBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TapdaqConfig {

    private List<CreativeType> supportedCreativeTypes;
    private Integer maxNumberOfCachedAdverts;
    private StorageBase mStorage;

    private List<TapdaqPlacement> validPlacementTags;

    public TapdaqConfig(final Context context) {
        mStorage = Storage.getInstance(context);

        //Clear values stored by a previous session
        mStorage.remove("PLUGIN_VERSION");
        mStorage.remove("AUTO_RELOAD");
        mStorage.remove("ALLOW_SDKLESS");

        // A count saved by withMaxNumberOfCachedAdverts carries over to later constructions;
        // otherwise the default is 2.
        if (mStorage.contains("MAX_NUMBER_OF_CACHED_ADVERTS")) {
            maxNumberOfCachedAdverts = mStorage.getInt("MAX_NUMBER_OF_CACHED_ADVERTS");
        } else {
            maxNumberOfCachedAdverts = 2;
        }

        if (mStorage.contains("SUPPORTED_CREATIVE_TYPES")) {
            // The stored value is the semicolon-joined form written by
            // getStringForSharedPreferences, for example "X;Y", split back into enum values.
            supportedCreativeTypes = Arrays.asList(transformCreativeTypes(mStorage.getString("SUPPORTED_CREATIVE_TYPES")));
        } else {
            supportedCreativeTypes = Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE);
        }

        // The list must exist before registerPlacement runs, because that method scans it.
        validPlacementTags = new ArrayList<>();
        //Register the default placement
        registerPlacement(TapdaqPlacement.createPlacement(supportedCreativeTypes, "default"));
    }

    public void setPluginVersion(String version) {
        mStorage.putString("PLUGIN_VERSION", version);
    }

    public List<CreativeType> getSupportedCreativeTypes() {
        return supportedCreativeTypes;
    }

    public Integer getMaxNumberOfCachedAdverts() {
        return maxNumberOfCachedAdverts;
    }

    /**
     * An empty call is not persisted, so the previously stored types come back on the next
     * construction even though the in-memory list and the default placement become empty now.
     */
    public TapdaqConfig withCreativeTypesSupport(CreativeType... supportedCreativeTypes) {
        this.supportedCreativeTypes = Arrays.asList(supportedCreativeTypes);

        if (!this.supportedCreativeTypes.isEmpty()) {
            mStorage.putString("SUPPORTED_CREATIVE_TYPES", getStringForSharedPreferences(this.supportedCreativeTypes));
        }

        // Removal comes first because registerPlacement rejects any tag that already exists,
        // ignoring case, so the new default would otherwise be dropped.
        unregisterPlacement("default");
        registerPlacement(TapdaqPlacement.createPlacement(this.supportedCreativeTypes, "default"));
        return this;
    }

    /**
     * Registers the given placements and sets the supported creative types to all types used by them.
     * The default placement is replaced with one covering all these types.
     *
     * @param supportedPlacementTags The placements to register, each with its creative types.
     * @return this TapdaqConfig instance
     */
    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... supportedPlacementTags) {
        // Builds the union of types in first-seen order; placements with [A, B] and [B, C] give
        // [A, B, C].
        List<CreativeType> allTypes = new ArrayList<>();

        for (TapdaqPlacement placement : supportedPlacementTags) {
            // A placement whose tag is a duplicate is logged and not added, but its types still go
            // into the union.
            registerPlacement(placement);
            for (CreativeType type : placement.getAdTypes()) {
                if (!allTypes.contains(type)) {
                    allTypes.add(type);
                }
            }
        }

        unregisterPlacement("default");
        registerPlacement(TapdaqPlacement.createPlacement(allTypes, "default"));
        // Set the supported creatives
        this.supportedCreativeTypes = allTypes;

        // As in the varargs setter, an empty union is kept in memory but is not written to
        // storage.
        if (!this.supportedCreativeTypes.isEmpty()) {
            mStorage.putString("SUPPORTED_CREATIVE_TYPES", getStringForSharedPreferences(this.supportedCreativeTypes));
        }
        return this;
    }

    public TapdaqConfig withMaxNumberOfCachedAdverts(int maxNumberOfCachedAdverts) {
        this.maxNumberOfCachedAdverts = maxNumberOfCachedAdverts;
        // The constructor reads this stored value, so the limit survives into the next session.
        mStorage.putInt("MAX_NUMBER_OF_CACHED_ADVERTS", maxNumberOfCachedAdverts);
        return this;
    }

    public TapdaqConfig setAllowSDKless(boolean value) {
        mStorage.putBoolean("ALLOW_SDKLESS", value);
        return this;
    }

    public boolean shouldAllowSDKless() {
        return mStorage.getBoolean("ALLOW_SDKLESS");
    }

    public boolean supportsCreativeType(CreativeType creativeType) {
        return supportedCreativeTypes.contains(creativeType);
    }

    /**
     * Sets the supported creative types without storing them or updating the default placement.
     */
    TapdaqConfig withCreativeTypesSupport(List<CreativeType> supportedCreativeTypes) {
        // The list reference is kept as given, so later changes the caller makes to it show
        // through supportsCreativeType.
        this.supportedCreativeTypes = supportedCreativeTypes;
        return this;
    }

    private void reduceCacheNumberIfTooBig() {
        // Lowers the per-type cache count until the total fits; with 3 types and 10 adverts it
        // stops at 7, since 3 × 7 = 21 ≤ 23.
        while ((supportedCreativeTypes.size() * maxNumberOfCachedAdverts) > 23) {
            maxNumberOfCachedAdverts--;
        }
    }

    /**
     * Register a placement with the SDK. A placement whose tag matches an already
     * registered one (ignoring case) is not added.
     *
     * @param placement - the placement to register
     * @return whether the placement was added
     */
    public boolean registerPlacement(final TapdaqPlacement placement) {
        // The comparison ignores case, so an existing "Default" blocks a new "default".
        for (TapdaqPlacement p : validPlacementTags) {
            if (p.getTag().equalsIgnoreCase(placement.getTag())) {
                TLog.warning(String.format(Locale.getDefault(), "Tag already exists - %s", p.getTag()));
                return false;
            }
        }
        validPlacementTags.add(placement);
        return true;
    }

    /**
     * Unregister a placement tag, matching it ignoring case. Does nothing if there is
     * no tag with that name.
     *
     * @param tag the name of the tag to unregister
     */
    private void unregisterPlacement(String tag) {
        for (TapdaqPlacement placement : validPlacementTags) {
            if (placement.getTag().equalsIgnoreCase(tag)) {
                // Leaving the loop right after the removal avoids iterating on over a list that
                // has just been changed, which would throw ConcurrentModificationException.
                validPlacementTags.remove(placement);
                break;
            }
        }
    }

    public List<TapdaqPlacement> getRegisteredPlacements() {
        // Returns the live list rather than a copy, so callers see later registrations.
        return validPlacementTags;
    }

    public List<String> getSupportedTypesWithTags(final Context context) {
        // Keyed by enum name. The first placement seen for a type sets "json:tag", and each later
        // one appends ";tag". Placements "default" [A, B] and "menu" [A] give "a:default;menu" and
        // "b:default", where a and b are the toStringForJSON forms. The order of the result
        // follows the HashMap, not the order of registration.
        HashMap<String, String> supported = new HashMap<>();

        for (TapdaqPlacement p : validPlacementTags) {
            String tag = p.getTag();
            for (CreativeType type : p.getAdTypes()) {
                if (supported.containsKey(type.name())) {
                    String creative = supported.get(type.name());
                    creative = creative.concat(String.format(";%s", tag));
                    supported.put(type.name(), creative);
                } else {
                    String creative = String.format("%s:%s", type.toStringForJSON(context), tag);
                    supported.put(type.name(), creative);
                }
            }
        }

        return new ArrayList<>(supported.values());
    }

    public void setAutoReloadAds(boolean autoreload) {
        mStorage.putBoolean("AUTO_RELOAD", autoreload);
    }

    public boolean shouldAutoReloadAds() {
        return mStorage.getBoolean("AUTO_RELOAD");
    }

    private String getStringForSharedPreferences(List<?> enums) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object enumValue : enums) {
            stringBuilder.append(enumValue).append(";");
        }

        // Removes the trailing separator, so [X, Y] gives "X;Y" rather than "X;Y;". An empty list
        // gives an empty string.
        if (stringBuilder.length() != 0) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(";"));
        }

        return stringBuilder.toString();
    }

    private CreativeType[] transformCreativeTypes(String supportedCreativeTypes) {
        String[] creativeTypesAsStrings = supportedCreativeTypes.split(";");

        CreativeType[] creativeTypes = new CreativeType[creativeTypesAsStrings.length];

        for (int i = 0; i < creativeTypesAsStrings.length; i++) {
            if (creativeTypesAsStrings[i] != null && creativeTypesAsStrings[i].length() > 0) {
                // Each non-empty piece is mapped back through CreativeType.toEnum, which reverses
                // the joined enum strings written above.
                creativeTypes[i] = CreativeType.toEnum(creativeTypesAsStrings[i]);
            }
        }

        return creativeTypes;
    }
}
