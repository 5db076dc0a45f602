/*
 * Gathers the SDK's platform helpers: starting threads, running ad loading on the main thread,
 * looking up the advertising id, and persistence. Config, SDK params, user data and adverts go
 * through a SharedPrefsStorage created lazily and cached per helper, so the first Context passed
 * decides the storage used. Impression counters, frequency-cap expiry and the first-bootup marker
 * are read and written directly in the private "tapdaq" SharedPreferences file. Counters are
 * stored as integer keys "ImpressionCounter;<creativeId>".
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class TapdaqHelper {

    /**
     * Created by the first getStorage call; contexts passed later do not replace it.
     */
    private AdStorage storage;

    void startThread(Runnable job, int priority) {
        Thread thread = createThread(job);
        // Thread.setPriority throws IllegalArgumentException for values outside MIN_PRIORITY to
        // MAX_PRIORITY, before the thread is started.
        thread.setPriority(priority);
        thread.start();
    }

    boolean isReady(Context context) {
        return getStorage(context).isReady();
    }

    boolean validateInitParams(String applicationId, String clientKey, Context context) {
        // Short-circuits, so only the message for the first missing value is used.
        return Validator.isValid(applicationId, "ApplicationId is missing!")
                && Validator.isValid(clientKey, "ClientKey is missing!")
                && Validator.isValid(context, "Context is missing!");
    }

    void runOnUiSafely(Context context, AdLoadListener listener) {
        Runnable runnable = createRunnable(context, listener);

        // Runs inline when already on the main looper; otherwise it is posted to the main looper's
        // queue and runs later.
        if (isMainThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    public Map getAdvertMap(Context context) {
        return getStorage(context).getAdverts();
    }


    private Runnable createRunnable(Context context, AdLoadListener listener) {
        return new AdLoadRunnable(this, context, listener);
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    Thread createThread(Runnable job) {
        return new Thread(job);
    }

    AdLoader createAdLoader(Context context, AdLoadListener listener) {
        return new AdLoader(context, listener);
    }

    @Nullable
    public String getAdvertisingId(Context context) {
        try {
            // AdvertisingIdClient blocks and throws if called on the main thread. Catching
            // Throwable turns any failure into null, which makes SdkInitTask stop early.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.getId();
        } catch (Throwable throwable) {
            Log.e("TAPDAQ", "Something went wrong while getting advertisement id!", throwable);
            return null;
        }
    }

    TapdaqConfig getConfig(Context context) {
        return getStorage(context).getConfig();
    }

    SdkParams getSdkParams(Context context) {
        return getStorage(context).getSdkParams();
    }

    public ConcurrentHashMap getImpressionCounters(Context context) {
        SharedPreferences prefs = getPreferences(context);
        ConcurrentHashMap impressionCounters = new ConcurrentHashMap();

        Map<String,?> keys = prefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            // Matching uses contains, so any key containing the marker counts. A key
            // "ImpressionCounter;abc" splits on ';' into creative id "abc", which is mapped to its
            // stored Integer.
            if (entry.getKey().contains("ImpressionCounter")) {
                String[] keySplit = entry.getKey().split(";");
                impressionCounters.put(keySplit[1], (Integer) entry.getValue());
            }
        }

        return impressionCounters;
    }

    public void clearImpressionCounters(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // All matching keys are removed in one editor, and apply writes them to disk
        // asynchronously.
        for(String key: prefs.getAll().keySet()) {
            if (key.contains("ImpressionCounter")) {
                editor.remove(key);
            }
        }

        editor.apply();
    }

    public void saveImpressionCounter(String creativeID, int counterSize, Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // Same "ImpressionCounter;<id>" key shape that getImpressionCounters splits on ';'.
        editor.putInt("ImpressionCounter;" + creativeID, counterSize);
        editor.apply();
    }

    Date getFrequencyCapExpiration(Context context) {
        SharedPreferences prefs = getPreferences(context);

        Long currentFrequencyCapExpiration = prefs.getLong("frequencyCapExpiration", 0);
        Integer frequencyCapDurationInDays = prefs.getInt("frequencyCapDurationInDays", 0);
        Date frequencyCapExpiration;

        // With no stored expiry (0), it returns now plus the stored duration without saving it. A
        // missing duration counts as 0 days, i.e. now; 2 days adds 172,800,000 ms.
        if (currentFrequencyCapExpiration.longValue() == 0) {
            Date date = new Date();
            long frequencyCapDuration = daysToMillis(frequencyCapDurationInDays);
            date.setTime(date.getTime() + frequencyCapDuration);
            frequencyCapExpiration = date;
        } else {
            frequencyCapExpiration = new Date(currentFrequencyCapExpiration.longValue());
        }

        return frequencyCapExpiration;
    }

    public UserData getUserData(Context context) {
        return getStorage(context).getUserData();
    }

    /**
     * Starts a new cap window from now with the config's duration, e.g. 1 day adds 86,400,000 ms.
     * It updates the in-memory settings and persists the expiry under the key
     * getFrequencyCapExpiration reads.
     */
    void startFrequencyCap(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        int frequencyCapDurationInDays = Tapdaq.tapdaq().getConfig().getFrequencyCapDurationInDays();
        long frequencyCapDuration = daysToMillis(frequencyCapDurationInDays);

        Date date = new Date();
        date.setTime(date.getTime() + frequencyCapDuration);
        Tapdaq.tapdaq().getSettings().setFrequencyCapExpiration(date);

        editor.putLong("frequencyCapExpiration", date.getTime());

        editor.apply();
    }

    void setUserData(UserData data, Context context) {
        getStorage(context).setUserData(data);
    }

    void setSdkParams(SdkParams params, Context context) {
        getStorage(context).setSdkParams(params);
    }

    void setConfig(TapdaqConfig config, Context context) {
        getStorage(context).setConfig(config);
    }

    SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("tapdaq", android.content.Context.MODE_PRIVATE);
    }

    /**
     * TimeUnit conversion, e.g. 3 days gives 259,200,000 ms.
     */
    private long daysToMillis(int days) {
        return TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS);
    }

    /**
     * Euclid's algorithm: gcd(1920, 1080) steps through (1080, 840), (840, 240), (240, 120) and
     * (120, 0), giving 120.
     */
    int gcd(int screenHeight, int screenWidth) {
        if (screenWidth == 0) {
            return screenHeight;
        }
        return gcd(screenWidth, screenHeight % screenWidth);
    }

    boolean isFirstBootup(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // Only the key's presence matters, not its stored value: the first call finds no key,
        // writes it and returns true, and every later call returns false.
        boolean isFirstBootup = !prefs.contains("isFirstBootup");

        if (isFirstBootup) {
            prefs.edit().putBoolean("isFirstBootup", false).apply();
        }

        return isFirstBootup;
    }

    private AdStorage getStorage(Context context) {
        if (storage == null) {
            storage = new SharedPrefsStorage(context);
        }

        return storage;
    }
}
