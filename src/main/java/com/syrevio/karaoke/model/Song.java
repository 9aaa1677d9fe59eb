package com.syrevio.karaoke.model;

/**
 * A USB/HDD entry. type is 1 for a folder, 2 for video and 3 for audio; path is the full path the
 * box gets.
 */
public class Song {
    private int id;
    private int type;
    private String title;
    private String path;

    public Song(int id, int type, String title, String path) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }
}
