/*
 * Drives DownloadService through start intents and through its binder against a local HTTP server,
 * then reads the files it writes and the broadcasts it sends. setUp starts the server, then starts
 * the service with a storage root. add queues one item with up to four URLs. sent turns the
 * recorded broadcasts into short strings the tests match on. The server can hold a response
 * halfway, so a test can stop the service while a download is still running.
 */
package com.syrevio.download.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.syrevio.karaoke.remote.phone.Host;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * 50000 bytes cycle through the byte values, so a misplaced chunk shows up in the array
     * compare.
     */
    private final byte[] body = new byte[50000];
    /**
     * The latch is held at 1 so /slow/ responses pause after their first half; counting it down
     * lets them finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private File root;
    private ServiceController<DownloadService> service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // "/slow/..." sends half of the body and waits for the test before the rest.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The full length is announced up front, so the client knows the size before the pause
            // and can report 50% after 25000 bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(body, body.length / 2, body.length / 2);
            } catch (Exception e) {
                // the client went away
            }
            exchange.close();
        });
        server.start();
        root = folder.getRoot();
        // Free space is registered for the root so that writing the 50000-byte files doesn't fail
        // on a space check.
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        // Type 2 hands the service the root folder and an empty subfolder; every later
        // startCommand goes through this same controller.
        service = Robolectric.buildService(DownloadService.class, command(2)
                .putExtra("rootFolder", root.getPath()).putExtra("subFolder", "")).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler still paused in /slow/, so its thread isn't left
        // waiting out its 20 seconds.
        release.countDown();
        service.destroy();
        server.stop(0);
    }

    private Intent command(int type) {
        return new Intent("com.syrevio.download.services.IDownloadService").putExtra("type", type);
    }

    private String url(String path) {
        // The server was bound to port 0 so the system picked a free one; the real port is read
        // back here.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Type 6 queues one item, and an empty URL leaves that part out, as the single-file items
     * below show.
     */
    private void add(int id, String vurl, String kurl, String surl, String lyrics) {
        service.withIntent(command(6).putExtra("id", id).putExtra("vurl", vurl).putExtra("kurl", kurl)
                .putExtra("surl", surl).putExtra("lyrics", lyrics)).startCommand(0, 2);
    }

    /** The broadcasts of the given type, as "id data-or-url finishAll". */
    private List<String> sent(int type) {
        List<String> events = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.syrevio.download.activities".equals(intent.getAction()) && intent.getIntExtra("type", -1) == type) {
                events.add(intent.getIntExtra("id", 0) + " " + (type == 0 ? intent.getStringExtra("data")
                        : intent.getStringExtra("url") + " " + intent.getBooleanExtra("finishAll", false)));
            }
        }
        return events;
    }

    private byte[] file(String path) throws Exception {
        return Files.readAllBytes(new File(root, path).toPath());
    }

    @Test
    public void itemsFromIntentAndBinderLandInTheirFoldersWithProgressAndFinish() throws Exception {
        add(5, url("/v/clip.mp4"), url("/k/beat.mp3"), url("/s/voice.mp3"), url("/l/words.lrc"));
        // A finish on the video URL with finishAll true is the wait's end point; the asserts below
        // then confirm all four files.
        Host.runUntil(() -> sent(1).contains("5 " + url("/v/clip.mp4") + " true"), 20000);

        assertArrayEquals(body, file("videos/clip.mp4"));
        assertArrayEquals(body, file("songs/beat.mp3"));
        assertArrayEquals(body, file("songs/voice.mp3"));
        assertArrayEquals(body, file("lyrics/words.lrc"));
        // There is one type-1 broadcast per file, and kurl and surl both land in songs/.
        assertEquals(4, sent(1).size());
        assertTrue(sent(0).contains("5 Audio1:100%"));
        assertTrue(sent(0).contains("5 Video:100%"));

        IDownloadService binder = (IDownloadService) service.get().onBind(command(0));
        // Empty strings leave only the video to fetch.
        binder.addTask(6, "Second", url("/v/two.mp4"), "", "", "");
        Host.runUntil(() -> sent(1).contains("6 " + url("/v/two.mp4") + " true"), 20000);
        assertArrayEquals(body, file("videos/two.mp4"));
    }

    @Test
    public void stopEndsTheRunningDownloadAndDropsTheQueue() throws Exception {
        add(5, url("/slow/clip.mp4"), "", "", "");
        add(6, url("/v/two.mp4"), "", "", "");
        // 50% means the first 25000 bytes arrived and the server is now holding back the rest.
        Host.runUntil(() -> sent(0).contains("5 Video:50%"), 20000);

        // Type 7 stops the service before the held response is released.
        service.withIntent(command(7)).startCommand(0, 3);
        release.countDown();
        // The condition turns true only after 3 seconds, so this step just gives a late finish
        // broadcast or file time to appear.
        long end = System.currentTimeMillis() + 3000;
        Host.runUntil(() -> System.currentTimeMillis() > end, 5000);

        // Neither the interrupted item 5 nor the queued item 6 finished or left a file behind.
        assertEquals(new ArrayList<String>(), sent(1));
        assertFalse(new File(root, "videos/clip.mp4").exists());
        assertFalse(new File(root, "videos/two.mp4").exists());

        // Started again through the binder, the service takes new items; stopped while it waits
        // for more, its thread ends.
        IDownloadService binder = (IDownloadService) service.get().onBind(command(0));
        binder.startDownloads();
        binder.addTask(7, "Again", url("/v/three.mp4"), "", "", "");
        Host.runUntil(() -> sent(1).contains("7 " + url("/v/three.mp4") + " true"), 20000);
        assertArrayEquals(body, file("videos/three.mp4"));
        // The field is read before the stop, so the test holds the very thread that was waiting
        // for more work.
        Thread idle = ReflectionHelpers.getField(service.get(), "downloader");
        service.withIntent(command(7)).startCommand(0, 4);
        Host.runUntil(() -> !idle.isAlive(), 20000);
    }
}
