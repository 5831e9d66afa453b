/*
 * Runs playlist work on the IntentService worker thread: each intent loads a stored playlist,
 * expands the current playlist from string-array resources, or saves the current playlist, and the
 * result goes out as a local broadcast. onHandleIntent picks the branch by action. loadPlaylist,
 * expandPlaylist and savePlaylist each create a new PlaylistStorage or PlaylistExpander and keep
 * it in a volatile field, so onStartCommand and onDestroy on the main thread can cancel it. The
 * static currentPlaylist is shared between requests: a successful load or expand replaces it and a
 * save writes it, so expand and save need an earlier load or setCurrentPlaylist. Each status
 * change is also written to SharedPreferences, where getStatus reads it.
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

/**
 * This is a service that executes background tasks for {@link Playlist}s. <br/>
 * <br/>
 * Specifically, this loads and saves playlists and expands resource
 * arrays into playlists, using {@link Playlist.PlaylistStorage} and
 * {@link Playlist.PlaylistExpander}, and reports the results through
 * local broadcasts.
 */
public class Audioplayer_1578900750_a0d8726053_PlaylistManager extends IntentService {

	/**
	 * Intent actions handled in onHandleIntent; CANCEL is acted on in onStartCommand before the
	 * intent joins the queue.
	 */
	public static final String ACTION_LOAD      = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE      = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND    = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL    = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.action.CANCEL";

	/**
	 * Request extras; the four *_RES_ID extras carry string-array resource ids for expandPlaylist,
	 * and a missing one reads as 0.
	 */
	public static final String EXTRA_FILENAME                 = "com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID             = "com.pelridex.thirunallaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID            = "com.pelridex.thirunallaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.pelridex.thirunallaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.pelridex.thirunallaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.pelridex.thirunallaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS        = "com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extras put on outgoing broadcasts: the playlist id and the PlaylistStatus name.
	 */
	public static final String EXTRA_PLAYLIST_ID              = "com.pelridex.thirunallaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS                   = "com.pelridex.thirunallaru.PlaylistManager.extra.STATUS";

	/**
	 * Local broadcast actions, each sent with CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry
	 * EXTRA_STATUS so receivers can tell why.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED      = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR                = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager.broadcast.ERROR";

	/**
	 * Name of the preferences file that holds the STATUS key; getActionPrefix also builds on it.
	 */
	private static final String PREFS_NAME = "com.pelridex.thirunallaru.Audioplayer_1578900750_a0d8726053.PlaylistManager";

	/**
	 * Kept in fields rather than locals so a cancel arriving on the main thread reaches the object
	 * the worker thread is using; volatile makes the new reference visible across the two threads.
	 */
	private volatile Playlist.PlaylistStorage       playlistStorage;
	private volatile Playlist.PlaylistExpander      playlistExpander;

	/**
	 * In-memory copy of the last status, kept equal to the stored value by setStatus and read by
	 * broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and not reset in this class, so once set, later loads report a cancel
	 * and later expands stop before they start, for the life of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives each request and each service instance within the process;
	 * getCurrentPlaylist and ACTION_SAVE read it.
	 */
	private static Playlist      currentPlaylist;

	public static String getActionPrefix() { return PREFS_NAME + "."; }

