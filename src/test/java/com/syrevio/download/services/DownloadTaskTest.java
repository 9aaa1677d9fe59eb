/*
 * Runs DownloadTask against a local server and records each listener call as a string. The server
 * serves one 100000-byte file at /hot/song.mp4 and answers 404 for every other path. download
 * builds a task that saves into root/hot, starts it and waits for finished or error. The tests
 * then check the event order, the saved file and the error type.
 */
package com.syrevio.download.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syrevio.download.errors.FileException;
import com.syrevio.download.errors.NetworkException;
import com.syrevio.karaoke.remote.phone.Host;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] body = new byte[100000];
    private HttpServer server;
    private File root;
    private File saveDir;
    private final List<String> events = new ArrayList<String>();
    private Throwable error;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath leaves out the query, so /hot/song.mp4?list=top/10 gets the file too.
            if (exchange.getRequestURI().getPath().equals("/hot/song.mp4")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 tells the server there is no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        root = folder.getRoot();
        // The folder is not created here; the task makes it, which the empty list() check after a
        // 404 relies on.
        saveDir = new File(root, "hot");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private DownloadTask download(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), url,
                saveDir.getPath(), root.getPath(), new TaskListener() {
            public void onStart(DownloadTask task) {
                events.add("start");
            }

            public void onProgress(DownloadTask task) {
                events.add("progress " + task.getProgress());
            }

            public void onFinished(DownloadTask task) {
                events.add("finished");
            }

            public void onError(DownloadTask task, Throwable throwable) {
                events.add("error");
                error = throwable;
            }
        });
        task.execute();
        // The wait reads the shared events list, which is why a second download in one test must
        // clear that list first.
        Host.runUntil(() -> events.contains("finished") || events.contains("error"), 20000);
        return task;
    }

    @Test
    public void fileLandsUnderItsNameWithProgress() throws Exception {
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        DownloadTask task = download("/hot/song.mp4");

        assertEquals("start", events.get(0));
        // Only the last two events are fixed; the number of earlier progress events is not
        // asserted.
        assertEquals(Arrays.asList("progress 100", "finished"),
                events.subList(events.size() - 2, events.size()));
        assertEquals(100, task.getProgress());
        assertTrue(Arrays.equals(body, Files.readAllBytes(new File(saveDir, "song.mp4").toPath())));
        // No song.mp4.download file may be left next to the finished song.mp4.
        assertFalse(new File(saveDir, "song.mp4.download").exists());
    }

    @Test
    public void slashInTheQueryKeepsTheFileName() throws Exception {
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        // The last slash in this URL sits inside the query. The name must come from the path,
        // giving song.mp4 rather than 10.
        download("/hot/song.mp4?list=top/10");
        assertEquals(Arrays.asList("song.mp4"), Arrays.asList(saveDir.list()));
    }

    @Test
    public void missingFileOrNoSpaceIsAnError() throws Exception {
        ShadowStatFs.registerStats(root, 1000, 1000, 1000);
        download("/hot/missing.mp4");
        assertTrue(error instanceof NetworkException);
        // The folder exists but holds nothing, not even a partial file.
        assertEquals(0, saveDir.list().length);

        // Without clearing, the "error" left by the 404 run would end the next wait at once; the
        // error field itself is overwritten by the next onError.
        events.clear();
        // Ten available blocks are too few for the 100000-byte body, so the task must fail with
        // FileException before it finishes.
        ShadowStatFs.registerStats(root, 1000, 1000, 10);
        download("/hot/song.mp4");
        assertTrue(error instanceof FileException);
        assertFalse(events.contains("finished"));
        assertFalse(new File(saveDir, "song.mp4").exists());
    }
}
