/*
 * Holds one ad network's credentials: an app id and key, a version id, and an id plus a placement
 * id for each of four ad formats. Only the publisher flag has a setter, which returns this so
 * calls can chain. The string fields have no setter in this class, and each getter returns its
 * field as stored.
 */
package com.tapdaq.sdk.model.launch;

public class TMNetworkCredentials
{
    /**
     * Starts false until setOwner is called.
     */
    private boolean is_publisher;
    private String version_id;

    /**
     * Like every string field here, this stays null unless it is assigned from outside this class,
     * and its getter then returns null.
     */
    private String app_id;
    private String app_key;

    private String banner_id;
    private String banner_placement_id;

    private String interstitial_id;
    private String interstitial_placement_id;

    private String video_interstitial_id;
    private String video_interstitial_placement_id;

    private String rewarded_video_id;
    private String rewarded_video_placement_id;

    /**
     * Returns the same instance, so the call can be chained straight after construction.
     */
    public TMNetworkCredentials setOwner( boolean is_publisher )
    {
        this.is_publisher = is_publisher;
        return this;
    }

    public boolean isPublisher()
    {
        return is_publisher;
    }

    public String getVersion_id()
    {
        return version_id;
    }

    public String getApp_id()
    {
        return app_id;
    }

    public String getApp_key()
    {
        return app_key;
    }

    public String getBanner_id()
    {
        return banner_id;
    }

    public String getBanner_placement_id()
    {
        return banner_placement_id;
    }

    public String getInterstitial_id()
    {
        return interstitial_id;
    }

    public String getInterstitial_placement_id()
    {
        return interstitial_placement_id;
    }
    /**
     * Reads the video_interstitial_ fields; the getter names leave out "interstitial".
     */
    public String getVideo_id()
    {
        return video_interstitial_id;
    }

    public String getVideo_placement_id()
    {
        return video_interstitial_placement_id;
    }

    public String getRewarded_video_id()
    {
        return rewarded_video_id;
    }

    public String getRewarded_video_placement_id()
    {
        return rewarded_video_placement_id;
    }
}
