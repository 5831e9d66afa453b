/*
 * Holds one MediaPlayer at a time and a PlayerState that every change announces with
 * STATE_CHANGED. Commands come through onStartCommand. PLAY either plays from the held playlist
 * or, for another playlist id, records a load-and-play request and fires the screen's
 * PendingIntent. The track then starts once onPlaylistLoaded, onPlaylistExpanded or setPlaylist
 * delivers a list with that id and title. startTrack prefers the bound AudioCacheService's
 * downloaded file, then the asset, then the uri, prepares asynchronously and shows a foreground
 * notification. onPrepared starts playback and onCompletion advances through the Playlist.
 */
package com.pelridex.thirunallaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: asset tracks from the playlist's assets
 * folder, files on the device (or the audio cache's downloaded copy of a track), http urls and
 * live streams. Screens bind it (action audio.action.START) and drive it with startService; it reports
 * through local broadcasts in category DEFAULT.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener,
               MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener {

    /**
     * The names travel as strings in the STATE extra and are read back with valueOf.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * The strings the get...Action methods return; command intents carry them as their action.
     */
    public static final String ACTION_PLAY = "com.pelridex.thirunallaru.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.pelridex.thirunallaru.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.pelridex.thirunallaru.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.pelridex.thirunallaru.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.pelridex.thirunallaru.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.pelridex.thirunallaru.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.pelridex.thirunallaru.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.pelridex.thirunallaru.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.pelridex.thirunallaru.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.pelridex.thirunallaru.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.pelridex.thirunallaru.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.pelridex.thirunallaru.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.pelridex.thirunallaru.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.pelridex.thirunallaru.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.pelridex.thirunallaru.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.pelridex.thirunallaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.pelridex.thirunallaru.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.pelridex.thirunallaru.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.pelridex.thirunallaru.broadcast.ERROR";

    /**
     * The play notification's channel, created in onCreate on Android 8 and later.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * A fixed id, so each showNotification replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, set and cleared on the main thread. The playlist hooks reach the
     * service through it.
     */
    private static AudioService instance;

    /**
     * The index a load-and-play request starts at once its playlist has arrived. Screens reset it
     * to 0 whenever they hand over a playlist.
     */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared in releasePlayer; hasTrack, duration and position rely on
     * it.
     */
    private boolean prepared;
    /**
     * Chosen in startTrack from the source used, and cleared in stop.
     */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from PLAYER_TYPE on every bind and start, and sent in every STATE_CHANGED.
     */
    private int playerType;
    /**
     * The latest start id; stop passes it to stopSelf(int), which stops the service only when no
     * newer start has come in.
     */
    private int lastStartId;

    /**
     * A load-and-play request: the id and track title of the playlist being waited for. It plays
     * only while playOnLoad is set.
     */
    private boolean playOnLoad;
    private String pendingPlaylistId;
    private String pendingTitle;

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Any other binder type leaves the field null, and getCachedPath then falls back to
            // the track's own source.
            if (binder instanceof ServiceBinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).ref.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioCacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so a playlist hook posted from now on finds this instance.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }

        // The cache service is asked for downloaded copies of the tracks.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before the service leaves the foreground and unbinds from the
        // cache.
        releasePlayer();
        stopForeground(true);
        unbindService(cacheServiceConnection);
        audioCacheService = null;
        // Cleared only if it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Any bind intent (action com.pelridex.thirunallaru.audio.action.START, or the play intent a
     * screen binds with) gets the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous type when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // START_NOT_STICKY below means the system does not restart the service with a null intent.
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent, which play treats as the playlist's current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A request for a playlist the service does not hold loads it first and plays when
            // the playlist manager reports it loaded.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                // Same playlist, or no id given: plays from the list already held.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // If the service is killed, it stays down until a screen starts or binds it again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist managers on their worker thread after a playlist was loaded from
     * file. A load-and-play request waiting for it plays on the main thread.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        postPlaylistArrived(loaded);
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist. It is
     * taken like a loaded one: a load-and-play request waiting for it plays on the main thread.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        postPlaylistArrived(expanded);
    }

    private static void postPlaylistArrived(final Playlist arrived) {
        // Posted to the main looper, so playlistArrived and the player fields are touched only on
        // the main thread. If the service is gone when the post runs, the list is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(arrived);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the list that play, previous, next and track completion work on. The track
     * playing now goes on. A load-and-play request waiting for this list plays at once.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        playlistArrived(newPlaylist);
    }

    /**
     * False drops a waiting load-and-play request; screens do so after handing over their list.
     */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * The item being played or paused, or AudioItem.empty() when stopped.
     */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    /**
     * The now-playing text: the track's title (its uri when it has none), or no_track when
     * stopped.
     */
    public String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the uri.
        return ((currentItem.title != null) && (currentItem.title.length() > 0))
                ? currentItem.title : currentItem.uri;
    }

    /**
     * True once a track is prepared, so its duration and position are known.
     */
    public boolean hasTrack() {
        return (player != null) && prepared;
    }

    /**
     * In milliseconds, -1 when no track is prepared.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds, -1 when no track is prepared.
     */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * True unless a track is paused: the player can take a new track without losing one the
     * user paused.
     */
    public boolean isActive() {
        // Stopped and Preparing count as active; only Paused does not.
        return state != PlayerState.Paused;
    }

    /**
     * True when the current track comes over the network rather than from the assets, a file or
     * the audio cache.
     */
    public boolean isStreaming() {
        // currentItem is checked as well, so a stopped service never reports streaming.
        return (currentItem != null) && streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the field, last set by setRepeatMode, is answered only
        // when no playlist is held.
        return (playlist != null) ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode is reported as SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Seeks within a prepared track and reports the new position. Without one it does nothing.
     */
    public void seekTo(int millis) {
        if (hasTrack()) {
            // The broadcast carries the requested millis, not the position the player ends up at.
            player.seekTo(millis);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void loadAndPlay(String playlistId, int index, String title, PendingIntent loadIntent) {
        // The whole request is recorded before the intent is sent, so a list that arrives right
        // after the send finds it. A newer request replaces an older one.
        playOnLoad = true;
        pendingPlaylistId = playlistId;
        pendingTitle = title;
        startIndex = index;
        // Without a load intent the request simply waits for a matching setPlaylist or playlist
        // hook.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent can never deliver the list, so the request is dropped.
                // The error names the title, or the id when the title is null.
                playOnLoad = false;
                broadcastError(getString(R.string.unable_to_load_playlist, (title != null) ? title : playlistId));
            }
        }
    }

    /**
     * Plays the waited-for track when the list that arrived has the requested id and the track at
     * startIndex is playable and carries the requested title.
     */
    private void playlistArrived(Playlist arrived) {
        // Example: a request for id "p2" at index 3 ignores a list with id "p1", and also "p2"
        // when its item 3 cannot be played; the request stays until a matching list arrives.
        if ((!playOnLoad) || (arrived == null) || (pendingPlaylistId == null)
                || !pendingPlaylistId.equals(arrived.id) || !arrived.isPlayableAt(startIndex)) {
            return;
        }
        // A null pendingTitle skips this check; otherwise a list whose item at startIndex has
        // another title is not played.
        if ((pendingTitle != null) && !pendingTitle.equals(arrived.itemAt(startIndex).title)) {
            return;
        }
        // Cleared before startTrack, so a second arrival of the same list does not restart the
        // track.
        playOnLoad = false;
        playlist = arrived;
        startTrack(startIndex);
    }

    /**
     * Plays the track at index of the held playlist; an invalid index means the playlist's current
     * track, or the first. The track already loaded resumes when paused and goes on when playing.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with current index 2 plays track 2; with no valid current index it
            // tries 0, and an empty list returns.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
            if (!playlist.isValidIndex(index)) {
                return;
            }
        }
        // The same uri and title as the loaded item means no reload: Playing goes on, Preparing
        // keeps preparing and Paused resumes.
        if ((player != null) && (currentItem != null) && currentItem.isSameTrack(playlist.itemAt(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                // Brings back the notification that pause removed.
                showNotification();
            }
            return;
        }
        startTrack(index);
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            // Removes the notification while paused; resuming through play shows it again.
            stopForeground(true);
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        stopForeground(true);
        setState(PlayerState.Stopped);
        // While screens are still bound, the service keeps running after stopSelf until they
        // unbind.
        stopSelf(lastStartId);
    }

    private void previous() {
        if (playlist == null) {
            return;
        }
        // Playlist.previous picks the new index, and startTrack restarts whatever track it lands
        // on, even the same one.
        playlist.previous();
        if (playlist.isValidIndex(playlist.currentIndex())) {
            startTrack(playlist.currentIndex());
        }
    }

    private void next() {
        // advance returns false when there is no next track, and then nothing changes.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack(playlist.currentIndex());
        }
    }

    /**
     * Opens the track at index and prepares it asynchronously; onPrepared starts it. A downloaded
     * copy in the audio cache wins over the track's own source.
     */
    private void startTrack(int index) {
        // The old player is released first; the mp != player checks in the callbacks ignore any of
        // its calls still queued.
        releasePlayer();
        // The index is set even when the item turns out unplayable, so the playlist points at the
        // failed track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        if ((currentItem == null) || !currentItem.isPlayable()) {
            fail();
            return;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The cache is asked for every source type, asset tracks included.
            String cachedPath = getCachedPath(currentItem.uri);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else if (currentItem.isAsset()) {
                // Asset tracks are opened relative to the playlist folder, as the screen does.
                AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.uri));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    afd.close();
                }
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = currentItem.uri.startsWith("http:") || currentItem.uri.startsWith("https:");
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail();
            return;
        }

        // State and text go out before prepareAsync, so screens show the new title while it
        // buffers. TRACK_CHANGED has no extras; the current item is read from the service.
        setState(PlayerState.Preparing);
        broadcastNowPlayingText(getTitle());
        Intent broadcast = new Intent(BROADCAST_TRACK_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
        showNotification();
        player.prepareAsync();
    }

    /**
     * The path of the audio cache's downloaded copy of uri, or null when there is none.
     */
    private String getCachedPath(String uri) {
        // While the cache service is not bound, the track's own source is used.
        if ((audioCacheService != null) && audioCacheService.isDownloaded(uri)) {
            String path = audioCacheService.getItemPath(uri);
            // The cache record is used only when the file it names still exists.
            if ((path != null) && (path.length() > 0) && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Stops, then reports the error, so a screen shows the message rather than the blank title of
     * the stopped state.
     */
    private void fail() {
        // Built before stop clears currentItem; afterwards getTitle would give no_track.
        String message = getString(R.string.unable_to_play, getTitle());
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so hasTrack stays false until the next onPrepared.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a callback from a player that has since been replaced.
        if (mp != player) {
            return;
        }
        prepared = true;
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * The next track follows the playlist's repeat and shuffle modes; at the end with repeat off
     * the player stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // TRACK_COMPLETED lets Playlist.advance apply its repeat and shuffle modes; false means
        // the end was reached.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            startTrack(playlist.currentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // Errors from a replaced player are ignored.
            fail();
        }
        // Handled, so onCompletion does not follow.
        return true;
    }

    /**
     * The playlist's player state follows, so its rows show it.
     */
    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist, so code holding only the list sees it.
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent as the enum's name, which receivers turn back with PlayerState.valueOf.
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastNowPlayingText(String text) {
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs in the foreground with the now-playing text. A tap opens the screen on the playing
     * track: AutoPlayTrack is the current index, which the service just goes on playing.
     */
    private void showNotification() {
        Intent intent = new Intent(this, Audioplayer_1578901203_55fa116608.class);
        intent.putExtra("fromNotification", true);
        // The index is read again on each call, so after next or previous a tap opens the new
        // track.
        intent.putExtra("AutoPlayTrack", (playlist != null) ? playlist.currentIndex() : -1);
        // SINGLE_TOP reuses the screen when it is already on top instead of opening a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from Android 6; Android 12 and later reject a PendingIntent
            // that names no mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused and its extras
        // are updated each time.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, flags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Called on every track start and resume; with the same id the notification is updated in
        // place.
        startForeground(NOTIFICATION_ID, notification);
    }
}
