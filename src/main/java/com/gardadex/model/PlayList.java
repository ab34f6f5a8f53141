/*
 * Holds one playlist as plain fields with getters and setters and no logic of its own.
 * JsonParsingHelper.parsePlayLists fills one PlayList per item that has an id.
 */
package com.gardadex.model;

import java.io.Serializable;

/**
 * One playlist of a channel. Serializable so it can travel as the "playlist" intent extra.
 */
public class PlayList implements Serializable {
    /**
     * Declared explicitly, so the serialized form does not depend on a default that Java computes
     * from the class's members.
     */
    private static final long serialVersionUID = 1L;

    private String playlistId;

    /**
     * Never null when parsed, since a missing title is stored as "". PlaylistContentActivity sets
     * it as the action bar title.
     */
    private String title;

    private String description;

    /**
     * Read from contentDetails.itemCount, and 0 when that is missing or not a number.
     */
    private long videoCount;

    /**
     * The publish time exactly as the API sends it (RFC 3339).
     */
    private String publishTime;

    /**
     * The medium thumbnail URL, or null when the response has none.
     */
    private String logoUrl;

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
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

    public long getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(long videoCount) {
        this.videoCount = videoCount;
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

}
