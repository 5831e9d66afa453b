/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, choosing the
 * step in onHandleIntent from the intent's action. Each step records a PlaylistStatus both in
 * mStatus and in shared preferences, so other components can query progress through the static
 * readStatus helpers without binding to the service. Outcomes go out as local broadcasts carrying
 * the filename, playlist id or status name, and loaded or expanded playlists also go to
 * AudioService. The static sCurrentPlaylist is both the result of LOAD and EXPAND and the input of
 * EXPAND and SAVE, so one of those, or setCurrentPlaylist, must come first. A CANCEL intent is
 * caught in onStartCommand on the main thread; it flags the running loader and expander, and the
 * worker reports the cancel when its step returns.
 */
package com.pelridex.thirunallaru;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578901474_8a4068d1c9_PlaylistManager extends IntentService {
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * and onDestroy reads it. Volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus mStatus;
    private volatile Playlist.PlaylistStorage mLoader;
    private volatile Playlist.PlaylistExpander mExpander;
    /**
     * Static, so it outlives any single service instance: a playlist loaded by one intent is still
     * there for a later EXPAND or SAVE handled by a new instance.
     */
    private static Playlist sCurrentPlaylist;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Set by a CANCEL in onStartCommand; load and expand check it between steps.
     */
    private volatile boolean mCancelled;

    public Audioplayer_1578901474_8a4068d1c9_PlaylistManager() {
        super("Audioplayer_1578901474_8a4068d1c9_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the preferences keep whatever was last
        // written until the first setStatus.
        mStatus = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audioplayer_1578901474_8a4068d1c9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check, so the file is always loaded
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. A failed load sets ERROR_LOADING; on a cancel no status is set here, so
     * the caller's LOADING remains.
     */
    private Playlist loadPlaylist(final String filename, final long aMaxAgeMillis) {
        Playlist playlist = null;

        mLoader = new Playlist.PlaylistStorage();
        if (mLoader != null) {
            try {
                // The time is taken before load, so the age compared below is the file's age when
                // loading began.
                long now = System.currentTimeMillis();
                mLoader.load(this, filename);
                // A failed load leaves the playlist null because the block below is skipped.
                if (mLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (! mLoader.isCancelled()  &&  ! mLoader.isFailed()) {
                    // Worked example with the one-day default: a timestamp one hour old gives
                    // elapsed 3,600,000, which lies within 0..86,400,000, so the file is read. A
                    // timestamp later than now makes elapsed negative and counts as stale unless
                    // the age check is off.
                    long elapsed = now - mLoader.timestamp;
                    if (aMaxAgeMillis <= 0 || ((0 <= elapsed) && (elapsed <= aMaxAgeMillis))) {
                        playlist = mLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist unless a cancel came, which the
                        // caller then reports.
                        if (! mCancelled) {
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.pelridex.thirunallaru.Audioplayer_1578901474_8a4068d1c9.PlaylistManager.";
    }

    /**
     * Static fields initialize in textual order, so the action names below are built from this
     * prefix at class load.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Receivers must read extras with these same constants, because the keys carry this prefix.
     */
    private static final String EXTRA_PREFIX = "com.pelridex.thirunallaru.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String PREFS_PLAYLIST_MANAGER = "com.pelridex.thirunallaru.Audioplayer_1578901474_8a4068d1c9.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Lets other code supply the input for EXPAND or SAVE without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING  ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it answers even while the service is not running. It returns
     * UNKNOWN when the key is absent, and Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                value = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast whose filename may be null. An IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null  &&  filename != null  &&  ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistStorage(playlist);
            if (mLoader == null) {
                return;
            }
            try {
                mLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the error status and broadcast below from following a
                // successful save.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step; the synchronous commit in putStatus means
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        putStatus(PREFS_STATUS, status);
    }

    /**
     * Sends the current mStatus name, so callers must set the failing status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit blocks until written; it runs on the worker thread through setStatus.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, so every later broadcast has a manager.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but not while the status is SAVING, so a save in
        // progress can finish.
        if (mStatus != PlaylistStatus.SAVING
                && mLoader != null && (mLoader.isLoading() || mLoader.isSaving())) {
            mLoader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
        }
        if (mExpander != null && (mExpander.isPaused() || mExpander.isRunning())) {
            mExpander.cancel();
        }
        // super.onDestroy comes last; IntentService quits its worker looper there.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the file may be at most one day old; createLoadIntent passes 0
                // to turn the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename != null  &&  ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the result is used: even if a playlist was read, a cancel
                    // reports CANCELLED_LOADING and leaves sCurrentPlaylist unchanged.
                    if (mCancelled
                            || (mLoader != null  &&  mLoader.isCancelled())
                            || (mExpander != null  &&  mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            sCurrentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached for a missing or empty filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the source
                // mid-expansion.
                final Playlist sourcePlaylist = sCurrentPlaylist;

                if (sourcePlaylist != null) {
                    Playlist playlist;
                    final String playlistId = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;

                    // All four resource ids are needed; a missing extra reads as 0, which is never
                    // a valid resource id, so getStringArray throws Resources.NotFoundException.
                    final int filesId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this test; savePlaylist then turns it into
                    // ERROR_SAVING after a successful expansion.
                    if (! "".equals(baseFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Catches a cancel that arrived before the expansion started.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    }
                    else {
                        Resources res = getResources();
                        if (res != null) {
                            mExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

                            if (mExpander != null) {
                                final String[] expandedUris =
                                        res.getStringArray(filesId);
                                final String[] expandedTitles =
                                        res.getStringArray(titlesId);
                                final String[] expandedDescriptions =
                                        res.getStringArray(descriptionsId);
                                final String[] expandedTrackTypes =
                                        res.getStringArray(trackTypesId);

                                // Copies the play settings so the expanded playlist keeps the
                                // source's shuffle, repeat, expand type and activity.
                                mExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                mExpander.expandType = sourcePlaylist.expandType;
                                mExpander.activityClassName = sourcePlaylist.activityClassName;
                                mExpander.repeatMode = sourcePlaylist.repeatMode;

                                playlist = mExpander
                                        .expand(this, expandedUris, expandedTitles, expandedDescriptions, expandedTrackTypes)
                                        .build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancel during expansion is seen only here, after expand returns; it
                    // reports CANCELLED_EXPANDING even when a playlist was built, and
                    // sCurrentPlaylist keeps the source.
                    if (mExpander == null  ||  ! mExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the source before broadcasting so receivers read the
                                // expanded playlist.
                                sCurrentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // Saving follows the broadcast, so the status moves EXPANDED, SAVING,
                            // then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, baseFilename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sCurrentPlaylist holds at this moment; a null playlist or
                // filename ends in ERROR_SAVING.
                savePlaylist(sCurrentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation on the
                // loader and expander.
                stopSelf();
            }
        }
        // The CANCEL intent is queued too; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
