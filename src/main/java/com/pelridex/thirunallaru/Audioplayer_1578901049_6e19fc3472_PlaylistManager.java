/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step is recorded as a PlaylistStatus, both in a field and in private SharedPreferences, so
 * other components can poll it through the static is... helpers. A LOAD reads a stored playlist,
 * checks its age and makes it the static current playlist. An EXPAND builds a new playlist from
 * the current one's settings plus four resource string arrays and can then save it, while a SAVE
 * writes the current playlist to a file. Results go out as local broadcasts, AudioService is also
 * called directly on load and expand, and a CANCEL intent is acted on in onStartCommand on the
 * main thread.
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

public class Audioplayer_1578901049_6e19fc3472_PlaylistManager extends IntentService {
    /**
     * These are written on the worker thread and read from onStartCommand and onDestroy on the
     * main thread; volatile makes the latest loader, expander, status and cancel flag visible
     * across the two threads.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and later EXPAND and SAVE intents in
     * the same process start from it; it stays null until a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1578901049_6e19fc3472_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1578901049_6e19fc3472_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist. An intent without this extra gets the
     * one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1578901049_6e19fc3472_PlaylistManager.class);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or an
     * IOException occurs. The status records STALE, NOT_FOUND or ERROR_LOADING (also for a failed
     * load) where one applies.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistStorage();
        if (loader != null) {
            try {
                // The clock is read before load, and loader.timestamp is compared against it
                // afterwards.
                long now = System.currentTimeMillis();
                loader.load(Audioplayer_1578901049_6e19fc3472_PlaylistManager.this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load records no status here; the status stays LOADING until
                // onHandleIntent sees the cancel and records CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long ageMillis = now - loader.timestamp;
                    // Example: with the one-day default of 86,400,000 ms and a timestamp two hours
                    // old, ageMillis is 7,200,000 and the playlist is read. A timestamp in the
                    // future gives a negative age, which counts as STALE unless maxAgeMillis is 0
                    // or less.
                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        result = loader.read(Audioplayer_1578901049_6e19fc3472_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist as
                        // current and broadcasts PLAYLIST_LOADED, unless a cancel came.
                        if (!cancelled) {
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other I/O errors, so PLAYLIST_NOT_LOADED
                // receivers can see NOT_FOUND in its status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status last committed by setStatus without binding to the service; with nothing
     * stored yet it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This is the common prefix of this service's action and broadcast names, for receivers that
     * build or match them.
     */
    public static String getActionPrefix() {
        return "com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
     * broadcast before touching storage. Otherwise it wraps the playlist in a new storage object,
     * which becomes the loader that a CANCEL intent flags.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader != null) {
            try {
                loader.save(Audioplayer_1578901049_6e19fc3472_PlaylistManager.this, filename);
                // SAVED is recorded before the broadcast, so receivers reading the status already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy agree. commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.broadcast.PLAYLIST_SAVED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra is read from the field, so the failure status must be set before this
        // is called, as each caller does.
        msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers test the persisted status, so they report the last recorded step even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1578901049_6e19fc3472_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is flagged cancelled unless the status is SAVING, so a save
        // under way is not flagged by destruction.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPaused())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded first, so pollers see the load before any file work. A
                // missing max-age extra falls back to AlarmManager.INTERVAL_DAY, which is one day
                // in milliseconds.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
                // An absent or empty filename ends the request as ERROR_LOADING without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the result, so a playlist that loaded fully but
                // was cancelled meanwhile is dropped and reported as CANCELLED_LOADING. The
                // cancelled flag is not cleared in this class, so once it is set, every later LOAD
                // or EXPAND on this instance ends as cancelled.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent msg = new Intent();
                        msg.setAction("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored as current before the broadcast goes out, so a
                        // receiver that calls getCurrentPlaylist gets this playlist.
                        setCurrentPlaylist(playlist);
                        msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
                        msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(msg);
                    }
                } else {
                    Intent msg = new Intent();
                    msg.setAction("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra carries whatever loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, telling receivers why nothing loaded.
                    msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.STATUS", status.name());
                    msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if ("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a current playlist from an earlier load or expansion. Its id is
                // captured up front so that later error broadcasts can name it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistId = currentPlaylist == null ? null : currentPlaylist.id;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME");
                    // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
                    // A missing filename is null, which passes this test, so savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.pelridex.thirunallaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes the current playlist's id, folder and settings,
                            // plus the tracks from the four arrays.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                final String[] paths = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.expandType = currentPlaylist.expandType;
                                expander.activityClassName = currentPlaylist.activityClassName;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                playlist = expander.expand(this, paths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand takes precedence over any playlist it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent msg = new Intent();
                            msg.setAction("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            msg.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING, and receivers get PLAYLIST_SAVED
                        // or an error afterwards.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the current playlist; if none has been loaded or expanded yet,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent drains a
     * queue on the worker thread. Handling CANCEL here therefore reaches a load or expansion
     * already in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.pelridex.thirunallaru.Audioplayer_1578901049_6e19fc3472.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to destroy the service, and onDestroy then repeats the
                // cancel on the loader and expander if they are still busy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
