/*
 * Checks that the first connection downloads the box's catalogue into a datas folder and loads its
 * eight songs from there rather than from bundled assets. It then checks that a sync from the menu
 * reports the data as already up to date.
 */
package com.syrevio.karaoke.remote.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RemoteSyncTest extends BoxSession {

    @Test
    public void firstConnectionDownloadsTheCatalogueAndMenuSyncFindsItUpToDate() throws Exception {
        connect();

        File datas = new File(Environment.getExternalStorageDirectory(), remote.getPackageName() + "/datas");
        assertTrue(new File(datas, "lists1.dat").isFile());
        assertTrue(new File(datas, "list_lock_songs.dat").isFile());
        // Only the extracted files remain; the downloaded archive is gone once the connection
        // completes.
        assertTrue(!new File(datas, "datas.zip").exists());
        assertEquals(8, remote.dataManager.getSongs().size());
        assertTrue(!remote.dataManager.isUsingAssets());

        // The reset clears earlier toasts so that only the toast from this sync can end the wait.
        ShadowToast.reset();
        click(R.id.action_syn_db);
        waitFor(() -> remote.getString(R.string.info_dat_update_success).equals(toast()));
    }
}
