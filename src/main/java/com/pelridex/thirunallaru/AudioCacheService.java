/*
 * Runs an Android service that keeps a map of audio cache items keyed by uri, and starts
 * downloads, deletions, cache-file loads and saves by sending intents to helper services. It
 * follows their results through four local broadcast receivers registered in onCreate. Callers
 * choose a cache file with selectCache or loadCache, then act on items through the AudioCacheApi
 * methods or through the start intents handled in onStartCommand. Item changes go from the map's
 * status listener into STATUS_CHANGE broadcasts and stamp lastChangeTime, which the completion
 * paths compare with lastSaveTime before starting the saver. Maps are passed around through a
 * static registry keyed by file name, while pendingDownloads and foregroundCount track downloads
 * until the service can leave the foreground.
 */
package com.pelridex.thirunallaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by onStartCommand intents, and as a bound one; the API
 * methods and the receiver callbacks read and write the fields below with no synchronization in
 * this class.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Set in onCreate; every broadcast this class sends and every receiver it registers goes
     * through this in-process LocalBroadcastManager.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and then reused, so the foreground notification and
     * the progress updates are built from one builder and posted under one id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the active map belongs to; empty until a file is selected. Download
     * requests carry it, and the downloader receiver compares the name on each event with this
     * field to tell whether the event belongs to the active map.
     */
    private String currentFilename = "";
    private StatusListener statusListener;
    /**
     * Number of showForeground calls not yet matched by a completion event; each completion
     * handler decrements it, clamps it at zero, and leaves the foreground when it reaches zero.
     */
    private int foregroundCount;
    /**
     * Uris accepted by startDownload or reported as DOWNLOADING. The field is null whenever the
     * set is empty, because each removal site resets it to null once it drains. startDownload
     * returns early for a uri already here, so a repeated request does not start a second
     * download.
     */
    private Set<String> pendingDownloads;
    /**
     * File whose plain load is in progress; startLoader ignores a second request for the same
     * name, and the loader's cancel, not-found and error events are acted on only for this name.
     * It is reset to empty when that load ends.
     */
    private String loadingFilename;
    /**
     * File whose save is in progress; startSaver ignores a request for the same name, and saver
     * events are acted on only for this name.
     */
    private String savingFilename;
    /**
     * File whose load is held back until the running save ends; each saver outcome starts its
     * loader and clears it, and startLoader clears it when it starts that name directly.
     */
    private String queuedFilename = "";
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when the saver is started and copied into lastSaveTime once that save is confirmed.
     */
    private long saveStartTime;
    /**
     * Given to every map this service creates or adopts. A success reported by the map becomes a
     * DELETED broadcast, and a failure becomes an ERROR broadcast whose message includes the file
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String url, String path, boolean success) {
            if (success) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map, built with the default size when the service object is constructed.
     * changeListener is declared later in the class and is attached in onCreate. onDestroy sets
     * this field to null, which is why the public methods check for null first.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Size passed to every AudioCacheMap that this service constructs.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call raises foregroundCount by one and posts the same notification id again, so one
     * notification is shown however many downloads are running; the matching decrements are in the
     * receivers.
     */
    private void showForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Process-wide registry of maps by cache file name, created on first registration. startSaver
     * registers a map here before the saver starts, and the loader handling looks maps up here by
     * file name. ConcurrentHashMap allows lookups and updates from different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores the map under the file name, or removes the entry when the map is null; a null or
     * empty name is ignored. A later call for the same name replaces the earlier map.
     */
    public static void registerCache (String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getRegisteredCache (String filename) {
        return (filename == null || filename.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(filename);
    }

    /**
     * Records in private preferences that a cache file was not found, under the key "notfound_"
     * followed by the name. loadCache reads the same key and does not start a merge load for a
     * file marked this way.
     */
    private static void markNotFound (Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putBoolean("notfound_" + filename, true);
        prefsEditor.apply();
    }

    /**
     * Ignores null or empty names, a null map, and the name already being saved. The intent
     * carries only the file name; the map is reachable through the registry entry made just
     * before. The saver is started as a foreground service, and saveStartTime is stamped before it
     * starts.
     */
    private void startSaver (String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cache == null) return;
        if (filename.equals(savingFilename)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra(EXTRA_FILENAME, filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Makes the registered map for filename the active one. When no map is registered yet, a new
     * empty map is installed and registered at once and a load is started; the LOADED handling
     * then calls this again for the current file. With merge set, merge is called on the adopted
     * map with the previously active map as argument.
     */
    private void switchToCache (String filename, boolean merge) {
        AudioCacheMap cache = getRegisteredCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            this.cache.statusListener = changeListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        }
        else {
            // A map taken from the registry is wired to this service's listeners before use, so
            // its deletions and status changes are broadcast from here.
            cache.deleteCallback = deleteListener;
            cache.statusListener = changeListener;
            // The identity check stops a map from being merged with itself when the registered map
            // is already the active one.
            if (merge && this.cache != null && cache != this.cache)
                cache.merge(this.cache);
            this.cache = cache;
        }
        // Set last, once the map is in place; the downloader receiver compares event file names
        // against this value.
        currentFilename = filename;
    }

    /**
     * Starts a save of the active map to the current file only when a change is newer than the
     * last confirmed save. It is called when the last foreground download ends and from onDestroy.
     * If no file has been selected, currentFilename is empty and startSaver ignores the call.
     */
    private void saveIfChanged () {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Attached to the active map. Each status change stamps lastChangeTime, which makes
     * hasUnsavedChanges true, and is sent as a STATUS_CHANGE broadcast carrying the status enum
     * name and the item key. The optional outer listener is called only after the broadcast.
     */
    private StatusListener changeListener = new StatusListener() {
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, filename);
            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };

    /**
     * Sent instead of starting a download when the item is saved and its file is still on disk.
     */
    private void broadcastAlreadyInCache (String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", uri);
        broadcast.putExtra("com.pelridex.thirunallaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private boolean hasUnsavedChanges () {
        // lastChangeTime is stamped by changeListener and by the loader receiver. lastSaveTime is
        // stamped only when the saver confirms the file being saved, with the time that save
        // started. Equal times count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is built once with a fixed title, icon and flags. Callers set only the content
     * text and the progress, and because the builder is shared, whatever they set stays in place
     * for the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    DEFAULT_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or, when the path has no '/', the part after the last
     * '\'. A path with neither is returned whole, and null gives an empty string. For example,
     * a/b\c.mp3 gives b\c.mp3, because the backslash is searched for only when no slash exists.
     */
    static String getItemFileNameFromPath (String path) {
        if (path == null) return "";
        String fileName = null;
        int idx = path.lastIndexOf('/');
        if (idx < 0)
            idx = path.lastIndexOf('\\');
        if (idx >= 0) {
            fileName = path.substring(idx + 1);
        }
        else fileName = path;

        return fileName;
    }

    /**
     * Saves the active map under the given name, which can differ from currentFilename when the
     * name comes from a SAVE_CACHE intent.
     */
    private void saveCache (String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set is created on first use, and set semantics ignore a uri that is already present.
     */
    private void addPendingDownload (String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Starts the loader service for a cache file unless that file is already loading; a null or
     * empty name is ignored. A queued request for the same name is dropped, since this call covers
     * it.
     */
    final void startLoader (String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);
        loadingFilename = filename;
        // Started with startService, whereas the saver and the updater are started as foreground
        // services.
        startService(loaderIntent);
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * This setter and the three like it pass the call to the active map and do nothing once
     * onDestroy has cleared it.
     */
    public final void setItemSize (String uri, int size) {
        if (cache != null)
            cache.setSize(uri, size);
    }

    public final void setItemSizeAndStatus (String uri, int size, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setSizeAndStatus(uri, size, status);
    }

    public final void setItemStatus (String uri, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    /**
     * Announces a finished download with the source uri and the stored path. It is called from the
     * downloader receiver for the active map and from the updater receiver for downloads recorded
     * in another cache file.
     */
    final void broadcastDownloaded (String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", uri);
        broadcast.putExtra("com.pelridex.thirunallaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    public final void setItemSaved (String uri, boolean saved) {
        if (cache != null)
            cache.setSaved(uri, saved);
    }

    /**
     * Returns true when the uri is already pending (checked before anything else), when the item
     * is saved and its file still exists, or when a new download was started. It returns false for
     * a null or empty uri, a missing map, or no network. For a new download the item becomes
     * QUEUED, its path becomes the map's temp path, and FileDownloader receives the uri, that path
     * and the current cache file name.
     */
    public final boolean startDownload (String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isPendingDownload(uri))
            return true;

        // Built before the checks but used only when the download goes ahead.
        Notification statusNotification = getNotificationBuilder()
                .setContentText("")
                .build();

        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        // With overwrite false, a saved item whose file is still on disk is marked READY and
        // reported as ALREADY_IN_CACHE. If the file is gone, the code falls through and downloads
        // it again.
        if (!overwrite && cache.isSaved(uri)) {
            String path = cache.getPath(uri);
            File f = new File(path);
            if (f.exists()) {
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }

        }

        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        // Foreground is entered once the download is going ahead. Only the receivers' completion
        // paths lower the count again.
        showForeground(statusNotification);

        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        File audioDir = new File(cache.getDirectory());
        // Creates the cache directory and any missing parents; an existing directory is left as it
        // is.
        audioDir.mkdirs();

        // The item's path is switched to a temp path before the request, so the TO_PATH sent below
        // is that temp path.
        String tempPath = cache.getTempPath(uri);
        cache.setPath(uri, tempPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.pelridex.thirunallaru.extra.TO_PATH", cache.getPath(uri));
        // Asks for audio content and lists text/html under the unacceptable-types extra sent with
        // the request.
        downloadIntent.putExtra("com.pelridex.thirunallaru.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The current cache file name travels with the request; FileDownloaderReceiver reads it
        // from each downloader event and compares it with currentFilename.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        downloadIntent.putExtra("com.pelridex.thirunallaru.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        downloadIntent.putExtra("com.pelridex.thirunallaru.extra.OVERWRITE", false);
        ArrayList<String> badMimeTypes = new ArrayList<>();
        badMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.pelridex.thirunallaru.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

        startService(downloadIntent);
        // The uri is recorded as pending only after the service has been started; a later request
        // for the same uri then returns true at the top of this method.
        addPendingDownload(uri);
        return true;
    }

    /**
     * Returns an empty string once the map is gone.
     */
    public final String getCacheDirectory () {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    final void broadcastDeleted (String uri, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", uri);
        broadcast.putExtra("com.pelridex.thirunallaru.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Generic ERROR broadcast with an empty file extra, used when there is no message or when the
     * failure concerns a cache file rather than an item.
     */
    final void broadcastError () {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Starts a merge load of another cache file: the loader is asked with MERGE_AND_DELETE, and on
     * LOADED the loader receiver merges, keeps the result under the current name and deletes the
     * other file. A file marked not found, and the current file itself, are skipped.
     * loadingFilename is left untouched, so such loads neither block nor are blocked by
     * startLoader.
     */
    public final void loadCache (String filename) {
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        if (!notFound && !filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, com.pelridex.thirunallaru.AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    /**
     * ERROR broadcast carrying a text message, with the item key under EXTRA_FILE.
     */
    final void broadcastErrorMessage (String uri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, uri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Switches to another cache file; an empty name or the file that is already current returns at
     * once. If a file was current, the active map is registered and saved under that name, then
     * the switch happens without merging. If no file was current yet, merge=true lets the map used
     * before any selection be merged with the chosen file's map. With no map at all, it switches
     * straight away.
     */
    public final void selectCache (String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchToCache(filename, true);
                return;
            }
            registerCache(currentFilename, cache);
            saveCache(currentFilename);
        }
        switchToCache(filename, false);
    }

    /**
     * Returns false for a null uri or when nothing is pending, which is when the set is null.
     */
    final boolean isPendingDownload (String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload (String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The item's status, the pending set
     * and the foreground count change only when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload (String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return;
        CacheItem.CacheStatus status = cache.getStatus(uri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.pelridex.thirunallaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", uri);
            cancelIntent.putExtra("com.pelridex.thirunallaru.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Returns true when the item is marked saved, whether or not its file exists, and false for a
     * bad uri, a missing map, no network, or an unsaved item. An existing file is handed to
     * FileDeleter, and the item is marked unsaved and READY only when the callback reports
     * success. A missing file is marked the same way at once, without a DELETED broadcast.
     */
    public final boolean deleteItem (final String uri) {

        if (cache == null || uri == null || uri.length() <= 0)
            return false;

        if (!NetworkChecker.isAvailable()) {
            return false;
        }

        if (cache.isSaved(uri)) {
            final String path = cache.getPath(uri);
            // A saved item with an empty path returns true without any change.
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // Held here, since onDestroy may clear the field before the result comes.
                    final AudioCacheMap map = cache;
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                        public void onResult(boolean result) {
                            if (result) {
                                map.setSaved(uri, false);
                                map.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                            }
                            else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                }
                else {
                    cache.setSaved(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() once the map is gone.
     */
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    /**
     * This accessor and the three after it return false or an empty string when the map has been
     * cleared.
     */
    public final boolean hasItem (String uri) {
        return cache != null && cache.contains(uri);
    }

    public final boolean isDownloaded (String uri) {
        return cache != null ? cache.isSaved(uri) : false;
    }

    public final String getItemPath (String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    public final String getItemFileName (String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    /**
     * Sent after a plain load is adopted or a merge load completes, with the loaded file's name.
     */
    final void broadcastLoaded (String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads for a cache file other than
     * the current one. SAVED fires autoplay if asked and sends DOWNLOADED. For a pending uri,
     * SAVED, CANCELLED and ERROR each remove that uri from the pending set and lower the
     * foreground count.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        public AudioCacheUpdaterReceiver() {
            super();
        }

        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                String path = intent.getStringExtra("com.pelridex.thirunallaru.extra.PATH");

                // A PendingIntent that has been cancelled is ignored, so a failed autoplay does
                // not stop the rest of the handling.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (pi != null) {
                        try { pi.send(); }
                        catch (PendingIntent.CanceledException e) { }
                    }
                }

                // Only a pending uri lowers foregroundCount here; a uri that is not pending still
                // gets its DOWNLOADED broadcast.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, path);

                    // Clamping at zero keeps an unmatched completion from driving the count below
                    // zero. The save check runs before stopForeground(true), which also removes
                    // the notification.
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else broadcastDownloaded(uri, path);
            }
            else if ("com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader events to the active map. DOWNLOADING, DOWNLOADED, CANCELLED and
     * ERROR update the item's status; the last three also update the pending set and the
     * foreground count. PROGRESS only refreshes the notification. A DOWNLOADED event tagged with
     * another cache file is also handed to AudioCacheUpdater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Events for the cache that started the download are handled even if its map no longer
            // holds the uri. Other events change the item only when the current map already
            // contains the uri; a cancelled or failed download still ends its pending entry.
            final boolean current = filename != null && filename.equals(currentFilename);
            if ("com.pelridex.thirunallaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!current && !cache.contains(uri))) return;
                String path = intent.getStringExtra("com.pelridex.thirunallaru.extra.TO_PATH");
                cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                // Adding again is harmless for a uri startDownload already added, since the set
                // ignores duplicates.
                addPendingDownload(uri);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.pelridex.thirunallaru.extra.FROM_URI", uri);
                broadcast.putExtra("com.pelridex.thirunallaru.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);
            }
            if ("com.pelridex.thirunallaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (current || cache.contains(uri)) {
                    String path = intent.getStringExtra("com.pelridex.thirunallaru.extra.TO_PATH");
                    cache.setSaved(uri, true);
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pi != null) {
                            try { pi.send(); }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    // Taken before the uri is removed below. For the current file it is true even
                    // without a set entry, so the foreground count drops for any download of the
                    // current file.
                    boolean wasPending = current || isPendingDownload(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(uri, path);

                    if (wasPending) {
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads that belong to another cache file are recorded in that file by the updater
                if (!current) {
                    final String path = intent.getStringExtra("com.pelridex.thirunallaru.extra.TO_PATH");
                    // The updater is started only when the file name, uri and path are all
                    // non-empty.
                    if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.pelridex.thirunallaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra("com.pelridex.thirunallaru.extra.KEY", uri);
                        updaterIntent.putExtra("com.pelridex.thirunallaru.extra.PATH", path);
                        // Started as a foreground service, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.pelridex.thirunallaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!current && !cache.contains(uri))) return;
                final long bytes = intent.getLongExtra("com.pelridex.thirunallaru.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.pelridex.thirunallaru.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.pelridex.thirunallaru.extra.TO_PATH");
                // Same extraction as getItemFileNameFromPath; the result becomes the notification
                // text.
                String fileName = "";
                if (path != null) {
                    int idx = path.lastIndexOf('/');
                    if (idx < 0)
                        idx = path.lastIndexOf('\\');
                    if (idx >= 0) {
                        fileName = path.substring(idx + 1);
                    } else fileName = path;
                }
                Notification statusNotification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) totalBytes, (int) bytes, false)
                        .build();

                // Posted under the foreground notification's id, so the foreground notification
                // itself shows the progress.
                notificationManager.notify(R.id.audio_download_notification, statusNotification);
            }
            else if ("com.pelridex.thirunallaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // The CANCELLED status is set for the current file or a uri the map holds; the
                // pending and foreground bookkeeping below depends separately on the current file
                // or a pending uri.
                if (current || cache.contains(uri))
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                if (current || isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.pelridex.thirunallaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // The downloader's error message is forwarded when it has one; otherwise a generic
                // ERROR is sent.
                if (current || cache.contains(uri)) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0)
                        broadcastErrorMessage(uri, message);
                    else broadcastError();
                }
                if (current || isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by MERGE_AND_DELETE: a merge load from
     * loadCache, or a plain load from startLoader. A plain LOADED is adopted only for
     * currentFilename, and plain cancel, not-found and error events only for loadingFilename. In
     * merge mode, FILE_NOT_FOUND marks the file in preferences and ERROR is ignored.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) return;
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Merge the loaded cache file into the current one, then delete the file
                    boolean success = false;
                    // This local hides the field and holds the name under which the merged map is
                    // registered.
                    final String currentFilename = AudioCacheService.this.currentFilename;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        // The loaded map is looked up in the registry by file name; without an
                        // entry nothing changes and no LOADED broadcast is sent.
                        AudioCacheMap cache = getRegisteredCache(filename);
                        if (cache != null) {
                            success = true;
                            if (cache != null) {
                                cache.deleteCallback = deleteListener;
                                cache.statusListener = changeListener;
                                // merge is called on the loaded map with the active one as
                                // argument; the loaded map then becomes active and is registered
                                // under the current name, so later saves of that name use it.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    cache.merge(AudioCacheService.this.cache);
                                AudioCacheService.this.cache = cache;
                                AudioCacheService.registerCache(currentFilename, AudioCacheService.this.cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, and the merged source file is deleted there through
                            // FileDeleter.
                            final File cacheFile = AudioCacheService.this.getFileStreamPath(filename);
                            final String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultCallback() {
                                    public void onResult(boolean result) {
                                    }
                                });
                                deleter.execute(path);
                            }

                            // Marking the file not found makes later loadCache calls for that name
                            // skip it, since its content has been merged and the file deleted.
                            markNotFound(AudioCacheService.this, filename);

                            // Its registry entry is dropped, leaving the merged map registered
                            // under the current name.
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                        }
                    }
                    if (success) {
                        // Stamping the change time marks the merged map as unsaved, so the next
                        // completion or onDestroy saves it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else {
                    // A plain load is adopted only if its file is still current; otherwise the
                    // LOADED event is ignored.
                    if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // merge=true passes the map that was active during the load to merge on
                        // the loaded map.
                        switchToCache(filename, true);
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the file still being loaded produces a CANCELLED broadcast; this holds in
                // merge mode too, since loadCache does not set loadingFilename.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) == false) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Used for both loader and saver cancellations; the broadcast carries only the file name.
     */
    final void broadcastCancelled (String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Handles AudioCacheSaver results, acting only on events for savingFilename. Each outcome
     * clears savingFilename and starts the loader for any queued file. Only SAVED moves
     * lastSaveTime forward, so after a cancel or an error the changes still count as unsaved.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive (Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelridex.thirunallaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started is stamped, so a change made while the saver ran
                    // still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.pelridex.thirunallaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.pelridex.thirunallaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Returns a ServiceBinder built around this service instance.
     */
    @Override
    public IBinder onBind (Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up shared state before any work: the broadcast manager, the NetworkChecker context, the
     * static cache directory, the notification channel on Android O and later, the listener on the
     * active map, and the four receivers.
     */
    public void onCreate () {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Set here, before any startDownload or deleteItem call checks the network through
        // NetworkChecker.
        NetworkChecker.context = getApplicationContext();
        // A static field on AudioCacheMap, so the value under the app's files directory is shared
        // by all its instances.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this low-importance channel has no
        // badge, lights or vibration and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel =
                    new NotificationChannel(DEFAULT_CHANNEL_ID, name,
                            importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to the EMPTY sentinel is replaced with a real one, so the listener below is
        // not attached to the sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = changeListener;

        // Each receiver is created and registered once per instance; onDestroy unregisters it and
        // sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter downloadReceiverFilter = new IntentFilter("com.pelridex.thirunallaru.FileDownloader.broadcast.DOWNLOADED");
            downloadReceiverFilter.addAction("com.pelridex.thirunallaru.FileDownloader.broadcast.DOWNLOADING");
            downloadReceiverFilter.addAction("com.pelridex.thirunallaru.FileDownloader.broadcast.PROGRESS");
            downloadReceiverFilter.addAction("com.pelridex.thirunallaru.FileDownloader.broadcast.CANCELLED");
            downloadReceiverFilter.addAction("com.pelridex.thirunallaru.FileDownloader.broadcast.ERROR");
            downloadReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloadReceiverFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.pelridex.thirunallaru.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.pelridex.thirunallaru.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.pelridex.thirunallaru.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
                // The in-flight save name is reset when the receiver is registered, so a leftover
                // name cannot block a new request for the same file.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.pelridex.thirunallaru.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Unregisters the receivers first so no result is handled during teardown, then starts a save
     * if changes are pending while the map is still present, and finally detaches the listeners
     * and drops the map.
     */
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // The map can stay in the static registry after this service is gone, so its listeners
            // are cleared to stop it calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    public void onLowMemory () {
        super.onLowMemory();
    }

    public void onTaskRemoved (Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    public boolean onUnbind (Intent intent) {
        //returns true always to indicate that onRebind should be called when rebinding
        return true;
    }

    /**
     * Dispatches start intents by action; START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given, and
     * SAVE_CACHE with ONLY_IF_CHANGED saves only when hasUnsavedChanges is true. START_NOT_STICKY
     * means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {

        }
        else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                // With no name given and no current file, the name stays null or empty and
                // startSaver ignores it.
                saveCache(filename);
            }
        }
        else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            startLoader(filename);
        }
        else if (ACTION_SET_ITEM.equals(action)) {

        }
        else if (ACTION_DOWNLOAD.equals(action)) {
            String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.FROM_URI");
            // Uses the same FROM_URI and OVERWRITE extra names as the FileDownloader request built
            // in startDownload.
            boolean overwrite = intent.getBooleanExtra("com.pelridex.thirunallaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, pendingIntent);
        }
        else if (ACTION_DELETE.equals(action)) {
            String uri = intent.getStringExtra("com.pelridex.thirunallaru.extra.FROM_URI");
            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Actions accepted by onStartCommand.
     */
    static public final String ACTION_START = "com.pelridex.thirunallaru.AudioCache.action.START";
    static public final String ACTION_SAVE_CACHE = "com.pelridex.thirunallaru.AudioCache.action.SAVE_CACHE";
    static public final String ACTION_LOAD_CACHE = "com.pelridex.thirunallaru.AudioCache.action.LOAD_CACHE";
    static public final String ACTION_SET_ITEM = "com.pelridex.thirunallaru.AudioCache.action.SET_ITEM";
    static public final String ACTION_DOWNLOAD = "com.pelridex.thirunallaru.AudioCache.action.DOWNLOAD";
    static public final String ACTION_DELETE = "com.pelridex.thirunallaru.AudioCache.action.DELETE";

    /**
     * Channel id for the download notification, created in onCreate and used by the shared
     * builder.
     */
    static private final String DEFAULT_CHANNEL_ID = "audio_cache";
    /**
     * Extra names shared with the helper services and with the receivers of this service's
     * broadcasts.
     */
    static final public String EXTRA_AUDIO_CACHE_FILENAME = "com.pelridex.thirunallaru.extra.AUDIO_CACHE_FILENAME";
    static final public String EXTRA_ERROR_MESSAGE = "com.pelridex.thirunallaru.extra.ERROR_MESSAGE";
    static final public String EXTRA_ONLY_IF_CHANGED = "com.pelridex.thirunallaru.extra.ONLY_IF_CHANGED";
    static final public String EXTRA_MERGE_AND_DELETE = "com.pelridex.thirunallaru.extra.MERGE_AND_DELETE";
    static final public String EXTRA_AUTOPLAY = "com.pelridex.thirunallaru.extra.AUTOPLAY";
    static final public String EXTRA_AUTOPLAY_INTENT = "com.pelridex.thirunallaru.extra.AUTOPLAY_INTENT";
    static final public String EXTRA_FILENAME = "com.pelridex.thirunallaru.extra.FILENAME";
    static final public String EXTRA_FILE = "com.pelridex.thirunallaru.extra.FILE";
    static final public String EXTRA_STATUS = "com.pelridex.thirunallaru.extra.STATUS";

    /**
     * Actions of the local broadcasts this service sends; each one is sent with CATEGORY_DEFAULT.
     */
    static final public String BROADCAST_DOWNLOADING = "com.pelridex.thirunallaru.AudioCache.broadcast.DOWNLOADING";
    static final public String BROADCAST_CANCELLED = "com.pelridex.thirunallaru.AudioCache.broadcast.CANCELLED";
    static final public String BROADCAST_DOWNLOADED = "com.pelridex.thirunallaru.AudioCache.broadcast.DOWNLOADED";
    static final public String BROADCAST_ALREADY_IN_CACHE = "com.pelridex.thirunallaru.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final public String BROADCAST_DELETED = "com.pelridex.thirunallaru.AudioCache.broadcast.DELETED";
    static final public String BROADCAST_SAVED = "com.pelridex.thirunallaru.AudioCache.broadcast.SAVED";
    static final public String BROADCAST_LOADED = "com.pelridex.thirunallaru.AudioCache.broadcast.LOADED";
    static final public String BROADCAST_STATUS_CHANGE = "com.pelridex.thirunallaru.AudioCache.broadcast.STATUS_CHANGE";
    static final public String BROADCAST_ERROR = "com.pelridex.thirunallaru.AudioCache.broadcast.ERROR";
}
