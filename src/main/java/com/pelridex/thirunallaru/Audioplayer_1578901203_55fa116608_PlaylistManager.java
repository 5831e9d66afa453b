/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step goes through setStatus,
 * which keeps the status in a volatile field and also commits it to SharedPreferences, so the
 * static helpers can answer from any context whether a load, expansion or save is under way. LOAD
 * reads a file into the static currentPlaylist, EXPAND builds a larger playlist from that one plus
 * string-array resources, and SAVE writes currentPlaylist back out, so EXPAND and SAVE need a
 * playlist loaded or set first. CANCEL is caught in onStartCommand on the main thread, and the
 * worker then checks the flags it sets.
 */
package com.pelridex.thirunallaru;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578901203_55fa116608_PlaylistManager extends IntentService {
    /**
     * Serves as the SharedPreferences file name and, through getActionPrefix, as the common start
     * of the action and broadcast names.
     */
    private static final String PREFS_NAME =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager";

    public static final String ACTION_LOAD =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.action.CANCEL";
        
    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so callers must use
     * these constants rather than build the strings.
     */
    public static final String EXTRA_FILENAME =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.MAX_AGE_MILLISECS";
        // maximum age in millisecs before a loaded playlist is considered stale
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
        "com.pelridex.thirunallaru" +".PlaylistManager.extra.STATUS";
    
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608" +".PlaylistManager.broadcast.ERROR";
        
    /**
     * Static, so the playlist outlives each service instance and the static accessors can reach
     * it; hasStoredPlaylist and ACTION_EXPAND both depend on it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the main thread (onStartCommand, onDestroy) and the worker thread both read
     * and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStorage loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate; every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager in the same process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without the
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent sendIntent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1578901203_55fa116608_PlaylistManager.class);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        sendIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return sendIntent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, finds no file or hits an IO error.
     * A failed read sets ERROR_LOADING; on cancel no status is set here, so the caller decides
     * what to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // Held in the field rather than a local so that onStartCommand and onDestroy can mark this
        // load as cancelled while it runs.
        loader = new Playlist.PlaylistStorage();
        
        if (loader == null) {
            return null;
        }
        
        Playlist playlist = null;
        try {
            // Taken before the load, so the age is measured from the start of this call and not
            // from when the read ends.
            long now = System.currentTimeMillis();
            
            loader.load(this, filename);
            
            // Cancel is tested first and returns null without a status, leaving onHandleIntent to
            // set CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            
            // Example: now 10,000 and a timestamp of 4,000 give an age of 6,000, so a max age of
            // 5,000 yields STALE. A timestamp in the future gives a negative age and is also
            // STALE.
            long age = now - loader.timestamp;
            if ((maxAgeInMillis > 0) &&
                    ((age < 0) || (age > maxAgeInMillis))) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // The playlist is read only after the age check passes, so a stale file is never
            // parsed.
            playlist = loader.read(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService is told before the loaded broadcast goes out, unless a cancel came.
            // currentPlaylist is set later, in onHandleIntent.
            if (!cancelled) {
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * Reads the committed copy, so other components see the status without a reference to the
     * running service; it gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus current_status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            current_status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return current_status;
    }
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1578901203_55fa116608_PlaylistManager() {
        super("Audioplayer_1578901203_55fa116608_PlaylistManager");
    }

    /**
     * The common start of the action and broadcast names: PREFS_NAME and a trailing '.'.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with no file extra,
     * because broadcastError drops a null filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
                (filename == null) ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Set here as well as in ACTION_SAVE, because the save that follows an expansion reaches
        // this method without passing through that branch.
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both copies together: the field feeds EXTRA_STATUS and onDestroy, and the stored
     * copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(sendIntent);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows any setStatus call, and a receiver that calls readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the field, so callers must call setStatus before this method for
     * the broadcast to carry the reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BROADCAST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        return (current_status == PlaylistStatus.LOADING) ||
               (current_status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts here as well, since an expansion can end by saving when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current_status = readStatus(context);
        return (current_status == PlaylistStatus.SAVING) ||
               (current_status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * True while a load or expansion is under way and the manager holds a playlist, so its
     * LOADED, NOT_LOADED or EXPANDED broadcast is still to come. A screen created now waits for
     * that broadcast instead of asking again. A status left over from a process that ended holds
     * no playlist.
     */
    static boolean hasStoredPlaylist(ContextWrapper context) {
        return isLoadingOrExpanding(context) && (getCurrentPlaylist() != null);
    }
    
    /**
     * True when the last request ended with the playlist written to its file.
     */
    static boolean isSaved(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader's cancel state is left untouched, so only a load that
        // is running gets marked cancelled when the service is destroyed.
        if (!(status == PlaylistStatus.SAVING)) {
            if ((loader != null) &&
                    (loader.isLoading() || loader.isSaving())) {
                loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
            }
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPaused())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding is true from the
                // moment the worker picks up the intent.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeInMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                AlarmManager.INTERVAL_DAY);

                // A null or empty name ends with ERROR_LOADING and a BROADCAST_ERROR, not with
                // PLAYLIST_NOT_LOADED.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                
                // Checked before the result, so a playlist read just before a cancel is not
                // broadcast and currentPlaylist keeps its old value.
                if (cancelled ||
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = playlist;
                        sendIntent.putExtra(EXTRA_FILENAME, filename);
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                } else {
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(EXTRA_STATUS, status.name());
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(sendIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Each failure path below replaces this status with ERROR_EXPANDING or
                // CANCELLED_EXPANDING before it broadcasts.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion always starts from the static playlist; with none loaded, the error
                // broadcast carries neither a filename nor an id.
                Playlist playlist_to_expand = currentPlaylist;
                if (playlist_to_expand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept before expanding so the error broadcasts below can name the
                // playlist even when no expanded playlist is built.
                String playlistId = playlist_to_expand.id;
                boolean saveAfterExpanding = false;

                // The intent must supply all four array ids, because a missing extra gives 0, and
                // getStringArray throws for an id that names no resource.
                final int files_res_id =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test, so the flag is still read, and
                // savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_to_expand.id);
                    return;
                } else if (playlist_to_expand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander =
                            new Playlist.PlaylistExpander(playlist_to_expand.id, playlist_to_expand.folder);
                        if (expander != null) {
                            String files[] =
                                    res.getStringArray(files_res_id);
                            String titles[] =
                                res.getStringArray(titles_res_id);
                            String descriptions[] =
                                res.getStringArray(descriptions_res_id);
                            String track_types[] = res.getStringArray(track_types_res_id);
                            
                            // Copies the source playlist's playback settings so the expanded
                            // playlist keeps the same shuffle, repeat and activity.
                            expander.shuffleMode = playlist_to_expand.shuffleMode;
                            expander.expandType = playlist_to_expand.expandType;
                            expander.activityClassName = playlist_to_expand.activityClassName;
                            expander.repeatMode = playlist_to_expand.repeatMode;
                            
                            playlist =
                                    expander.expand(this, files, titles, descriptions, track_types)
                                    .build();
                        }
                    }
                }
                
                // A cancel during expand wins over a built result, so a playlist built at the same
                // moment is discarded.
                if (((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, which currentPlaylist then holds.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one as currentPlaylist before
                        // receivers hear of it.
                        currentPlaylist = playlist;
                        sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                    
                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVED or ERROR_SAVING and a separate SAVED or ERROR broadcast follows.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * IntentService queues intents for one worker thread, so a CANCEL handled only in
     * onHandleIntent would wait behind the running job. Acting here, on the main thread, reaches
     * the current loader or expander at once. stopSelf then leads to onDestroy, and the flag stays
     * set for the rest of this instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
