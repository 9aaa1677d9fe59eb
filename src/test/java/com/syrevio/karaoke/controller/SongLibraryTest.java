/*
 * Writes four catalogue files under the package folder on mounted external storage, loads the
 * singleton library from them and checks several kinds of results. These are search ranking,
 * locked songs, favourites, genres and singer lookups. The library is released before and after
 * each test so no loaded state crosses tests. load() also asserts that the data came from storage
 * and not from assets. Song 200 is in the lock list, which is why it is missing from most results.
 */
package com.syrevio.karaoke.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.syrevio.karaoke.model.Playlist;
import com.syrevio.karaoke.model.SongFilter;
import com.syrevio.karaoke.model.Track;
import com.syrevio.karaoke.remote.phone.Host;
import com.syrevio.karaoke.remote.phone.ShowUrlActivity;
import com.syrevio.karaoke.settings.AppPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The library loaded from catalogue files on storage, as the app loads it, and what the search,
 * favourite, genre and singer screens take from it.
 */
@RunWith(RobolectricTestRunner.class)
public class SongLibraryTest {
    private Activity activity;
    private File appDir;
    private SongLibrary library;

    @Before
    public void setUp() throws Exception {
        Host.mountStorage();
        SongLibrary.getInstance().release();
        // The activity is built without create(); the tests use it for its package name and as the
        // context handed to the library.
        activity = Robolectric.buildActivity(ShowUrlActivity.class).get();
        // Every catalogue file goes under this folder, in a datas/ subfolder.
        appDir = new File(Environment.getExternalStorageDirectory(), activity.getPackageName());
        write("datas/lists1.dat", "[" + song("1001", 1, "Hello World", "helloworld|bob", "2")
                + "," + song("10", 1, "Hello", "hello|cara", "3")
                + "," + song("100", 3, "Hello", "hello|adele", "1")
                + "," + song("1002", 3, "Hellos", "hellos|adelebob", "1|2")
                + "," + song("200", 3, "Goodbye", "goodbye|adele", "1") + "]");
        write("datas/list_singers.dat", "[" + singer(1, "Adele", "adele|pop") + ","
                + singer(2, "Bobby", "bobby|rock") + "," + singer(3, "Bob", "bob|jazz") + ","
                + singer(5, "Bobbie", "bobbie|pop") + "," + singer(4, "Kabob", "kabob|pop") + "]");
        write("datas/list_genres.dat", "[{\"genreId\":5,\"fullName\":\"Rock\",\"presentImg\":\"r.png\","
                + "\"songs\":\"1001|999|1002\"},{\"genreId\":4,\"fullName\":\"Pop\","
                + "\"presentImg\":\"p.png\",\"songs\":\"100\"}]");
        // Song 200 is locked, so it stays hidden while hidden songs are switched on.
        write("datas/list_lock_songs.dat", "[\"200\"]");
        library = load();
    }

    @After
    public void tearDown() {
        SongLibrary.getInstance().release();
    }

    /**
     * singerIds is a pipe-joined list, so "1|2" ties a song to singers 1 and 2.
     */
    private static String song(String key, int type, String full, String search, String singerIds) {
        return "{\"songId\":\"" + key + "\",\"type\":" + type + ",\"full\":\"" + full
                + "\",\"search\":\"" + search + "\",\"singer\":\"s\",\"singerId\":\"" + singerIds + "\"}";
    }

    private static String singer(int id, String full, String search) {
        return "{\"singerId\":" + id + ",\"full\":\"" + full + "\",\"search\":\"" + search
                + "\",\"presentImg\":\"" + id + ".png\"}";
    }

