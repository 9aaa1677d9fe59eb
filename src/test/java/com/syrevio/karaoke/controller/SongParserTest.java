/*
 * Feeds small JSON texts to each SongParser method and checks the fields of the model objects it
 * builds. Several rules show up across the parsers. Empty parts of a pipe-split field are dropped
 * before the parts are counted. Fields a parser doesn't read are ignored. Malformed or incomplete
 * input gives null, except that parseKeyItems skips a short item and keeps the rest.
 */
package com.syrevio.karaoke.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrevio.karaoke.model.Album;
import com.syrevio.karaoke.model.Item;
import com.syrevio.karaoke.model.ListItem;
import com.syrevio.karaoke.model.Option;
import com.syrevio.karaoke.model.Playlist;
import com.syrevio.karaoke.model.Song;
import com.syrevio.karaoke.model.SongFilter;
import com.syrevio.karaoke.model.Track;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongParserTest {

    private static InputStream stream(String json) {
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void songsGiveTheFieldsTheAdaptersRead() {
        ArrayList<Track> songs = SongParser.parseSongs(stream("[{\"songId\":\"5012\",\"type\":3,"
                + "\"full\":\"Nắng Ấm\",\"search\":\"nangam||sontung\",\"singer\":\"Sơn Tùng\","
                + "\"singerId\":\"7|12\",\"lyric\":{\"x\":1}},"
                + "{\"songId\":\"5013\",\"full\":\"B\",\"search\":\"a|b|c\"}]"));

        assertEquals(2, songs.size());
        Track song = songs.get(0);
        assertEquals("5012", song.key);
        assertEquals(3, song.type);
        assertEquals("Nắng Ấm", song.title);
        // nangam||sontung splits into nangam, an empty part and sontung. With the empty part
        // dropped it has two parts, title then singer.
        assertEquals("nangam", song.searchTitle);
        assertEquals("sontung", song.searchSinger);
        assertEquals("Sơn Tùng", song.singer);
        // localName isn't in the JSON and defaults to empty.
        assertEquals("", song.localName);
        assertArrayEquals(new String[]{"7", "12"}, song.singerIds);
        // A search form that is not two parts leaves both search fields empty.
        Track other = songs.get(1);
        // a|b|c has three non-empty parts, so neither field is set.
        assertEquals("", other.searchTitle);
        assertEquals("", other.searchSinger);
        // A missing singerId key gives null, not an empty array.
        assertNull(other.singerIds);
    }

    @Test
    public void singersAndGenres() {
        ArrayList<SongFilter> singers = SongParser.parseSingers(stream("[{\"singerId\":7,"
                + "\"full\":\"Sơn Tùng\",\"search\":\"sontung|vpop\",\"presentImg\":\"7.png\",\"n\":[1]}]"));
        SongFilter singer = singers.get(0);
        assertEquals(7, singer.categoryId);
        assertEquals("Sơn Tùng", singer.title);
        // search splits as name, then genre tag: sontung | vpop.
        assertEquals("sontung", singer.searchName);
        assertEquals("vpop", singer.genreTag);
        assertEquals("7.png", singer.image);

        // Spaces around the array are accepted. parseGenres takes a String, while parseSongs and
        // parseSingers read a stream.
        ArrayList<Playlist> genres = SongParser.parseGenres(" [{\"genreId\":4,\"fullName\":\"Pop\","
                + "\"presentImg\":\"pop.png\",\"songs\":\"5012||5013\"},"
                + "{\"genreId\":5,\"fullName\":\"Rock\",\"presentImg\":\"rock.png\"}] ");
        Playlist pop = genres.get(0);
        assertEquals(4, pop.index);
        assertEquals("Pop", pop.title);
        assertEquals("pop.png", pop.image);
        // 5012||5013 loses its empty middle part.
        assertEquals(Arrays.asList("5012", "5013"), pop.songs);
        // A genre without songs gets null, not an empty list.
        assertNull(genres.get(1).songs);
    }

    @Test
    public void keyItemsNeedFourParts() {
        ArrayList<Option> items = SongParser.parseKeyItems("[{\"id\":3,\"data\":\"Song A|2.1 MB|1|0\"},"
                + "{\"id\":4,\"data\":\"vol||1|1\"},{\"id\":9,\"data\":\"Song B|5 MB|0|1|x\"}]");

        // vol||1|1 drops to three parts once its empty part is removed, so item 4 is skipped; item
        // 9's five parts are enough.
        assertEquals(2, items.size());
        Option first = items.get(0);
        assertEquals(3, first.getId());
        assertEquals("Song A", first.getName());
        assertEquals("2.1 MB", first.getValue());
        // The third part sets visible and the fourth sets show, with 1 meaning true: 1|0 gives
        // visible, and 0|1 gives show.
        assertTrue(first.isVisible());
        assertFalse(first.isShow());
        Option second = items.get(1);
        assertEquals(9, second.getId());
        assertFalse(second.isVisible());
        assertTrue(second.isShow());
    }

    @Test
    public void fileListIdsTypesAndTitles() {
        ArrayList<Song> files = SongParser.parseFileList("{\"parent\":\"/mnt\",\"all_files\":"
                + "[\"USB\",\"HDD\",\"a,,b.mp3\",\"clip.MKV\",\"notes.txt\"]}").getDevices();

        // USB and HDD get ids 1 and 2 rather than a path hash.
        assertEquals(1, files.get(0).getId());
        assertEquals(2, files.get(1).getId());
        Song audio = files.get(2);
        // The commas are gone from the file's title and from the hashed path, but the stored path
        // keeps them.
        assertEquals("/mnt/ab.mp3".hashCode(), audio.getId());
        assertEquals("ab.mp3", audio.getTitle());
        assertEquals("/mnt/a,,b.mp3", audio.getPath());
        // Type comes from the extension with case ignored: mp3 gives 3, MKV gives 2 and txt gives
        // 1.
        assertEquals(3, audio.getType());
        assertEquals(2, files.get(3).getType());
        assertEquals(1, files.get(4).getType());
        // A missing all_files gives an empty list, whereas a missing parent, checked below, gives
        // null.
        assertTrue(SongParser.parseFileList("{\"parent\":\"/mnt\"}").getDevices().isEmpty());
    }

    @Test
    public void dataListAndPoints() {
        Album album = SongParser.parseDataList("{\"version\":\"v7\",\"datas\":[{\"type\":\"2\","
                + "\"img\":\"u\",\"name\":\"b1.png\",\"ids\":[\"7\",\"12\"]}]}");
        assertEquals("v7", album.getVersion());
        ListItem item = album.getItems().get(0);
        // type arrives as the string "2" and is parsed to an int; a non-numeric type makes the
        // whole album null.
        assertEquals(2, item.getType());
        assertEquals("b1.png", item.getName());
        assertEquals(Arrays.asList("7", "12"), item.getTags());

        Item point = SongParser.parsePoints("[{\"x\":10,\"y\":20,\"img\":3,\"delay\":400}]").get(0);
        assertEquals(10, point.getX());
        assertEquals(20, point.getY());
        // img becomes the point's type.
        assertEquals(3, point.getType());
        assertEquals(400, point.getDelay());
    }

    @Test
    public void badOrEmptyInputGivesNull() {
        assertNull(SongParser.parseSongs(stream("[{\"songId\":")));
        assertNull(SongParser.parseSingers(stream("[{")));
        // A genre with only genreId makes the whole parse fail.
        assertNull(SongParser.parseGenres("[{\"genreId\":1}]"));
        assertNull(SongParser.parseKeyItems("{"));
        assertNull(SongParser.parseFileList("{\"all_files\":[]}"));
        assertNull(SongParser.parseDataList("{\"version\":\"1\",\"datas\":[{\"type\":\"x\","
                + "\"img\":\"\",\"name\":\"\",\"ids\":[]}]}"));
        // A point missing delay makes the result null.
        assertNull(SongParser.parsePoints("[{\"x\":1,\"y\":2,\"img\":3}]"));
        // An empty array gives null, not an empty list.
        assertNull(SongParser.parseStringArray("[]"));
        assertNull(SongParser.parseStringArray("[\"1\""));
        assertEquals(Arrays.asList("1", "2"), SongParser.parseStringArray(" [\"1\",\"2\"] "));
    }
}
