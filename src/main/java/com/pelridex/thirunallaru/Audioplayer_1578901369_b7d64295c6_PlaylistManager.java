package com.pelridex.thirunallaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, so it can reach work that is already running. Status is
 * mirrored into shared preferences, so the static query methods work without a service instance.
 */
public class Audioplayer_1578901369_b7d64295c6_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives each service instance. Other classes read it through
   * getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by CANCEL and never cleared here. Every later LOAD or EXPAND handled by the same instance
   * therefore reports a cancelled status.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager mBroadcastManager;
  /**
   * These fields are written on the worker thread and read from onStartCommand and onDestroy on
   * the main thread.
   */
  private volatile Playlist.PlaylistExpander runningExpandTask;
  private volatile Playlist.PlaylistStorage runningLoadTask;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audioplayer_1578901369_b7d64295c6_PlaylistManager()
  {
    super("Audioplayer_1578901369_b7d64295c6_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1578901369_b7d64295c6_PlaylistManager.class);
    localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of zero turns off the staleness check in loadPlaylist. An intent without this
    // extra gets the one-day default read in onHandleIntent instead.
    localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null on every failure. A cancelled read leaves the status as the caller set it. Other
   * failures record NOT_FOUND, STALE or ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.runningLoadTask = new Playlist.PlaylistStorage();
    if (this.runningLoadTask == null)
    {
      return localPlaylist;
    }
    try
    {
      long currentTime = System.currentTimeMillis();
      this.runningLoadTask.load(this, paramString);
      if ((this.runningLoadTask.isCancelled()) || (this.runningLoadTask.isFailed()))
      {
        if (this.runningLoadTask.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      // A positive maximum age rejects files that are too old or carry a future timestamp.
      long age = currentTime - this.runningLoadTask.timestamp;
      // With the one-day default of 86400000 ms, a file stamped 90000000 ms ago is STALE. So is
      // one stamped 1000 ms in the future, since its age is -1000.
      if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
      {
        setStatus(PlaylistStatus.STALE);
        return localPlaylist;
      }
      // Status becomes FRESH and AudioService is told only after the playlist has been built.
      localPlaylist = this.runningLoadTask.read(this);
      setStatus(PlaylistStatus.FRESH);
      // Not after a cancel, which the caller reports instead.
      if (!this.cancelled)
        AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return localPlaylist;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
    // error broadcast. An IOException ends the same way.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.runningLoadTask = new Playlist.PlaylistStorage(paramPlaylist);
      if (this.runningLoadTask == null)
        return;
      try
      {
        this.runningLoadTask.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // commit writes synchronously, so readStatus called right afterwards sees the new value.
    putStatusPref("STATUS", paramPlaylistStatus);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the current status, so setStatus must be called before broadcasting an error.
    localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.mBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", paramString);
    this.mBroadcastManager.sendBroadcast(localIntent);
  }

  private void putStatusPref(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  public static String getPrefix()
  {
    // Matches the start of the action and broadcast names. The extras use a different prefix.
    return "com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A storage task is not cancelled while the status is SAVING, so a save in progress is left
    // running.
    if ((this.status != PlaylistStatus.SAVING) && (this.runningLoadTask != null) && ((this.runningLoadTask.isLoading()) || (this.runningLoadTask.isSaving())))
      this.runningLoadTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
    if ((this.runningExpandTask != null) && ((this.runningExpandTask.isRunning()) || (this.runningExpandTask.isPaused())))
      this.runningExpandTask.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String localAction = paramIntent.getAction();
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.LOAD".equals(localAction))
      {
        setStatus(PlaylistStatus.LOADING);
        String localFilename = paramIntent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME");
        // 86400000 ms is one day (24 × 60 × 60 × 1000). It applies only when the intent carries no
        // maximum age.
        long maxAge = paramIntent.getLongExtra("com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((localFilename != null) && (!"".equals(localFilename)))
        {
          Playlist localPlaylist = loadPlaylist(localFilename, maxAge);
          // A cancel that arrives during the read discards even a successfully loaded playlist.
          if ((!this.cancelled) && ((this.runningLoadTask == null) || (!this.runningLoadTask.isCancelled())) && ((this.runningExpandTask == null) || (!this.runningExpandTask.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", localFilename);
                localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.mBroadcastManager.sendBroadcast(localIntent);
              }
              return;
            }
            Intent localIntent = new Intent();
            localIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // STATUS tells receivers why the load failed: NOT_FOUND, STALE or ERROR_LOADING.
            localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", localFilename);
            this.mBroadcastManager.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(localFilename, null);
          return;
        }
        // Reached when the filename extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(localFilename, null);
        return;
      }
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.EXPAND".equals(localAction))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localSource = currentPlaylist;
        if (localSource != null)
        {
          // Kept so error broadcasts can name the playlist even when expansion produces nothing.
          String localId = localSource.id;
          boolean saveAfterExpanding = false;
          // An absent extra yields 0, which is never a valid resource id, so getStringArray below
          // would throw Resources.NotFoundException.
          int filesResId = paramIntent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String localFilename = paramIntent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a missing filename still requests a save. savePlaylist
          // then reports ERROR_SAVING.
          if ((!"".equals(localFilename)) && (paramIntent.getBooleanExtra("com.pelridex.thirunallaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localSource.id);
            localExpanded = null;
            return;
          }
          else if (localSource != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.runningExpandTask = new Playlist.PlaylistExpander(localSource.id, localSource.folder);
              if (this.runningExpandTask != null)
              {
                String[] localFiles = localResources.getStringArray(filesResId);
                String[] localTitles = localResources.getStringArray(titlesResId);
                String[] localDescriptions = localResources.getStringArray(descriptionsResId);
                String[] localTrackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localExpander = this.runningExpandTask;
                // The expanded playlist carries over the source's shuffle, repeat, current track
                // and player state.
                localExpander.shuffleMode = localSource.shuffleMode;
                localExpander.setCurrentIndex(localSource.currentIndex());
                localExpander.repeatMode = localSource.repeatMode;
                localExpander.playerState = localSource.playerState;
                localExpanded = localExpander.expand(this, localFiles, localTitles, localDescriptions, localTrackTypes).build();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          if ((this.runningExpandTask != null) && (this.runningExpandTask.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localId);
            return;
          }
          if (localExpanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is switched to
            // it.
            AudioService.onPlaylistExpanded(localExpanded);
            if (localExpanded != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localExpanded;
              localIntent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
              this.mBroadcastManager.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(localExpanded, localFilename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, localId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.SAVE".equals(localAction))
      {
        setStatus(PlaylistStatus.SAVING);
        // currentPlaylist may be null here, which savePlaylist turns into ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.CANCEL".equals(localAction))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.pelridex.thirunallaru.Audioplayer_1578901369_b7d64295c6.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // The flag is set before the tasks are cancelled, so a worker that checks only the flag also
      // stops.
      this.cancelled = true;
      if (this.runningLoadTask != null)
        this.runningLoadTask.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
      if (this.runningExpandTask != null)
        this.runningExpandTask.cancel();
      // super.onStartCommand still queues the CANCEL intent, and onHandleIntent does nothing with
      // it.
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
