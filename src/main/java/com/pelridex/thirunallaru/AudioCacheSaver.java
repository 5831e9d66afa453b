/*
 * Goes to the foreground as soon as it is started. Then, on the worker thread, it looks up the map
 * registered under FILENAME and writes it with AudioCacheMap.write. getForegroundNotification
 * builds the notification that this service and AudioCacheUpdater both pass to startForeground
 * with the same id.
 */
package com.pelridex.thirunallaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService.registerCache under FILENAME to that file in
 * the app's files dir, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.pelridex.thirunallaru.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.pelridex.thirunallaru.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache services show in the foreground, on AudioCacheService's channel.
     */
    static Notification getForegroundNotification(Context context) {
        // Ongoing, with no timestamp and alerting only once, so a later startForeground with the
        // same id replaces it quietly.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once.
        startForeground(R.id.audio_download_notification, getForegroundNotification(this));
        // super queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        // Starts as ERROR, so both a missing map and a failed write report ERROR.
        String action = BROADCAST_ERROR;
        if (cache != null) {
            try {
                // Written under FILENAME in the app's files dir, the place AudioCacheLoader reads
                // from.
                cache.write(getFileStreamPath(filename));
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME goes back, while the loader and updater copy all request extras.
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
