/*
 * Checks how the remote connects to the box and how it reacts to what the box reports. The
 * password that connect() uses lets the remote in, and a different box password brings up the
 * wrong-password dialog. The legacy flag leads to the version error, and sessions closed by the
 * box are opened again.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.syrevio.karaoke.settings.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConnectionTest extends BoxSession {

    @Test
    public void connectsWithoutPasswordAndTurnsTheIconOn() throws Exception {
        connect();

        // icon_connection_1 is the connected icon, and a session count of one shows that only one
        // connection was opened.
        assertEquals(R.drawable.icon_connection_1, connectionIcon());
        assertEquals(1, box.getSessionCount());
    }

    @Test
    public void wrongStoredPasswordAsksAndStoresTheRightOne() throws Exception {
        startBox("stubs/box-data", "4321", false);
        startRemote();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(remote.getString(R.string.info_wrong_pass_connection),
                shadowOf(dialog()).getMessage().toString());

        // The first dialog's positive button opens the password entry, which then becomes the
        // latest dialog; typing the box's password and confirming stores it.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog passwordDialog = dialog();
        ((EditText) shadowOf(passwordDialog).getView()).setText("4321");
        press(passwordDialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals("4321", AppPreferences.getConnectionPass(remote));
        assertEquals(remote.getString(R.string.info_password_change_success), toast());
    }

    @Test
    public void shortStatusShowsTheVersionError() throws Exception {
        // The last startBox argument puts the box in legacy mode, whose short status the remote
        // rejects with the version error.
        startBox("stubs/box-data", "$$", true);
        startRemote();
        waitFor(() -> dialog() != null && dialog().isShowing());

        assertEquals(remote.getString(R.string.info_version_error),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void sessionClosedByTheBoxTurnsTheIconOffAndReconnects() throws Exception {
        connect();

        box.closeSessions();
        // The two waits run in order: the icon must first drop to disconnected, then the remote
        // reconnects on its own and the box again counts one session.
        waitFor(() -> connectionIcon() == R.drawable.icon_connection_0);
        waitFor(() -> connectionIcon() == R.drawable.icon_connection_1 && box.getSessionCount() == 1);
    }
}
