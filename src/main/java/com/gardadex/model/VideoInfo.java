package com.gardadex.model;

import java.io.Serializable;

/**
 * One video of a page. Serializable so it can travel as the "vinfo" intent extra and fragment
 * argument.
 */
public class VideoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String videoId;

    private String title;

    private String description;

    /**
     * The publish time exactly as the API sends it (RFC 3339, for example
     * 2014-05-01T12:30:00.000Z). ISO8601.toLongTime turns it into epoch milliseconds.
     */
    private String publishTime;

    private String logoUrl;

    /**
     * Display form such as "01:02:05" or "02:05". Stays null until the durations request fills it;
     * the grid hides the duration while it is null.
     */
    private String duration;

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    /**
     * The watch page of this video, as shared to Facebook.
     */
    public String getVideoUrl() {
        return "http://www.youtube.com/watch?v=" + videoId;
    }

}
