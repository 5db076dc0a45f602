/*
 * Runs a self-repeating poll on the main looper for a subclass's video screen.
 * setupMediaPlayerMonitor starts it, the Runnable reposts itself after each update, and onComplete
 * or onDestroy removes it. All three share mMonitorHandler and mMonitor, so removing that one
 * Runnable ends the loop.
 */
package com.tapdaq.sdk.common;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Base of the networks' video screens. The subclass sets mPlayer from TMVideoFragment.playVideo and
 * gives it mMediaCompletionListener, which calls onComplete. Once the media is prepared,
 * setupMediaPlayerMonitor calls updateMediaPlayerUI every MONITOR_INTERVAL ms until completion or
 * the screen's end.
 */
public class TMVideoActivity extends TMActivity {

    /**
     * 250 ms gives about four UI updates a second.
     */
    private static final long MONITOR_INTERVAL = 250;

    protected MediaPlayer mPlayer;

    private final Handler mMonitorHandler = new Handler(Looper.getMainLooper());

    private final Runnable mMonitor = new Runnable() {
        @Override
        public void run() {
            updateMediaPlayerUI();
            // Reposting after each update keeps the loop alive; it ends only when removeCallbacks
            // drops the pending post.
            mMonitorHandler.postDelayed(this, MONITOR_INTERVAL);
        }
    };

    protected MediaPlayer.OnCompletionListener mMediaCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            onComplete();
        }
    };

    /**
     * The video played to its end. Stops the monitor.
     */
    protected void onComplete() {
        // A subclass that overrides this must call super, or the loop keeps running after the
        // video ends.
        mMonitorHandler.removeCallbacks(mMonitor);
    }

    protected void setupMediaPlayerMonitor() {
        // Removing first keeps a second call from starting a second loop. Using post rather than
        // postDelayed makes the first update run at once.
        mMonitorHandler.removeCallbacks(mMonitor);
        mMonitorHandler.post(mMonitor);
    }

    /**
     * Called by the monitor while the video plays. Does nothing here.
     */
    protected void updateMediaPlayerUI() {
    }

    @Override
    protected void onDestroy() {
        // Removed before super so that no pending post runs on a destroyed screen.
        mMonitorHandler.removeCallbacks(mMonitor);
        super.onDestroy();
    }
}