	/**
	 * Creates an intent to load a playlist file into a playlist.
	 * <p/>
	 * @return an intent to load the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends the intent to this service; the data URI is null.
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1578900750_a0d8726053_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // by default, make age expiration disabled
		return i;
	}

	public Audioplayer_1578900750_a0d8726053_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audioplayer_1578900750_a0d8726053_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so the broadcast helpers that run later on the
		// worker thread have a manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save that status marks as SAVING is left to finish; otherwise a load or save in
		// progress is marked cancelled through cancelState.
		if (status != PlaylistStatus.SAVING && playlistStorage != null) {
			if (playlistStorage.isLoading() || playlistStorage.isSaving())
				playlistStorage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
		}
		// A paused or running expansion is cancelled as the service goes away.
		if (playlistExpander != null) {
			if (playlistExpander.isPaused() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches the running
		// task instead of waiting behind it in the IntentService queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStorage != null) playlistStorage.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			// stopSelf() with no start id asks the service to stop even if other starts are still
			// pending.
			stopSelf();
		}
		// The intent is still passed on, so the CANCEL is also queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load: status goes to LOADING, then loadPlaylist sets FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one day limit; createLoadIntent always sends 0, which
				// disables the check.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				// A null or empty name is reported as an error with status ERROR_LOADING and
				// nothing is read.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist p = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel from any source wins over the result, even when a playlist was read.
				if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) 
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p == null) {
					// No playlist and no cancel: the status name set by loadPlaylist, such as
					// STALE or NOT_FOUND, tells the receiver why.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
				}
				else {
					if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a loaded playlist replaces currentPlaylist; the broadcast carries
						// just its id, so receivers fetch the playlist through getCurrentPlaylist.
						currentPlaylist = p;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(i);
					}
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
				// come first; without one the result is ERROR_EXPANDING.
				final Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The id is taken before expanding so error broadcasts still name the base
				// playlist.
				final String currentPlaylistId = basePlaylist.id;
				// A missing id reads as 0, which is not a resource id, so callers must supply all
				// four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs the flag and a name; an empty name turns it off
				// here, while a null name passes through to savePlaylist, which reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				Playlist p;
				// A cancel that arrived before this request skips expansion altogether.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					p = null;
					return;
				}
				else
					p = expandPlaylist(basePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				if (playlistExpander != null && playlistExpander.isCancelled()) { // if cancelled during expansion
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else {
					// setStatus commits before the broadcast, so a receiver calling getStatus sees
					// EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist.
					AudioService.onPlaylistExpanded(p);

					if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, replacing the base one.
						currentPlaylist = p;
						i.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(i);
					}
					// The save runs after the broadcast, so status moves on to SAVING, then SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(p, filename);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; savePlaylist reports an error if it is
				// null or the name is null or empty.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Reads the status from preferences, so any component can check it without a reference to this
	 * service; UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Each status change goes through here so the field and the stored value agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, status.name());
				// commit writes synchronously, so the value is stored before the next step, such
				// as a broadcast, runs.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns null unless the file loads without cancel or failure and is fresh enough. Example: a
	 * max age of 86400000 (one day) and a file stamped 90000000 ms before now gives ageMs
	 * 90000000, over the limit, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist p = null;
		// Assigned to the field before load starts so a cancel on the main thread can mark this
		// storage.
		playlistStorage = new Playlist.PlaylistStorage();
		if (playlistStorage != null) {
			try {
				// now is taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// On a cancel or storage error nothing is returned; the caller reports a cancel, and
				// a storage error sets ERROR_LOADING.
				if (playlistStorage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					long ageMs = (now - playlistStorage.timestamp);
					// a non-positive max age disables the check; a negative age means the clock was changed
					if (maxAgeMillisecs > 0 && (ageMs < 0 || ageMs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return p;
					}
					p = playlistStorage.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Not after a cancel, which the caller reports instead.
					if (!cancelled)
						AudioService.onPlaylistLoaded(p);
				}
			} catch (final FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file gets NOT_FOUND
				// instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Builds a new playlist from four string-array resources; returns null if there is no base
	 * playlist or no Resources.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field so a CANCEL or onDestroy can stop it while expand runs.
				playlistExpander = new Playlist.PlaylistExpander(
						playlist.id, playlist.folder);
				if (playlistExpander != null) {
					final String[] mediaFiles = res.getStringArray(filesResId);
					final String[] mediaTitles = res.getStringArray(titlesResId);
					final String[] mediaDescriptions = res.getStringArray(descriptionsResId);
					final String[] mediaTypes = res.getStringArray(trackTypesResId);

					// instead of passing the playlist into the expander, we copy what is needed
					playlistExpander.shuffleMode = playlist.shuffleMode;
					playlistExpander.expandType = playlist.expandType;
					playlistExpander.activityClassName = playlist.activityClassName;
					playlistExpander.repeatMode = playlist.repeatMode;

					// expand fills the expander from the arrays and build produces the resulting
					// Playlist; the base playlist itself is not changed here.
					expandedPlaylist = playlistExpander.
							expand(this, mediaFiles, mediaTitles, mediaDescriptions, mediaTypes).
							build();
				}
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Saves the given playlist with the given playlist filename.
	 * <br><br>
	 * If the playlist is null or the filename is null or empty,
	 * an error is broadcast instead.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist to be saved; kept in the field so onStartCommand can mark it
		// cancelled, while onDestroy leaves it alone during SAVING.
		playlistStorage = new Playlist.PlaylistStorage(p);
		if (playlistStorage == null)
			return;
		try {
			playlistStorage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// The SAVED broadcast carries only the filename.
			broadcastSaved(filename);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which step failed or
	 * was cancelled; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the stored status, so they report the last state saved to preferences even from
	 * outside the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code set the playlist that a later expand or save acts on.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
}
