package com.gardadex.model;

import java.util.ArrayList;

/**
 * One page of videos with the token of the page after it.
 */
public class VideoPageResults {

    private ArrayList<VideoInfo> vidoes = new ArrayList<VideoInfo>();

    /**
     * Null when this is the last page.
     */
    private String nextPageToken;

    private int totalResults;

    public ArrayList<VideoInfo> getVidoes() {
        return vidoes;
    }

    public void setVidoes(ArrayList<VideoInfo> vidoes) {
        this.vidoes = vidoes;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    /**
     * The total the API reports for all pages, not the size of this page.
     */
    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

}
