package com.syrevio.karaoke.model;

import java.util.ArrayList;

/**
 * One folder listing from the box: the folder path and its entries.
 */
public class SongGroup {
    private String parent;
    private ArrayList<Song> devices;

    public SongGroup(String parent, ArrayList<Song> devices) {
        this.parent = parent;
        this.devices = devices;
    }

    public ArrayList<Song> getDevices() {
        return devices;
    }
}
