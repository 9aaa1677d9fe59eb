package com.syrevio.karaoke.model;

/**
 * A catalogue song. key is the id the box knows, path the title shown, name the singer, album and
 * artist the search forms of title and singer, rank the media type (1 to 5).
 */
public class Track {
    public String key;
    public String path;
    public String name;
    public String localName;
    public String artist;
    public String album;
    public String[] singerIds;
    public int rank;

    /**
     * "1" when the lock list hides the song, "0" otherwise.
     */
    public String hidden = "0";

    private boolean favorite;

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getDisplayName() {
        return name;
    }
}
