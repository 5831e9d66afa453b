/*
 * Handles one request at a time on the IntentService worker thread. The file named by FILENAME is
 * read into a fresh map of the default size, and that map is registered with AudioCacheService
 * under the same name. Each outcome goes out as a local broadcast.
 */
package com.pelridex.thirunallaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file from the app's files dir and registers the map with
 * AudioCacheService.registerCache under the file's name before it broadcasts LOADED. The
 * broadcasts carry the extras of the request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.pelridex.thirunallaru.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.pelridex.thirunallaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.pelridex.thirunallaru.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so there is nothing to load.
        if (intent == null) return;
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, intent);
            return;
        }
        // The map has no delete callback, so files dropped by its trims are deleted without anyone
        // being told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cache.read(file);
        } catch (IOException | JSONException e) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        // Registered before LOADED is sent, so a receiver of the broadcast already finds the map.
        AudioCacheService.registerCache(filename, cache);
        broadcast(BROADCAST_LOADED, intent);
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so the receiver can match the reply to its request.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
