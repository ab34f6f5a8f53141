package com.gardadex.model;

import java.util.ArrayList;

/**
 * One page of a channel's playlists with the token of the page after it.
 */
public class PlaylistPageResults {

    private ArrayList<PlayList> playLists = new ArrayList<PlayList>();

    /**
     * Null when this is the last page.
     */
    private String nextPageToken;

    public ArrayList<PlayList> getPlayLists() {
        return playLists;
    }

    public void setPlayLists(ArrayList<PlayList> playLists) {
        this.playLists = playLists;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }

    public void setNextPageToken(String nextPageToken) {
        this.nextPageToken = nextPageToken;
    }

}
