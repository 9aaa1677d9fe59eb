/*
 * Keeps one shared karaoke catalog: the full track list, the genre playlists, the singer filters,
 * the favorites, the locked song ids and the album read from the bundled playlist zip. init hands
 * this object to a CallbackTask, and its onBackground callback calls loadData, which unpacks the
 * playlist zip, reads parsed data files under the external storage package folder and falls back
 * to bundled assets if any part fails. Songs must be loaded before singers and genres, because
 * both of those loaders refuse to fill while songs is empty. Search, filter and favorite methods
 * then work on these shared lists, and the log methods send track events to FlurryAgent.
 */
package com.syrevio.karaoke.controller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Environment;
import android.view.KeyEvent;

import com.app.util.AndroidUtils;
import com.app.util.CallbackTask;
import com.app.util.CopyCallback;
import com.app.util.FileUtils;
import com.app.util.Logger;
import com.app.util.StringUtils;
import com.app.util.TaskCallback;
import com.app.util.TextFileUtils;
import com.flurry.android.FlurryAgent;
import com.syrevio.karaoke.callback.MainTabs;
import com.syrevio.karaoke.model.Album;
import com.syrevio.karaoke.model.Item;
import com.syrevio.karaoke.model.ListItem;
import com.syrevio.karaoke.model.Playlist;
import com.syrevio.karaoke.model.SongFilter;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.remote.phone.R;
import com.syrevio.karaoke.remote.phone.RemoteCallback;
import com.syrevio.karaoke.settings.AppPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Organize the playlist in here.
 */
public class SongLibrary implements TaskCallback, MainTabs {

    public static final String TAG = SongLibrary.class.getSimpleName();

    /**
     * Non-null while a load is running; init checks it so a second call does not start another
     * task, and onFinish and release set it back to null.
     */
    private CallbackTask loadTask;

    /**
     * The single object returned by getInstance; release sets it to null, so the next getInstance
     * builds a fresh one.
     */
    private static SongLibrary instance;

    /**
     * Set to true by onFinish and back to false by reset and release; isSongsReady reports it.
     */
    private boolean songsReady;

    private Activity activity;

    /**
     * Static, so the private constructor replaces it with an empty list each time a new instance
     * is built.
     */
    private static ArrayList<Track> songs;

    private static ArrayList<Playlist> genres;

    private ArrayList<Item> items;

    private static ArrayList<SongFilter> singers;

    /**
     * Holds the songs shown by default, filled by loadSongsFromFile and filterVisibleSongs and
     * capped at 201 entries.
     */
    private ArrayList<Track> visibleSongs;

    /**
     * Static and assigned only by loadLockedSongs; neither reset nor release clears it, so it
     * keeps the last ids that were read.
     */
    private static ArrayList<String> lockedSongIds;

    /**
     * The same list object becomes the tracks of the favorite playlist at index 0 of genres, so
     * addFavorite and removeFavorite show up there too.
     */
    private ArrayList<Track> favoriteSongs;

    /**
     * Read once when the object is built; every data, lock and favorite path below is built from
     * it.
     */
    private String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    private ProgressDialog progressDialog;

    // Playlist
    private Album playlist;

    private boolean loaded;

    /**
     * True only when the data-file load failed and the asset load succeeded; searchSongs and
     * searchSingers then return empty lists.
     */
    private boolean usingAssets;

    private RemoteCallback remoteController;

    /**
     * Lazily creates the instance on first use, and again after release has dropped it.
     */
    public static SongLibrary getInstance() {
        if (instance == null) {
            instance = new SongLibrary();
        }
        return instance;
    }

    private SongLibrary() {
        songs = new ArrayList<Track>();
        genres = new ArrayList<Playlist>();
        singers = new ArrayList<SongFilter>();
        visibleSongs = new ArrayList<Track>();
        favoriteSongs = new ArrayList<Track>();
    }

    /**
     * Create catalog
     *
     * @param activity The activity that hosts the progress dialog.
     */
    public void init(Activity activity) {
        this.activity = activity;
        // The dialog is rebuilt for each activity passed in, so showProgress and hideProgress act
        // on the window of the latest host.
        createProgressDialog(activity);

        // songs already loaded: finish right away, otherwise start loading
        if (songs != null && songs.size() > 0) {
            // Songs are already in memory, so onFinish hides the dialog and marks the library
            // ready without reloading anything.
            onFinish();
        } else if (loadTask == null) {
            // Passes this object as the task callback; onStart shows progress, onBackground runs
            // loadData and onFinish publishes the result.
            loadTask = new CallbackTask(this);
            loadTask.execute();
        }
    }

    public ArrayList<Track> getSongs() {
        return songs;
    }

    public ArrayList<Playlist> getGenres() {
        return genres;
    }

    /**
     * Linear scan comparing each track key with equals; returns the first match, or null when the
     * list is missing or nothing matches.
     */
    public Track findSongById(String songId) {
        if (songs != null) {
            int size = songs.size();
            for (int i = 0; i < size; i++) {
                Track song = songs.get(i);
                if (song.key != null && song.key.equals(songId)) return song;
            }
        }

        return null;
    }