    private void write(String name, String text) throws Exception {
        File file = new File(appDir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private SongLibrary load() {
        SongLibrary loaded = SongLibrary.getInstance();
        loaded.attachActivity(activity);
        // A null argument still loads, and isUsingAssets being false proves that the files above
        // were read.
        assertTrue(loaded.loadData(null));
        assertFalse(loaded.isUsingAssets());
        return loaded;
    }

    private static List<String> keys(List<Track> tracks) {
        List<String> keys = new ArrayList<String>();
        for (Track track : tracks) {
            keys.add(track.key);
        }
        return keys;
    }

    @Test
    public void searchSongsRanksMatches() {
        // Exact type-3 first, then type-3 prefix, then other exact, then other prefix.
        assertEquals(Arrays.asList("100", "1002", "10", "1001"),
                keys(library.searchSongs(activity, "hello")));
        // A digit query matches song ids: 100 exactly, then 1001 and 1002, which start with it; 10
        // and 200 don't match.
        assertEquals(Arrays.asList("100", "1001", "1002"), keys(library.searchSongs(activity, "100")));
        // One letter sorts by title; matches by singer alone keep their order.
        assertEquals(Arrays.asList("1002", "100"), keys(library.searchSongs(activity, "a")));
    }

    @Test
    public void hiddenSongsFollowTheSetting() {
        // goodbye matches only the locked 200.
        assertTrue(library.searchSongs(activity, "goodbye").isEmpty());
        assertFalse(keys(library.getVisibleSongs()).contains("200"));
        assertEquals(4, library.getVisibleSongs().size());

        // With the setting off, search returns 200. getVisibleSongs instead follows
        // filterVisibleSongs' own argument: false gives all 5, and true gives the 4 unlocked songs
        // in file order.
        AppPreferences.setHiddenSong(activity, false);
        assertEquals(Arrays.asList("200"), keys(library.searchSongs(activity, "goodbye")));
        library.filterVisibleSongs(false);
        assertEquals(5, library.getVisibleSongs().size());
        library.filterVisibleSongs(true);
        assertEquals(Arrays.asList("1001", "10", "100", "1002"), keys(library.getVisibleSongs()));
    }

    @Test
    public void searchSingersPutsExactThenPrefixThenContains() {
        List<Integer> ids = new ArrayList<Integer>();
        for (SongFilter singer : library.searchSingers(activity, "bob")) {
            ids.add(singer.categoryId);
        }
        // Later prefix matches go right behind the exact ones.
        assertEquals(Arrays.asList(3, 5, 2, 4), ids);
    }

    @Test
    public void favouritesAreSavedAndLoadedBack() throws Exception {
        // Index 0 is the favourites list, marked by NO_INDEX instead of a genre id.
        Playlist favourites = library.getGenres().get(0);
        assertEquals(Playlist.NO_INDEX, favourites.index);
        library.addFavorite(library.findSongById("100"));
        library.addFavorite(library.findSongById("1001"));
        // Adds go to the front and a repeat is ignored: 100, then 1001 ahead of it, then 100 again
        // changes nothing.
        library.addFavorite(library.findSongById("100"));
        assertEquals(Arrays.asList("1001", "100"), keys(favourites.getTracks(activity)));

        // Favourites are saved in the package folder itself, not under datas/.
        File saved = new File(appDir, "list_favorite_songs.dat");
        library.saveFavorites(activity);
        assertEquals("[\"1001\",\"100\"]", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        library.removeFavorite(library.findSongById("1001"));
        library.saveFavorites(activity);
        assertEquals(Arrays.asList("100"), library.loadFavoriteSongs());

        // Release and reload read the favourites back from that file, restoring both the per-song
        // flags and list 0.
        library.release();
        library = load();
        assertTrue(library.findSongById("100").isFavorite());
        assertFalse(library.findSongById("1001").isFavorite());
        assertEquals(Arrays.asList("100"), keys(library.getGenres().get(0).getTracks(activity)));
    }

    @Test
    public void genresAndSingersResolveTheirSongs() {
        ArrayList<Playlist> genres = library.getGenres();
        // The file lists Rock before Pop, but the loaded list has Pop at 1 and Rock at 2.
        assertEquals("Pop", genres.get(1).title);
        Playlist rock = genres.get(2);
        assertEquals("Rock", rock.title);
        // 999 has no song, so Rock keeps only the two songs that exist.
        assertEquals(Arrays.asList("1001", "1002"), keys(rock.getTracks(activity)));

        // Unlike search, singer tracks include the locked 200; 1002, with "1|2", shows under both
        // singers.
        assertEquals(Arrays.asList("100", "1002", "200"),
                keys(library.findSingerById("1").getTracks(activity)));
        assertEquals(Arrays.asList("1001", "1002"),
                keys(library.findSingerById("2").getTracks(activity)));
    }
}
