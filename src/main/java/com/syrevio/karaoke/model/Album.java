package com.syrevio.karaoke.model;

import java.util.ArrayList;

/**
 * The hot-music banners with the version they were published under.
 */
public class Album {
    private String version;
    private ArrayList<ListItem> items;

    public Album(String version, ArrayList<ListItem> items) {
        this.version = version;
        this.items = items;
    }

    public ArrayList<ListItem> getItems() {
        return items;
    }

    /**
     * The version, sent to the update server.
     */
    public String getVersion() {
        return version;
    }

    public void clear() {
        if (items != null) {
            for (ListItem item : items) {
                item.clear();
            }
            items.clear();
        }
    }
}
