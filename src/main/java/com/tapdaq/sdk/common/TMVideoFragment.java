/*
 * Owns at most one MediaPlayer at a time and shows it on the SurfaceView made in onCreateView.
 * playVideo swaps in a fresh player. The inner prepared callback attaches the surface, starts
 * playback and forwards to mPreparedListener. onDestroy releases whatever player is current.
 */
package com.tapdaq.sdk.common;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tapdaq.sdk.helpers.TLog;

import java.io.IOException;

/**
 * Plays one video on a surface in its view. playVideo starts the playback as soon as the media is
 * prepared, then tells the prepared listener, if one is set. The player is released with the
 * fragment.
 */
public class TMVideoFragment extends Fragment {

    private SurfaceView mSurface;
    private MediaPlayer mPlayer;
    private MediaPlayer.OnPreparedListener mPreparedListener;

    public TMVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSurface = new SurfaceView(getActivity());
        return mSurface;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    /**
     * Never null, so the caller can set its completion listener at once.
     */
    public MediaPlayer playVideo(String url) {
        if (mPlayer != null) {
            // A second call releases the old player first, so only one player plays.
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // If onCreateView hasn't run yet, playback starts with no display attached.
                if (mSurface != null) {
                    mediaPlayer.setDisplay(mSurface.getHolder());
                }
                mediaPlayer.start();
                // The listener is read when preparation ends, so a listener set after playVideo
                // but before that point still hears it.
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        try {
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            TLog.error(e);
        }
        return mPlayer;
    }

    @Override
    public void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            // Nulled so that a later playVideo doesn't release the same player again.
            mPlayer = null;
        }
        super.onDestroy();
    }
}
