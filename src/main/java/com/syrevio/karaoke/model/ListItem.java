package com.syrevio.karaoke.model;

import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A banner. Type 1 tags are song keys and type 2 tags singer ids; name is the banner image's file
 * name. data holds what the tags resolved to, once looked up.
 */
@SuppressWarnings("rawtypes")
public class ListItem {
    private int type;
    private String name;
    private String img;
    private ArrayList<String> tags;
    private ArrayList data;
    private ImageView icon;

    public ListItem(int type, String name, String img, ArrayList<String> tags) {
        this.type = type;
        this.name = name;
        this.img = img;
        this.tags = tags;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public ArrayList getData() {
        return data;
    }

    public void setData(ArrayList data) {
        this.data = data;
    }

    /**
     * The selected mark shown over the banner.
     */
    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public void setIconVisible(boolean visible) {
        if (icon != null) {
            icon.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void clear() {
        data = null;
    }
}
