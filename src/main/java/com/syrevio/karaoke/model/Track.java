package com.syrevio.karaoke.model;

/**
 * A catalogue song. key is the id the box knows, searchTitle and searchSinger the search forms of
 * title and singer, type the media type (1 to 5).
 */
public class Track {
    public String key;
    public String title;
    public String singer;
    public String localName;
    public String searchSinger;
    public String searchTitle;
    public String[] singerIds;
    public int type;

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
        return singer;
    }
}
