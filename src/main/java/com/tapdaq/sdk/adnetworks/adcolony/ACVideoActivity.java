/*
 * Plays an ad video decoded from JSON in a landscape-only screen, with a close button that fades
 * in, an optional engagement button and a countdown circle laid over it. It reports progress as
 * local broadcasts on ACService.AC_EVENTS. onCreate requests landscape and returns early while in
 * portrait, otherwise it builds the view tree, decodes the ad into mData and wires the buttons;
 * onStart starts playback only in landscape. Once the player is prepared, the base class monitor
 * drives updateMediaPlayerUI, which updates the countdown and fires quartile events once each.
 * Closing, engaging or finishing sends a final event, ends this screen and may open ACWebActivity
 * for a companion ad.
 */
package com.tapdaq.sdk.adnetworks.adcolony;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACAsset;
import com.tapdaq.sdk.adnetworks.adcolony.model.ACSession;
import com.tapdaq.sdk.adnetworks.adcolony.model.response.ACAd;
import com.tapdaq.sdk.adnetworks.adcolony.ui.Circle;
import com.tapdaq.sdk.adnetworks.adcolony.ui.CircleAnimation;
import com.tapdaq.sdk.common.TMVideoActivity;
import com.tapdaq.sdk.common.TMVideoFragment;
import com.tapdaq.sdk.helpers.TLog;
import com.tapdaq.sdk.helpers.TMDevice;
import com.tapdaq.sdk.helpers.Utils;

import java.util.Locale;

public class ACVideoActivity extends TMVideoActivity {
    /**
     * Tag under which createLayout adds the video fragment and by which play finds it again; both
     * must use the same value.
     */
    private static String AC_VIDEO_FRAGMENT_TAG = "AC_VIDEO_FRAGMENT_TAG";

    /**
     * Ad decoded from the AD_INFO extra; it is re-serialized with Gson as the value of every
     * broadcast this screen sends.
     */
    private ACAd mData;
    private TextView mTimeLbl;
    private Button mEngageBtn;
    private ImageButton mCloseBtn;
    private Circle mProgressCircle;
    private RelativeLayout mProgressLayout;

    /**
     * Copied from the REPLAY extra and forwarded in every broadcast and to the web activity.
     */
    private boolean mReplay;
    /**
     * Milestone flags so each quartile event is broadcast at most once per activity instance.
     */
    private boolean mFirstQuartile;
    private boolean mHalf;
    private boolean mThirdQuartile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // In portrait this returns before any view exists, so onStart must not call play in that
        // orientation.
        if(TMDevice.isDevicePortrait(this) == Configuration.ORIENTATION_PORTRAIT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            return;
        }

        View layout = createLayout();
        setContentView(layout);

        this.mReplay = getIntent().getBooleanExtra("REPLAY", false);
        String json = getIntent().getExtras().getString("AD_INFO");
        // A null result ends the screen before any field of mData is read.
        this.mData = new Gson().fromJson(json, ACAd.class);
        if (this.mData == null)
        {
            finish();
            return;
        }

        if(this.mData.video.skip_video.enabled)
        {
            requestImage(this.mData.video.skip_video.image_normal, this.mCloseBtn);
            // Delay is in seconds and becomes the fade duration in milliseconds, e.g. 5 gives a
            // 5000 ms fade-in.
            float delay = this.mData.video.skip_video.delay;
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration((int) (delay * 1000));
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The button is shown at once but ignores taps until the fade ends, so the
                    // skip delay is enforced by the animation.
                    mCloseBtn.setVisibility(View.VISIBLE);
                    mCloseBtn.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mCloseBtn.setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mCloseBtn.startAnimation(fadeIn);
        }
        else
        {
            mCloseBtn.setVisibility(View.GONE);
        }

        if(this.mData.video.in_video_engagement.enabled)
        {
            // Falls back to "Learn More" when the label is null or empty.
            this.mEngageBtn.setText(this.mData.video.in_video_engagement.label != null && !this.mData.video.in_video_engagement.label.isEmpty() ? this.mData.video.in_video_engagement.label : "Learn More");
        }
        else
        {
            this.mEngageBtn.setVisibility(View.GONE);
        }

        mCloseBtn.setOnClickListener(new OnClickCloseListener());
        mEngageBtn.setOnClickListener(new OnClickEngageListener());

