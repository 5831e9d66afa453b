/*
 * Shows one screen's audio playlist as a scrolling list under a control bar, and drives playback
 * by binding to AudioService in onStart, sending it action intents, and following its state
 * through local broadcasts until onStop unbinds and unregisters everything. The playlist is either
 * built straight from resource arrays, or, when those tracks need expanding, requested from the
 * playlist manager service with LOAD, EXPAND and SAVE intents; the results come back to
 * PlaylistManagerReceiver, which replaces the playlist field and hands it to the service. A bound
 * AudioCacheService handles downloads, and a CacheSyncTask reconciles its entries with the list
 * once per start. Context-menu items lead to a ringtone flow that runs through write-settings and
 * storage permissions, to sharing, to cache actions, and to a track-info dialog that background
 * tasks fill. Shuffle and repeat modes persist in shared preferences and are pushed to both the
 * local and the service playlist.
 */
package com.pelridex.thirunallaru;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Receives row taps and context-menu creation from TrackAdapter through the two listener
 * interfaces. Control-bar button clicks arrive through onClick, which onCreate attaches to each
 * button it finds in the layout.
 */
public class Audioplayer_1578901203_55fa116608 extends AndromoActivity
    implements View.OnClickListener,
               TrackAdapter.TrackSelectListener,
               TrackAdapter.TrackMenuListener {

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts the background fetch, because onPrepareDialog
     * launches the task for pendingTrackInfoItem each time that dialog is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. It must differ from 1, 2 and 3, which
     * setRingtoneWithPermission uses as runtime-permission request codes, because onActivityResult
     * only acts on this one value.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Shared by all instances of the screen; in this class it only answers isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private static boolean defaultFlag = true;

    /**
     * Lowercases the type label and adds a suffix, so "Audio" becomes "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Vibrant colour from the toolbar swatch, which onToolbarSwatchReady applies to the control
     * bar background.
     */
    private int toolbarColor;
    /**
     * -1 marks an accent colour that has not been resolved yet; onCreate fills it once from
     * AppInfo, and it feeds the app-title fallback used in shared text.
     */
    int accentColor = -1;

    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string to decide whether a service title,
     * a blank or a new text may replace it.
     */
    private String statusText;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as the
     * runtime-permission request code, and every ending path (grant, refusal, dialog cancel,
     * write-settings denial) sets it and ringtoneTrackIndex back to -1.
     */
    private int ringtonePermissionRequest = -1;
    /**
     * Playlist index the pending ringtone request applies to; onRequestPermissionsResult reads it
     * back after the system permission dialog returns.
     */
    private int ringtoneTrackIndex = -1;
    /**
     * Refreshed from preferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so showToast replaces the visible message instead of queuing a new toast
     * for each tap on shuffle or repeat.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, skip buttons and the time and title texts; applyThemeColors overwrites
     * the starting value from the theme or the swatch.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from activeIconColor through the toolbar theme.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Set from the binder on connection and cleared in onDestroy. Every use is null-checked
     * because the activity can act before the bind completes.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is requested until onStop, so onStart and playTrackAt do not
     * issue a second bind while the first has not yet connected.
     */
    private boolean serviceBinding = false;
    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered and
     * nulled in onStop; null means not registered, which is what onStart tests.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null once a sync has been started in the current start cycle; startCacheSync refuses to
     * start another until onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's return value in onStart, set again on connection, and cleared in
     * onStop or on disconnect.
     */
    private boolean cacheBound;

    /**
     * Menu switches checked both when building the context menu and when handling its items; all
     * start true here.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset while the dialog is up.
     */
    private View trackInfoView;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The texts shown in the track-info dialog sections. showTrackInfo fills them, onPrepareDialog
     * renders them, and they pass through the saved instance state so the dialog can be rebuilt
     * with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. If it is still set when state is saved, onCreate restores
     * it and loads the playlist with a zero maximum age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Uri of the live stream whose last info fetch failed. isNewTrackInfoHtml compares against it,
     * so reopening that item shows an empty info dialog instead of fetching again. Volatile, so a
     * write on one thread is seen on others.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is up; OK and cancel clear it, and onPrepareDialog fills nothing
     * when it is false.
     */
    boolean showingTrackInfo;

    /**
     * Each blinker tick shows or hides the current-time text and then flips this flag, so the time
     * blinks while playback is paused; stopStatusBlink ends the blinking with the text visible.
     */
    private boolean statusBlinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it from task callbacks run
     * on the thread that owns the views.
     */
    private final Handler mainHandler = new Handler();
    private StatusBlinker statusBlinker = new StatusBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * True when the resource track list needs the playlist manager to expand it. It gates
     * reloading on restart, saving on stop, and whether the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected and setupTrackList first has both a playlist and
     * a service starts track 0 and then clears it.
     */
    private boolean playlistLoadPending;
    private int lastRotation = -1;
    /**
     * Set when a configuration change retains state, and cleared again on the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh spinner should be running. It stays true while no menu item exists, so
     * onCreateOptionsMenu can start the spinner once the item appears.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
     */
    private boolean needRefreshAction;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheRequest;
    /**
     * Track to play once the list and service are both ready, taken from the AutoPlayTrack launch
     * extra; -1 means none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Views are looked up lazily. seekBar and trackTitleView are nulled in onStop, so the next use
     * searches the layout again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Bound in onStart and in playTrackAt with this same connection object, so the single unbind
     * in onStop covers both.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps the service in a ref; the result may be null, so the later steps
            // check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).ref.get();
            serviceBound = true;

            // Refreshes the control bar first, so the seek bar, times and buttons reflect the
            // service before the two playlists are merged.
            updatePlayerUi();
            // A service already paused on this playlist makes the current time blink, as a Paused
            // broadcast would.
            if ((audioService != null) && isServicePlayingPlaylist()
                    && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Copy the current audio service playlist into our version.
            if ((playlist != null) && (audioService != null)) {
                // When the service already holds a non-empty list that isSameAs ours, its instance
                // replaces ours and the adapter switches to it, so both sides share one current
                // index and player state. startIndex 0 and setPlayOnLoad(false) keep the merge
                // from starting playback.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service list takes ours, again without starting
                    // playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // A launch-requested track wins over the pending first-track load; both markers
                // are cleared so setupTrackList does not play a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrackAt(0);
                    playlistLoadPending = false;
                }
            }

            // The indicators are refreshed here because the mode getters can fall back to the
            // service once it is bound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the cache, loads this screen's cache file, then tries the sync. The load
            // comes before the sync because the sync reads entries through hasItem and getItem;
            // the sync itself still waits for a playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).ref.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.loadCache("Audioplayer_1578901203_55fa116608_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Builds share text: the title, then a parenthesised list of the non-empty artist, album and
     * year, then the uri for shareable items, all passed through the listening_to format. Example:
     * title Song, artist empty, album Live, year 1999 gives "Song (Live, 1999)", with the uri
     * after a space if shareable. No title falls back to the uri alone; a null item formats an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = null;

            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistEmpty = (artist == null) || (artist.length() == 0);
                boolean albumEmpty = (album == null) || (album.length() == 0);
                boolean yearEmpty = (year == null) || (year.length() == 0);
                title = item.title;
                // The parentheses appear only when at least one of the three fields is non-empty,
                // and each present field after the first is preceded by a comma and space.
                if (!(artistEmpty && albumEmpty && yearEmpty)) {
                    title += " (";
                    if (!artistEmpty) {
                        title += artist;
                        if (!albumEmpty) {
                            title += ", " + album;
                            if (!yearEmpty) {
                                title += ", " + year;
                            }
                        } else if (!yearEmpty) {
                            title += ", " + year;
                        }
                    } else if (!albumEmpty) {
                        title += album;
                        if (!yearEmpty) {
                            title += ", " + year;
                        }
                    } else if (!yearEmpty) {
                        title += year;
                    }
                    title += ")";
                }
            }

            // title is only ever set from a non-empty item title, so the length test always picks
            // the form with a trailing space before the uri.
            if (title != null) {
                if (item.isShareable()) {
                    s = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    s = title;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                s = item.uri;
            }
        }

        s = getString(R.string.listening_to, s);
        return s;
    }

    /**
     * Records the request before any dialog so the dialog callbacks and the permission result can
     * find it. With storage write permission already granted it maps 1, 2, 3 to the ringtone,
     * notification and alarm types, calls setRingtoneForTrack and clears the request. Example:
     * type 2, index 4, granted gives setRingtoneForTrack(4, TYPE_NOTIFICATION). Without permission
     * it asks, using type as the request code.
     */
    private void setRingtoneWithPermission(int type, int index) {
        ringtonePermissionRequest = type;
        ringtoneTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the request waits for the user: OK
            // asks with the stored type as request code, while cancel, any other button or
            // dismissal drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1578901203_55fa116608.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        ringtonePermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                ringtonePermissionRequest = -1;
                                ringtoneTrackIndex = -1;
                                break;
                            default:
                                ringtonePermissionRequest = -1;
                                ringtoneTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        ringtonePermissionRequest = -1;
                        ringtoneTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No rationale needed, so the system dialog opens at once; the pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                // Any other type sets nothing but still clears the pending request below.
                default:
                    break;
            }
            ringtonePermissionRequest = -1;
            ringtoneTrackIndex = -1;
        }
    }

    /**
     * Plays the tapped row and records a Play analytics event; a negative index is ignored before
     * anything changes.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1578901203_55fa116608");
    }

    /**
     * Each item's id carries the track index and its group id the action: FIRST ringtone, +1
     * notification, +2 alarm, +3 share, +5 track info; onContextItemSelected decodes both. An
     * invalid index gets no items at all, and the ringtone entry also needs a device with phone
     * service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.itemAt(index);
            // A null item still gets the sound and share entries under a generic header, but no
            // track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Menu.FIRST + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                int id = Menu.FIRST;
                menu.add(id, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                int id = Menu.FIRST + 1;
                menu.add(id, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                int id = Menu.FIRST + 2;
                menu.add(id, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                int id = Menu.FIRST + 3;
                menu.add(id, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1578901203_55fa116608_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, passing the material style label.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the system write-settings screen: the result code is ignored and the permission is
     * checked again. If it is now granted and a request is still pending, the flow continues to
     * the storage-permission step; otherwise the request is dropped. super runs for every request
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ((ringtonePermissionRequest != -1) && (ringtoneTrackIndex != -1)) {
                        setRingtoneWithPermission(ringtonePermissionRequest, ringtoneTrackIndex);
                    }
                } else {
                    ringtonePermissionRequest = -1;
                    ringtoneTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with WRITE_SETTINGS_PERMISSION_REQUEST_CODE, so
     * onActivityResult resumes the flow; cancel or dismissal drop the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        ringtonePermissionRequest = type;
        ringtoneTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.pelridex.thirunallaru"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        ringtonePermissionRequest = -1;
                        ringtoneTrackIndex = -1;
                        break;
                    default:
                        ringtonePermissionRequest = -1;
                        ringtoneTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ringtonePermissionRequest = -1;
                ringtoneTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Order matters here: the control bar is inflated before buttons are looked up, the list gets
     * its layout manager before any adapter, and saved state is read before the playlist branch
     * because savedNeedAction and showingTrackInfo choose the load's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1578901203_55fa116608_activity_title);

        // The control bar layout is inflated into its stub; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached from an earlier lookup; each one found sends its clicks to
        // onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean savedNeedAction = false;

        // Resolved only once; -1 is the unresolved marker.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restores the track-info dialog and request, the title text and the refresh flags that
        // onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running at save time means the progress dialog comes back, so the
            // playlist load below asks for a fresh copy with a zero maximum age.
            if (pendingTrackInfoItem != null) {
                savedNeedAction = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track to auto-play; setupTrackList or onServiceConnected consumes the
            // value.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.playlistLoadPending = false;

        // Three start paths: no stored list with expandable tracks starts a LOAD and waits for a
        // manager broadcast; no stored list with plain tracks builds the playlist now; a stored
        // list sets no playlist here and only works out the refresh flags.
        if (!Audioplayer_1578901203_55fa116608_PlaylistManager.hasStoredPlaylist(this)) {
            playlistExpandable = Playlist.hasResourceTracks(this,
                    R.array.Audioplayer_1578901203_55fa116608_track_types,
                    R.array.Audioplayer_1578901203_55fa116608_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age drops from a day to 0 while a track-info dialog or request is
                // being restored.
                long maxAgeMillis = ((!showingTrackInfo) && (!savedNeedAction)) ? AlarmManager.INTERVAL_DAY : 0L;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // Builds the list directly from the four resource arrays with the same id string
                // expandPlaylist uses, applies the saved modes, and fills the list view at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audioplayer_1578901203_55fa116608/playlist_5";
                Playlist.Builder resourceBuilder = builder.withResources(this,
                        R.array.Audioplayer_1578901203_55fa116608_track_files,
                        R.array.Audioplayer_1578901203_55fa116608_track_titles,
                        R.array.Audioplayer_1578901203_55fa116608_track_descriptions,
                        R.array.Audioplayer_1578901203_55fa116608_track_types);
                resourceBuilder.expandType = Playlist.ExpandType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupTrackList();
            }
        } else {
            // On a fresh start the expandability is worked out again; on recreation the restored
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasResourceTracks(this,
                        R.array.Audioplayer_1578901203_55fa116608_track_types,
                        R.array.Audioplayer_1578901203_55fa116608_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running in the manager shows the spinner now, or later once the
            // menu exists.
            if (Audioplayer_1578901203_55fa116608_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Records the starting rotation.
            lastRotation = display.getRotation();
        }

        // -1 means no swatch yet, so theme colours apply until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Share becomes an always-shown action with its icon. Refresh is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem actionShare = menu.findItem(R.id.share);
            if (actionShare != null) {
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionShare != null) {
                    actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        // Checks the submenu entry matching the current shuffle and repeat modes each time the
        // menu opens; any repeat mode other than single or all checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and asks the manager to expand again; share builds text
     * from the service's current track, else the playlist's current item, else the app title.
     * Shuffle choices leave handled false, so super also sees them; repeat choices count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1578901203_55fa116608");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String s = "";
                // The service title counts only when it is not the no_track placeholder; a
                // shareable current item then adds its uri after a space.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.isShareable())) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    AudioItem item2 = playlist.currentItem();
                    s = buildNowPlayingText(item2);
                }
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppTitle(this, accentColor));
                }
                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, s);
                handled = true;
                startActivity(intent2);
                break;
            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The item id is the track index (-1 goes to super) and the group id the action.
     * onCreateTrackContextMenu adds only the groups up to FIRST+5; the others are handled here as
     * well. Sound actions check write-settings access first and otherwise start the settings
     * request. Cache actions use the bound cache service when present and a start intent to it
     * when not. Play actions record one analytics event at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        boolean playStarted = false;
        Intent intent;

        switch (item.getGroupId()) {
            case Menu.FIRST:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case Menu.FIRST + 1:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case Menu.FIRST + 2:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case Menu.FIRST + 3:
                if (showShareMenu) {
                    Intent intent2 = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.itemAt(index);
                        if (item2 != null) {
                            String s = buildNowPlayingText(item2);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppInfo.getAppTitle(this, accentColor));
                            }
                            intent2 = new Intent(Intent.ACTION_SEND);
                            intent2.setType("text/plain");
                            intent2.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent2 != null) {
                        startActivity(intent2);
                    }
                }
                break;
            case Menu.FIRST + 5:
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(index);
                    if (item2 != null) {
                        pendingTrackInfoItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case Menu.FIRST + 10:   // Load and play
                // Only playable, non-live items. A PLAY intent carrying the track index, playlist
                // id, manager prefix and a pending LOAD intent for the saved playlist file is
                // wrapped in a PendingIntent and given to the download with autoplay, so playback
                // starts after the download. Each PendingIntent gets its own request code from
                // RequestCodes, so neither replaces the other.
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(index);
                    if ((item2 != null) && (item2.isPlayable()) && (!item2.stream.isLive())) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;
                        intent = new Intent("com.pelridex.thirunallaru.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.pelridex.thirunallaru.extra.TRACK_INDEX", index);
                        intent.putExtra("com.pelridex.thirunallaru.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.pelridex.thirunallaru.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.pelridex.thirunallaru.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1578901203_55fa116608_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.pelridex.thirunallaru.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1578901203_55fa116608_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1578901203_55fa116608_playlist.json");
                        intent.putExtra("com.pelridex.thirunallaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent carries the uri, the autoplay flag and the pending
                            // PLAY intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.pelridex.thirunallaru.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.pelridex.thirunallaru.extra.AUTOPLAY", true);
                                intent.putExtra("com.pelridex.thirunallaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            playStarted = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case Menu.FIRST + 11:   // Queue download
                // Live or unplayable items are skipped; the download is queued without autoplay,
                // directly or through a DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(index);
                    if ((item2 != null) && (item2.isPlayable()) && (!item2.stream.isLive())) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.pelridex.thirunallaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.pelridex.thirunallaru.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(item2.uri);
                        }
                    }
                }
                break;
            case Menu.FIRST + 12:   // Cancel download
                // Needs a bound cache service; nothing happens without one.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item2 = playlist.itemAt(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case Menu.FIRST + 13:   // Play
            case Menu.FIRST + 14:
                // Both play groups start the track through playTrackAt.
                playTrackAt(index);
                playStarted = true;
                break;
            case Menu.FIRST + 15:   // Pause
                // Pause and stop act only when the service holds this playlist and the index is
                // playable; startIndex 0 and no play-on-load keep the service from restarting by
                // itself.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayableAt(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 16:   // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isPlayableAt(index)) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case Menu.FIRST + 17:   // Reset
                // Reset rewinds the service when it holds this list and the track is playable, and
                // zeroes the cached size for the track's file name when a cache is bound; either
                // change redraws the rows.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isPlayableAt(index)) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFilename(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getFilename(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case Menu.FIRST + 18:   // Delete download
                // Deletes the cached copy directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null) {
                    AudioItem item2 = playlist.itemAt(index);
                    if (item2 != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.pelridex.thirunallaru.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", item2.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item2.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (playStarted) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Play", "Audioplayer_1578901203_55fa116608");
        }

        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1 to 3 are the ringtone types set by setRingtoneWithPermission; a grant sets
     * the stored track as that sound. The pending request is cleared for every code, including
     * ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(ringtoneTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(ringtoneTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForTrack(ringtoneTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        ringtonePermissionRequest = -1;
        ringtoneTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning with expandable tracks: an EXPANDED status starts a new expansion, SAVED
        // reloads the file if it is under a day old, and any other status leaves the list as it
        // is.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audioplayer_1578901203_55fa116608_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and current track every time the screen leaves the
        // foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDestroy() {
        // Cancels an info fetch still running and drops the references to the pending item and the
        // service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes under the keys onCreate reads. The dialog's scroll offset is taken from the live
        // view only while the dialog is showing; otherwise no offset is written and restoring
        // falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type, binds the audio and cache services, registers the three receivers
        // and refreshes the control bar. The audio bind uses the START action with player type 0;
        // its result arrives in playerServiceConnection, which merges playlists and handles
        // auto-play.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is still pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.pelridex.thirunallaru.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.pelridex.thirunallaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a bind that fails is tried again on the
        // next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to
            // AudioServiceReceiver, which ignores them unless the service holds this playlist.
            IntentFilter intentFilter = new IntentFilter("com.pelridex.thirunallaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelridex.thirunallaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelridex.thirunallaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelridex.thirunallaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelridex.thirunallaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.pelridex.thirunallaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelridex.thirunallaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's broadcast actions include this screen's name, so only its own load,
            // expand, save and error results arrive here.
            IntentFilter intentFilter = new IntentFilter("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list not yet saved is written out through the manager's SAVE action before
        // the screen stops.
        if (playlistExpandable && (!Audioplayer_1578901203_55fa116608_PlaylistManager.isSaved(this))) {
            savePlaylist();
        }

        // Cancelling and clearing the sync lets the next cache connection start a fresh one.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService does not trigger onServiceDisconnected, so the flags are reset here. A bind
        // not yet connected, or whose service disconnected, is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after the next start, and the spinner stops with the screen.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands the whole playlist to the service and plays its current index, or 0 with no
     * playlist. Prev and next go through the service only when it holds this playlist; otherwise
     * they move the local current index and redraw rows. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The playlist is set before the PLAY intent, so the index in the intent refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.pelridex.thirunallaru.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.pelridex.thirunallaru.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audioplayer_1578901203_55fa116608");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without the service on this list, moving the index only changes which row is
                // marked current; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant to write system settings, so the answer is
        // true; from 23 on the system decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With the service on this playlist it enables the seek bar, sets its maximum to the duration,
     * shows position and duration (-1 shown as 0:00), fills a missing or placeholder title, and
     * schedules progressUpdater a second later while playing. Otherwise it resets to the idle
     * placeholder state and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The service title replaces the shown one only when no title view is cached, none
                // is stored or it is the no_track placeholder, so a now-playing text from the
                // service is not overwritten.
                if ((trackTitleView == null) || (statusText == null) ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                String timeText;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                duration = audioService.getDuration();
                // Duration is read again for the total-time text; -1 shows as 0:00.
                timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(timeText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this playlist; the
            // current-time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Do nothing
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopStatusBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a second after each posting while the service plays and posts itself again; it stops
     * rescheduling when playback stops, the service reference is gone, or the seek bar was cleared
     * in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void stopStatusBlink() {
        // Stopping the blinker can leave the time text hidden mid-blink, so it is made visible
        // again.
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the text survives for
        // saving and for later comparisons.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this playlist, so another screen's
     * playback does not change this control bar. After any state change the list rows are redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.pelridex.thirunallaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelridex.thirunallaru.extra.STATE");
                intent.getIntExtra("com.pelridex.thirunallaru.extra.PLAYER_TYPE", 0);
                // The extra must hold an exact PlayerState name; valueOf rejects anything else.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
                switch (newState) {
                    // Preparing already shows the pause button and rewinds the displayed position
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    // Paused starts the blinking current-time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // A stopped player blanks the title, unless the title is the no_track
                        // placeholder.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelridex.thirunallaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelridex.thirunallaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelridex.thirunallaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.pelridex.thirunallaru.extra.NOW_PLAYING_TEXT");
                // An empty or missing text means no track. A non-empty text arriving while stopped
                // is blanked when the title is not the placeholder, so a stopped screen keeps an
                // empty title.
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.pelridex.thirunallaru.broadcast.ERROR".equals(action)) {
                // Errors show their message in the title line.
                text = intent.getStringExtra("com.pelridex.thirunallaru.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelridex.thirunallaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelridex.thirunallaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the screen's modes, pass it to
     * the service, rebuild the list and refresh the indicators. LOADED also saves the list and
     * redraws the control bar; EXPANDED instead stops the spinner, since the expansion was asked
     * to save. NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceMatch;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist managerPlaylist;
            if ("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // one that isSameAs the old list, meaning the service may take the new one.
                serviceMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap, so when preferences are unavailable they come
                // from the old playlist.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                managerPlaylist = Audioplayer_1578901203_55fa116608_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (serviceMatch) {
                        // Handed over again after syncServicePlaylist, with startIndex reset.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isServicePlayingPlaylist() &&
                        (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceMatch = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                managerPlaylist = Audioplayer_1578901203_55fa116608_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be an exact PlaylistStatus name; only ERROR_EXPANDING is acted
                // on.
                String status = intent.getStringExtra("com.pelridex.thirunallaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track position when the
    // service is still playing from a list with the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Call sites set the playlist field to newPlaylist first, so matches(playlist) compares
        // the service list with the new one. On a match only the player state carries over. When
        // it neither matches nor passes isSameAs, the service keeps its own list and nothing is
        // handed over. Otherwise the playing track's index is located in the new list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = currentPlaylist.currentIndex();
                    // When the service's index is -1 or does not point at what it is playing, the
                    // playing item is searched in the new list by item, then by uri; a -1 result
                    // is not applied.
                    if ((index == -1) || (!AudioItem.sameTrack(currentPlaylist.itemAt(index),
                            audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfFilename(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's player state so the rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, or after the index transfer; startIndex is
            // reset each time.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds a list that isSameAs this one, whatever the player
        // state; false while either list or service is missing.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view as the spinner; with no menu item yet it only
        // records that the spinner is wanted.
        boolean waiting = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            waiting = true;
        }
        refreshAnimating = waiting;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void setupTrackList() {
        // Creates the adapter on the first call and swaps the playlist after that, restores scroll
        // and tries the cache sync. Then, with both a list and a service, it plays the
        // launch-requested track, or track 0 when a load was pending, provided the service
        // isActive or is paused on another list; the request is consumed either way.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1578901203_55fa116608));
        } else {
            TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if ((playlist == null) || (audioService == null)) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            boolean sameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isActive() || (audioService.isPaused() && (!sameList))) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            playlistLoadPending = false;
            return;
        }
        if (!playlistLoadPending) {
            return;
        }
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && (!sameList))) {
            playTrackAt(0);
        }
        this.playlistLoadPending = false;
    }

    private void playTrackAt(int index) {
        // Sets the current index, then plays only if the adapter has an item there and the service
        // is known: the service receives this playlist and a PLAY intent with the index. If not
        // yet bound, it binds with the same intent; otherwise the control bar refreshes now.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.pelridex.thirunallaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the title view to be looked up again, so updatePlayerUi refills the title
            // from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private boolean isNewTrackInfoHtml(String html) {
        // True for a non-null uri other than the last failed live stream. Example: after a failed
        // fetch for uri x, asking for x again returns false and onPrepareDialog shows empty
        // details without fetching.
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    void showTrackInfo(final AudioItem item, final TrackDetails details) {
        // Called from task listeners; the dialog work is posted to mainHandler so it runs on the
        // thread that owns the views. The progress dialog is removed, the title gains the details
        // description after a blank line, and the stream section lists online state, current and
        // unique listeners, peak, maximum and bitrate. Null or empty details show the title only;
        // artist, album and year are always empty here and the description comes from the item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if ((details != null) && (details != TrackDetails.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (details.getDescription().length() > 0) {
                            trackInfoTitle += newline + newline + details.getDescription();
                        }
                        trackInfoShoutcast = "" +
                                getString(details.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, details.currentListeners, details.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, details.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, details.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, details.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoHtml(item.uri);
                }
            });
        }
    }

    /**
     * The pending playlist set through setCurrentPlaylist carries the id and modes, while the
     * intent carries only resource ids and the file name. SAVE_AFTER_EXPANDING has the manager
     * write the result to the same file that LOAD reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1578901203_55fa116608_PlaylistManager.class);
        // The pending playlist uses the same id string as the one built in onCreate, with the
        // current modes and this activity's class name.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1578901203_55fa116608/playlist_5";
        builder.expandType = Playlist.ExpandType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audioplayer_1578901203_55fa116608_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_files);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_titles);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_descriptions);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1578901203_55fa116608_track_types);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", "Audioplayer_1578901203_55fa116608_playlist.json");
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives at
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * maxAgeMillis is passed on unchanged. Callers use AlarmManager.INTERVAL_DAY or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1578901203_55fa116608_PlaylistManager.class);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", "Audioplayer_1578901203_55fa116608_playlist.json");
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.pelridex.thirunallaru.Audioplayer_1578901203_55fa116608.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1578901203_55fa116608_PlaylistManager.class);
        intent.putExtra("com.pelridex.thirunallaru.PlaylistManager.extra.FILENAME", "Audioplayer_1578901203_55fa116608_playlist.json");
        // The list to write goes through the same setCurrentPlaylist slot as in expandPlaylist,
        // set just before the service starts.
        Audioplayer_1578901203_55fa116608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences store OFF by default, so the playlist and service fallbacks apply only when
        // no preferences object is returned. An unknown stored name makes valueOf throw.
        Playlist.RepeatMode defaultMode = loadRepeatMode();
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.repeatMode;
            } else if (audioService != null) {
                defaultMode = audioService.getRepeatMode();
            } else {
                defaultMode = Playlist.RepeatMode.OFF;
            }
        }
        return defaultMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode defaultMode = loadShuffleMode();
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultMode = audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs == null) {
            return null;
        }
        String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        return Playlist.RepeatMode.valueOf(s);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs == null) {
            return null;
        }
        String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        return Playlist.ShuffleMode.valueOf(s);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Sets the mode on the local list and shuffles it, then on the service list, which is
        // shuffled only when it shares no tracks with the local one, so a list both sides use is
        // not shuffled twice. The mode is committed to preferences synchronously and a toast shown
        // only for a non-empty message.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.sharesTracksWith(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service, the local list and the indicator all take the new mode; it is committed to
        // the same preferences file getRepeatMode reads.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Shuffle on keeps the current drawable and only applies the active tint; off and any
        // other value reset the drawable and use the inactive tint.
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImage == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Repeat one swaps in its own drawable, repeat all uses the plain drawable, and both end
        // with the active tint; off uses the plain drawable with the inactive tint.
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(DisplayUtils.resolveColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRingtoneForTrack(int index, int type) {
        // Checks in order: external storage mounted, playlist present, index valid, track not a
        // live stream, and for ringtones a phone service; each failure shows a toast, several
        // naming the sound type. Otherwise SetRingtoneService receives the item, the playlist
        // folder and the RingtoneManager type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ?
                playlist.itemAt(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.stream.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if ((!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelridex.thirunallaru.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelridex.thirunallaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelridex.thirunallaru.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        int id;
        // Only the three RingtoneManager types are accepted; every caller here passes one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE means
        // none.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListPosition, or row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int start = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(start);
            }
        }
    }

    private void saveListPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, stored
        // as 0. The playlist's player state and current index go in the same commit.
        if (layoutManager != null) {
            int start = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (start == -1) {
                start = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", start);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String s) {
        // Empty or null messages are skipped; the single Toast is created on first use and given
        // new text after that.
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // A named preferences file for shuffle and repeat modes, separate from the per-activity
        // preferences that hold the list position.
        return getSharedPreferences("com.pelridex.thirunallaru.AudioActivity", MODE_PRIVATE);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // cancelListener covers dismissal by back or touching outside.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means no vibrant colour, leaving the control bar background alone; the text colour is
        // still passed on to tint the icons.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playing is reported and the
        // service holds this playlist.
        isPlaying = isPlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int swatchColor) {
        // The active colour comes from the swatch, or with -1 from the toolbar theme's text
        // colour; the inactive colour is derived from it through the toolbar theme, or equals it
        // when no theme id resolves. Playback controls and texts take the active colour, shuffle
        // and repeat the inactive one until their update methods run.
        if (swatchColor == -1) {
            int themeResId = DisplayUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeIconColor = DisplayUtils.getThemeTextColor(DisplayUtils.getThemeById(this, themeResId));
            }
        } else {
            activeIconColor = swatchColor;
        }

        inactiveIconColor = activeIconColor;

        int themeResId = DisplayUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveIconColor = DisplayUtils.applyTheme(DisplayUtils.getThemeById(this, themeResId), activeIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The info dialog is inflated fresh each time it is created, and both ways of closing it
        // clear showingTrackInfo. Cancelling the progress dialog stops the fetch and removes the
        // dialog, so a later showDialog builds it again and re-runs onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs every time a dialog is shown. For the info dialog each section appears with its
        // heading and rule only when its text is non-empty, and the saved scroll offset is
        // restored. For the progress dialog it starts the fetch that fits the pending item.
        if (id == DIALOG_TRACK_INFO) {
            if ((!showingTrackInfo) || (trackInfoView == null)) {
                return;
            }
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }
            View heading, line;
            TextView text;
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are fetched as stream details unless the same uri failed last time,
            // which shows empty details at once. Other items read an asset file descriptor or
            // fetch remotely. With no pending item, a posted runnable closes the dialog and
            // explains with a toast.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.stream.isLive()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoListener listener = new StreamInfoListener(this, item);
                        StreamDetailsTask streamTrackInfoTask = new StreamDetailsTask(listener);
                        trackInfoTask = streamTrackInfoTask;
                        streamTrackInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackDetails.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    String uri;
                    TrackInfoListener listener = new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            uri = item.uri;
                            // Asset tracks are opened relative to the playlist folder: folder
                            // "audio" with uri "a.mp3" opens "audio/a.mp3". A null or empty folder
                            // uses the uri alone. A request restored before the playlist has
                            // loaded uses this screen's folder.
                            String folder = (playlist != null) ? playlist.folder : "Audioplayer_1578901203_55fa116608";
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                            }
                            // If the asset cannot be opened, the request is cleared and a posted
                            // runnable closes the progress dialog with a toast.
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new AssetLoadFailedRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new NoPendingTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Holds the activity weakly so a running task does not keep a destroyed screen alive;
     * callbacks do nothing once the activity is gone or finishing.
     */
    private static class TrackInfoListener implements TrackInfoTask.TrackDetailsListener {
        private WeakReference<Audioplayer_1578901203_55fa116608> ref;
        private AudioItem item;

        public TrackInfoListener(Audioplayer_1578901203_55fa116608 a, AudioItem i) {
            ref = new WeakReference<Audioplayer_1578901203_55fa116608>(a);
            item = i;
        }

        @Override
        public void onError(TrackDetails details, boolean link) {
            Audioplayer_1578901203_55fa116608 a = ref.get();
            if ((a != null) && (!a.isFinishing())) {
                a.lastBadHtml = null;
                a.pendingTrackInfoItem = null;
                a.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(a, link ?
                    R.string.no_track_info_url :
                    R.string.track_info_error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onDetailsReady(TrackDetails details) {
            Audioplayer_1578901203_55fa116608 a = ref.get();
            if ((a != null) && (!a.isFinishing())) {
                a.showTrackInfo(item, details);
            }
        }
    }

    /**
     * Works like TrackInfoListener, but a failure records the stream uri in lastBadHtml and still
     * shows the dialog with whatever details came back.
     */
    private static class StreamInfoListener implements TrackInfoTask.TrackDetailsListener {
        private WeakReference<Audioplayer_1578901203_55fa116608> ref;
        private AudioItem item;

        public StreamInfoListener(Audioplayer_1578901203_55fa116608 a, AudioItem i) {
            ref = new WeakReference<Audioplayer_1578901203_55fa116608>(a);
            item = i;
        }

        @Override
        public void onDetailsReady(TrackDetails details) {
            Audioplayer_1578901203_55fa116608 a = ref.get();
            if ((a != null) && (!a.isFinishing())) {
                a.showTrackInfo(item, details);
            }
        }

        @Override
        public void onError(TrackDetails details, boolean link) {
            Audioplayer_1578901203_55fa116608 a = ref.get();
            if ((a != null) && (!a.isFinishing())) {
                a.lastBadHtml = item.uri;
                a.removeDialog(DIALOG_GETTING_TRACK_INFO);
                a.showTrackInfo(item, details);
                Toast.makeText(a, link ?
                    R.string.no_track_info_url :
                    R.string.track_info_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posted when the progress dialog opens with no pending item: it closes the dialog and shows a
     * toast.
     */
    private static class NoPendingTrackRunnable implements Runnable {
        private WeakReference<Audioplayer_1578901203_55fa116608> ref;

        public NoPendingTrackRunnable(Audioplayer_1578901203_55fa116608 a) {
            ref = new WeakReference<Audioplayer_1578901203_55fa116608>(a);
        }

        @Override
        public void run() {
            Audioplayer_1578901203_55fa116608 a = ref.get();
            if ((a != null) && (!a.isFinishing())) {
                a.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(a, R.string.no_track_info_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posted when an asset track cannot be opened; the item argument is not kept.
     */
    private static class AssetLoadFailedRunnable implements Runnable {
        private WeakReference<Audioplayer_1578901203_55fa116608> ref;

        public AssetLoadFailedRunnable(Audioplayer_1578901203_55fa116608 a, AudioItem i) {
            ref = new WeakReference<Audioplayer_1578901203_55fa116608>(a);
        }
        @Override
        public void run() {
            Audioplayer_1578901203_55fa116608 a = ref.get();
            if ((a != null) && (!a.isFinishing())) {
                a.removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(a, R.string.asset_load_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Starts the cache sync once the playlist and the cache service are both there, once per start.
     */
    private void startCacheSync() {
        if ((playlist != null) && (audioCacheService != null) && (cacheSyncTask == null)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background and returns a Boolean that is
     * true when any entry changed; onPostExecute then redraws the list. The activity field must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1578901203_55fa116608 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Either missing dependency ends the sync with no change.
            if ((activity.playlist == null) ||
                (activity.audioCacheService == null)) {
                if (activity.playlist == null) {
                    return false;
                }
                if (activity.audioCacheService == null) {
                    return false;
                }
            }

            // Wi-Fi availability decides whether saved files are confirmed; autoDownload decides
            // whether queued items are queued again.
            boolean wifi = NetworkChecker.isWifiAvailable();
            boolean autoDownload = NetworkChecker.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds another list an empty item is used, so no row matches the
                // active track.
                AudioItem activeItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Checked before each item, so cancelling from onStop ends the loop early.
                    if (isCancelled()) {
                        return result;
                    }

                    AudioItem item = activity.playlist.itemAt(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isSameItem = item.isSameTrack(activeItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A saved entry stays saved only when Wi-Fi is available and its file
                            // exists; otherwise the saved flag is cleared.
                            if (cacheItem.saved) {
                                boolean okay = false;
                                if (wifi && (activity.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists()) {
                                    okay = true;
                                }
                                if (!okay) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) { // update saved status
                                boolean okay = false;
                                if (wifi && (activity.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists()) {
                                    okay = true;
                                }
                                if (okay) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued playable, non-live items are queued again when downloads are
                            // allowed; entries still marked playing or streaming that are not the
                            // service's current track become STOPPED.
                            if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) { // kick off download if needed and possible
                                if (item.isPlayable() && (!item.stream.isLive())) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                if ((!isSameList) || (!isSameItem)) { // item was playing but is no longer playing
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, and PAUSED while paused.
                        if (isSameList && isSameItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                result = true;
                            }
                        }
                    }
                }

            } else { // no audio service
                // Without a service only the saved and downloaded checks run; play statuses are
                // left as they are.
                int size = activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        return result;
                    }

                    AudioItem item = activity.playlist.itemAt(i);
                    if (item != null) {
                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.saved) {
                                boolean okay = false;
                                if (wifi && (activity.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists()) {
                                    okay = true;
                                }
                                if (!okay) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) { // update saved status
                                boolean okay = false;
                                if (wifi && (activity.audioCacheService != null) &&
                                        (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.filePath)).exists()) {
                                    okay = true;
                                }
                                if (okay) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task skips the redraw; doInBackground only ever returns a boolean, so
            // the cast holds.
            if (isCancelled()) {
                return;
            }
            boolean updated = (Boolean) o;
            if (updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        }
    }
}
