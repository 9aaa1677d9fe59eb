/*
 * Drives the remote's songs list against a connected box. It covers selecting and inserting songs
 * from a row's panel, a search that narrows and orders the list, a locked song the box refuses,
 * and a favourite tick saved to a file and shown in the genres tab. The tests read adapters and
 * views directly. Because the box answers asynchronously, each test polls with waitFor until the
 * box's queue and the remote's selection agree.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevio.karaoke.adapter.GenreSongAdapter;
import com.syrevio.karaoke.adapter.SongAdapter;
import com.syrevio.karaoke.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteSongsTest extends BoxSession {

    @Test
    public void searchListsExactRankThreeFirstAndSelectInsertFollowTheBoxEcho() throws Exception {
        // The row positions used below assume the list as this setting leaves it; under the same
        // setting, the locked-song test finds 10008 at row 0.
        AppPreferences.setHiddenSong(RuntimeEnvironment.getApplication(), false);
        connect();
        row(7).findViewById(R.id.tv_select).performClick();
        // The test waits for the box to echo the first pick before clicking again, so the two
        // selections reach it in a fixed order.
        waitFor(() -> selectedKeys().equals(List.of("10001")));
        row(6).findViewById(R.id.tv_select).performClick();
        // A plain select appends, so 10002 lands after 10001, and the box's queue must mirror the
        // remote's selection exactly.
        waitFor(() -> selectedKeys().equals(List.of("10001", "10002")) && box.getQueue().equals(selectedKeys()));
        assertEquals("2", countText());

        EditText input = (EditText) remote.findViewById(R.id.remote_input);
        input.setText("tom reed");
        // Typed text is shown upper-cased, so the assertion compares against "TOM REED" rather
        // than the typed text.
        assertEquals("TOM REED", input.getText().toString());
        waitFor(() -> songs().getCount() == 3);
        assertEquals(List.of("Night Train", "Open Road", "City Lights"), titles());

        row(2).findViewById(R.id.tv_insert).performClick();
        // Insert places the song second rather than last: with [10001, 10002] queued, row 2 (key
        // 10004) lands between them, giving [10001, 10004, 10002].
        waitFor(() -> selectedKeys().equals(List.of("10001", "10004", "10002")) && box.getQueue().equals(selectedKeys()));
        assertEquals("3", countText());
    }

    @Test
    public void lockedSongIsRefusedByTheBoxWithAToast() throws Exception {
        AppPreferences.setHiddenSong(RuntimeEnvironment.getApplication(), false);
        connect();
        assertEquals("10008", songs().getSong(0).key);

        // The reset clears earlier toasts so that only the refusal from this click can satisfy the
        // wait below.
        ShadowToast.reset();
        row(0).findViewById(R.id.tv_select).performClick();
        waitFor(() -> remote.getString(R.string.info_fobidden_song_msg).equals(toast()));
        assertTrue(box.getQueue().isEmpty() && selectedKeys().isEmpty());
        assertEquals("0", countText());
    }

    @Test
    public void favouriteTickIsSavedAndListedInTheGenresFavourites() throws Exception {
        connect();
        row(6).findViewById(R.id.cb_favorite).performClick();

        File saved = new File(Environment.getExternalStorageDirectory(),
                remote.getPackageName() + "/list_favorite_songs.dat");
        // The favourite is stored as a JSON array of keys under external storage in a folder named
        // after the package. Row 6 here carries key 10001. The write finishes later, so the check
        // polls until the file exists and holds exactly that array.
        waitFor(() -> saved.isFile() && read(saved).equals("[\"10001\"]"));

        ((ViewGroup) remote.findViewById(R.id.radiogroupd_tabs)).getChildAt(2).performClick();
        ExpandableListView genres = (ExpandableListView) remote.findViewById(R.id.remote_list_genres);
        GenreSongAdapter adapter = (GenreSongAdapter) genres.getExpandableListAdapter();
        // Group 0 is bound fresh (a null convertView) so its title reflects the current favourites
        // group.
        TextView group = (TextView) adapter.getGroupView(0, false, null, genres).findViewById(R.id.genre_name);
        assertEquals(remote.getString(R.string.title_favorite), group.getText().toString());
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals("Blue Morning", adapter.getSong(0, 0).title);
    }

    private SongAdapter songs() {
        return (SongAdapter) ((ListView) remote.findViewById(R.id.remote_list_songs)).getAdapter();
    }

    /** A row of the songs list, clicked open as the user does before its select panel. */
    private View row(int position) {
        // A null convertView makes the adapter bind a new row on each call, so no row view is
        // shared between calls.
        View row = songs().getView(position, null, (ListView) remote.findViewById(R.id.remote_list_songs));
        row.performClick();
        return row;
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The adapter is looked up again on each pass rather than held.
        for (int i = 0; i < songs().getCount(); i++) {
            titles.add(songs().getSong(i).title);
        }
        return titles;
    }

    private String countText() {
        return ((TextView) remote.findViewById(R.id.tv_number)).getText().toString();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // Any read failure, including a file not yet written, yields "" so a polling caller
            // keeps waiting instead of throwing.
            return "";
        }
    }
}
