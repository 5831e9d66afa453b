/*
 * Follows the screen's playlist through its manager across a first start, a recreation, a restart
 * and a refresh. Each step edits the saved JSON by hand, then checks which title row 4 shows. The
 * edited title proves the file was read; the original title proves the arrays were expanded again.
 * The manager's persisted status and the refresh item's progress state are checked along the way.
 */
package com.pelridex.thirunallaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The screen's playlist flow through its 1203 playlist manager: the first start expands the
 * arrays and saves the result, recreation and restart load the saved file, refresh expands again.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /**
     * The file the manager writes in the app's files folder; retitleSaved edits it in place.
     */
    private static final String FILE = "Audioplayer_1578901203_55fa116608_playlist.json";

    private Host host;
    private ActivityController<Audioplayer_1578901203_55fa116608> controller;

    /** The screen starts with no saved file. */
    @Before
    public void startScreen() {
        host = new Host();
        controller = Robolectric.buildActivity(Audioplayer_1578901203_55fa116608.class).setup();
        // Settling runs the first LOAD, the EXPAND it leads to and the save, so every test starts
        // with a saved file.
        host.settle();
    }

    @After
    public void stopScreen() {
        controller.pause().stop().destroy();
    }

    private TrackAdapter adapter() {
        return (TrackAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
    }

    private PlaylistStatus status() {
        return Audioplayer_1578901203_55fa116608_PlaylistManager.readStatus(controller.get());
    }

    /**
     * Renames one track in the saved file, so a screen showing the new title read that file; a
     * stale file gets a save time two days back.
     */
    private void retitleSaved(String from, String to, boolean stale) throws Exception {
        File file = new File(controller.get().getFilesDir(), FILE);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The old title must be in the file, so a test can't pass by editing nothing.
        assertTrue(text.contains(from));
        JSONObject json = new JSONObject(text.replace(from, to));
        if (stale) {
            // Two days back is 172800000 ms before now, past the one-day limit the screen applies.
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        }
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void showsExpandedPlaylistThenTheSavedOneAfterRecreationAndRestart() throws Exception {
        // No file yet: LOAD reports NOT_FOUND, the screen asks for EXPAND, which saves.
        assertEquals(6, adapter().getItemCount());
        assertEquals("Night Hum", adapter().getItem(4).title);
        assertEquals("http://localhost:8765/audio/extra.mp3", adapter().getItem(5).uri);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(new File(controller.get().getFilesDir(), FILE).isFile());

        retitleSaved("Night Hum", "Night Hum (saved)", false);
        // Recreation loads the edited file, so the edited title shows.
        controller.recreate();
        host.settle();
        assertEquals(6, adapter().getItemCount());
        assertEquals("Night Hum (saved)", adapter().getItem(4).title);

        retitleSaved("Night Hum (saved)", "Night Hum (restart)", false);
        // Stopping and restarting loads the saved file again, so the second edit shows.
        controller.stop();
        controller.restart();
        host.settle();
        assertEquals("Night Hum (restart)", adapter().getItem(4).title);

        // A file older than a day is not shown: the arrays are expanded again.
        retitleSaved("Night Hum (restart)", "Night Hum (stale)", true);
        controller.stop();
        controller.restart();
        host.settle();
        assertEquals("Night Hum", adapter().getItem(4).title);
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilExpanded() throws Exception {
        retitleSaved("Night Hum", "Night Hum (saved)", false);
        controller.recreate();
        host.settle();
        // The refresh item shows progress through its action view, expanded while the expansion
        // runs.
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        controller.get().onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Night Hum", adapter().getItem(4).title);

        // An expansion that fails (here: the manager lost its playlist) also ends the progress.
        controller.get().onOptionsItemSelected(refresh);
        // Clearing the manager's playlist before the queued EXPAND runs makes that expansion fail.
        Audioplayer_1578901203_55fa116608_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertFalse(refresh.isActionViewExpanded());
        // The failed expansion leaves the six tracks already shown in place.
        assertEquals(6, adapter().getItemCount());
    }
}
