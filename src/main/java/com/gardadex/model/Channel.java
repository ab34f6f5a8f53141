/*
 * Serializable data holder for one channel, passed whole as an intent extra and mapped to a
 * database row by PersistManager. PersistManager writes and reads only the name, key, id, last
 * video timestamp, check flag, uploads playlist id and channel id. Logo URL, description, YouTube
 * URL and the count fields are not written there.
 */
package com.gardadex.model;

import java.io.Serializable;

public class Channel implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized instances still be read after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    private String logo_url;

    private String desCription;

    private String youtubeURL;

    private String channelKey;

    private String channelId;

    private String uploadsPlaylistId;

    /**
     * -1 means no timestamp has been recorded yet, which is the same value the upgrade step uses
     * as the column default.
     */
    private long lastVideoTs = -1;

    private long subsribers;
    private long videoViews;
    private long videosCount;
    /**
     * Stays -1 until insertChannel assigns the row id; updateChannel and deleteChannel select the
     * row by this value.
     */
    private int id = -1;
    /**
     * Persisted as 1 or 0 in the database.
     */
    private boolean isLatestVideosCheckOn = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public void setLogo_url(String logo_url) {
        this.logo_url = logo_url;
    }

    public String getDesCription() {
        return desCription;
    }

    public void setDesCription(String desCription) {
        this.desCription = desCription;
    }

    public long getSubsribers() {
        return subsribers;
    }

    public void setSubsribers(long subsribers) {
        this.subsribers = subsribers;
    }

    public long getVideoViews() {
        return videoViews;
    }

    public void setVideoViews(long videoViews) {
        this.videoViews = videoViews;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public long getVideosCount() {
        return videosCount;
    }

    public void setVideosCount(long videosCount) {
        this.videosCount = videosCount;
    }

    public String getYoutubeURL() {
        return youtubeURL;
    }

    public void setYoutubeURL(String youtubeURL) {
        this.youtubeURL = youtubeURL;
    }

    /**
     * Sent as the "channel" intent extra by CreateNotificationTask.
     */
    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getLastVideoTs() {
        return lastVideoTs;
    }

    public void setLastVideoTs(long lastVideoTs) {
        this.lastVideoTs = lastVideoTs;
    }

    public boolean isLatestVideosCheckOn() {
        return isLatestVideosCheckOn;
    }

    public void setLatestVideosCheckOn(boolean isLatestVideosCheckOn) {
        this.isLatestVideosCheckOn = isLatestVideosCheckOn;
    }

    public String getUploadsPlaylistId() {
        return uploadsPlaylistId;
    }

    public void setUploadsPlaylistId(String uploadsPlaylistId) {
        this.uploadsPlaylistId = uploadsPlaylistId;
    }

}
