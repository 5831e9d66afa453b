/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in the
 * volatile field and in the STATUS entry of private shared preferences, so the static isLoading,
 * isSaving and isExpanding checks can read the last status from any component. A successful LOAD
 * or EXPAND replaces the static currentPlaylist, and EXPAND and SAVE work from that playlist, so
 * they need an earlier load or a setCurrentPlaylist call. CANCEL is acted on in onStartCommand: it
 * raises the cancelled flag and marks the running storage and expander tasks, and onHandleIntent
 * checks these after the work returns.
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

public class Audioplayer_1578901369_b7d64295c6_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives any one service instance; written by a successful LOAD or EXPAND and by
   * setCurrentPlaylist, read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND in the same
   * instance ends in a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast sent here goes through it.
   */
  private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
  private volatile Playlist.PlaylistExpander runningExpandTask;
  /**
   * Holds the storage task for saves as well as loads; volatile because onStartCommand and
   * onDestroy read it from a different thread than onHandleIntent.
   */
  private volatile Playlist.PlaylistStorage runningLoadTask;
  /**
   * Broadcasts copy this field's name into their STATUS extra, so it must be set before they are
   * sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1578901369_b7d64295c6_PlaylistManager()
  {
    // The name given to super names the worker thread that runs onHandleIntent.
    super("Audioplayer_1578901369_b7d64295c6_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.LOAD", null, context, Audioplayer_1578901369_b7d64295c6_PlaylistManager.class);
    intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
    // Zero turns off the age check in loadPlaylist, which compares only a positive maximum age.
    intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on every failure. A cancelled read leaves the status as the caller set it. Other
   * failures record NOT_FOUND, STALE or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.runningLoadTask = new Playlist.PlaylistStorage();
    if (this.runningLoadTask == null)
    {
      return playlist;
    }
    try
    {
      // The clock is read before load, so the age is measured from when the read started.
      long currentTime = System.currentTimeMillis();
      this.runningLoadTask.load(this, filename);
      if ((this.runningLoadTask.isCancelled()) || (this.runningLoadTask.isFailed()))
      {
        if (this.runningLoadTask.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      // A positive maximum age rejects files that are too old or carry a future timestamp.
      long age = currentTime - this.runningLoadTask.timestamp;
      // Example: with a one-day maximum of 86,400,000 ms, a file stamped 90,000,000 ms before
      // currentTime gives age 90,000,000 and is STALE.
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return playlist;
      }
      // read runs only after the age check passes.
      playlist = this.runningLoadTask.read(this);
      // FRESH is set even when cancelled is true; onHandleIntent then overwrites it with
      // CANCELLED_LOADING.
      setStatus(PlaylistStatus.FRESH);
      // Not after a cancel, which the caller reports instead.
      if (!this.cancelled)
        AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the value that setStatus writes to the same preferences file; without a STATUS key the
   * result is UNKNOWN. A stored name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Replaces the playlist without changing the status or sending a broadcast.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException from save all reach the shared
   * tail, which records ERROR_SAVING and broadcasts an error with the filename. Success returns
   * before that tail.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      // When called from EXPAND this moves the status from EXPANDED to SAVING.
      setStatus(PlaylistStatus.SAVING);
      // Stored in runningLoadTask so that CANCEL can mark the save. onDestroy skips this task
      // while the status is SAVING.
      this.runningLoadTask = new Playlist.PlaylistStorage(playlist);
      if (this.runningLoadTask == null)
        return;
      try
      {
        this.runningLoadTask.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is updated first, then the preference. commit writes synchronously, so readStatus
   * sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatusPref("STATUS", status);
  }

  /**
   * Every caller calls setStatus just before this, so the STATUS extra names the failure. The
   * filename and ID extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.mBroadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
    this.mBroadcastManager.sendBroadcast(intent);
  }

  private void putStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * Matches the start of the action and broadcast names used here, but not the extra keys.
   */
  public static String getPrefix()
  {
    return "com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING also counts as saving.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.mBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Marks an active load or save as cancelled, unless the status is SAVING.
    if ((this.status != PlaylistStatus.SAVING) && (this.runningLoadTask != null) && ((this.runningLoadTask.isLoading()) || (this.runningLoadTask.isSaving())))
      this.runningLoadTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
    if ((this.runningExpandTask != null) && ((this.runningExpandTask.isRunning()) || (this.runningExpandTask.isPaused())))
      this.runningExpandTask.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before the filename check, so a missing or empty filename moves the status from
        // LOADING to ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME");
        // One day applies only when the intent carries no maximum age.
        long maxAge = intent.getLongExtra("com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The result is reported only if neither the service flag nor either task shows a
          // cancel; otherwise the CANCELLED_LOADING branch runs, even when a playlist was read.
          if ((!this.cancelled) && ((this.runningLoadTask == null) || (!this.runningLoadTask.isCancelled())) && ((this.runningExpandTask == null) || (!this.runningExpandTask.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced before the broadcast, so a receiver calling
                // getCurrentPlaylist gets the new playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.mBroadcastManager.sendBroadcast(broadcastIntent);
              }
              return;
            }
            // Reached when loadPlaylist returned null with no cancel.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // STATUS tells receivers why the load failed: NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", filename);
            this.mBroadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Empty or missing filename: nothing is loaded.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot of the static field; the rest of this branch works on it even if
        // currentPlaylist changes.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // Each ID defaults to 0 when absent; the intent must carry all four as string-array
          // resource IDs for getStringArray to succeed.
          int filesResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a missing filename with the flag still sets
          // saveAfterExpanding; savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.pelridex.thirunallaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          // A cancel that arrived before the work began returns without building an expander.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            expandedPlaylist = null;
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander starts from the source playlist's id and folder.
              this.runningExpandTask = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
              if (this.runningExpandTask != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The expanded playlist carries over the source's shuffle, repeat, current track
                // and player state.
                this.runningExpandTask.shuffleMode = sourcePlaylist.shuffleMode;
                this.runningExpandTask.setCurrentIndex(sourcePlaylist.currentIndex());
                this.runningExpandTask.repeatMode = sourcePlaylist.repeatMode;
                this.runningExpandTask.playerState = sourcePlaylist.playerState;
                expandedPlaylist = this.runningExpandTask.expand(this, files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // A cancel seen during the expand takes precedence over any playlist it produced.
          if ((this.runningExpandTask != null) && (this.runningExpandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is switched to
            // it.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist becomes the expanded playlist only here, after AudioService has
              // been given it.
              currentPlaylist = expandedPlaylist;
              broadcastIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.mBroadcastManager.sendBroadcast(broadcastIntent);
            }
            // The status then moves EXPANDED, SAVING, then SAVED or ERROR_SAVING, with a matching
            // broadcast.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // No current playlist to expand; the error broadcast carries neither filename nor ID.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or missing filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs before the intent is queued, so the cancel reaches work already running in
    // onHandleIntent.
    if ((intent != null) && ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.runningLoadTask != null)
        this.runningLoadTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
      if (this.runningExpandTask != null)
        this.runningExpandTask.cancel();
      // stopSelf leads to onDestroy, which marks the tasks again if they are still active.
      stopSelf();
    }
    // The CANCEL intent still goes to super, which queues it; onHandleIntent then does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
