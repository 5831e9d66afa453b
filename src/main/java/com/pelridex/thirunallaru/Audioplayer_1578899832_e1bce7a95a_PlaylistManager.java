/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. onHandleIntent picks a branch by the intent's
 * action, does the work through loadPlaylist, the expander or savePlaylist, and then calls a
 * settle method or broadcastError to send the matching broadcast. Every status change goes through
 * setStatus, which keeps it in a field and in shared preferences, so the static readers such as
 * isLoadingOrExpanding can check progress without a service instance. The static _currentPlaylist
 * is set by a successful load or expansion, and expand and save both work on it. Cancel is handled
 * in onStartCommand rather than in the queue.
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

public class Audioplayer_1578899832_e1bce7a95a_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX = "com.pelridex.thirunallaru.Audioplayer_1578899832_e1bce7a95a.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so loads made with
	 * createLoadIntent never report STALE.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 0;
	
	public static final String DATA_PREFIX = "com.pelridex.thirunallaru.PlaylistManager.";
	public static final String EXTRA_FILENAME = DATA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = DATA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = DATA_PREFIX + "extra.STATUS";
	
	// Extra key for the maximum age of a stored playlist file before it counts as stale
	public static final String EXTRA_MAX_AGE_MILLISECS = DATA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// extra keys for the resource ids of the string arrays used to expand the playlist
	public static final String EXTRA_FILES_RES_ID = DATA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = DATA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = DATA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = DATA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = DATA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds the status last given to setStatus, and broadcasts copy its name, so it must be set
	 * before each broadcast. It is volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing here resets it, so after a cancel every later load or expansion handled by this
	 * instance reports a cancel.
	 */
	private volatile boolean _cancelled;
	
	private LocalBroadcastManager _broadcastManager;
	
	/**
	 * Replaced for each load and each save, so a cancel and onDestroy reach only the most recent
	 * storage operation.
	 */
	private volatile Playlist.PlaylistStorage _loader;
	private volatile Playlist.PlaylistExpander _expander;
	
	/**
	 * Static, so the playlist outlives a service instance; setCurrentPlaylist and the loaded and
	 * expanded settle methods write it.
	 */
	private static Playlist _currentPlaylist;

	    
	public static String getActionPrefix() {
		return (ACTION_PREFIX);
	}
	
	/**
	 * Reads the preferences file that saveStatusPref writes and returns UNKNOWN when no status was
	 * ever stored. The stored string must be a PlaylistStatus name for valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences playlistPrefs = context.getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578899832_e1bce7a95a.PlaylistManager", Context.MODE_PRIVATE);
    	
        if (playlistPrefs != null && playlistPrefs.contains(STATUS_PREFKEY)) {
        	status = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return (status);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		_currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return (_currentPlaylist);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audioplayer_1578899832_e1bce7a95a_PlaylistManager() {
        super("Audioplayer_1578899832_e1bce7a95a_PlaylistManager");
    }
	
	/**
	 * The max age of 0 means the stored playlist is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {

		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1578899832_e1bce7a95a_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
		
		return (loadIntent);
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        _broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {

		// While the status is SAVING the storage is not cancelled here, and that includes a save
		// started after an expansion.
		if (_status != PlaylistStatus.SAVING) {
			// stop the reading/saving task unless it is saving
			if (_loader != null && (_loader.isLoading() || _loader.isSaving())) {
				_loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
			}
		}
		
		// stop expanding thread
		if (_expander != null && (_expander.isPaused() || _expander.isRunning())) {
			_expander.cancel();
		}
		
		super.onDestroy();
	}
	
	 /**
	  * Runs on the worker thread one intent at a time, so each load, expand or save waits for the
	  * one before it. Each branch first sets an in-progress status so that the static readers
	  * report it while the work runs.
	  */
	 @Override
	 protected void onHandleIntent(Intent intent) {
	 
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			
			// A day applies only when the extra is absent; createLoadIntent always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
			
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(playlistFileName, maxAge);
			
			// Cancellation is checked before the result, so a playlist read just before a cancel
			// is reported as CANCELLED_LOADING and is not made current. The expander test also
			// counts an earlier cancelled expansion.
			if (_cancelled || ((_loader != null) && _loader.isCancelled()) || ((_expander != null) && _expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
			} else if (playlist != null) {
				settlePlaylistLoaded(playlistFileName, playlist);
			} else {
				// The broadcast carries the status that loadPlaylist left, such as NOT_FOUND,
				// STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
				settlePlaylistNotLoaded(playlistFileName);
			}		
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
						
			// Read once into a local, so the rest of the branch uses one playlist even if the
			// static field is replaced meanwhile.
			Playlist originalPlaylist = _currentPlaylist;
			
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept before expanding, so the cancel and error broadcasts name the playlist that was
			// being expanded.
			String originalPlaylistId = originalPlaylist.id;
			
			Playlist expandedPlaylist = null;
			
			int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty file name turns saving off. A null name, when the extra is absent, still
			// passes the flag through, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = ("".equals(playlistFileName)) ?
				false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
			if (_cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (originalPlaylist != null) {
							
				Resources resources = getResources();
				
				if (resources != null) {
					_expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
					
					if (_expander != null) {
						String[] files = resources.getStringArray(resIdFiles);
						String[] titles = resources.getStringArray(resIdTitles);
						String[] descriptions = resources.getStringArray(resIdDescriptions);
						String[] trackTypes = resources.getStringArray(resIdTrackTypes);

						// The constructor takes only id and folder, so the rest of the settings are
						// copied by hand.
						_expander.shuffleMode = originalPlaylist.shuffleMode;
						_expander.expandType = originalPlaylist.expandType;
						_expander.activityClassName = originalPlaylist.activityClassName;
						_expander.repeatMode = originalPlaylist.repeatMode;
						
						// While this runs on the worker thread, _expander is visible to
						// onStartCommand and onDestroy, which may call cancel() on it.
						expandedPlaylist = _expander.expand(this, files, titles, descriptions, trackTypes).build();					
					}
				}
			}
			
			// A cancelled expander takes priority over a built playlist, so a cancelled expansion
			// is never made current.
			if (_expander != null && _expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist before settlePlaylistExpanded makes
				// it the current one.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				settlePlaylistExpanded(expandedPlaylist);
				
				if (saveAfterExpanding) {
					// The status moves from EXPANDED through SAVING to SAVED or ERROR_SAVING, and
					// a second broadcast follows the expanded one.
					savePlaylist(expandedPlaylist, playlistFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			Playlist currentPlaylist = _currentPlaylist;
			
			String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null current playlist or a missing name makes savePlaylist report ERROR_SAVING
			// instead of writing.
			savePlaylist(currentPlaylist, playlistFileName);

		} else if (ACTION_CANCEL.equals(action)) {
			
			// no particular action, except in onStartCommand() below
		}
	}
	 
	/**
	 * Loads the stored file through a new PlaylistStorage and reads the playlist only when the
	 * file is not older than maxAge. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING,
	 * or stays LOADING when the storage was cancelled. Every case except FRESH returns null.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAge) {
		
		Playlist playlist = null;
		
		_loader = new Playlist.PlaylistStorage();
		
		if (_loader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				_loader.load(this, playlistFileName);
				
				if (_loader.isCancelled() || _loader.isFailed()) {
					if (_loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
				} else {
					long age = now - _loader.timestamp;
					
					// Example: with maxAge 86400000 and a file written 90000000 ms before now, age
					// is greater than maxAge, so the result is STALE. A timestamp ahead of now
					// gives a negative age and is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = _loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Not after a cancel, which the caller reports instead.
						if (!_cancelled)
							AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return (playlist);
	}
	
	/**
	 * The new PlaylistStorage is held in _loader so a cancel can reach it. Each call ends in one
	 * broadcast: SAVED on success, or ERROR for a null playlist, a null or empty name, or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		
		boolean saved = false;
		
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
			
			// Set again because the expansion path arrives here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			_loader = new Playlist.PlaylistStorage(playlist);
			
			if (_loader != null) {
				try {
					_loader.save(this, playlistFileName);
					
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saved) {
			settlePlaylistSaved(playlistFileName);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
				
	/**
	 * The playlist is made current before the broadcast, so receivers that call getCurrentPlaylist
	 * see it.
	 */
	private void settlePlaylistLoaded(String playlistFileName, Playlist playlist) {
		
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			_currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			_broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void settlePlaylistNotLoaded(String playlistFileName) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		_broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void settlePlaylistExpanded(Playlist playlist) {
		
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			_currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			_broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	private void settlePlaylistSaved(String playlistFileName) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		_broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The status is always included and is the one set just before each call. The file name and id
	 * are added only when non-null, so receivers must handle either one being missing.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, _status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		_broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	private static final String STATUS_PREFKEY = "STATUS";
	
	/**
	 * The field and the preference are written together, and commit returns only after the write,
	 * so readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		_status = status;
		saveStatusPref(STATUS_PREFKEY, status);
	}
	
	private void saveStatusPref(String key, PlaylistStatus status) {
		
    	// This name must match the one in readStatus, or the static readers see UNKNOWN.
    	SharedPreferences playlistPrefs = this.getSharedPreferences("com.pelridex.thirunallaru.Audioplayer_1578899832_e1bce7a95a.PlaylistManager", Context.MODE_PRIVATE);

    	if (playlistPrefs != null) {
			SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
				
			if (playlistPrefsEditor != null) {
				playlistPrefsEditor.putString(key, status.name());
				playlistPrefsEditor.commit();
			}
    	}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier load, save or expansion is still running in onHandleIntent. The
	 * cancel intent is then queued as usual, and its branch in onHandleIntent does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// _cancelled is set only here, when the cancel action arrives
				_cancelled = true;
				
				// cancel the save or load thread
				if (_loader != null) {
					_loader.cancelState = Playlist.PlaylistStorage.CancelState.CANCELLED;
				}
				
				// cancel the expanding thread
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		return (super.onStartCommand(intent, flags, startId));
	}
}
