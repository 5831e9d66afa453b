/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * its asset folder and the ringtone type, calls setRingtone, and turns the result or any exception
 * into one of two local broadcasts. setRingtone picks the public folder and media-store flag from
 * the type, opens the source, and clears any stale media-store row for the target path. It then
 * copies the audio, inserts a new row and makes it the default. Nothing but the broadcast action
 * reports the outcome.
 */
package com.pelridex.thirunallaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets one track as the default ringtone, notification or alarm sound. The track's audio is
 * copied into the shared folder for that type, added to the media store and made the default;
 * the outcome is reported by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM =
        "com.pelridex.thirunallaru.SetRingtoneService.AUDIO_ITEM";
    /**
     * The asset folder the item's uri is relative to, used only for asset tracks.
     */
    public static final String EXTRA_AUDIO_FOLDER =
        "com.pelridex.thirunallaru.SetRingtoneService.AUDIO_FOLDER";
    /**
     * Takes one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. A missing
     * extra means TYPE_RINGTONE, and any other value ends in ERROR.
     */
    public static final String EXTRA_RINGTONE_TYPE =
        "com.pelridex.thirunallaru.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET =
        "com.pelridex.thirunallaru.SetRingtoneService.RINGTONE_SET";
    /**
     * Sent on any failure, with no detail of the cause.
     */
    public static final String BROADCAST_ERROR =
        "com.pelridex.thirunallaru.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean success;
        try {
            success = setRingtone(item, folder, type);
        } catch (Exception e) {
            // Any failure (missing file, no storage, no write-settings permission) ends as ERROR.
            success = false;
        }
        sendResult(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
    }

    /**
     * Copies the track, adds it to the media store and makes it the default sound of the type.
     * Returns false when the media store gives no uri for the copy.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // For example, TYPE_ALARM saves into the public Alarms folder and marks the row IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                // This lands in onHandleIntent's catch, so an unknown type is reported as ERROR.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked. If the folder still does not exist, the
        // FileOutputStream in copy throws and the request ends as ERROR.
        dir.mkdirs();
        String name = new File(item.uri).getName();
        File file = new File(dir, name);
        String path = file.getAbsolutePath();
        // getContentUriForPath picks the media-store table, internal or external, that matches the
        // path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Asset tracks open through the asset manager under folder; others open through
        // TrackInfoTask.open.
        InputStream in = item.isAsset() ?
                getAssets().open(Playlist.assetPath(folder, item.uri)) : TrackInfoTask.open(item.uri);
        try {
            // A row left by an earlier copy of the same file is replaced, not duplicated, once the
            // source is open. It goes before the copy is written, as the media store deletes a
            // row's file with the row.
            getContentResolver().delete(contentUri,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            // in is closed by the finally here; copy closes only its own output.
            copy(in, file);
        } finally {
            in.close();
        }

        // The mime type comes from the extension, and an unknown or missing extension falls back
        // to audio/mpeg.
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Marks the row as a ringtone, notification or alarm, according to type.
        values.put(flag, true);

        Uri uri = getContentResolver().insert(contentUri, values);
        // A null insert reports ERROR without changing the default; the copied file stays in
        // place.
        if (uri == null) return false;
        // The row's content uri becomes the default only once the row exists.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Streams in 8192-byte chunks until the input ends. The output is closed even when a write
     * fails; the input is left to the caller.
     */
    private static void copy(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it. A
     * receiver's filter must also list CATEGORY_DEFAULT, because a filter matches only when it
     * holds every category of the intent.
     */
    private void sendResult(String action) {
        Intent broadcast = new Intent();
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
