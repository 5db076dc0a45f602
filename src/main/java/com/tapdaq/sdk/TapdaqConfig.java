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

	private List<TapdaqPlacement> validPlacementTags;

	private StorageBase mStorage;

	// 2.x settings (keys in TapdaqSharedPreferencesKeys)
	private Boolean isBlockingIDFA;
	private int frequencyCap;
	private int frequencyCapDurationInDays;
	private int defaultFrequencyPreference = 2;
	private Boolean testAdverts;

	/**
	 * TapdaqConfig constructor
	 */
	public TapdaqConfig(Context context) {

		mStorage = new Storage(context);

		// The stored plugin version is cleared on every construction, so it is kept only if
		// setPluginVersion is called again after this instance is created.
		mStorage.remove("PLUGIN_VERSION");

		if (mStorage.contains("MAX_NUMBER_OF_CACHED_ADVERTS")) {
			maxNumberOfCachedAdverts = mStorage.getInt("MAX_NUMBER_OF_CACHED_ADVERTS");
		} else {
			maxNumberOfCachedAdverts = 2;
		}

		if(mStorage.contains("SUPPORTED_CREATIVE_TYPES")) {
			// The stored value is a ";"-joined list. Empty segments leave null entries in the
			// array, and Arrays.asList gives a fixed-size list that cannot be added to.
			supportedCreativeTypes = Arrays.asList(transformCreativeTypes(mStorage.getString("SUPPORTED_CREATIVE_TYPES")));
		} else {
			// Default
			supportedCreativeTypes = Arrays.asList(CreativeType.INTERSTITIAL_PORTRAIT,
					CreativeType.INTERSTITIAL_LANDSCAPE);
		}

		validPlacementTags = new ArrayList<>();

		registerPlacement(TapdaqPlacement.createPlacement(supportedCreativeTypes, "default"));

		isBlockingIDFA = mStorage.contains(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS) && mStorage.getBoolean(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS);
		frequencyCap = mStorage.contains(TapdaqSharedPreferencesKeys.FREQUENCY_CAP) ? mStorage.getInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP) : 0;
		frequencyCapDurationInDays = mStorage.contains(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS) ? mStorage.getInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS) : 1;
		// Test adverts are never persisted, so every new config starts with them off.
		testAdverts = false;
	}

	public int getFrequencyCap() {
		return frequencyCap;
	}

	public int getFrequencyCapDurationInDays() {
		return frequencyCapDurationInDays;
	}

	public int getDefaultFrequencyPreference() {
		return defaultFrequencyPreference;
	}

	public Boolean testAdvertsEnabled() {
		return testAdverts;
	}

	/**
	 * Set Plugin Version
	 * @param version version
	 */
	public void setPluginVersion (String version) {
		mStorage.putString("PLUGIN_VERSION", version);
	}

	/**
	 * Get Creative Types
	 * @return creative type list
	 */
	public List<CreativeType> getSupportedCreativeTypes() {
		return supportedCreativeTypes;
	}

	/**
	 * Get Max number of adverts
	 * @return number of adverts
	 */
	public Integer getMaxNumberOfCachedAdverts() {
		return maxNumberOfCachedAdverts;
	}

	// Fluent API

	/**
	 * Set supported creative types
	 * @param supportedCreativeTypes creative types
	 * @return config class
	 */
	public TapdaqConfig withCreativeTypesSupport(CreativeType... supportedCreativeTypes) {

		// This is a fixed-size view of the varargs array, so later adds or removes on it will
		// throw.
		this.supportedCreativeTypes = Arrays.asList(supportedCreativeTypes);

		// An empty list is not stored, so the previously saved types still apply on the next
		// construction.
		if(!this.supportedCreativeTypes.isEmpty()) {
			mStorage.putString("SUPPORTED_CREATIVE_TYPES", getStringForSharedPreferences(this.supportedCreativeTypes));
		}

		// The default placement must be removed first, because registerPlacement rejects a tag
		// that already exists.
		unregisterPlacement("default");
		registerPlacement(TapdaqPlacement.createPlacement(this.supportedCreativeTypes, "default"));

		return this;
	}

	/**
	 * Attach placement tags with creative types
	 * @param supportedPlacementTags placement tag which reference creative types
	 * @return config
	 */
	public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... supportedPlacementTags) {

		List<CreativeType> allTypes = new ArrayList<>();

		for (TapdaqPlacement placement : supportedPlacementTags) {
			// A caller placement tagged "default" is rejected here, but its types still count
			// towards the rebuilt default below.
			registerPlacement(placement);

			// Add all creative types defined to a list
			for (CreativeType type : placement.getAdTypes()) {
				// This collects each type once, in the order it is first seen.
				if (!allTypes.contains(type)) {
					allTypes.add(type);
				}
			}
		}

		unregisterPlacement("default");
		registerPlacement(TapdaqPlacement.createPlacement(allTypes, "default"));

		supportedCreativeTypes = allTypes;

		if(!supportedCreativeTypes.isEmpty()) {
			mStorage.putString("SUPPORTED_CREATIVE_TYPES", getStringForSharedPreferences(supportedCreativeTypes));
		}

		return this;
	}

	/**
	 * Set max number of adverts on device at any one time
	 * @param maxNumberOfCachedAdverts number of adverts allowed
	 * @return config
	 */
	public TapdaqConfig withMaxNumberOfCachedAdverts(int maxNumberOfCachedAdverts) {
		this.maxNumberOfCachedAdverts = maxNumberOfCachedAdverts;
		// The constructor reads this back, so the value outlives this instance.
		mStorage.putInt("MAX_NUMBER_OF_CACHED_ADVERTS", maxNumberOfCachedAdverts);
		return this;
	}

	public TapdaqConfig withIDFABlocking(boolean isBlockingIDFAs) {
		isBlockingIDFA = isBlockingIDFAs;
		mStorage.putBoolean(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS, isBlockingIDFAs);
		return this;
	}

	public TapdaqConfig withFrequencyCapping(int frequencyCap, int capDurationInDays) {
		this.frequencyCap = frequencyCap;
		this.frequencyCapDurationInDays = capDurationInDays;
		mStorage.putInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP, frequencyCap);
		mStorage.putInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS, getFrequencyCapDurationInDays());
		return this;
	}

	public TapdaqConfig withTestAdvertsEnabled(boolean enabled) {
		this.testAdverts = enabled;
		return this;
	}

	// Internal usage

	/**
	 * Check if type is supported
	 * @param creativeType type to check
	 * @return true or false
	 */
	public boolean supportsCreativeType(CreativeType creativeType) {
		return supportedCreativeTypes.contains(creativeType);
	}

	/**
	 * This only replaces the list. Nothing is persisted and the default placement is not rebuilt.
	 */
	TapdaqConfig withCreativeTypesSupport(List<CreativeType> supportedCreativeTypes) {
		this.supportedCreativeTypes = supportedCreativeTypes;
		return this;
	}

	/**
	 * Reduce cache amount
	 */
	private void reduceCacheNumberIfTooBig(){
		// Types × cache must not exceed 23. For example, 3 types with 10 cached steps down to 7,
		// since 3 × 7 = 21.
		while (supportedCreativeTypes.size() * maxNumberOfCachedAdverts > 23){
			--maxNumberOfCachedAdverts;
		}
	}

	/**
	 * Register Tag with types
	 * @param placement tag to add to config
	 * @return true if successfully added
	 */
	public boolean registerPlacement(TapdaqPlacement placement) {
		for (TapdaqPlacement p : validPlacementTags) {
			// Tags match case-insensitively, so "Default" collides with "default".
			if (p.getTag().equalsIgnoreCase(placement.getTag())) {
				TLog.warning(String.format(Locale.getDefault(),
						"Tag already exists - %s", p.getTag()));
				return false;
			}
		}

		validPlacementTags.add(placement);

		return true;
	}

	/**
	 * Unregister Tag with types
	 * @param tag tag to remove from list
	 */
	private void unregisterPlacement(String tag) {
		for (TapdaqPlacement placement : validPlacementTags) {
			if (placement.getTag().equalsIgnoreCase(tag)) {
				// Returning right after the remove avoids a ConcurrentModificationException from
				// the iterator.
				validPlacementTags.remove(placement);
				return;
			}
		}
	}

	/**
	 * Get all registered placements in a list
	 * @return placement list
	 */
	public List<TapdaqPlacement> getRegisteredPlacements() {
		// This returns the live list, not a copy.
		return validPlacementTags;
	}

	/**
	 * Get list of all supported types formatted to include user defined placement tag
	 * @return formatted type list
	 */
	public List<String> getSupportedTypesWithTags(Context context) {
		HashMap<String, String> supported = new HashMap<>();

		for(TapdaqPlacement p : validPlacementTags) {
			String tag = p.getTag();
			for (CreativeType type : p.getAdTypes()) {
				String creative;

				// Entries are keyed by type name and built as "json:tag1;tag2". HashMap gives no
				// fixed order for the result.
				if (supported.containsKey(type.name())) {
					creative = supported.get(type.name());
					creative = creative.concat(String.format(";%s", tag));
					supported.put(type.name(), creative);
				} else {
					creative = String.format("%s:%s", type.toStringForJSON(context), tag);
					supported.put(type.name(), creative);
				}
			}
		}

		return new ArrayList<>(supported.values());
	}

	private String getStringForSharedPreferences(List<?> enums) {
		StringBuilder stringBuilder = new StringBuilder();
		for (Object enumValue : enums) {
			stringBuilder.append(enumValue);
			stringBuilder.append(";");
		}

		if (stringBuilder.length() != 0)
		{
			// This drops the trailing separator, so [A, B] becomes "A;B".
			stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(";"));
		}

		return stringBuilder.toString();
	}

	private CreativeType[] transformCreativeTypes(String supportedCreativeTypes) {
		String[] creativeTypesAsStrings = supportedCreativeTypes.split(";");

		CreativeType[] creativeTypes = new CreativeType[creativeTypesAsStrings.length];

		for(int i=0; i<creativeTypesAsStrings.length; i++) {
			if(creativeTypesAsStrings[i] != null && creativeTypesAsStrings[i].length() > 0) {
				creativeTypes[i] =  CreativeType.toEnum(creativeTypesAsStrings[i]);
			}
		}

		return creativeTypes;
	}
}
