package com.syrevio.karaoke.model;

import android.content.Context;

import com.syrevio.karaoke.controller.SongLibrary;

import java.util.ArrayList;

/**
 * A singer. Its tracks are the library songs whose singerIds hold categoryId.
 */
public class SongFilter {
    public int categoryId;
    public String title;
    public String searchName;
    public String genreTag;
    public String image;

    private ArrayList<Track> tracks;

    /**
     * Looked up on the first call and kept until clear. Null while the library holds no songs.
     */
    public ArrayList<Track> getTracks(Context context) {
        if (tracks == null) {
            ArrayList<Track> songs = SongLibrary.getInstance().getSongs();
            if (songs != null) {
                String id = String.valueOf(categoryId);
                ArrayList<Track> list = new ArrayList<Track>();
                for (Track track : songs) {
                    if (track.singerIds != null) {
                        for (String singerId : track.singerIds) {
                            if (id.equals(singerId)) {
                                list.add(track);
                                break;
                            }
                        }
                    }
                }
                tracks = list;
            }
        }
        return tracks;
    }

    public void clear() {
        tracks = null;
    }
}
