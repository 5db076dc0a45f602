package com.tapdaq.sdk.common;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.tapdaq.sdk.helpers.TLog;

import java.io.IOException;

/**
 * Plays a video on a surface that fills the fragment's view. Playback starts by itself once the
 * player is prepared; the prepared listener, if any, is told after that.
 */
public class TMVideoFragment extends Fragment {

    private MediaPlayer mPlayer;
    private SurfaceHolder mHolder;
    private MediaPlayer.OnPreparedListener mPreparedListener;

    public TMVideoFragment() {
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mPreparedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView surface = new SurfaceView(getActivity());
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mHolder = holder;
                if (mPlayer != null) {
                    mPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                mHolder = null;
                if (mPlayer != null) {
                    mPlayer.setDisplay(null);
                }
            }
        });
        return surface;
    }

    /**
     * Starts loading the video at the URL, in place of any video this fragment played before, and
     * returns its player at once.
     */
    public MediaPlayer playVideo(String url) {
        release();
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
                if (mPreparedListener != null) {
                    mPreparedListener.onPrepared(mediaPlayer);
                }
            }
        });
        try {
            mPlayer.setDataSource(url);
            if (mHolder != null) {
                mPlayer.setDisplay(mHolder);
            }
            mPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            TLog.error(e);
        }
        return mPlayer;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
