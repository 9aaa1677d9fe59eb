package com.syrevio.karaoke.model;

import android.content.Context;

import com.syrevio.karaoke.controller.SongLibrary;

import java.util.ArrayList;

/**
 * A genre: songs holds its song keys, tracks the songs found for them. The favourites playlist
 * has index NO_INDEX and its tracks set directly, without songs.
 */
public class Playlist {
    public static final int NO_INDEX = -1;

    public int index;
    public String title;
    public String image;
    public ArrayList<String> songs;
    public ArrayList<Track> tracks;

    /**
     * Keys the library does not know are skipped. The result is kept, so the lookup runs once.
     */
    public ArrayList<Track> getTracks(Context context) {
        if (tracks == null && songs != null) {
            SongLibrary library = SongLibrary.getInstance();
            ArrayList<Track> list = new ArrayList<Track>();
            for (String key : songs) {
                Track track = library.findSongById(key);
                if (track != null) {
                    list.add(track);
                }
            }
            tracks = list;
        }
        return tracks;
    }

    public void clear() {
        tracks = null;
    }
}
