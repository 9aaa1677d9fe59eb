package com.syrevio.karaoke.model;

/**
 * A USB/HDD entry. number is 1 for a folder, 2 for video and 3 for audio; artist is the full path
 * the box gets.
 */
public class Song {
    private int id;
    private int number;
    private String title;
    private String artist;

    public Song(int id, int number, String title, String artist) {
        this.id = id;
        this.number = number;
        this.title = title;
        this.artist = artist;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }
}
