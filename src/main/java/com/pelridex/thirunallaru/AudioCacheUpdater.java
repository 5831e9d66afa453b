/*
 * On its worker thread it applies one finished download to the cache file named in
 * AUDIO_CACHE_FILENAME. The map registered under that name is used when there is one, so the map
 * in use and the file stay alike; otherwise the file is read into a fresh map. The item gets the
 * download path, is marked saved, which measures the file and may trim, and is set DOWNLOADED, and
 * the whole map is written back. onStartCommand enters the foreground with AudioCacheSaver's
 * notification before the request is queued.
 */
package com.pelridex.thirunallaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as saved in a cache file other than the one in use
 * (AUDIO_CACHE_FILENAME): in its registered map when there is one, else in the file read back,
 * and writes the file. A file that no longer exists and has no map is left alone (CANCELLED).
 * The broadcasts carry the extras of the request, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.pelridex.thirunallaru.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pelridex.thirunallaru.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_KEY = "com.pelridex.thirunallaru.extra.KEY";
    static final String EXTRA_PATH = "com.pelridex.thirunallaru.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        File file = getFileStreamPath(filename);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String action = BROADCAST_SAVED;
        try {
            // With neither a registered map nor a file, nothing is created.
            if (cache == null && !file.exists()) {
                action = BROADCAST_CANCELLED;
            }
            else {
                if (cache == null) {
                    // A map of its own, with no listener or delete callback: its changes reach
                    // disk only through the write below, and its trims delete files without
                    // telling anyone.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    cache.read(file);
                }
                // The path is set before setSaved, because setSaved measures the file at the
                // item's path. The status is set last, so a listener on a registered map sees
                // DOWNLOADED once the item is complete.
                cache.setPath(key, path);
                cache.setSaved(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // A registered map is written too, so the file matches it at once.
                cache.write(file);
            }
        } catch (IOException | JSONException e) {
            action = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras go back, AUTOPLAY and AUTOPLAY_INTENT among them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
