/*
 * Bridges the ad page's JavaScript to native code: the page sends JSON through prompt(),
 * onJsPrompt parses eventType and eventArgs, and handleEvent records video progress or triggers
 * click, completion and close handling. Those handlers broadcast CB_EVENTS intents carrying an
 * action and the advert as JSON, which CBService turns into listener events. The last reported
 * current and total durations decide whether completion also broadcasts onVerify and whether a
 * rewarded close counts as declined. close finishes the hosting activity.
 */
package com.tapdaq.sdk.adnetworks.chartboost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.tapdaq.sdk.adnetworks.chartboost.model.ad.CBAdvert;
import com.tapdaq.sdk.helpers.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CBWebChromeClient extends WebChromeClient
{
    private Activity mActivity;
    private CBAdvert mAd;
    /**
     * Set once the page reports a replay and never cleared, so completion then skips reward
     * verification.
     */
    private boolean mReplay = false;
    /**
     * Last eventArgs objects for current and total duration, each read through its "duration" key.
     */
    private JSONObject mCurrentVideoDuration;
    private JSONObject mTotalVideoDuraction;
    private boolean mVideoPlaying = false;

    public CBWebChromeClient(Activity activity, CBAdvert ad)
    {
        this.mActivity = activity;
        this.mAd = ad;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        TLog.debug("Chartboost Webview:" + consoleMessage.message() + " -- From line "+ consoleMessage.lineNumber() + " of "+ consoleMessage.sourceId());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onHideCustomView()
    {
        super.onHideCustomView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        super.onShowCustomView(view, callback);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
        TLog.debug("Message: " + message + " Value: " + defaultValue + " Url: " + url);

        try
        {
            // The prompt message must be a JSON object with a string eventType and an object
            // eventArgs; a missing key throws and cancels the prompt.
            JSONObject prompt = new JSONObject(message);
            String eventType = prompt.getString("eventType");
            JSONObject eventArgs = prompt.getJSONObject("eventArgs");
            String response = handleEvent(eventArgs, eventType);
            // The string passed to confirm becomes the return value of the page's prompt call.
            result.confirm(response);
        }
        catch(JSONException ex)
        {
            // On malformed JSON the prompt is cancelled, so the page's prompt call returns.
            TLog.debug("Exception caught parsing the function name from js to native");
            result.cancel();
        }

        // Returning true marks the prompt as handled, so the WebView shows no dialog.
        return true;
    }

    /**
     * Unhandled or ignored event types still get the same success string back.
     */
    private String handleEvent(JSONObject message,String event)
    {
        TLog.debug("Javascript Event: " + event + " Message: "+ message.toString());

        if(event.equals("currentVideoDuration"))
        {
            mCurrentVideoDuration = message;
        }
        else if(event.equals("openUrl"))
        {

        }
        else if(event.equals("videoCompleted"))
        {
            mVideoPlaying = false;
            // The playing flag is cleared before completion handling broadcasts.
            videoComplete();
        }
        else if(event.equals("videoPlaying")) //Video playing starts at the beginning
        {
            mVideoPlaying = true;
        }
        else if(event.equals("show")) //Advert viewed
        {

        }
        else if(event.equals("click"))  //Advert clicked
        {
            click();
        }
        else if(event.equals("close")) //OnClose
        {
            close();
        }
        else if(event.equals("debug"))
        {

        }
        else if(event.equals("error"))
        {

        }
        else if(event.equals("videoPaused"))
        {
        }
        else if(event.equals("videoReplayed"))
        {
            mReplay = true;
        }
        else if(event.equals("totalVideoDuration"))
        {
            mTotalVideoDuraction = message;
        }
        else if(event.equals("warning"))
        {

        }
        else if(event.equals("tracking"))
        {

        }

        return "Native function successfully called.";
    }

    public boolean isVideoPlaying()
    {
        return mVideoPlaying;
    }

    private void videoComplete()
    {
        // Stays 0 when no current-duration event has arrived or it lacks "duration".
        double playback_time = 0;

        if(mCurrentVideoDuration != null && mCurrentVideoDuration.has("duration"))
        {
            try
            {
                playback_time = mCurrentVideoDuration.getDouble("duration");
            }
            catch(Exception e)
            {
                TLog.error(e);
            }
        }

        Intent intent = new Intent(CBService.CB_EVENTS);
        intent.putExtra("action", "didComplete");
        intent.putExtra("type", mAd.media_type);
        intent.putExtra("value", new Gson().toJson(mAd));
        intent.putExtra("playback_time", playback_time);
        // The total time falls back to 0 when no total-duration event arrived.
        intent.putExtra("total_time", mTotalVideoDuraction != null ? mTotalVideoDuraction.optDouble("duration", 0) : 0.0);

        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

        // Verification runs after the didComplete broadcast, so any onVerify follows it.
        verify();
    }

    private void click()
    {
        if(mAd != null && mAd.link != null)
        {
            String link = mAd.link;

            // Only market links are opened natively, followed by close; any other link just
            // produces the onClick broadcast below.
            if(link.contains("market://"))
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                // Checks that some installed app can handle the link before starting it.
                if (i.resolveActivity(mActivity.getPackageManager()) != null)
                {
                    mActivity.startActivity(i);
                    close();
                }
                else
                {
                    TLog.error("Cannot open link: " + link);
                }
            }
        }

        // After a market link opens, this onClick is sent after close's broadcast, so the receiver
        // sees the close first.
        Intent intent = new Intent(CBService.CB_EVENTS);
        intent.putExtra("action", "onClick");
        intent.putExtra("type", mAd.media_type);
        intent.putExtra("value", new Gson().toJson(mAd));

        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    private void verify()
    {
        if(mReplay == false) //Check if the user has watched the video fully
        {
            double currentDuration = 0;
            double totalDuration = 0;

            // A missing duration object throws, is logged, and leaves the remaining value at 0.
            try
            {
                currentDuration = mCurrentVideoDuration.getDouble("duration");
                totalDuration = mTotalVideoDuraction.getDouble("duration");
            }
            catch(Exception e)
            {
                TLog.error(e);
            }

            // The reward needs a non-zero last position within a second of the total, e.g. 29.9
            // of 30.0; 28.5 of 30.0 earns nothing.
            if(mAd.isRewarded())
            {
                //Check if watched ad fully and rewarded is allowed
                if( totalDuration - currentDuration < 1 && currentDuration != 0 )
                {
                    Intent intent = new Intent(CBService.CB_EVENTS);
                    intent.putExtra("action", "onVerify");
                    intent.putExtra("type", mAd.media_type);
                    intent.putExtra("value", new Gson().toJson(mAd));

                    LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                }
            }
        }
    }

    public void close()
    {
        Intent intent = new Intent(CBService.CB_EVENTS);

        // A rewarded ad closed before any current-duration report sends onUserDeclined; once
        // progress has been reported it sends onClose.
        if(mAd.isRewarded())
        {
            if(mCurrentVideoDuration == null)
            {
                intent.putExtra("action", "onUserDeclined");
            }
            else
            {
                intent.putExtra("action", "onClose");
            }
        }
        else
        {
            intent.putExtra("action", "onClose");
        }

        intent.putExtra("type", mAd.media_type);
        intent.putExtra("value", new Gson().toJson(mAd));

        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

        // The activity is finished only after the close event has been broadcast.
        mActivity.finish();
    }
}
