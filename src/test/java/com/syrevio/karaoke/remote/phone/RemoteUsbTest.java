/*
 * Browses the box's storage through the remote's USB tab. The test opens the roots, goes down into
 * a folder level by level, queues files with select and insert, and climbs back with both the back
 * button and the back key. Titles are read straight from the adapter's song list, and each row is
 * a newly bound view.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevio.karaoke.adapter.UsbSongAdapter;
import com.syrevio.karaoke.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RemoteUsbTest extends BoxSession {

    @Test
    public void browsesTheBoxFoldersAndQueuesItsFiles() throws Exception {
        connect();

        click(R.id.remote_usb);
        assertEquals(View.VISIBLE, remote.findViewById(R.id.remote_list_usb).getVisibility());
        assertEquals(Arrays.asList("USB", "HDD"), titles());
        // The back button stays hidden at the root and appears once a folder is open.
        assertEquals(View.GONE, remote.findViewById(R.id.bt_back).getVisibility());

        row(0).performClick();
        waitFor(() -> titles().equals(Arrays.asList("Songs", "welcome.mp4")));
        assertEquals(View.VISIBLE, remote.findViewById(R.id.bt_back).getVisibility());
        row(0).performClick();
        waitFor(() -> titles().equals(Arrays.asList("open_road.mp4", "silver_rain.mp3")));

        View road = row(0);
        // The row is clicked open first so that its select and insert panel can be used.
        road.performClick();
        road.findViewById(R.id.tv_select).performClick();
        waitFor(() -> remote.selectedEntries.size() == 1);
        View rain = row(1);
        rain.performClick();
        rain.findViewById(R.id.tv_insert).performClick();
        waitFor(() -> remote.selectedEntries.size() == 2);
        // The box queues paths built as root/folder/file. With one entry queued, the insert lands
        // second, just as a select would.
        assertEquals(Arrays.asList("USB/Songs/open_road.mp4", "USB/Songs/silver_rain.mp3"), box.getQueue());
        // A USB entry's key is the String.hashCode of its full path followed by "_U".
        assertEquals("USB/Songs/silver_rain.mp3".hashCode() + "_U", remote.selectedEntries.get(1).key);
        assertEquals("2", ((TextView) remote.findViewById(R.id.tv_number)).getText().toString());

        click(R.id.bt_back);
        waitFor(() -> titles().equals(Arrays.asList("Songs", "welcome.mp4")));
        // The back key climbs one level, as bt_back does, and at the root the back button hides
        // again.
        remote.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> titles().equals(Arrays.asList("USB", "HDD")));
        assertEquals(View.GONE, remote.findViewById(R.id.bt_back).getVisibility());
    }

    private UsbSongAdapter adapter() {
        return (UsbSongAdapter) ((ListView) remote.findViewById(R.id.remote_list_usb)).getAdapter();
    }

    private List<String> titles() {
        return adapter().getSongs().stream().map(Song::getTitle).collect(Collectors.toList());
    }

    private View row(int position) {
        // A null convertView gives a new row on each call, so this row is not one bound earlier.
        return adapter().getView(position, null, (ListView) remote.findViewById(R.id.remote_list_usb));
    }
}
