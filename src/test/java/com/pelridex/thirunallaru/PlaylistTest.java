/*
 * Runs every playlist manager through the same sequence: LOAD, EXPAND, SAVE, LOAD again, a stale
 * LOAD and CANCEL. Each outcome is checked by the local broadcast it sends and the status it
 * persists in shared preferences. The manager classes are found by name, and their static playlist
 * accessors are called by reflection under either naming. A second test pins down isSameAs,
 * sharesTracksWith and matches. They tell whether two lists share an id, share the tracks in
 * order, and also share the current index.
 */
package com.pelridex.thirunallaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The seven playlist managers, each through its own intents, and the rules of a playlist that the
 * screen and the player service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Suffixes of the seven manager classes, used as they stand to build class names, action
     * prefixes and file names.
     */
    private static final String[] MANAGERS = {"1578899832_e1bce7a95a", "1578900449_fa143cd9bf",
            "1578900750_a0d8726053", "1578901049_6e19fc3472", "1578901203_55fa116608",
            "1578901369_b7d64295c6", "1578901474_8a4068d1c9"};
    /**
     * The id of the list expanded from the arrays, which the PLAY intent asks for.
     */
    private static final String LIST_ID = "Audioplayer_1578901203_55fa116608/playlist_5";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receivers hear, in order; outcome() checks the last one and empties the
     * list.
     */
    private final List<Intent> heard = new ArrayList<>();

    /** The one static method of the manager whose name matches. */
    private static Object call(Class<?> type, String regex, Object... args) throws Exception {
        // The first declared method whose name matches is invoked on a null receiver, so it must
        // be static. A regex lets one call cover both accessor names.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().matches(regex)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new AssertionError(type + " has no " + regex);
    }

    private static AudioItem item(String title, String uri, String type) {
        // Every field comes from the title, so the round trip below can check each field
        // separately.
        AudioItem item = new AudioItem(title, title + " text", uri, type);
        item.artist = title + " artist";
        item.album = title + " album";
        item.year = "2001";
        return item;
    }

    private static Playlist playlist(String id, int current, AudioItem... items) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = id;
        for (AudioItem item : items) {
            builder.add(item);
        }
        builder.setCurrentIndex(current);
        return builder.build();
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancelsThroughItsIntents() throws Exception {
        // One Host serves all seven managers. Each manager gets its own receiver, filtered to its
        // own actions, so one manager's broadcasts never reach another's receiver.
        Host host = new Host();
        AudioService audio = host.service(AudioService.class);
        for (String name : MANAGERS) {
            Class<?> type = Class.forName("com.pelridex.thirunallaru.Audioplayer_" + name + "_PlaylistManager");
            // One manager uses another package in its action and extra names; the rest use the
            // app's.
            String pkg = name.equals("1578900449_fa143cd9bf") ? "com.example.audioapp" : "com.pelridex.thirunallaru";
            String prefix = pkg + ".Audioplayer_" + name + ".PlaylistManager.";
            String extra = pkg + ".PlaylistManager.extra.";
            String file = name + ".json";
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
                filter.addAction(prefix + "broadcast.PLAYLIST_" + action);
            }
            filter.addAction(prefix + "broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT, so broadcasts that carry that category still
            // match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    heard.add(intent);
                }
            }, filter);

            // LOAD without a file: NOT_FOUND.
            app.startService((Intent) call(type, "createLoadIntent", app, file));
            host.settle();
            Intent b = outcome(prefix, "broadcast.PLAYLIST_NOT_LOADED", extra, "NOT_FOUND");
            assertEquals(file, b.getStringExtra(extra + "FILENAME"));

            // LOAD of a file that holds no playlist: ERROR_LOADING.
            Files.write(new File(app.getFilesDir(), file).toPath(), "no playlist".getBytes("UTF-8"));
            app.startService((Intent) call(type, "createLoadIntent", app, file));
            host.settle();
            outcome(prefix, "broadcast.PLAYLIST_NOT_LOADED", extra, "ERROR_LOADING");

            // EXPAND the four arrays from the playlist set beforehand, saving after expanding; the
            // expanded list keeps the source's modes, and the player waiting for its fifth track
            // plays it from the expanded list.
            audio.setPlaylist(null);
            // Asks for track 4 of LIST_ID titled "Night Hum" while the service holds no list, so
            // the request waits for that list.
            app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 4).putExtra(AudioService.EXTRA_PLAYLIST_ID, LIST_ID)
                    .putExtra(AudioService.EXTRA_TITLE, "Night Hum"));
            // An empty source with index -1 supplies only the id and the modes that the expansion
            // must keep.
            Playlist source = playlist(LIST_ID, -1);
            source.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            source.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Makes the source the manager's current playlist, whichever of the two accessor names
            // it uses.
            call(type, "set(Current|Loaded)Playlist", source);
            // EXPAND reads the four string arrays into the list and saves it to the file
            // afterwards.
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, type)
                    .putExtra(extra + "FILES_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_files)
                    .putExtra(extra + "TITLES_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_titles)
                    .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_descriptions)
                    .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_types)
                    .putExtra(extra + "FILENAME", file).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
            app.startService(expand);
            host.settle();
            // Exactly two broadcasts: EXPANDED first, then SAVED.
            assertEquals(2, heard.size());
            assertEquals(LIST_ID, heard.get(0).getStringExtra(extra + "PLAYLIST_ID"));
            assertTrue(heard.get(0).getAction().endsWith("PLAYLIST_EXPANDED"));
            assertEquals(file, outcome(prefix, "broadcast.PLAYLIST_SAVED", extra, "SAVED").getStringExtra(extra + "FILENAME"));
            Playlist expanded = (Playlist) call(type, "get(Current|Loaded)Playlist");
            // The waiting service plays the very object the manager built.
            assertSame(expanded, audio.getPlaylist());
            assertEquals(LIST_ID, expanded.id);
            assertEquals("Audioplayer_1578901203_55fa116608", expanded.folder);
            assertEquals(6, expanded.size());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
            assertEquals("Night Hum", expanded.itemAt(4).title);
            assertEquals("night_hum.mp3", expanded.itemAt(4).uri);
            // Track 5 comes from a URL and track 3 is the live stream.
            assertEquals("url", expanded.itemAt(5).type);
            assertTrue(expanded.itemAt(3).stream.isLive());

            // SAVE writes the current playlist as JSON; LOAD reads every field back.
            Playlist saved = playlist("Folder/list", 1, item("A", "a.mp3", "asset"), item("B", "http://localhost/b", "stream"));
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
            call(type, "set(Current|Loaded)Playlist", saved);
            app.startService(new Intent(prefix + "action.SAVE", null, app, type).putExtra(extra + "FILENAME", file));
            host.settle();
            outcome(prefix, "broadcast.PLAYLIST_SAVED", extra, "SAVED");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), "UTF-8"));
            assertEquals("Folder/list", json.getString("id"));
            // With the manager's playlist cleared, everything the next LOAD reports must come from
            // the file.
            call(type, "set(Current|Loaded)Playlist", (Object) null);
            app.startService((Intent) call(type, "createLoadIntent", app, file));
            host.settle();
            b = outcome(prefix, "broadcast.PLAYLIST_LOADED", extra, "FRESH");
            assertEquals(file, b.getStringExtra(extra + "FILENAME"));
            assertEquals("Folder/list", b.getStringExtra(extra + "PLAYLIST_ID"));
            Playlist loaded = (Playlist) call(type, "get(Current|Loaded)Playlist");
            assertEquals("Folder", loaded.folder);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
            assertEquals(1, loaded.currentIndex());
            AudioItem track = loaded.itemAt(1);
            assertEquals("B|B text|http://localhost/b|stream|B artist|B album|2001", track.title + "|" + track.description
                    + "|" + track.uri + "|" + track.type + "|" + track.artist + "|" + track.album + "|" + track.year);
            assertTrue(saved.matches(loaded));

            // A file older than the max age the intent gives is STALE.
            Thread.sleep(2);
            // At least 2 ms have passed since the save, more than the 1 ms maximum age this LOAD
            // carries, so the file is stale.
            app.startService(((Intent) call(type, "createLoadIntent", app, file)).putExtra(extra + "MAX_AGE_MILLISECS", 1L));
            host.settle();
            outcome(prefix, "broadcast.PLAYLIST_NOT_LOADED", extra, "STALE");

            // After CANCEL, this instance reports its load and its expansion cancelled.
            app.startService(new Intent(prefix + "action.CANCEL", null, app, type));
            // The CANCEL above is queued first, so this LOAD runs on a manager that is already
            // cancelled.
            app.startService((Intent) call(type, "createLoadIntent", app, file));
            host.settle();
            assertEquals(file, outcome(prefix, "broadcast.ERROR", extra, "CANCELLED_LOADING").getStringExtra(extra + "FILENAME"));
            app.startService(expand);
            host.settle();
            // The expansion produces only the ERROR, with no EXPANDED or SAVED after it.
            assertEquals(1, heard.size());
            // The reported id is that of the list loaded last, which is still the manager's
            // current one.
            assertEquals("Folder/list", outcome(prefix, "broadcast.ERROR", extra, "CANCELLED_EXPANDING").getStringExtra(extra + "PLAYLIST_ID"));
        }
    }

    /**
     * The last broadcast heard, with its action and status extra; the status is also the one
     * persisted. The list is cleared.
     */
    private Intent outcome(String prefix, String action, String extra, String status) {
        // Only the last broadcast is checked; the clear below drops the earlier ones.
        Intent last = heard.get(heard.size() - 1);
        assertEquals(prefix + action, last.getAction());
        // Not every broadcast carries the STATUS extra, but the persisted status is always
        // checked.
        if (last.hasExtra(extra + "STATUS")) {
            assertEquals(status, last.getStringExtra(extra + "STATUS"));
        }
        // The preferences file is named after the action prefix without its trailing dot.
        assertEquals(status, app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
        heard.clear();
        return last;
    }

    /** Tracks a (asset), b (url), c (stream) and an m3u list still to be expanded. */
    private static Playlist fourTracks(int current) {
        return playlist("Folder/list", current, item("A", "a.mp3", "asset"), item("B", "http://localhost/b", "url"),
                item("C", "http://localhost/c", "stream"), item("M", "more.m3u", "m3u"));
    }

    /** Whether the screen reuses the service's playlist rests on these three. */
    @Test
    public void copiesAreTheSameListWithTheSameIdAndTheSameTracksInOrder() {
        Playlist list = fourTracks(0);
        Playlist copy = fourTracks(0);
        assertTrue(list.isSameAs(copy) && list.sharesTracksWith(copy) && list.matches(copy));
        // Changing only the current index breaks matches, while the id and the tracks still agree.
        copy.setCurrentIndex(2);
        assertFalse(list.matches(copy));
        // The same tracks in another order satisfy neither sharesTracksWith nor matches.
        Playlist reordered = playlist("Folder/list", 0, copy.itemAt(1), copy.itemAt(0), copy.itemAt(2), copy.itemAt(3));
        assertFalse(list.sharesTracksWith(reordered) || list.matches(reordered));
        // A list with a different id is not the same list, even with no tracks.
        assertFalse(list.isSameAs(playlist("Other/list", 0)));
    }
}
