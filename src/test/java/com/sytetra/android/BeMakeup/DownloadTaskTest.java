/*
 * Runs DownloadTask against a local HTTP server that sends 16384 zero bytes in two 8192-byte
 * halves, then checks the task's progress dialog, the saved file and its toast. setUp makes
 * AsyncTask work run inline, so execute finishes the transfer before download idles the main
 * looper to deliver the UI callbacks. The cancelHalfWay flag, set by a test before download, makes
 * the server's handler cancel the shared task between the two halves.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Volatile because the server handler reads task and cancelHalfWay on the HttpServer's own
     * thread, while the test thread writes them.
     */
    private volatile DownloadTask task;
    private volatile boolean cancelHalfWay;

    @Before
    public void setUp() throws Exception {
        // An executor of Runnable::run runs the background work on the calling thread, so execute
        // returns only after the whole response is read; the HttpServer still serves it on its own
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a 16 KB file, sent in two halves
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            // A fixed content length of 16384 gives the task a total to size its dialog from.
            ex.sendResponseHeaders(200, 16384);
            ex.getResponseBody().write(new byte[8192]);
            ex.getResponseBody().flush();
            // cancel(false) does not interrupt the reading thread, so the task only sees the
            // cancel between reads, after the first half has arrived.
            if (cancelHalfWay) task.cancel(false);
            ex.getResponseBody().write(new byte[8192]);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ProgressDialog download(File file) {
        task = new DownloadTask(Robolectric.buildActivity(Activity.class).setup().get());
        task.execute("http://localhost:" + server.getAddress().getPort() + "/file.bin", file.getPath());
        // Idling runs the work posted to the main thread, such as the dialog updates and the
        // end-of-task callback.
        shadowOf(Looper.getMainLooper()).idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void downloadShowsItsProgressInKilobytesAndSavesTheFile() throws Exception {
        File file = new File(tmp.getRoot(), "file.bin");
        ProgressDialog dialog = download(file);
        // 16384 bytes over 1024 gives 16 kilobytes, both as the maximum and as the final progress.
        assertEquals(16, dialog.getMax());
        assertEquals(16, dialog.getProgress());
        assertFalse(dialog.isShowing());
        assertEquals(16384, file.length());
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadCancelledHalfWayClosesItsDialogAndLeavesNoPartialFile() throws Exception {
        cancelHalfWay = true;
        File file = new File(tmp.getRoot(), "file.bin");
        assertFalse(download(file).isShowing());
        assertFalse(file.exists());
    }
}
