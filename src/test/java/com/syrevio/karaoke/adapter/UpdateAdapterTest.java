/*
 * Checks UpdateAdapter paging, selection and row binding over 120 options, using a real activity
 * built by Robolectric as context. As the asserts read them, an option's visible flag carries its
 * selection. Its show flag disables the row's checkbox and feeds getCurrentPosition.
 */
package com.syrevio.karaoke.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.syrevio.karaoke.controller.SongLibrary;
import com.syrevio.karaoke.model.Option;
import com.syrevio.karaoke.remote.phone.R;
import com.syrevio.karaoke.remote.phone.SyrevioRemoteActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateAdapterTest {
    private ActivityController<SyrevioRemoteActivity> controller;
    private ArrayList<Option> options;
    private UpdateAdapter adapter;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(SyrevioRemoteActivity.class).setup();
        options = new ArrayList<Option>();
        // Ids run from 100 to 219, so option i has id 100 + i, and 999 below matches none of them.
        for (int i = 0; i < 120; i++) {
            options.add(new Option(100 + i, "Song " + i, i + " MB"));
        }
        adapter = new UpdateAdapter(controller.get(), options);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // The screen created the library, which keeps this test's storage folder.
        SongLibrary.getInstance().release();
    }

    @Test
    public void showsFiftyRowsPerPage() {
        // Pages hold 50 rows: 50 at first, then 100 with loadMore reporting more left, then 120
        // with nothing left.
        assertEquals(50, adapter.getCount());
        assertTrue(adapter.loadMore(true));
        assertEquals(100, adapter.getCount());
        assertFalse(adapter.loadMore(true));
        assertEquals(120, adapter.getCount());
        // A shown count past the end of the list is capped at 120.
        adapter.setShownCount(131);
        assertEquals(120, adapter.getCount());
    }

    @Test
    public void selectionReportsChanges() {
        assertFalse(adapter.setItemSelected(999, true));
        assertFalse(adapter.hasSelection());
        // True means the state changed, so the same call again returns false.
        assertTrue(adapter.setItemSelected(103, true));
        assertFalse(adapter.setItemSelected(103, true));
        // Id 103 is index 3, and selecting it sets its visible flag.
        assertTrue(options.get(3).isVisible());
        assertTrue(adapter.hasSelection());
        assertFalse(adapter.isAllSelected());
        adapter.selectAll(true);
        assertTrue(adapter.isAllSelected());
        adapter.selectAll(false);
        assertFalse(adapter.hasSelection());
    }

    @Test
    public void currentPositionIsLastSetElseFirstDownloading() {
        assertEquals(-1, adapter.getCurrentPosition());
        // With no position set, the first option showing wins, so 70 beats 90.
        options.get(70).setShow(true);
        options.get(90).setShow(true);
        assertEquals(70, adapter.getCurrentPosition());
        // Id 160 is index 60. The call changes nothing and so returns false, yet it still moves
        // the current position to 60.
        assertFalse(adapter.setItemSelected(160, false));
        assertEquals(60, adapter.getCurrentPosition());
    }

    @Test
    public void tickingARowTellsTheListener() {
        final Option[] heard = new Option[1];
        final boolean[] ticked = new boolean[1];
        adapter.setListener(new UpdateAdapter.UpdateItemListener() {
            @Override
            public void onSelectionChanged(Option option, boolean selected) {
                heard[0] = option;
                ticked[0] = selected;
            }
        });
        ListView parent = new ListView(controller.get());
        // A null convertView makes the adapter build a new row.
        View row = adapter.getView(2, null, parent);

        // performClick returns true only when a click listener is attached, so this also proves
        // the checkbox is wired up.
        assertTrue(row.findViewById(R.id.cb_update_select).performClick());
        assertSame(options.get(2), heard[0]);
        assertTrue(ticked[0]);
        assertTrue(options.get(2).isVisible());

        options.get(4).setShow(true);
        // Passing the old row as convertView checks that a recycled row is rebound to option 4's
        // state.
        CheckBox downloading = (CheckBox) adapter.getView(4, row, parent)
                .findViewById(R.id.cb_update_select);
        assertFalse(downloading.isEnabled());
    }
}
