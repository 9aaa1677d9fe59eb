/*
 * Drives the playback controls of the connected remote and checks both what the box records and
 * what the remote shows. Queue changes go through a row's action panel, reached by clicking the
 * row first in row(). The assertions then wait until the remote's selected list and box.getQueue()
 * agree, since the remote's list changes only when the box echoes a change. Pitch is read from the
 * pitch label, which changes locally at once and is reset by next and replay.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemotePlaybackTest extends BoxSession {

    @Test
    public void nextShowsTheBoxQueueAndSelectedRowsChangeItOnlyOnTheEcho() throws Exception {
        connect();
        // Selecting rows 6 down to 3 queues four songs; the box queue and the remote's selected
        // list must then match in the box's order.
        for (int position = 6; position >= 3; position--) {
            row(R.id.remote_list_songs, position).findViewById(R.id.tv_select).performClick();
        }
        waitFor(() -> selectedKeys().size() == 4 && box.getQueue().equals(selectedKeys()));
        // Pitch is raised before next so that the reset to 0 can be seen.
        click(R.id.bt_increasing_pitch);
        waitFor(() -> "+1".equals(pitchText()));

        click(R.id.remote_button_next);
        // After next, the remote shows the box's remaining queue of three keys, with pitch back at
        // 0.
        waitFor(() -> selectedKeys().equals(List.of("10002", "10003", "10004")) && "0".equals(pitchText()));
        assertEquals(box.getQueue(), selectedKeys());

        ((ViewGroup) remote.findViewById(R.id.radiogroupd_tabs)).getChildAt(3).performClick();
        assertEquals(3, ((ListView) remote.findViewById(R.id.remote_list_selected)).getAdapter().getCount());
        row(R.id.remote_list_selected, 2).findViewById(R.id.tv_insert).performClick();
        // The list still has the old order right after the click: the move appears only once the
        // box echoes it.
        assertEquals(List.of("10002", "10003", "10004"), selectedKeys());
        // The third song moves up one place, putting 10004 ahead of 10003 in both lists.
        waitFor(() -> selectedKeys().equals(List.of("10002", "10004", "10003")) && box.getQueue().equals(selectedKeys()));

        row(R.id.remote_list_selected, 2).findViewById(R.id.tv_delete).performClick();
        // Delete likewise leaves three entries until the echo removes 10003.
        assertEquals(3, selectedKeys().size());
        waitFor(() -> selectedKeys().equals(List.of("10002", "10004")) && box.getQueue().equals(selectedKeys()));
        // The queue count label follows the list down to 2.
        assertEquals("2", ((TextView) remote.findViewById(R.id.tv_number)).getText().toString());
    }

    @Test
    public void playLipVolumeAndReplayReachTheBoxAndItsAnswersAreShown() throws Exception {
        connect();
        CheckBox play = (CheckBox) remote.findViewById(R.id.remote_button_play);
        CheckBox lip = (CheckBox) remote.findViewById(R.id.remote_button_lip);

        click(R.id.remote_button_play);
        // The play checkbox ends unchecked while the box is playing, so its state follows the
        // box's answer, not the click.
        waitFor(() -> box.isPlaying() && !play.isChecked());
        click(R.id.remote_button_lip);
        waitFor(() -> box.isLipOpen() && lip.isChecked());
        click(R.id.remote_volume_plus);
        // Each volume step moves the box by 5, from 50 up to 55 and back.
        waitFor(() -> box.getVolume() == 55);
        click(R.id.remote_volume_minus);
        waitFor(() -> box.getVolume() == 50);

        click(R.id.bt_increasing_pitch);
        waitFor(() -> "+1".equals(pitchText()));
        click(R.id.remote_button_replay);
        // Replay resets pitch to 0 on both the label and the box.
        waitFor(() -> "0".equals(pitchText()) && box.getPitch() == 0);
    }

    @Test
    public void pitchIsClampedAtFourEitherWay() throws Exception {
        connect();
        click(R.id.bt_increasing_pitch);
        // Shown at once, before the box answers.
        assertEquals("+1", pitchText());
        // Four more raises bring +1 to the limit of +4 exactly.
        for (int i = 0; i < 4; i++) {
            click(R.id.bt_increasing_pitch);
        }
        waitFor(() -> "+4".equals(pitchText()) && box.getPitch() == 4);
        // Nine lowerings from +4 would reach -5 without a limit; both the label and the box stop
        // at -4.
        for (int i = 0; i < 9; i++) {
            click(R.id.bt_decreasing_pitch);
        }
        waitFor(() -> "-4".equals(pitchText()) && box.getPitch() == -4);
    }

    /** A row of the given list, clicked open as the user does before its action panel. */
    private View row(int listId, int position) {
        ListView list = (ListView) remote.findViewById(listId);
        // The row is built with no convert view and clicked to open its action panel; callers
        // press buttons on this same view.
        View row = list.getAdapter().getView(position, null, list);
        row.performClick();
        return row;
    }

    private String pitchText() {
        return ((TextView) remote.findViewById(R.id.tv_info_pitch)).getText().toString();
    }
}