    public ArrayList<Track> getVisibleSongs() {
        return visibleSongs;
    }

    public ArrayList<SongFilter> getSingers() {
        return singers;
    }

    public String resolveSingerImage(Context context, String path) {
        File datas = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (datas.exists()) {
            datas = new File(datas, "singers");
            if (datas.exists()) {
                String filePath = datas.getAbsolutePath() + "/" + path;
                datas = new File(filePath);
                if (datas.exists() && datas.isFile()) {
                    path = "file://" + filePath;
                }
            }
        }

        return path;
    }

    /**
     * Calls onRefresh only when genres is non-empty and a remote controller has been set.
     */
    public void notifyRemote() {
        if (genres != null && genres.size() > 0) {
            if (remoteController != null) {
                remoteController.onRefresh();
            }
        }
    }

    /**
     * To clear all resource.
     */
    public void release() {

        // Tears down every list and the playlist, and nulls the static lists too, so any caller
        // holding getSongs or getGenres results sees them emptied.
        if (items != null) {
            items.clear();
            items = null;
        }

        // Playlist
        if (playlist != null) {
            playlist.clear();
            playlist = null;
        }

        if (visibleSongs != null) {
            visibleSongs.clear();
            visibleSongs = null;
        }

        if (favoriteSongs != null) {
            favoriteSongs.clear();
            favoriteSongs = null;
        }

        if (songs != null) {
            songs.clear();
            songs = null;
        }

        // Each genre and singer entry is cleared before its list is, so entries still held
        // elsewhere become empty as well.
        if (genres != null) {
            int size = genres.size();
            for (int i = 0; i < size; i++) {
                genres.get(i).clear();
            }

            genres.clear();
            genres = null;
        }

        if (singers != null) {
            int size = singers.size();
            for (int i = 0; i < size; i++) {
                singers.get(i).clear();
            }
            singers.clear();
            singers = null;
        }

        loadTask = null;
        songsReady = false;

        // Dropping the instance makes getInstance construct a new library, whose constructor
        // recreates the static lists.
        instance = null;
    }

    public Album getPlaylist() {
        return playlist;
    }

    /**
     * Shows the icon only on playlist items whose name equals the given item's name, ignoring
     * case; passing null hides the icon on every item.
     */
    public void selectPlaylistItem(ListItem item) {
        if (playlist != null) {
            ArrayList<ListItem> playlistItems = playlist.getItems();
            if (playlistItems != null && playlistItems.size() > 0) {

                boolean matchItem;
                for (ListItem currItem : playlistItems) {
                    matchItem = item != null
                            && currItem.getName().equalsIgnoreCase(item.getName());

                    currItem.setIconVisible(matchItem);
                }
            }
        }
    }

    /**
     * The previous album is cleared before the new one replaces it, so lists taken from the old
     * album become empty.
     */
    public void setPlaylist(Album playlist) {
        if (this.playlist != null) {
            this.playlist.clear();
            this.playlist = null;
        }

        this.playlist = playlist;
    }

    /**
     * Empties the lists in place instead of nulling them, so the library can load again through
     * init; the album itself stays but each of its items is cleared.
     */
    public void reset() {

        if (visibleSongs != null) visibleSongs.clear();

        if (favoriteSongs != null) favoriteSongs.clear();

        if (genres != null) {
            int size = genres.size();
            for (int i = 0; i < size; i++) {
                genres.get(i).clear();
            }

            genres.clear();
        }

        if (singers != null) {
            int size = singers.size();
            for (int i = 0; i < size; i++) {
                singers.get(i).clear();
            }
            singers.clear();
        }

        // songs is replaced with a new empty list so that a later init sees size zero and starts a
        // new load.
        if (songs != null) {
            songs.clear();
            songs = null;
            songs = new ArrayList<Track>();
        }

        if (playlist != null) {
            ArrayList<ListItem> items = playlist.getItems();
            if (items != null && items.size() > 0) {
                int size = items.size();
                for (int i = 0; i < size; i++) {
                    items.get(i).clear();
                }
            }
        }

        songsReady = false;
    }

    public void setRemoteController(RemoteCallback remoteController) {
        this.remoteController = remoteController;
    }

