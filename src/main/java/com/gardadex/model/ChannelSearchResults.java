package com.gardadex.model;

import java.util.ArrayList;

/**
 * One page of a channel search. The list is an ArrayList so it can be put into an intent as it is.
 */
public class ChannelSearchResults {

    private ArrayList<Channel> channels = new ArrayList<Channel>();

    /**
     * Null when this is the last page.
     */
    private String nextPageToken;

    private int totalResults;

    public ArrayList<Channel> getChannels() {
        return channels;
    }

    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

    /**
     * The total the API reports for the whole search, not the size of this page.
     */
    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

}
