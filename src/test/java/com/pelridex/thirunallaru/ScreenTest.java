/*
 * Builds the audio player screen under Robolectric and checks what it shows and does: the action
 * bar title, the six track rows, the player controls, the shuffle and repeat toggles with their
 * stored modes, share intents and the long-press track menu. open hands the asset folder name to
 * host, builds the activity and waits until the list adapter holds six tracks. Rows are then read
 * by adapter position after a full-size layout. Options menu state is read by building a fresh
 * MenuBuilder through the activity's own create and prepare callbacks.
 */
package com.pelridex.thirunallaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audio player screen: its title, list and controls, shuffle / repeat, share and the menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private Audioplayer_1578901203_55fa116608 activity;
    /**
     * Rows are looked up in this list by adapter position.
     */
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        host = new Host();
        host.assets("Audioplayer_1578901203_55fa116608");
        activity = Robolectric.buildActivity(Audioplayer_1578901203_55fa116608.class).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Right after setup the adapter may still be null, so it is checked before counting.
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 6), 10000);
    }

    /** Job 1: the title, one row per track (none current yet) and the player controls. */
    @Test
    public void opensWithTitleListAndControls() {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Audio Player", bar.getTitle().toString());
        // The DISPLAY_HOME_AS_UP bit must be clear, so the screen shows no up arrow.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        String[] titles = {"Morning Bell", "Evening Chime", "Remote Tone", "Live Stream", "Night Hum", "Extra Tone"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(row(i), R.id.row_title));
            // Nothing is current yet, so every row's indicator is GONE.
            assertEquals(View.GONE, row(i).findViewById(R.id.row_indicator).getVisibility());
        }
        assertEquals("A short bell tone.", text(row(0), R.id.row_description));
        // With nothing current the player area shows the placeholder title and a zero total time.
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Only one of play and pause is visible at a time.
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator_shuffle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator_repeat).getVisibility());
    }

    /**
     * Job 2: the buttons toggle shuffle and cycle repeat with toast, icon and tint, keep the
     * choice in the shared file; the submenus check the mode and set it (without a toast).
     */
    @Test
    public void shuffleAndRepeatToggleTintKeepAndCheck() {
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The play button's tint is the reference for active, so the indicators are compared with
        // it rather than with a fixed colour.
        ColorFilter active = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        // The screen keeps its modes in this preference file, whose name is not the activity
        // class's.
        SharedPreferences prefs = activity.getSharedPreferences("com.pelridex.thirunallaru.AudioActivity", Context.MODE_PRIVATE);
        // Shuffle starts off, so it is not tinted active.
        assertNotEquals(active, shuffle.getColorFilter());

        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(active, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode_on));
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(active, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.shuffle_mode_off));

        // Three clicks from OFF cycle ONE_TRACK, ALL_TRACKS, OFF; the repeat-one icon shows only
        // for ONE_TRACK.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // i < 2 means ONE_TRACK and ALL_TRACKS are tinted active and OFF is not.
            assertEquals(i < 2, active.equals(repeat.getColorFilter()));
            assertTrue(checked(items[i]));
        }

        // Submenu picks must not toast, so the count is taken here and compared after both picks.
        int toastCount = ShadowToast.shownToastCount();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(checked(R.id.repeat_mode_all) && checked(R.id.shuffle_mode_on));
        assertEquals(active, repeat.getColorFilter());
        assertEquals(toastCount, ShadowToast.shownToastCount());

        // A new screen shows the kept choices.
        activity = Robolectric.buildActivity(Audioplayer_1578901203_55fa116608.class).setup().get();
        host.settle();
        assertEquals(active, ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(active, ((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    /**
     * Job 3: share with nothing current gives the app title; after a track played and stopped,
     * its title with artist / album / year; a shareable track's context share adds its uri.
     */
    @Test
    public void shareSendsNowPlayingText() throws Exception {
        // With nothing current the text is just the app title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertShared("Listening to Thirunallaru");

        // Artist, album and year are set on the adapter's item so the share text shows all three.
        AudioItem bell = ((TrackAdapter) list.getAdapter()).getItem(0);
        bell.artist = "Ann";
        bell.album = "Bells";
        bell.year = "1999";
        // Clicking a row makes it current; it stays activated with its indicator shown.
        row(0).performClick();
        host.settle();
        assertTrue(row(0).isActivated());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_indicator).getVisibility());
        // Share is checked after stop, so the track that played is still the one shared.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        // The parts are joined with ", " in parentheses after the title.
        assertShared("Listening to Morning Bell (Ann, Bells, 1999)");

        // Only the year is set for track 2, so the parentheses hold just 2020; context entry 4 is
        // Share, which adds the track's address.
        bell = ((TrackAdapter) list.getAdapter()).getItem(2);
        bell.year = "2020";
        shadowOf(contextMenu(2)).clickOnItem(4);
        assertShared("Listening to Remote Tone (2020) http://localhost:8765/audio/remote.mp3");
    }

    /** Job 4: a long press offers the track's entries, ringtone only with telephony; go to current track. */
    @Test
    public void trackContextMenuOffersItsEntries() {
        AlertDialog menu = contextMenu(0);
        assertEquals("Morning Bell", shadowOf(menu).getTitle().toString());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), entries(menu));

        // With no phone type, Set as ringtone drops out and the other four entries keep their
        // order.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
                entries(contextMenu(3)));

        // Nothing has played in this screen, so going to the current track only toasts.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    /** Lays the screen out full size and gives the row at index. */
    private View row(int index) {
        // Measuring and laying out at 1080 by 1920 gives the list a size so it binds view holders;
        // without a layout findViewHolderForAdapterPosition finds none.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and gives the context menu the window shows. */
    private AlertDialog contextMenu(int index) {
        // The long press must be consumed; the menu then shows as the latest alert dialog.
        assertTrue(row(index).performLongClick());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> entries(AlertDialog menu) {
        // Each list entry is a MenuItem; titles are collected in display order.
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private boolean checked(int id) {
        // A fresh menu run through the screen's create and prepare callbacks shows the checked
        // states the screen derives now, independent of any menu it already holds.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private void assertShared(String text) {
        // Takes the next started activity, so each call consumes one share intent in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
