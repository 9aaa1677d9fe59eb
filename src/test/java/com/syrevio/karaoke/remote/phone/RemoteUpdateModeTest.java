/*
 * Exercises the remote's update mode against a box prepared with 120 update items. It covers
 * paging the list 50 rows at a time, ticks kept in step with the box, download all, and leaving
 * the mode through a confirm dialog. openUpdateMode builds a box data folder in a temporary folder
 * and enters the mode from the menu. waitForTicked then checks that the box's ticked ids, the
 * ticks on loaded rows and the select-all box all agree.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.syrevio.karaoke.adapter.UpdateAdapter;
import com.syrevio.karaoke.model.Option;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class RemoteUpdateModeTest extends BoxSession {
    /**
     * A fresh folder for each test keeps the copied box data and the written updates.txt out of
     * stubs/box-data.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ListView list;

    /** Connects to a box with 120 update items (ids 1..120) and opens update mode from the menu. */
    private void openUpdateMode() throws Exception {
        Path source = Paths.get("stubs/box-data"), data = folder.getRoot().toPath();
        try (Stream<Path> walk = Files.walk(source)) {
            // Files.walk visits depth-first with each directory before its contents, so every
            // folder is created (copying a directory makes an empty one) before its files. The
            // source root itself maps to the empty temporary root, which REPLACE_EXISTING can
            // replace.
            for (Path p : (Iterable<Path>) walk::iterator) {
                Files.copy(p, data.resolve(source.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Each line reads id|Item id|20000+id; for example, item 7 gives "7|Item 7|20007".
        Files.writeString(data.resolve("updates.txt"), IntStream.rangeClosed(1, 120)
                .mapToObj(i -> i + "|Item " + i + "|" + (20000 + i)).collect(Collectors.joining("\n")));
        startBox(data.toString(), "$$", false);
        startRemote();
        waitFor(() -> remote.isSocketConnected() && remote.dataManager.isSongsReady());

        list = (ListView) remote.findViewById(R.id.list_update_songs);
        View popup = remote.findViewById(R.id.popup_menu);
        click(R.id.remote_menu);
        // The popup is animated open, so the test waits for the animation to end before tapping an
        // item inside it.
        waitFor(() -> popup.getAnimation() == null || popup.getAnimation().hasEnded());
        click(R.id.action_update_data);
        waitFor(() -> list.getAdapter() != null
                && remote.findViewById(R.id.layout_update_via_tab).getVisibility() == View.VISIBLE
                && remote.findViewById(R.id.layout_options_menu).getVisibility() == View.GONE);
        assertTrue(box.isUpdateMode());
        // Only the first page of 50 of the 120 items is loaded on entry.
        assertEquals(50, list.getAdapter().getCount());
    }

    @Test
    public void selectAllFromTheBoxBeforeAnyUpdateListIsIgnored() throws Exception {
        connect();
        // The command arrives before any update list exists, and the select-all box must stay
        // unticked.
        remote.processCommand("76:9,1");
        assertFalse(((CheckBox) remote.findViewById(R.id.cb_download_all)).isChecked());
    }

    @Test
    public void ticksDownloadsAndLeavesUpdateModeOnTheBox() throws Exception {
        openUpdateMode();

        UpdateAdapter adapter = (UpdateAdapter) list.getAdapter();
        click(R.id.btn_download);
        // Downloading with nothing ticked does not reach the box; it only toasts.
        assertEquals(remote.getString(R.string.info_select_song_update), toast());
        List<Integer> all = IntStream.rangeClosed(1, 120).boxed().collect(Collectors.toList());
        // The sequence runs: tick id 1, tick all, untick all, tick all again, then untick row 0
        // (id 1), leaving ids 2 to 120.
        tick(0);
        waitForTicked(List.of(1));
        click(R.id.cb_download_all);
        waitForTicked(all);
        click(R.id.cb_download_all);
        waitForTicked(List.of());
        click(R.id.cb_download_all);
        waitForTicked(all);
        tick(0);
        waitForTicked(all.subList(1, 120));

        click(R.id.btn_download);
        // The test waits for the box to record its update ids, and for the list to grow to all 120
        // rows and scroll to the last one.
        waitFor(() -> box.getUpdateIds().equals(List.of(1)) && adapter.getCount() == 120
                && list.getLastVisiblePosition() == 119);

        back();
        AlertDialog confirm = dialog();
        assertEquals(remote.getString(R.string.info_close_update), shadowOf(confirm).getMessage().toString());
        // The negative button keeps update mode open, so bt_back must raise a second confirm
        // dialog.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        click(R.id.bt_back);
        // A new dialog must appear, not the one just dismissed.
        assertTrue(dialog() != confirm && dialog().isShowing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !box.isUpdateMode()
                && remote.findViewById(R.id.layout_remote).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, remote.findViewById(R.id.layout_update_via_tab).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsFiftyMoreUntilAllAreShown() throws Exception {
        openUpdateMode();
        UpdateAdapter adapter = (UpdateAdapter) list.getAdapter();

        View footer = remote.findViewById(R.id.layout_footer);
        // Selecting row 49, the last of the first page, shows the loading footer. The count stays
        // at 50 until the next page arrives, giving 100. Row 99 then pulls the remaining 20,
        // making 120, after which the footer hides.
        list.setSelection(49);
        waitFor(() -> footer.getVisibility() == View.VISIBLE);
        assertEquals(50, adapter.getCount());
        waitFor(() -> adapter.getCount() == 100);
        list.setSelection(99);
        waitFor(() -> adapter.getCount() == 120);
        assertEquals(View.GONE, footer.getVisibility());
    }

    /**
     * Waits until the box holds these ids ticked and the app shows the same: the ticks of its
     * shown rows, and the "all" box ticked only when every item is.
     */
    private void waitForTicked(List<Integer> ids) {
        CheckBox allBox = (CheckBox) remote.findViewById(R.id.cb_download_all);
        waitFor(() -> {
            List<Integer> shown = new ArrayList<>(), expected = new ArrayList<>();
            // Only rows the adapter has loaded are compared, so ids beyond the loaded pages are
            // checked on the box side alone.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                int id = ((Option) list.getAdapter().getItem(i)).getId();
                if (ids.contains(id)) {
                    expected.add(id);
                }
                if (tickBox(i).isChecked()) {
                    shown.add(id);
                }
            }
            // The box list is compared in order, so ids must be given ascending. The select-all
            // box must be ticked exactly when all 120 are.
            return box.getTickedUpdateIds().equals(ids) && shown.equals(expected)
                    && allBox.isChecked() == (ids.size() == 120);
        });
    }

    private void tick(int position) {
        tickBox(position).performClick();
    }

    /** The tick box of the row at this position, as the adapter binds it. */
    private CheckBox tickBox(int position) {
        // A freshly bound row, so the tick reflects the adapter's current state rather than a
        // recycled view.
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.cb_update_select);
    }

    private void back() {
        // The back key goes through the activity's own onKeyDown, as a key press would.
        remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }
}
