/*
 * Drives the player screen and AudioService together under Robolectric. Each test acts through the
 * screen's views, menu or the service's intents, then checks the service state and the views
 * against each other. setUp starts the local server on port 8765, registers the folder's assets so
 * their durations can be measured, and waits for a list of six tracks. The helpers click, tapRow
 * and idle all end in host.settle(), so every assertion sees all the work an action caused,
 * including work on IntentService threads.
 */
package com.pelridex.thirunallaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/**
 * The player side of the screen and AudioService (issue 4), through the screen's own controls,
 * menu, receiver and the service's intents, with Host playing Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The screen class, the asset folder, the playlist id and the saved file all use this name.
     */
    private static final String FOLDER = "Audioplayer_1578901203_55fa116608";

    private StreamServerStandIn server;
    private Host host;
    private ActivityController<Audioplayer_1578901203_55fa116608> controller;
    private Audioplayer_1578901203_55fa116608 activity;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Serves stubs/www on port 8765; remote tracks point at this port, and stopping the server
        // makes them unplayable.
        server = new StreamServerStandIn(8765, new File("stubs/www"));
        server.start();
        host = new Host();
        host.assets(FOLDER);
        controller = Robolectric.buildActivity(Audioplayer_1578901203_55fa116608.class).setup();
        activity = controller.get();
        // Waits up to 10 s for the playlist manager to fill the adapter; until then tapRow would
        // find no rows.
        host.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() == 6, 10000);
        // Taken after the screen is up, so it is the same instance the screen bound to through
        // Host.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        // LocalBroadcastManager outlives the test: a screen left registered would take the next
        // test's broadcasts.
        server.stop();
        // A test that has already destroyed the screen leaves nothing to tear down here.
        if ((activity != null) && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Job 1: play, then a row tap, plays the track; title, times and seek bar follow; pause shows. */
    @Test
    public void playAndRowTapPlayTheTrack() {
        click(R.id.play);
        assertPlaying(0, "Morning Bell");
        tapRow(1);
        assertPlaying(1, "Evening Chime");
        // Host measures the duration from the MP3's bytes, so it is the asset's real length.
        int duration = service.getDuration();
        assertTrue(duration > 1000);
        assertEquals(TimeFormatter.format(duration), text(R.id.time_total));
        assertEquals(duration, seekBar().getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // 1100 ms of clock gives at least one full second of progress, shown as "0:01".
        idle(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(seekBar().getProgress() >= 1000);
        // A live stream has no end: it plays on until it is paused or stopped.
        tapRow(3);
        // After 5 s the stream is still the current track, so no completion moved the player on.
        idle(5000);
        assertPlaying(3, "Live Stream");
    }

    /**
     * Job 2: pause blinks the time and play resumes where it was; next and previous go through
     * the service; with the service on another list they move the list's own current index.
     */
    @Test
    public void pauseResumeNextPreviousAndTheListsOwnIndex() {
        tapRow(0);
        idle(500);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // The position is recorded while paused and checked again after a full blink cycle, which
        // must leave it unchanged.
        int position = service.getPosition();
        View time = activity.findViewById(R.id.time_current);
        int visibility = time.getVisibility();
        // While paused, the time view toggles every 500 ms: it has changed after 500 ms and is
        // back after 1000 ms.
        idle(500);
        assertNotEquals(visibility, time.getVisibility());
        idle(500);
        assertEquals(visibility, time.getVisibility());
        assertEquals(position, service.getPosition());
        click(R.id.play);
        assertPlaying(0, "Morning Bell");
        assertEquals(View.VISIBLE, time.getVisibility());
        // Play resumes from the paused position of about 500 ms instead of starting over.
        assertTrue(service.getPosition() >= 500);
        click(R.id.next);
        assertPlaying(1, "Evening Chime");
        click(R.id.prev);
        assertPlaying(0, "Morning Bell");

        // Keeps the screen's list before the service is handed another one with a different id.
        Playlist mine = service.getPlaylist();
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "Other/playlist";
        service.setPlaylist(builder.build());
        // With the service on the other list, next moves the screen's list from 0 to 1.
        click(R.id.next);
        assertEquals(1, mine.currentIndex());
        click(R.id.prev);
        // Two steps back from 1 go to 0 and then wrap to 5, the last of six tracks, while the
        // service keeps its own title.
        click(R.id.prev);
        assertEquals(5, mine.currentIndex());
        assertEquals("Morning Bell", service.getTitle());
    }

    /** Job 3: dragging the seek bar seeks the track; it then ends sooner. */
    @Test
    public void seekBarDragSeeks() {
        tapRow(0);
        int duration = service.getDuration();
        SeekBar bar = seekBar();
        // Calls the listener directly with fromUser true, as a drag would, at 200 ms before the
        // end.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, duration - 200, true);
        host.settle();
        assertTrue(service.getPosition() >= duration - 200);
        assertEquals(duration - 200, bar.getProgress());
        assertEquals(TimeFormatter.format(duration - 200), text(R.id.time_current));
        // 300 ms covers the remaining 200 ms, so the track completes and track 1 plays.
        idle(300);
        assertPlaying(1, "Evening Chime");
    }

    /**
     * Job 4: at a track's end the next plays as repeat says (off: next, then stop after the last;
     * one: the same again; all: round to the first), in the list's shuffled order when shuffle is on.
     */
    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        tapRow(0);
        // Repeat starts off, so the end of track 0 moves on to track 1.
        playToEnd();
        assertPlaying(1, "Evening Chime");
        tapRow(5);
        // With repeat off, the end of the last track stops playback and clears the title.
        playToEnd();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));

        // The first click sets repeat to one track: the same track restarts with its position back
        // near 0.
        click(R.id.indicator_repeat);
        tapRow(1);
        playToEnd();
        assertPlaying(1, "Evening Chime");
        assertTrue(service.getPosition() < 500);

        // The second click sets repeat to all tracks: the end of the last track wraps round to the
        // first.
        click(R.id.indicator_repeat);
        tapRow(5);
        playToEnd();
        assertPlaying(0, "Morning Bell");

        Playlist list = service.getPlaylist();
        click(R.id.indicator_shuffle);
        int next = successor(list);
        // Another order until the shuffled successor is neither the sequential one nor the stream.
        while ((next == 1) || (next == 3)) {
            // Turning shuffle off and on again draws another order.
            click(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            next = successor(list);
        }
        playToEnd();
        // The expected title is read from the list, because the shuffled successor is only known
        // at run time.
        assertPlaying(next, list.itemAt(next).title);
    }

    /** Job 5: share of the playing track takes the service's title and item; menu Stop stops. */
    @Test
    public void menuShareAndStop() {
        tapRow(2);
        assertPlaying(2, "Remote Tone");
        // The shared text is "Listening to", the service's title and the track's URL.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Tone http://localhost:8765/audio/remote.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        idle(500);
        shadowOf(activity).clickMenuItem(R.id.stop);
        // Menu Stop resets the title, time and seek bar to zero and makes the service stop itself.
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Job 6: a track that can't be played ends in the ERROR broadcast, whose message shows. */
    @Test
    public void unplayableTrackShowsTheError() throws Exception {
        // With the server down the remote track cannot load, so the service stops and the error
        // message takes the title view.
        server.stop();
        tapRow(2);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Load and play: a PLAY for a playlist the service doesn't hold sends the load intent and
     * plays once the manager has loaded it, only when the track there has the requested title.
     */
    @Test
    public void playForAPlaylistNotHeldLoadsItFirst() throws Exception {
        // The screen is destroyed and Host rebuilt, so a fresh AudioService instance runs with no
        // screen listening.
        controller.pause().stop().destroy();
        host.settle();
        host = new Host();
        host.assets(FOLDER);
        service = host.service(AudioService.class);

        // Track 4 of the loaded list is "Night Hum", so a request titled "Morning Bell" must leave
        // the player stopped.
        play(4, "Morning Bell");
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // The titles now agree, so the list is loaded and the track plays.
        play(4, "Night Hum");
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(FOLDER + "/playlist_5", service.getPlaylist().id);
        assertEquals("Night Hum", service.getTitle());
    }

    private void play(int index, String title) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The load intent for the saved file is wrapped in a PendingIntent for the service to send
        // when it lacks the requested playlist.
        Intent load = Audioplayer_1578901203_55fa116608_PlaylistManager.createLoadIntent(app, FOLDER + "_playlist.json");
        app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, FOLDER + "/playlist_5")
                .putExtra(AudioService.EXTRA_TITLE, title)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
    }

    /** The track after the current one in the list's play order; the list is left as it was. */
    private static int successor(Playlist list) {
        // Advances as a manual next would, reads the new index, then puts the old index back so
        // playback is untouched.
        int current = list.currentIndex();
        list.advance(Playlist.AdvanceReason.MANUAL);
        int next = list.currentIndex();
        list.setCurrentIndex(current);
        return next;
    }

    private void playToEnd() {
        // 100 ms past the duration makes sure the completion has fired before the checks run.
        idle(service.getDuration() + 100);
    }

    /**
     * The service state, the list's current index, the current item and the title view must all
     * agree.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(index, service.getPlaylist().currentIndex());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int index) {
        RecyclerView list = recycler();
        // Measuring and laying out at 1080 × 4000 gives all six rows view holders; without a
        // layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.settle();
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward, running the timers due in that span, then settles
        // whatever they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }
}
