/*
 * A background intent service that loads a playlist from a file, expands a stub playlist with
 * tracks taken from resource string arrays, and saves a playlist to a file, handling one queued
 * intent at a time. Each step records its progress through setStatus, which keeps the status in a
 * field and also writes it to shared preferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from other components. A load or expand that succeeds puts its
 * playlist in a static field, and later EXPAND and SAVE intents work on that field. Results go out
 * as local broadcasts that carry filename, playlist id or status extras. A CANCEL intent takes
 * effect in onStartCommand, before it is queued: it sets the cancelled flag, cancels any current
 * loader or expander and stops the service.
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

public class Audioplayer_1578900449_fa143cd9bf_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so that onStartCommand and onDestroy, which run on the main thread, can flag
	 * the current load or save as cancelled.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	// Playlist shared with the rest of the app through static accessors
	private static Playlist loadedPlaylist = null;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker between steps; nothing
	 * resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	// Local singleton broadcast manager
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist (it requires maxAgeMillis >
	 * 0), so a stored playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.action.LOAD", null, context, Audioplayer_1578900449_fa143cd9bf_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
	intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	return intent;
	}

	/**
	 * Returns the stored playlist, or null on cancel, failure, missing file or staleness; each of
	 * those except a plain cancel leaves a status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the time spent loading does not count
				// towards the age.
				final long nowMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				final long ageMillis = nowMillis - playlistLoader.timestamp; 	
				// With a one-day limit of 86400000 ms and a timestamp 90000000 ms old, the age
				// exceeds the limit and STALE is set; a negative age, from a timestamp in the
				// future, is also treated as stale.
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The contents are read only after the age check passes.
				playlist = playlistLoader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// Not after a cancel, which the caller reports instead.
				if (!this.cancelled)
				    AudioService.onPlaylistLoaded(playlist);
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
    
	/**
	 * Reads the persisted status rather than the field, so it works from any component with a
	 * context; with no saved status it returns UNKNOWN, and valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.";
	}

	
	/**
	 * Replaces the shared playlist that later EXPAND and SAVE intents use.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast; an IOException takes the same path after logging.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
		    playlistLoader = new Playlist.PlaylistStorage(playlist);
	    	if (playlistLoader == null)
	    		return;
		    try {
		        playlistLoader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
		        broadcastPlaylistSaved(filename);
		        // Returning here means the error status and broadcast below are reached only on
		        // failure.
		        return;
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the value in memory for broadcastError and the NOT_LOADED extra, and persists it for
	 * the static status queries.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a loadStatus call made right after setStatus
				// already sees the new value.
				editor.commit();				
			}
		}
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	public Audioplayer_1578900449_fa143cd9bf_PlaylistManager() {
		super("Audioplayer_1578900449_fa143cd9bf_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		// EXPANDING counts as loading here, and isSaving counts it as saving too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so every broadcast method finds this set.
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is flagged as cancelled unless the status is
		// SAVING; an expander that is running or paused is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving()))
			this.playlistLoader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
		if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPaused()))
			this.playlistBuilder.cancel();
		super.onDestroy();
	}

	// Load, expand, save
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; intents from createLoadIntent
				// always carry 0.
				final long maxAgeMillis = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel from any source (the flag, the loader or the builder) overrides
				// whatever loadPlaylist returned.
				if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
				|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast that the playlist has been loaded
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so a receiver calling
						// getLoadedPlaylist gets this playlist.
						Audioplayer_1578900449_fa143cd9bf_PlaylistManager.loadedPlaylist = playlist;
					    playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
					    playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(playlistLoadedIntent);						
					}
				} else {
					// Broadcast that the playlist could not be loaded
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent.setAction("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING.
					playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
				    playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(playlistLoadedIntent);						
				}				
			} else if ("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.action.EXPAND".equals(action)) {
				playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// The stub is whatever was last loaded or set; without one there is nothing to
				// expand.
				final Playlist stubPlaylist = Audioplayer_1578900449_fa143cd9bf_PlaylistManager.loadedPlaylist;
				if (stubPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;					
				}
				final String playlistId = stubPlaylist.id;
				final int filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test, so when the flag is true it
				// reaches savePlaylist, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// The cancel is checked before the resource arrays are read.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, stubPlaylist.id);
					playlist = null;
					return;
				} else {
					Resources resources;
					if (stubPlaylist != null && (resources = getResources()) != null) {
						this.playlistBuilder = new Playlist.PlaylistExpander(stubPlaylist.id, stubPlaylist.folder);
						if (this.playlistBuilder == null) {
							playlist = null;
						} else {
							// The four arrays are passed to expand in this order: files, titles,
							// descriptions and type codes.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String typeCodes[] = resources.getStringArray(trackTypesResId);
							// Expand type, shuffle mode, screen class and repeat mode are
							// carried over from the stub. Only the tracks come from resources.
							playlistBuilder.expandType = stubPlaylist.expandType;
							playlistBuilder.shuffleMode = stubPlaylist.shuffleMode;
							playlistBuilder.activityClassName = stubPlaylist.activityClassName;
							playlistBuilder.repeatMode = stubPlaylist.repeatMode;
							playlist = playlistBuilder.expand(this, files, titles, descriptions, typeCodes).build();
						}
					}
				}
				// The builder can be cancelled from onStartCommand while expand runs.
				if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast; the
					// optional save runs only after the EXPANDED status and broadcast.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Broadcast that the playlist has been expanded
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the stub as the shared playlist.
						Audioplayer_1578900449_fa143cd9bf_PlaylistManager.loadedPlaylist = playlist;
					    playlistLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(playlistLoadedIntent);						
					}
					if (saveAfterExpanding) 
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared playlist under the filename in the intent.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// Cancel
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent takes intents one at a time,
			// so a queued cancel would only be seen after the running load or expand had finished.
			if ("com.example.audioapp.Audioplayer_1578900449_fa143cd9bf.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null)
					playlistLoader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		// The super call queues every intent, CANCEL included, and onHandleIntent does nothing for
		// CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
