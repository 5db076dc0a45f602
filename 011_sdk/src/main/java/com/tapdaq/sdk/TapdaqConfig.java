/*
 * Holds the ad SDK's settings: cache size, an ID-blocking flag, frequency capping, supported
 * creative types, a test-advert switch and a list of tagged placements. The constructor loads each
 * persisted setting from Storage and falls back to a default. The fluent with* methods update a
 * field and write it back, so a later instance loads it again; only the test-advert switch stays
 * in memory. A placement tagged "default" is rebuilt whenever the supported types change so that
 * it keeps in step with them. getSupportedTypesWithTags flattens all placements into one string
 * per creative type.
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

public class TapdaqConfig
{
    private List supportedCreativeTypes;
    private Integer maxNumberOfCachedAdverts;
    private Boolean isBlockingIDFA;
    private StorageBase storage;
    private int frequencyCap;
    private int frequencyCapDurationInDays;
    private int defaultFrequencyPreference = 2;
    private List placements;

    @SuppressWarnings("unchecked")
    public TapdaqConfig(Context context)
    {
        // Storage is created first because every setting below is read from it, and the with*
        // methods later write to this same instance.
        storage = new Storage(context);

        // Each setting follows one pattern: a stored value wins, otherwise a default applies (2
        // cached adverts, no ID blocking, a cap of 0 over 1 day).
        if (storage.contains(TapdaqSharedPreferencesKeys.MAX_NUMBER_OF_CACHED_ADVERTS))
        {
            maxNumberOfCachedAdverts = storage.getInt(TapdaqSharedPreferencesKeys.MAX_NUMBER_OF_CACHED_ADVERTS);
        }
        else
        {
            maxNumberOfCachedAdverts = 2;
        }

        if (storage.contains(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS))
        {
            isBlockingIDFA = storage.getBoolean(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS);
        }
        else
        {
            isBlockingIDFA = false;
        }

        if (storage.contains(TapdaqSharedPreferencesKeys.FREQUENCY_CAP))
        {
            frequencyCap = storage.getInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP);
        }
        else
        {
            frequencyCap = 0;
        }

        if (storage.contains(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS))
        {
            frequencyCapDurationInDays = storage.getInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS);
        }
        else
        {
            frequencyCapDurationInDays = 1;
        }

        if (storage.contains(TapdaqSharedPreferencesKeys.SUPPORTED_CREATIVE_TYPES))
        {
            // The stored string is the ";"-joined form written by joinCreativeTypes. Arrays.asList
            // returns a fixed-size list, so this list is replaced as a whole and never added to.
            supportedCreativeTypes = Arrays.asList(parseCreativeTypes(storage.getString(TapdaqSharedPreferencesKeys.SUPPORTED_CREATIVE_TYPES)));
        }
        else
        {
            // If our creative types preference has not been set, lets have default set up
            // to make sure we are supporting interstitials
            supportedCreativeTypes = Arrays.asList(
                    new CreativeType[]{CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE});

        }

        // The test-advert switch is never persisted, so every new instance starts with it off.
        testAdverts = false;
        placements = new ArrayList<TapdaqPlacement>();

        // The default placement is built after the creative types are settled so that it covers
        // exactly those types; it becomes the first entry in placements.
        TapdaqPlacement defaultTapdaqPlacement = TapdaqPlacement.createPlacement(supportedCreativeTypes, "default");
        registerPlacement(defaultTapdaqPlacement);
    }

    public List getSupportedCreativeTypes()
    {
        return supportedCreativeTypes;
    }

    public Integer getMaxNumberOfCachedAdverts()
    {
        return maxNumberOfCachedAdverts;
    }

    public int getFrequencyCap()
    {
        return frequencyCap;
    }

    public int getFrequencyCapDurationInDays()
    {
        return frequencyCapDurationInDays;
    }

    public int getDefaultFrequencyPreference()
    {
        return defaultFrequencyPreference;
    }

    public Boolean testAdvertsEnabled()
    {
        return testAdverts;
    }

    /**
     * Set only in memory, by the constructor and by withTestAdvertsEnabled; the constructor always
     * assigns it before returning.
     */
    private Boolean testAdverts;

    /**
     * Replaces the type list, persists it, then swaps the default placement. The old default must
     * be removed first, or registerPlacement would reject the new one as a duplicate tag.
     */
    public TapdaqConfig withCreativeTypesSupport(CreativeType... supportedCreativeTypes)
    {
        this.supportedCreativeTypes = Arrays.asList(supportedCreativeTypes);
        storage.putString(TapdaqSharedPreferencesKeys.SUPPORTED_CREATIVE_TYPES, joinCreativeTypes(this.supportedCreativeTypes));

        //updating default placement when setting creative types
        removePlacement("default");
        TapdaqPlacement defaultTapdaqPlacement = TapdaqPlacement.createPlacement(this.supportedCreativeTypes, "default");
        registerPlacement(defaultTapdaqPlacement);
        
        return this;
    }

    /**
     * Registers each given placement and collects the union of their ad types in first-seen order;
     * for example, [A,B] and [B,C] give [A,B,C]. That union then becomes both the default
     * placement and the persisted supported types. A placement rejected for a duplicate tag still
     * adds its types to the union. A given placement tagged "default" is always rejected, because
     * the old default is still registered at that point. Passing no placements leaves an empty
     * type list.
     */
    @SuppressWarnings("unchecked")
    public TapdaqConfig withPlacementTagSupport(TapdaqPlacement... supportedPlacementTags)
    {
        List<CreativeType> combinedCT = new ArrayList<>();

        for (TapdaqPlacement tapdaqPlacement : supportedPlacementTags)
        {
            registerPlacement(tapdaqPlacement);
            for(CreativeType creativeType : (List<CreativeType>) tapdaqPlacement.getAdTypes())
            {
                if(!combinedCT.contains(creativeType))
                {
                    combinedCT.add(creativeType);
                }
            }
        }
        //updating default placement which is a superset of all creative types
        removePlacement("default");
        TapdaqPlacement defaultTapdaqPlacement = TapdaqPlacement.createPlacement(combinedCT, "default");
        registerPlacement(defaultTapdaqPlacement);

        //updating supportedCreativeTypes
        this.supportedCreativeTypes = combinedCT;
        storage.putString(TapdaqSharedPreferencesKeys.SUPPORTED_CREATIVE_TYPES, joinCreativeTypes(this.supportedCreativeTypes));

        return this;
    }

    /**
     * The value is stored as given, and a later constructor loads it instead of the default of 2.
     */
    public TapdaqConfig withMaxNumberOfCachedAdverts(int maxNumberOfCachedAdverts)
    {
        this.maxNumberOfCachedAdverts = maxNumberOfCachedAdverts;
        storage.putInt(TapdaqSharedPreferencesKeys.MAX_NUMBER_OF_CACHED_ADVERTS, maxNumberOfCachedAdverts);
        return this;
    }

    public TapdaqConfig withIDFABlocking(boolean isBlockingIDFAs)
    {
        isBlockingIDFA = isBlockingIDFAs;
        storage.putBoolean(TapdaqSharedPreferencesKeys.IS_BLOCKING_IDFAS, isBlockingIDFAs);
        return this;
    }

    /**
     * Both values are written; the duration goes through its getter, which returns the
     * capDurationInDays just assigned.
     */
    public TapdaqConfig withFrequencyCapping(int frequencyCap, int capDurationInDays)
    {
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = capDurationInDays;
        storage.putInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP, frequencyCap);
        storage.putInt(TapdaqSharedPreferencesKeys.FREQUENCY_CAP_DURATION_IN_DAYS, getFrequencyCapDurationInDays());
        return this;
    }

    public TapdaqConfig withTestAdvertsEnabled(boolean enabled)
    {
        this.testAdverts = enabled;
        return this;
    }

    /**
     * Checks against the current list: the one from the last withCreativeTypesSupport or
     * withPlacementTagSupport call, or else the loaded or default types.
     */
    boolean supportsCreativeType(CreativeType creativeType)
    {
        return supportedCreativeTypes.contains(creativeType);
    }

    /**
     * Tags are compared ignoring case, so "Menu" and "menu" collide. A clash logs a warning,
     * leaves the list unchanged and returns false.
     */
    public boolean registerPlacement(TapdaqPlacement placement)
    {
        for (Object existingPlacement: placements)
        {
            String tagCurrent = ((TapdaqPlacement) existingPlacement).getTag();
            if (tagCurrent.equalsIgnoreCase(placement.getTag()) )
            {
                TLog.warning(String.format(Locale.getDefault(),
                        "Tag already exists - %s", tagCurrent));
                return false;
            }
        }

        placements.add(placement);
        return true;
    }

    /**
     * Removes at most the first case-insensitive match. The break right after remove keeps the
     * for-each from touching the modified list's iterator again.
     */
    private void removePlacement(String placementTag)
    {
        for (Object placement : placements)
        {
            if(((TapdaqPlacement) placement).getTag().equalsIgnoreCase(placementTag))
            {
                placements.remove(placement);
                break;
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by callers affect this config.
     */
    public List getRegisteredPlacements()
    {
        return placements;
    }

    /**
     * Groups tags by creative type. The first placement seen with a type writes "<JSON
     * form>:<tag>", and each later one appends ";<tag>". For example, default [X] followed by
     * "menu" [X] yields one entry, "<X JSON>:default;menu". Tags keep placement order, but the
     * returned list follows HashMap order, which is unspecified.
     */
    public List getSupportedTypesWithTags(Context context)
    {
        HashMap<String,String> supportedTypesDict = new HashMap<>();

        for (Object placement : placements)
        {
                String placementTag = ((TapdaqPlacement) placement).getTag();
                for (Object item : ((TapdaqPlacement) placement).getAdTypes())
                {
                    if(supportedTypesDict.containsKey(((CreativeType) item).name()))
                    {
                        String oldValue = supportedTypesDict.get(((CreativeType) item).name());
                        String newValue = oldValue.concat(String.format(";%s", placementTag));
                        supportedTypesDict.put(((CreativeType) item).name() , newValue);
                    }
                    else {
                        String newValue = String.format("%s:%s", ((CreativeType) item).toStringForJSON(context), placementTag);
                        supportedTypesDict.put(((CreativeType) item).name(), newValue);
                    }
            }
        }
        return new ArrayList<>(supportedTypesDict.values());
    }

    /**
     * Appends each element's string form followed by the delimiter, then deletes the last ";", so
     * [A, B] becomes "A;B". An empty list yields "" and skips the deletion.
     */
    private String joinCreativeTypes(List list)
    {
        StringBuilder stringBuilder = new StringBuilder();
        for (Object creativeType : list)
        {
            stringBuilder.append(creativeType).append(TapdaqSharedPreferencesKeys.SUPPORTED_ENUM_DELIMITER);
        }
        if (stringBuilder.length() != 0)
        {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(";"));
        }
        return stringBuilder.toString();
    }

    /**
     * Reverses joinCreativeTypes: it splits on the delimiter and maps each piece through
     * CreativeType.toEnum into an array of the same length.
     */
    private CreativeType[] parseCreativeTypes(String creativeTypesAsString)
    {
        String[] creativeTypesArray = creativeTypesAsString.split(TapdaqSharedPreferencesKeys.SUPPORTED_ENUM_DELIMITER);
        CreativeType[] typesArray = new CreativeType[creativeTypesArray.length];
        for(int i = 0; i < creativeTypesArray.length; i++)
            typesArray[i] = CreativeType.toEnum(creativeTypesArray[i]);
        return typesArray;
    }
}