        if(this.mData != null)
        {
            sendListenerEvent(ACService.AC_EVENTS, "onShow", "VIDEO", this.mData, null);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Plays only in landscape, matching the early return in onCreate that skipped building the
        // views in portrait.
        if(TMDevice.isDevicePortrait(this) == Configuration.ORIENTATION_LANDSCAPE)
        {
            play();
        }
    }

    @Override
    protected void sendAssetRequested(String iURL, long iFileSize)
    {
        ACAsset asset = new ACAsset(iURL, true, 1, "wifi", 0.0, 1.0, iFileSize);

        Intent i = new Intent(ACService.AC_EVENTS);

        i.putExtra("action", "request");
        i.putExtra("type", "ASSET");
        i.putExtra("value", new Gson().toJson(asset));
        i.putExtra("session_time", ACSession.getSessionTime(getApplicationContext()));

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    /**
     * Sends onClose with the ad and replay flag, then ends the screen without opening the web
     * activity.
     */
    private class OnClickCloseListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Intent i = new Intent(ACService.AC_EVENTS);

            i.putExtra("action", "onClose");
            i.putExtra("type", "VIDEO");
            i.putExtra("value", new Gson().toJson(mData));
            i.putExtra("session_time", ACSession.getSessionTime(getApplicationContext()));
            i.putExtra("replay", mReplay);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

            finish();
        }
    }

    private class OnClickEngageListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            // Stops playback first so audio does not continue while the engagement screen opens.
            if(mPlayer != null && mPlayer.isPlaying())
            {
                mPlayer.stop();
            }

            Intent i = new Intent(ACService.AC_EVENTS);

            i.putExtra("action", "didEngagement");
            i.putExtra("type", "VIDEO");
            i.putExtra("value", new Gson().toJson(mData));
            i.putExtra("session_time", ACSession.getSessionTime(getApplicationContext()));
            i.putExtra("replay", mReplay);

            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

            finish();
            // Opens the web activity in engagement mode, which only happens when the ad has a
            // companion ad.
            ShowWebActivity(true);
        }
    };

    /**
     * Builds the root layout: a video fragment container, the close button top right, the
     * engagement button bottom right and a progress circle with a centered time label bottom left.
     * Sizes are multiplied by the device scale.
     */
    private View createLayout()
    {
        float scale = TMDevice.getDeviceScaleAsFloat(this);

        RelativeLayout layout = new RelativeLayout(this);
        // The generated id lets the fragment transaction target this layout as its container.
        layout.setId(Utils.generateViewId());

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TMVideoFragment mediaFragment = new TMVideoFragment();
        fragmentTransaction.add(layout.getId(), mediaFragment, AC_VIDEO_FRAGMENT_TAG);
        // The commit runs asynchronously, so the fragment view may still be null when play runs;
        // play checks for that.
        fragmentTransaction.commit();

        this.mCloseBtn = new ImageButton(this);
        this.mCloseBtn.setBackgroundColor(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(this.mCloseBtn, params);

        this.mEngageBtn = new Button(this);
        this.mEngageBtn.setBackgroundColor(Color.WHITE);
        this.mEngageBtn.setMinHeight((int)(5 * scale));
        this.mEngageBtn.setTextSize(20f);
        // setAllCaps is only called above the ICE_CREAM_SANDWICH API level.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            this.mEngageBtn.setAllCaps(false);
        }
        // Black text at 0xb2 alpha, about 70 percent opaque.
        this.mEngageBtn.setTextColor(Color.argb(0xb2, 0x00, 0x00, 0x00));
        this.mEngageBtn.setPadding((int)(4 * scale), (int)(4 * scale), (int)(4 * scale), (int)(4 * scale));
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, (int)(10 * scale), (int)(10 * scale));
        layout.addView(this.mEngageBtn, params);

        this.mProgressLayout = new RelativeLayout(this);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.mProgressLayout.setPadding((int)(10 * scale), (int)(10 * scale), (int)(10 * scale), (int)(10 * scale));
        layout.addView(this.mProgressLayout, params);

        this.mProgressCircle = new Circle(this);
        params = new RelativeLayout.LayoutParams((int)(40 * scale), (int)(40 * scale));
        this.mProgressLayout.addView(this.mProgressCircle, params);

        this.mTimeLbl = new TextView(this);
        this.mTimeLbl.setTextSize(14f);
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.mProgressLayout.addView(this.mTimeLbl, params);


        return layout;
    }

    private void ShowWebActivity(boolean isEngagement)
    {
        Intent i = new Intent(this, ACWebActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Nothing is started when there is no companion ad, so completion or engagement then just
        // closes the ad.
        if(this.mData != null && this.mData.companion_ad != null)
        {
            i.putExtra("AD_INFO", this.mData.toString());
            i.putExtra("REPLAY", this.mReplay);
            i.putExtra("ENGAGEMENT", isEngagement);
            startActivity(i);
        }
    }

    private void play()
    {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment vFragment = fragmentManager.findFragmentByTag(AC_VIDEO_FRAGMENT_TAG);
        RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        vParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // Playback needs the fragment created in createLayout, decoded ad data and a video URL;
        // otherwise nothing plays and no progress is sent.
        if (vFragment instanceof TMVideoFragment && this.mData != null && this.mData.video.url != null)
        {
            if (vFragment.getView() != null)
            {
                vFragment.getView().setLayoutParams(vParams);
            }

            ((TMVideoFragment) vFragment).setOnPreparedListener(new OnMediaPreparedListener());
            this.mPlayer = ((TMVideoFragment) vFragment).playVideo(this.mData.video.url);
            this.mPlayer.setOnCompletionListener(mMediaCompletionListener);
            // Stage 0 marks the start of playback; stages 1 to 3 come from updateMediaPlayerUI and
            // stage 4 from onComplete.
            onVideoProgress(0);
            // The fragment's view sits in the same layout, so the overlays are raised to stay
            // above the video.
            this.mCloseBtn.bringToFront();
            this.mEngageBtn.bringToFront();
            this.mProgressLayout.bringToFront();
        }
    }

    /**
     * Starts the circle animation only if none is attached, so repeated UI updates do not restart
     * it. The duration passed is the whole video length, started at the first update rather than
     * synced to the current position.
     */
    private void animateCircle(int duration)
    {
        if(mProgressCircle.getAnimation() == null)
        {
            CircleAnimation anim = new CircleAnimation(mProgressCircle, 0);
            anim.setDuration(duration);
            mProgressCircle.startAnimation(anim);
        }
    }

    @Override
    protected void updateMediaPlayerUI()
    {
        try
        {
            if (mPlayer != null && mPlayer.isPlaying())
            {
                int duration = mPlayer.getDuration();
                int current = mPlayer.getCurrentPosition();

                // Integer division truncates both values, e.g. duration 29900 ms and position 1500
                // ms give 29 - 1 = 28 seconds shown.
                int total = duration / 1000;
                int time = current / 1000;

                int timeLeft = total - time;
                this.mTimeLbl.setText(String.format(Locale.getDefault(), "%d", timeLeft));

                // The else-if chain fires at most one milestone per update. For a 20000 ms video
                // at 5500 ms, stage 1 fires because 5500 > 5000. If an update first arrives past
                // the halfway point, stage 1 fires then and stage 2 on the next update.
                if (!mFirstQuartile && current > .25 * duration)
                {
                    onVideoProgress(1);
                    mFirstQuartile = true;
                }
                else if (!mHalf && current > .5 * duration)
                {
                    onVideoProgress(2);
                    mHalf = true;
                }
                else if (!mThirdQuartile && current > .75 * duration)
                {
                    onVideoProgress(3);
                    mThirdQuartile = true;
                }

                animateCircle(duration);
            }
        }
        catch (IllegalStateException e)
        {
            TLog.error(e);
        }
    }

    /**
     * Broadcasts a numbered video_progress stage together with the ad, session time and replay
     * flag.
     */
    private void onVideoProgress(int progress)
    {
        Intent i = new Intent(ACService.AC_EVENTS);
        i.putExtra("action", "video_progress");
        i.putExtra("progress", progress);
        i.putExtra("type", "VIDEO");
        i.putExtra("value", new Gson().toJson(mData));
        i.putExtra("session_time", ACSession.getSessionTime(this));
        i.putExtra("replay", mReplay);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
    }

    @Override
    protected void onComplete()
    {
        // Stage 4 and didComplete are sent before closing, then the web activity opens in
        // non-engagement mode when there is a companion ad.
        super.onComplete();
        onVideoProgress(4);
        sendListenerEvent(ACService.AC_EVENTS, "didComplete", "VIDEO", this.mData, null);
        // Finishing first still lets ShowWebActivity start the next screen, since it uses a
        // new-task intent.
        finish();
        ShowWebActivity(false);
    }

    private class OnMediaPreparedListener implements MediaPlayer.OnPreparedListener
    {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer)
        {
            // The UI monitor starts only once the player is prepared, so updateMediaPlayerUI never
            // queries a player before it has a duration.
            setupMediaPlayerMonitor();
        }
    }
}
