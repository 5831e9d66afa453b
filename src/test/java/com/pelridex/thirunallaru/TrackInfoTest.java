/*
 * Robolectric tests for the activity's "Track info" context action, driven through
 * onContextItemSelected with a RoboMenuItem whose id is the row. setUp builds the activity and
 * waits until the list holds its six rows. Tests that need network answers start the stream server
 * on 8765, and tearDown stops it. Dialog sections are read through text(), which gives null for a
 * hidden section. The ManagedDialogs shadow restores Android's own managed-dialog calls, so the
 * track info dialog is saved and restored across recreate() as on a device.
 */
package com.pelridex.thirunallaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The screen's "Track info" (context menu group Menu.FIRST + 5): the progress dialog, the three
 * tasks, the track info dialog, the failure toasts, and what survives recreation.
 * Rows: 0 Morning Bell (asset), 2 Remote Tone (url), 3 Live Stream, 4 Night Hum (asset), 5 Extra Tone (url).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * The title section joins its lines with the platform separator, so the expected strings are
     * built with the same one.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The uri of row 3; after that row's fetch fails, activity.lastBadHtml holds exactly this
     * value.
     */
    private static final String STREAM = "http://localhost:8765/stream";

    private Host host;
    private ActivityController<Audioplayer_1578901203_55fa116608> controller;
    private Audioplayer_1578901203_55fa116608 activity;
    /**
     * Null unless startServer() ran; a test that stops the server itself sets it back to null so
     * tearDown skips it.
     */
    private StreamServerStandIn server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        controller = Robolectric.buildActivity(Audioplayer_1578901203_55fa116608.class).setup();
        activity = controller.get();
        // Six is the full row list from the class comment; the rows are indexed 0 to 5 in the
        // tests.
        host.await(() -> (adapter() != null) && (adapter().getItemCount() == 6), 10000);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void fileTracksShowTheirTags() throws Exception {
        startServer();
        trackInfo(0);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Morning Bell" + NL + NL + "Sample Ensemble - Morning Bell" + NL + "Tone Studies (2019)",
                text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        // Any details but empty() fill the stream section; a file's online is 0.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_offline)));
        assertEquals("A short bell tone.", text(dialog, R.id.description_text));
        close(dialog);

        trackInfo(2);
        dialog = awaitInfoDialog();
        assertEquals("Remote Tone" + NL + NL + "Network Players - Remote Tone" + NL + "Far Away (2021)",
                text(dialog, R.id.title_text));
        assertEquals("A tone fetched from the server.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerFiguresAndAFailedFetchIsRemembered() throws Exception {
        startServer();
        trackInfo(3);
        Dialog dialog = awaitInfoDialog();
        // The line after the blank line is the song title from the server's status page, "stream"
        // here.
        assertEquals("Live Stream" + NL + NL + "stream", text(dialog, R.id.title_text));
        // Expected figures: 0 current and 0 unique, because no /stream connection is open during
        // the fetch; peak 0; max 32; and bitrate 32, read from stubs/www/stream.mp3.
        assertEquals(activity.getString(R.string.metadata_status_online) + NL +
                activity.getString(R.string.metadata_current_listeners, 0, 0) + NL +
                activity.getString(R.string.metadata_peak_listeners, 0) + NL +
                activity.getString(R.string.metadata_max_listeners, 32) + NL +
                activity.getString(R.string.metadata_bitrate, 32), text(dialog, R.id.shoutcast_text));
        assertEquals("A live tone stream.", text(dialog, R.id.description_text));
        close(dialog);

        // Server gone: the dialog shows the title only, with the link toast, and the uri is kept.
        server.stop();
        // Cleared so that tearDown does not stop the server a second time.
        server = null;
        trackInfo(3);
        dialog = awaitInfoDialog();
        assertEquals("Live Stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertToast(R.string.no_track_info_url);
        // With the server gone, the failure is remembered by uri, which lets the next request skip
        // the fetch.
        assertEquals(STREAM, activity.lastBadHtml);
        close(dialog);

        // Reopening shows the dialog without fetching.
        final int toasts = ShadowToast.shownToastCount();
        trackInfo(3);
        // A null task right after selecting the item shows that no fetch was started.
        assertNull(activity.trackInfoTask);
        awaitInfoDialog();
        assertEquals(toasts, ShadowToast.shownToastCount());
        close(ShadowDialog.getLatestDialog());

        // A failed file fetch forgets the uri, so the stream is fetched again.
        trackInfo(2);
        // Row 2 is fetched from the stopped server, so the step waits for its failure toast
        // instead of a dialog.
        host.await(() -> ShadowToast.shownToastCount() > toasts, 5000);
        assertToast(R.string.no_track_info_url);
        assertNull(activity.lastBadHtml);
        trackInfo(3);
        assertNotNull(activity.trackInfoTask);
        awaitInfoDialog();
    }

    @Test
    public void failuresShowTheirToasts() throws Exception {
        // Points row 4 at an asset that does not exist; settle() then lets the failure run to its
        // toast.
        adapter().getItem(4).uri = "missing.mp3";
        trackInfo(4);
        host.settle();
        assertToast(R.string.asset_load_failed);
        // The latest dialog is the progress dialog, which must be closed once the load fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A file too short to hold a tag header cannot be read.
        File empty = File.createTempFile("track", ".mp3");
        // createTempFile leaves the file at zero bytes, which is too short for a tag header.
        empty.deleteOnExit();
        adapter().getItem(5).uri = empty.getPath();
        final int toasts = ShadowToast.shownToastCount();
        trackInfo(5);
        host.await(() -> ShadowToast.shownToastCount() > toasts, 5000);
        assertToast(R.string.track_info_error);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        final TrackInfoTask task;
        Dialog progress;
        // A server that never answers keeps the stream task waiting.
        try (ServerSocket silent = new ServerSocket(8765, 1, InetAddress.getLoopbackAddress())) {
            // The bound socket takes the connection into its backlog but never accepts it or
            // replies, so the stream task stays blocked while the progress dialog is cancelled.
            trackInfo(3);
            task = activity.trackInfoTask;
            progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            host.settle();
            assertTrue(task.isCancelled());
            assertNull(activity.trackInfoTask);
            assertNull(activity.pendingTrackInfoItem);
            assertFalse(progress.isShowing());
        }
        // Leaving the try block closes the silent socket, which ends the blocked read; the test
        // then waits for the cancelled task to finish on its own.
        host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED, 5000);
        // Still the same progress dialog: a cancelled task shows no info dialog, no toast and does
        // not record lastBadHtml.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertNull(activity.lastBadHtml);
    }

    @Test
    public void dialogAndPendingRequestSurviveRecreation() throws Exception {
        startServer();
        trackInfo(0);
        // The title is read before recreation so the restored dialog can be compared with it.
        String title = text(awaitInfoDialog(), R.id.title_text);
        recreate();
        Dialog dialog = awaitInfoDialog();
        // A dialog restored by recreation must belong to the new activity instance, not the
        // destroyed one.
        assertSame(activity, dialog.getOwnerActivity());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals("A short bell tone.", text(dialog, R.id.description_text));
        close(dialog);

        // Recreated while the request runs: the new screen asks again and shows the result.
        trackInfo(1);
        recreate();
        dialog = awaitInfoDialog();
        assertSame(activity, dialog.getOwnerActivity());
        assertTrue(text(dialog, R.id.title_text).startsWith("Evening Chime" + NL + NL + "Sample Ensemble"));
        close(dialog);

        // Recreated after the result arrived but before the dialogs switched: no item is pending.
        trackInfo(2);
        // Runs main-looper tasks one at a time, sleeping 5 when the looper is idle, until the
        // result handler clears pendingTrackInfoItem. A plain idle() would also run the dialog
        // switch that follows, so the recreation would come too late for this case.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (activity.pendingTrackInfoItem != null) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        recreate();
        host.settle();
        // The recreated screen has nothing pending, so it can only report the missing item.
        assertToast(R.string.no_track_info_item);
    }

    private void startServer() throws Exception {
        server = new StreamServerStandIn(8765, new File("stubs/www"));
        server.start();
    }

    private TrackAdapter adapter() {
        return (TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    private void recreate() {
        // recreate() destroys the activity and builds a new instance, so the field must be
        // refreshed; every helper reads it.
        controller.recreate();
        activity = controller.get();
    }

    /** "Track info" in a row's context menu: the item id is the row, the group the action. */
    private void trackInfo(int row) {
        // The row index goes in as the item id; the group set next selects the "Track info"
        // action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(Menu.FIRST + 5);
        activity.onContextItemSelected(item);
    }

    /**
     * Waits until the newest dialog is an AlertDialog that is showing, then returns it.
     */
    private Dialog awaitInfoDialog() throws Exception {
        host.await(() -> (ShadowDialog.getLatestDialog() instanceof AlertDialog) &&
                ShadowDialog.getLatestDialog().isShowing(), 5000);
        return ShadowDialog.getLatestDialog();
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of a section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        // Throws if the dialog has no view with this id; a section that is not VISIBLE counts as
        // hidden.
        TextView view = (TextView) dialog.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    private void assertToast(int res) {
        assertEquals(activity.getString(res), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Android's own managed dialogs (showDialog prepares the dialog each time; removeDialog
     * dismisses it; dialogs are saved and restored with the activity). Robolectric's
     * ShadowActivity replaces them with a map that prepares a dialog only when creating it.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // reflector with @Direct calls Activity's own implementation, bypassing
            // ShadowActivity's dialog map.
            return reflector(Framework.class, real).showDialog(id, args);
        }

        @Override
        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, real).dismissDialog(id);
        }

        @Override
        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
