/*
 * Drives the audio player screen's track context menu under Robolectric and checks that the
 * ringtone, notification and alarm entries copy a track into the matching public directory, add a
 * media row and make that row the default sound of its type. setUp mounts external storage,
 * registers MediaStoreStandIn under MediaStore.AUTHORITY, builds the screen, waits for its six
 * tracks and records every RINGTONE_SET or ERROR local broadcast in arrival order. Each test first
 * sets the write-settings app op and the storage permission. It then calls select, answers any
 * dialog or permission request, and waits on the broadcast count to know the service's worker has
 * finished.
 */
package com.pelridex.thirunallaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Issue 7: the track context menu's ringtone, notification and alarm entries, through the
 * screen's permission flow to SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Asset folder the tracks come from; the first test reads morning_bell.mp3 from it so the
     * copied file can be compared byte for byte.
     */
    private static final String FOLDER = "Audioplayer_1578901203_55fa116608";
    /**
     * TYPES, DIRS and FLAGS are indexed together: entry i of each belongs to context menu group
     * Menu.FIRST + i, so index 0 is the ringtone, 1 the notification sound and 2 the alarm sound.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    /**
     * Media row column that must be true for the type at the same index, for example IS_ALARM for
     * index 2.
     */
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the service's local broadcasts in arrival order; the list only grows, so its size
     * is the number of finished jobs since setUp and awaitResults polls it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Host host;
    private MediaStoreStandIn media;
    private Audioplayer_1578901203_55fa116608 activity;

    /**
     * The device's media store, which is a host part: it keeps the rows added to it, answers
     * their MIME type (RingtoneManager checks it) and, like the device's, removes a row's file
     * with the row.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Inserted rows keyed by id, kept in insertion order; tests read the row behind last and
         * count what delete leaves.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        /**
         * last is the uri returned by the latest insert; lastId only grows, so an id freed by
         * delete is never handed out again.
         */
        Uri last;
        long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment means the first insert gets id 1, the second id 2, and so on, appended
            // to whatever uri the caller inserted into.
            last = ContentUris.withAppendedId(uri, ++lastId);
            rows.put(lastId, values);
            return last;
        }

        @Override
        public String getType(Uri uri) {
            // Takes the id at the end of the uri and answers the MIME_TYPE value stored in that
            // row.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Only the DATA=? form is served, so any other selection sent here fails the test at
            // once.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            int count = rows.size();
            // A row goes only when its DATA path equals the argument and the file at that path was
            // really deleted; because && short-circuits, files are touched only for matching rows,
            // and a file that can't be deleted keeps its row.
            rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0])
                    && new File(selectionArgs[0]).delete());
            // Number of rows removed, e.g. 3 rows before and 2 after gives 1.
            return count - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Mounted before the screen is built, so the screen's storage check passes unless a test
        // changes the state afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY so inserts and deletes on media uris land in this
        // provider's in-memory rows.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        host = new Host();
        activity = Robolectric.buildActivity(Audioplayer_1578901203_55fa116608.class).setup().get();
        // Waits until the list holds all six tracks; select passes a track's position as the item
        // id, so the tracks must be loaded first.
        host.await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() == 6, 10000);
        // Adding CATEGORY_DEFAULT lets the filter match broadcasts that carry that category, while
        // broadcasts with no category still match.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept; tests read success or failure by its position in the
                // list.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this uid and package: MODE_ALLOWED lets the screen go
     * straight on, MODE_ERRORED makes it show its permission dialog first.
     */
    private void writeSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks a context menu entry as the track's long-press menu hands it over. */
    private void select(int group, int index) {
        // The index becomes the item id and names the track; the group id picks the type.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        // The screen must report the item as handled.
        assertTrue(activity.onContextItemSelected(item));
    }

    /** Presses a button of the permission dialog the screen shows. */
    private void click(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the main looper's queued tasks so whatever the button's listener posted has
        // happened before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the screen's storage permission request as the system's permission prompt does. */
    private void answerStoragePermission(int result) {
        // The runtime permission request appears as an activity started for a result, carrying the
        // requested permission names.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
        // The reply repeats the same names with one result per name, so the screen receives it as
        // the answer to its own request.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    /** Delivers the started service and waits for its worker to report n results in all. */
    private void awaitResults(int n) throws Exception {
        // n counts every result since setUp, not just those of the latest select, so the second
        // attempt in a test waits for 2; the second argument bounds the wait.
        host.await(() -> broadcasts.size() >= n, 10000);
    }

    /** Whether the screen started SetRingtoneService (taken before the host delivers it). */
    private boolean ringtoneServiceStarted() {
        // Drains every queued started service and reports whether any targeted SetRingtoneService;
        // after one call a second call only sees services started later.
        boolean started = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started |= SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Copies the stream into memory in 8192-byte chunks until read returns -1 at end of stream,
     * and closes it in finally even when a read throws.
     */
    private static byte[] read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultSoundOfItsType() throws Exception {
        writeSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Expected bytes come straight from the asset, so the copy must match it exactly.
        byte[] audio = read(app.getAssets().open(FOLDER + "/morning_bell.mp3"));
        // Track 0 is set as ringtone, then notification sound, then alarm sound; each round waits
        // for i + 1 results because broadcasts accumulate across rounds.
        for (int i = 0; i < 3; i++) {
            select(Menu.FIRST + i, 0);
            awaitResults(i + 1);
            File file = new File(Environment.getExternalStoragePublicDirectory(DIRS[i]), "morning_bell.mp3");
            assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
            // media.last is the latest insert, so it must be the row made for this round's copy.
            ContentValues row = media.rows.get(ContentUris.parseId(media.last));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // The title is the track's display title, not its file name.
            assertEquals("Morning Bell", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(row.getAsBoolean(FLAGS[i]));
            assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[i]));
        }
        // Three results in all, the third a success.
        assertEquals(3, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(2));

        // Set again, the copy's earlier row is replaced and the copy stays.
        select(Menu.FIRST, 0);
        awaitResults(4);
        // Still three rows: one earlier row was removed by path and a new one inserted. Since
        // delete only removes a row together with its file, the file being present means the copy
        // was written after that delete.
        assertEquals(3, media.rows.size());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(DIRS[0]), "morning_bell.mp3").isFile());
        assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(app, TYPES[0]));
    }

    @Test
    public void withoutWriteSettingsTheScreenAsksFirstAndGoesOnAfterwards() throws Exception {
        // Write settings refused while storage is granted, so the only gate left is the
        // write-settings dialog.
        writeSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Track 4 as the notification sound.
        select(Menu.FIRST + 1, 4);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), request.intent.getData());
        // receiveResult below hands the result back under this request code, so the screen must
        // have used 50.
        assertEquals(50, request.requestCode);
        // Nothing starts while the settings screen is open.
        assertFalse(ringtoneServiceStarted());

        // Allowed before the result arrives, so the screen finds the permission in place when it
        // goes on.
        writeSettings(true);
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null);
        awaitResults(1);
        // The pending choice, track 4 as notification sound, carried through the round trip to the
        // settings screen.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "night_hum.mp3").isFile());
        assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRefusedPermissionSetsNothing() throws Exception {
        // Write-settings: the dialog declined, then the settings screen left without granting it.
        writeSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Declining the dialog must start no settings screen.
        select(Menu.FIRST, 0);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Asking again shows the dialog again; this time it is accepted, but the settings screen
        // comes back cancelled with the op still errored.
        select(Menu.FIRST, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(ringtoneServiceStarted());

        // Storage: the runtime request is answered with a denial.
        writeSettings(true);
        // Now only the runtime storage permission is missing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(Menu.FIRST + 2, 0);
        answerStoragePermission(PackageManager.PERMISSION_DENIED);
        assertFalse(ringtoneServiceStarted());
        // The refused attempts added no row and set no default of any type.
        assertTrue(media.rows.isEmpty());
        for (int type : TYPES) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }

        // The same request answered with a grant goes on to set the alarm sound.
        select(Menu.FIRST + 2, 0);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answerStoragePermission(PackageManager.PERMISSION_GRANTED);
        awaitResults(1);
        // Exactly one row, the alarm copy.
        assertEquals(1, media.rows.size());
        assertEquals(media.last, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theScreensChecksShowTheirToastsAndStartNothing() {
        writeSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Removed storage is caught by the screen before any permission step or service start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(Menu.FIRST + 1, 0);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track 3 is a live stream and is refused here as the alarm sound.
        select(Menu.FIRST + 2, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());

        // With no phone type the ringtone entry is refused.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(Menu.FIRST, 0);
        assertEquals("Unable to set a ringtone on a device without a phone.", ShadowToast.getTextOfLatestToast());
        assertFalse(ringtoneServiceStarted());
    }

    @Test
    public void aRemoteTrackIsCopiedFromItsAddress_aSourceThatFailsLeavesTheEarlierSound() throws Exception {
        writeSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Serves files under stubs/www on port 8765, the host and port of track 2's address.
        StreamServerStandIn server = new StreamServerStandIn(8765, new File("stubs/www"));
        server.start();
        try {
            select(Menu.FIRST + 1, 2);
            awaitResults(1);
        } finally {
            // Stopped in finally so the port is freed even if the wait fails, and so the second
            // attempt below finds no server.
            server.stop();
        }
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote.mp3");
        // The copy must equal the served file byte for byte.
        byte[] audio = Files.readAllBytes(new File("stubs/www/remote.mp3").toPath());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // Kept to show the failed attempt leaves this row as the default.
        Uri earlier = media.last;
        assertEquals(file.getAbsolutePath(), media.rows.get(ContentUris.parseId(earlier)).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(earlier, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With the server gone the source can't be opened: ERROR, and the earlier copy, its row
        // and the default sound stay.
        select(Menu.FIRST + 1, 2);
        // The failed attempt still reports, so waiting for a second result works for errors too.
        awaitResults(2);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(1));
        assertEquals(1, media.rows.size());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(earlier, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