    /**
     * Orders visible songs by key parsed as an int, largest first: keys "12" and "7" give 12
     * before 7.
     */
    public void sortVisibleSongs() {
        // sorting by key number
        if (visibleSongs != null && visibleSongs.size() > 0) {
            Collections.sort(visibleSongs, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return compareByKey((Track) o1, (Track) o2);
                }

                public int compareByKey(Track t1, Track t2) {
                    int result = 0;
                    try {
                        int key1 = Integer.parseInt(t1.key);
                        int key2 = Integer.parseInt(t2.key);
                        result = key1 < key2 ? 1 : key1 > key2 ? -1 : 0;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Rebuilds visibleSongs from songs; when isHidden is true, songs whose hidden flag is "1" are
     * skipped.
     */
    public void filterVisibleSongs(boolean isHidden) {
        if (songs == null) {
            new Exception(TAG + " list total song can not null").printStackTrace();
            return;
        }

        if (visibleSongs != null && visibleSongs.size() > 0) {
            visibleSongs.clear();
        }

        int size = songs.size();
        if (size == 0) {
            new Exception(TAG + " list total song size is zero").printStackTrace();
            return;
        }

        Track song;
        int maximum = 0;
        for (int i = 0; i < size; i++) {
            song = songs.get(i);
            // The check runs before each add, so adding continues while the count is 200 or less:
            // 201 songs end up in the list.
            if (maximum <= 200) {
                if (isHidden) {
                    if (!song.hidden.equals("1")) {
                        visibleSongs.add(song);
                        maximum++;
                    }
                } else {
                    visibleSongs.add(song);
                    maximum++;
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled by touch, and the key listener consumes BACK so the back key
     * does not close it either.
     */
    private void createProgressDialog(Activity context) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Any exception while setting the message or showing the dialog is printed and dropped.
     */
    public void showProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.setMessage(activity.getString(R.string.info_wait));
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false right away when external storage is not mounted, leaving all lists as they
     * were.
     */
    public boolean loadData(ProgressListener callback) {

        boolean result = false;

        if (AndroidUtils.isExternalStorageMounted()) {

            // Copy data from assets
            prepareData(activity);

            File datas = new File(storageRoot + "/" + activity.getPackageName(), "datas");
            if (datas.exists() && datas.isDirectory()) {

                // Songs are loaded first because the singer and genre loaders only succeed when
                // songs is non-empty.
                boolean loadSuccess = loadSongsFromFile(callback);
                boolean loadSingerSuccess = loadSingersFromFile();
                boolean loadGenreSuccess = loadGenresFromFile();

                if (loadSuccess && loadSingerSuccess && loadGenreSuccess) {
                    usingAssets = false;
                    return true;
                }
            }

            // Each loader returns early when its list is already filled, so songs read from files
            // are kept and only the missing parts come from assets.
            boolean loadSuccess = loadSongsFromAssets(callback);
            boolean loadSingerSuccess = loadSingersFromAssets();
            boolean loadGenreSuccess = loadGenresFromAssets();

            if (loadSuccess && loadSingerSuccess && loadGenreSuccess) {
                usingAssets = true;
                result = true;
            }
        }

        return result;
    }

    public boolean isUsingAssets() {
        return usingAssets;
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Linear scan of lockedSongIds with equals; returns false when no ids were loaded.
     */
    public boolean isSongLocked(String key) {
        if (lockedSongIds == null || lockedSongIds.size() == 0) return false;

        for (String id : lockedSongIds) {
            if (id.equals(key)) return true;
        }

        return false;
    }

    /**
     * Same scan over a caller-supplied list; a null or empty list gives false, which covers the
     * null that loadFavoriteSongs returns when there is no file.
     */
    public boolean containsId(String key, ArrayList<String> ids) {
        if (ids == null || ids.size() == 0) return false;

        for (String id : ids) {
            if (id.equals(key)) return true;
        }

        return false;
    }

    /**
     * Reads datas/list_lock_songs.dat as a string array; lockedSongIds is replaced only when the
     * parse gives at least one id, and any read or parse exception leaves it unchanged and returns
     * false.
     */
    public boolean loadLockedSongs() {
        File datas = new File(storageRoot + "/" + activity.getPackageName(), "datas");
        if (datas.exists() && datas.isDirectory()) {
            File lockedSongs = new File(datas, "list_lock_songs.dat");
            if (lockedSongs.exists() && lockedSongs.isFile()) {
                try {
                    String text = FileUtils.readFileText(activity, datas.getAbsolutePath(),
                            lockedSongs.getName());

                    ArrayList<String> songIds = SongParser.parseStringArray(text);

                    if (songIds != null && songIds.size() > 0) {
                        lockedSongIds = songIds;
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Reads list_favorite_songs.dat from the package folder itself, not datas, matching where
     * saveFavorites writes it; returns null when the file is absent, empty or unreadable.
     */
    public ArrayList<String> loadFavoriteSongs() {
        File datas = new File(storageRoot + "/" + activity.getPackageName());
        if (datas.exists() && datas.isDirectory()) {
            File favoriteSongs = new File(datas, "list_favorite_songs.dat");
            if (favoriteSongs.exists() && favoriteSongs.isFile()) {
                try {
                    String text = FileUtils.readFileText(activity, datas.getAbsolutePath(),
                            favoriteSongs.getName());

                    ArrayList<String> songIds = SongParser.parseStringArray(text);

                    if (songIds != null && songIds.size() > 0) return songIds;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Synchronized so two saves cannot write the file at once; the keys are written as a JSON
     * array, for example favorites with keys 12 and 34 give ["12","34"].
     */
    public synchronized void saveFavorites(Context context) {
        File destDir = new File(storageRoot + "/" + context.getPackageName());
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        if (favoriteSongs != null && favoriteSongs.size() > 0) {
            JSONArray jsonSongs = new JSONArray();

            for (Track track : favoriteSongs) {
                jsonSongs.put(track.key);
            }

            TextFileUtils.writeTextFile(destDir.getAbsolutePath(), "list_favorite_songs.dat",
                    jsonSongs.toString());

        } else {
            // An empty list still overwrites the file, so removed favorites do not come back on
            // the next load.
            TextFileUtils.writeTextFile(destDir.getAbsolutePath(), "list_favorite_songs.dat", "");
        }
    }

    /**
     * Returns true at once when singers are already filled; otherwise it succeeds only if
     * datas/list_singers.dat parses to at least one entry and songs is non-empty.
     */
    public boolean loadSingersFromFile() {
        boolean result = true;
        if (singers == null || singers.size() <= 0) {
            File datas = new File(storageRoot + "/" + activity.getPackageName(), "datas");
            if (datas.exists() && datas.isDirectory()) {

                File singersFile = new File(datas, "list_singers.dat");
                if (singersFile.exists() && singersFile.isFile()) {

                    try {
                        FileInputStream fis = new FileInputStream(singersFile);
                        ArrayList<SongFilter> categories = SongParser.parseSingers(fis);

                        if (categories != null && categories.size() > 0 && songs != null && songs.size() > 0) {
                            singers = categories;
                            return result;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            result = false;
        }

        return result;
    }

    /**
     * Same rules as loadSingersFromFile, reading datas/list_singers.dat from the app assets
     * instead.
     */
    public boolean loadSingersFromAssets() {
        boolean result = true;
        if (singers == null || singers.size() <= 0) {
            try {
                AssetManager am = activity.getAssets();
                InputStream is = am.open("datas/list_singers.dat");

                ArrayList<SongFilter> categories = SongParser.parseSingers(is);

                if (categories != null && categories.size() > 0 && songs != null && songs.size() > 0) {
                    singers = categories;
                    return result;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            result = false;
        }

        return result;
    }

    /**
     * Returns true at once when genres are already filled; otherwise reads datas/list_genres.dat
     * and succeeds only with at least one genre and a non-empty song list.
     */
    public boolean loadGenresFromFile() {
        boolean result;
        if (genres != null && genres.size() > 0) {
            result = true;
        } else {
            File datas = new File(storageRoot + "/" + activity.getPackageName(), "datas");
            if (datas.exists() && datas.isDirectory()) {

                File genresFile = new File(datas, "list_genres.dat");

                if (genresFile.exists() && genresFile.isFile()) {
                    try {
                        String text = FileUtils.readFileText(activity, datas.getAbsolutePath(),
                                genresFile.getName());

                        ArrayList<Playlist> playlists = SongParser.parseGenres(text);
                        if (playlists != null && playlists.size() > 0 && songs != null && songs.size() > 0) {
                            genres = playlists;

                            // Orders genres by title ignoring case; a pair where either title is
                            // null gets -1.
                            Collections.sort(genres, new Comparator() {
                                public int compare(Object o1, Object o2) {
                                    return compareByTitle((Playlist) o1, (Playlist) o2);
                                }

                                public int compareByTitle(Playlist t1, Playlist t2) {
                                    String m1 = t1.title;
                                    String m2 = t2.title;
                                    return m1 != null && m2 != null ? m1.compareToIgnoreCase(m2) : -1;
                                }
                            });

                            // Accessing songs in genre
                            int size = genres.size();
                            for (int i = 0; i < size; i++) {
                                Playlist playlist = genres.get(i);
                                // Called once for each parsed genre, before the favorite entry is
                                // added.
                                playlist.getTracks(activity);
                            }

                            Playlist favoritePlaylist = new Playlist();
                            favoritePlaylist.index = Playlist.NO_INDEX;
                            favoritePlaylist.title = "";
                            favoritePlaylist.tracks = favoriteSongs;
                            favoritePlaylist.image = "favorite.png";
                            // The favorite entry goes to index 0 after sorting, so it always leads
                            // the list; it shares the favoriteSongs list rather than a copy.
                            genres.add(0, favoritePlaylist);
                            result = true;
                        } else {
                            result = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Asset-based twin of loadGenresFromFile with the same sort and the same favorite entry at
     * index 0.
     */
    public boolean loadGenresFromAssets() {
        boolean result;
        if (genres != null && genres.size() > 0) {
            result = true;
        } else {
            String text = TextFileUtils.readAssetText(activity, "datas/list_genres.dat");
            ArrayList<Playlist> playlists = SongParser.parseGenres(text);
            if (playlists != null && playlists.size() > 0 && songs != null && songs.size() > 0) {
                genres = playlists;

                Collections.sort(genres, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        return compareByTitle((Playlist) o1, (Playlist) o2);
                    }

                    public int compareByTitle(Playlist t1, Playlist t2) {
                        String m1 = t1.title;
                        String m2 = t2.title;
                        return m1 != null && m2 != null ? m1.compareToIgnoreCase(m2) : -1;
                    }
                });

                // Accessing songs in genre
                int size = genres.size();
                for (int i = 0; i < size; i++) {
                    Playlist playlist = genres.get(i);
                    playlist.getTracks(activity);
                }

                Playlist favoritePlaylist = new Playlist();
                favoritePlaylist.index = Playlist.NO_INDEX;
                favoritePlaylist.title = "";
                favoritePlaylist.tracks = favoriteSongs;
                favoritePlaylist.image = "favorite.png";
                genres.add(0, favoritePlaylist);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Posts to the UI thread because loading runs in the task's background step and dialog views
     * must be changed on the UI thread; nothing happens unless the dialog is showing.
     */
    public void onProgress(final int percent) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage("Loading " + String.valueOf(percent) + "%");
                }
            }
        });
    }

    /**
     * Returns true without reading when songs is already filled; a missing datas folder is created
     * and false is returned.
     */
    public boolean loadSongsFromFile(ProgressListener callback) {
        boolean result = true;

        if (songs != null && songs.size() > 0) return result;

        File datas = new File(storageRoot + "/" + activity.getPackageName(), "datas");
        if (datas.exists() && datas.isDirectory()) {

            File[] files = datas.listFiles();
            if (files.length > 0) {
                int totalDataFiles = 0;
                for (File file : files) {
                    // Only the count of names starting with "lists" is used; the files are then
                    // opened as lists1.dat, lists2.dat and so on up to that count.
                    if (file.getName().startsWith("lists")) {
                        totalDataFiles++;
                    }
                }

                onProgress(0);
                int currentFiles = 0;
                int maximum = 0;
                for (int i = 0; i < totalDataFiles; i++) {
                    String dataName = "lists" + String.valueOf(i + 1) + ".dat";
                    try {
                        File songsFile = new File(datas.getAbsolutePath(), dataName);
                        FileInputStream fis = new FileInputStream(songsFile);

                        // parse songs
                        ArrayList<Track> trackerList = SongParser.parseSongs(fis);
                        if (trackerList != null && trackerList.size() > 0) {
                            for (Track item : trackerList) {
                                songs.add(item);
                            }
                        }

                        currentFiles++;
                        // Dividing by one more than the file count keeps the final 100 for the
                        // end: with 3 files the steps are 25, 50 and 75.
                        int percent = (int) (((float) currentFiles / (totalDataFiles + 1)) * 100);
                        if (callback != null) callback.onProgress(percent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                int size = songs.size();
                if (size > 0) {

                    boolean songLibraryLocked = loadLockedSongs();
                    boolean librarySongHidden = AppPreferences.isHiddenSong(activity);
                    ArrayList<String> favSongIds = loadFavoriteSongs();

                    Track song;
                    for (int i = 0; i < size; i++) {
                        song = songs.get(i);
                        // Every song starts not hidden; with a lock list loaded, songs whose key
                        // is locked get "1".
                        song.hidden = "0";

                        // check this song is locked
                        if (songLibraryLocked) song.hidden = isSongLocked(song.key) ? "1" : "0";

                        // Songs whose key is in the saved favorites are flagged and appended to
                        // favoriteSongs in library order.
                        if (containsId(song.key, favSongIds)) {
                            song.setFavorite(true);
                            favoriteSongs.add(song);
                        }

                        // Same 201-entry cap as filterVisibleSongs; when the hidden-song
                        // preference is on, locked songs are left out.
                        if (maximum <= 200) {
                            if (librarySongHidden) {
                                if (!song.hidden.equals("1")) {
                                    visibleSongs.add(song);
                                    maximum++;
                                }
                            } else {
                                visibleSongs.add(song);
                                maximum++;
                            }
                        }
                    }
                }

                // Sort visible songs
                sortVisibleSongs();

                totalDataFiles++;
                currentFiles++;
                // The extra step counted here brings the bar to 100: with 3 files this is 4 of 4.
                int progress = (int) (((float) currentFiles / totalDataFiles) * 100);
                if (callback != null) callback.onProgress(progress);
                // Returns true even if every lists file failed, as long as the datas folder had at
                // least one entry.
                return true;
            }
        } else {
            datas.mkdirs();
        }

        return false;
    }

    /**
     * Asset version of the song loader: it reads datas/listsN.dat from the assets but does not set
     * hidden flags, favorites or visible songs.
     */
    public boolean loadSongsFromAssets(ProgressListener callback) {
        boolean result = true;
        if (songs != null && songs.size() > 0) return result;

        try {
            AssetManager am = activity.getAssets();
            String[] songsAssets = am.list("datas");

            if (songsAssets != null && songsAssets.length > 0) {
                int totalDataFiles = 0;
                int length = songsAssets.length;
                for (int i = 0; i < length; i++) {
                    if (songsAssets[i].startsWith("lists")) {
                        totalDataFiles++;
                    }
                }

                onProgress(0);
                int currentFiles = 0;
                for (int i = 0; i < totalDataFiles; i++) {
                    String dataName = "lists" + String.valueOf(i + 1) + ".dat";
                    try {
                        InputStream is = am.open("datas/" + dataName);

                        // parse songs
                        ArrayList<Track> trackerList = SongParser.parseSongs(is);
                        if (trackerList != null && trackerList.size() > 0) {
                            for (Track item : trackerList) {
                                songs.add(item);
                            }
                        }

                        currentFiles++;
                        int percent = (int) (((float) currentFiles / (totalDataFiles + 1)) * 100);
                        if (callback != null) callback.onProgress(percent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Replaces visibleSongs with a new empty list when songs loaded, so nothing is
                // visible by default in asset mode.
                if (songs.size() > 0) visibleSongs = new ArrayList<Track>();

                totalDataFiles++;
                currentFiles++;
                int progress = (int) (((float) currentFiles / totalDataFiles) * 100);
                if (callback != null) callback.onProgress(progress);
                // Returns true once the assets folder has any entries, even if no lists file could
                // be read.
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onStart() {
        // Shows the waiting dialog before the background load begins.
        showProgress();
    }

    @Override
    public void onBackground() {

        // load data from assets or sdcard
        loadData(new ProgressListener() {
            @Override
            public void onProgress(int percent) {
                SongLibrary.this.onProgress(percent);
            }
        });
    }

    /**
     * Hides the dialog, then, when visibleSongs exists, calls onConnect, sets songsReady and calls
     * onDisconnect in that order; loadTask is cleared so a later init can start a new load.
     */
    @Override
    public void onFinish() {
        hideProgress();

        if (visibleSongs != null) {

            if (remoteController != null) {
                remoteController.onConnect();
            }

            songsReady = true;

            if (remoteController != null) {
                remoteController.onDisconnect();
            }
        }

        loadTask = null;
    }

    /**
     * New favorites are inserted at the front; a track already in the list is not added twice.
     */
    public void addFavorite(Track track) {
        if (favoriteSongs != null && !favoriteSongs.contains(track)) {
            favoriteSongs.add(0, track);
        }
    }

    public void removeFavorite(Track track) {
        if (favoriteSongs != null) {
            favoriteSongs.remove(track);
        }
    }

    public boolean isSongsReady() {
        return songsReady;
    }

    /**
     * Returns null when songs is missing or empty, and an empty list in asset mode. The query is
     * compared as given against fields lowercased with Locale.US, so it must already be lowercase
     * to match.
     */
    public ArrayList<Track> searchSongs(Context context, String query) {
        boolean isHidden = AppPreferences.isHiddenSong(context);
        if (songs != null) {
            int size = songs.size();
            if (size > 0) {
                ArrayList<Track> filteredSongs = new ArrayList<Track>();

                // Songs is loaded from assets
                if (usingAssets) return filteredSongs;

                Track song;
                // An all-digit query matches song keys by prefix; any other query matches the
                // title, singer search text or title search text by prefix.
                boolean isNumeric = StringUtils.isNumeric(query);
                int max = 0;

                for (int i = 0; i < size; i++) {
                    song = songs.get(i);

                    boolean visible = true;

                    // With the hidden-song preference on, songs flagged "1" are never returned.
                    if (isHidden && song.hidden.equals("1")) {
                        visible = false;
                    }

                    if (visible) {
                        if (!isNumeric) {
                            String title = song.title.toLowerCase(Locale.US);
                            String searchSinger = song.searchSinger.toLowerCase(Locale.US);
                            String searchTitle = song.searchTitle.toLowerCase(Locale.US);

                            int type = song.type;
                            if (title.startsWith(query) || searchSinger.startsWith(query)
                                    || searchTitle.startsWith(query)) {
                                // For exact match A of type 3, exact match B of another type and
                                // prefix match C of type 3 in that order: A gives [A] with max 1,
                                // B goes to index 1 giving [A,B], and C goes to index 1 giving
                                // [A,C,B].
                                if (title.equals(query) || searchSinger.equals(query) || searchTitle.equals(query)) {
                                    // max counts the exact type-3 matches kept at the front.
                                    // Inserting at max places an entry directly behind that block,
                                    // ahead of entries inserted there earlier.
                                    if (type == 3) {
                                        max++;
                                        filteredSongs.add(0, song);
                                    } else {
                                        filteredSongs.add(max, song);
                                    }
                                } else {
                                    if(type == 3){
                                        filteredSongs.add(max, song);
                                    } else {
                                        // Prefix matches that are not type 3 are appended in
                                        // library order.
                                        filteredSongs.add(song);
                                    }
                                }
                            }
                        } else {
                            String key = song.key;
                            if (key.startsWith(query)) {
                                if (key.equals(query)) {
                                    // An exact key is put at index 0, so among several exact keys
                                    // the last one found comes first.
                                    filteredSongs.add(0, song);
                                } else {
                                    filteredSongs.add(song);
                                }
                            }
                        }
                    }
                }

                // sorting by the first characters of the title
                if (query.length() == 1 && filteredSongs != null && filteredSongs.size() > 0) {
                    Collections.sort(filteredSongs, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareByTitle((Track) o1, (Track) o2);
                        }

                        public int compareByTitle(Track t1, Track t2) {
                            String title1 = t1.title;
                            String title2 = t2.title;
                            String firstChar1 = "";
                            String firstChar2 = "";
                            String secondChar1 = "";
                            String secondChar2 = "";

                            if (title1.length() >= 1) {
                                firstChar1 = String.valueOf(title1.charAt(0));
                                firstChar1 = firstChar1.toLowerCase(Locale.US);

                                if (title1.length() >= 2) {
                                    secondChar1 = String.valueOf(title1.charAt(1));
                                }
                            }

                            if (title2.length() >= 1) {
                                firstChar2 = String.valueOf(title2.charAt(0));
                                firstChar2 = firstChar2.toLowerCase(Locale.US);

                                if (title2.length() >= 2) {
                                    secondChar2 = String.valueOf(title2.charAt(1));
                                }
                            }

                            // Check if first char equals "query"
                            if (firstChar1.equals(query) && firstChar2.equals(query)) {
                                return secondChar1.compareToIgnoreCase(secondChar2);
                            } else {
                                if (firstChar1.equals(query) && !firstChar2.equals(query)) {
                                    return -1;
                                } else if (!firstChar1.equals(query) && firstChar2.equals(query)) {
                                    return 1;
                                }
                            }

                            // Pairs where neither title starts with the query compare equal, and
                            // because Collections.sort is stable they keep their earlier order.
                            return 0;
                        }
                    });
                }

                return filteredSongs;
            }
        }

        return null;
    }

    /**
     * Returns the first singer whose categoryId equals the key as an int; a key that is not
     * numeric gives null without scanning.
     */
    public SongFilter findSingerById(String key) {
        if (singers != null && StringUtils.isNumeric(key)) {
            int size = singers.size();

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    SongFilter searchSinger = singers.get(i);
                    int code = Integer.parseInt(key);
                    if (searchSinger.categoryId == code) return searchSinger;
                }
            }
        }

        return null;
    }

    /**
     * Returns null when singers is missing or empty, and an empty list in asset mode. A singer
     * matches when the query occurs anywhere in its title, search name or genre tag.
     */
    public ArrayList<SongFilter> searchSingers(Context context, String query) {
        if (singers != null) {
            int size = singers.size();
            if (size > 0) {

                ArrayList<SongFilter> filteredSingers = new ArrayList<SongFilter>();

                if (usingAssets) return filteredSingers;

                SongFilter singer;
                int max = 0;
                for (int i = 0; i < size; i++) {
                    singer = singers.get(i);
                    String title = singer.title.toLowerCase(Locale.US);
                    String searchName = singer.searchName.toLowerCase(Locale.US);
                    String genreTag = singer.genreTag.toLowerCase(Locale.US);

                    if (title.contains(query) || searchName.contains(query) || genreTag.contains(query)) {
                        if (title.startsWith(query) || searchName.startsWith(query)
                                || genreTag.startsWith(query)) {
                            // Exact matches on title, search name or genre tag are counted by max
                            // and kept at the front.
                            if (title.equals(query) || searchName.equals(query) || genreTag.equals(query)) {
                                max++;
                                filteredSingers.add(0, singer);
                            } else {
                                filteredSingers.add(max, singer);
                            }
                        } else {
                            // Matches only inside a field, not at its start, are appended after
                            // every prefix match.
                            filteredSingers.add(singer);
                        }
                    }
                }

                return filteredSingers;
            }
        }

        return null;
    }

    // Item
    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    // Playlist
    private boolean hasStaleDataFiles(Context context) {
        // Returns false only when the unpacked folder has syrevio_datas.dat as a file and its
        // android folder holds at least one .png; any other layout means the zip must be unpacked
        // again.
        File destDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        // Creates the package folder as a side effect even when nothing else will be copied.
        if (!destDir.exists()) destDir.mkdirs();

        destDir = new File(destDir, "syrevio_hotmusic");
        if (destDir.exists()) {

            File mainFile = new File(destDir, "syrevio_datas.dat");
            if (mainFile.exists() && mainFile.isFile()) {

                File songFiles = new File(destDir, "android");
                if (songFiles.exists() && songFiles.isDirectory()) {

                    File[] files = songFiles.listFiles();
                    if (files.length > 0) {

                        for (File child : files) {
                            if (child.getAbsolutePath().endsWith(".png")) return false;
                        }

                        // Playlist files need update
                        return true;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Copying is allowed when the singers folder is missing or holds fewer than 1000 entries.
     */
    private boolean canCopySingers(Context context) {
        File destDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!destDir.exists()) destDir.mkdirs();

        destDir = new File(destDir, "singers");
        if (destDir.exists()) {

            String[] files = destDir.list();
            if (files.length < 1000) return true;
        } else {
            return true;
        }

        return false;
    }

    /**
     * When the data is stale, copies syrevio_hotmusic.zip from the assets to the package folder,
     * unzips it, deletes the zip and loads the album; if the copy or the unzip fails, no album is
     * loaded.
     */
    public void prepareData(Context context) {
        if (hasStaleDataFiles(context)) {

            File destDir = new File(Environment.getExternalStorageDirectory(), context
                    .getPackageName());

            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            boolean success = FileUtils.copyAssetToFile(context, "syrevio_hotmusic.zip",
                    "syrevio_hotmusic.zip", destDir.getAbsolutePath());

            if (success) {
                boolean isUnzip = FileUtils.unzip(destDir.getAbsolutePath() + "/",
                        "syrevio_hotmusic.zip");

                // Remove duplicate file
                if (isUnzip) {
                    try {
                        File copyFile = new File(destDir.getAbsolutePath() + "/syrevio_hotmusic.zip");
                        copyFile.delete();

                        loadPlaylist(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            loadPlaylist(context);
        }
    }

    /**
     * Copies singers.zip from the assets and unzips it into the package folder when canCopySingers
     * allows it.
     */
    public void copySingers(Context context, CopyCallback callback) {

        boolean isAllowCopy = canCopySingers(context);
        Logger.error(TAG, "=============>isAllowCopy singer=" + isAllowCopy);

        if (isAllowCopy) {
            File destDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
            if (!destDir.exists()) destDir.mkdirs();

            boolean success = FileUtils.copyAssetToFile(context, "singers.zip", "singers.zip",
                    destDir.getAbsolutePath());

            if (success) {

                // The callback is told after the copy but before unzipping, so the images may not
                // be on disk yet when onCopied runs.
                if (callback != null) callback.onCopied();

                boolean isUnzip = FileUtils.unzip(destDir.getAbsolutePath() + "/",
                        "singers.zip");

                // Remove duplicate file
                if (isUnzip) {
                    try {
                        File copyFile = new File(destDir.getAbsolutePath() + "/singers.zip");
                        copyFile.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Parses syrevio_datas.dat in the unpacked folder into an Album and sets it as the shared
     * playlist; nothing changes when the folder or file is missing or the parse returns null.
     */
    public void loadPlaylist(Context context) {
        File playlistPath = new File(Environment.getExternalStorageDirectory(),
                context.getPackageName());

        if (!playlistPath.exists()) {
            playlistPath.mkdirs();
        }

        File mainFile = new File(playlistPath, "syrevio_hotmusic");

        if (mainFile.exists()) {
            File playlistFolder = new File(mainFile, "syrevio_datas.dat");
            File songsFolder = new File(mainFile, "android");

            if (playlistFolder.exists() && playlistFolder.isFile()) {
                String xml = FileUtils.readFileText(context, mainFile.getAbsolutePath(),
                        "syrevio_datas.dat");

                Album album = SongParser.parseDataList(xml);
                if (album != null) {

                    // set playlist
                    getInstance().setPlaylist(album);

                    ArrayList<ListItem> items = album.getItems();
                    // Items are pruned after the album has been set, working on the list getItems
                    // returns, so the set album reflects the removals when that list is the
                    // album's own.
                    if (items != null && items.size() > 0) {
                        // drop items whose file is missing
                        Iterator<ListItem> iterator = items.iterator();
                        while (iterator.hasNext()) {
                            ListItem item = iterator.next();
                            File songFile = new File(songsFolder, item.getName());
                            if (songFile.exists() && songFile.isFile()) {
                                continue;
                            }

                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives percentages from the song loaders; onBackground forwards them to the dialog.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean isLoad) {
        this.loaded = isLoad;
    }

    /*
     * Analyst--
     */

    public void logSongPlay(String eventName, Track track) {
        // Builds the event value from the track's search title, then sends it under the "name"
        // parameter through logEvent; any exception, such as a null track, is printed and dropped.
        try {
            String eventValue = track.searchTitle;
            String singer = track.getDisplayName();
            // The event value is the search title, with " - " and the singer appended when
            // that name is not empty.
            if (!StringUtils.isEmpty(singer)) {
                eventValue += " - " + singer;
            }
            // For search title "abc" and display name "xyz" the value sent is "abc - xyz".
            logEvent(eventName, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one event with a single "name" parameter; errors from the analytics call are printed
     * and dropped.
     */
    public void logEvent(String eventName, String eventValue) {
        try {
            Map<String, String> array = new HashMap<String, String>();
            array.put("name", eventValue);
            FlurryAgent.logEvent(eventName, array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same event value as logSongPlay, with an extra value passed through to logEventWithValue.
     */
    public void logSongEvent(String eventName, Track track, String valueLog) {
        try {
            String eventValue = track.searchTitle;
            String singer = track.getDisplayName();
            if (!StringUtils.isEmpty(singer)) {
                eventValue += " - " + singer;
            }
            logEventWithValue(eventName, eventValue, valueLog);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the event with both a "name" parameter and a "value" parameter; errors are printed and
     * dropped.
     */
    public void logEventWithValue(String eventName, String eventValue, String valueLog) {
        try {
            Map<String, String> array = new HashMap<String, String>();
            array.put("name", eventValue);
            array.put("value", valueLog);
            FlurryAgent.logEvent(eventName, array);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
