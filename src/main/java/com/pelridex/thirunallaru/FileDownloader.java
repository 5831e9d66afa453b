/*
 * Handles download and cancel requests one at a time on the IntentService worker thread. Each
 * download streams the response from EXTRA_FROM_URI into EXTRA_TO_PATH, checking for cancels
 * between chunks. It reports a start, throttled progress, and then one of downloaded, cancelled or
 * error. Cancels reach downloads through cancelTimes: onStartCommand records a cancel at once on
 * the main thread, so a running download can see it, and the same intent later reaches
 * onHandleIntent in queue order. Each recorded cancel is consumed by one check at most, so a
 * single CANCELLED broadcast answers it.
 */
package com.pelridex.thirunallaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP to the path it is given and reports by local broadcast.
 * Every broadcast carries the extras of the request it answers.
 */
public class FileDownloader extends IntentService {

    /**
     * A cancel intent carries EXTRA_FROM_URI and, optionally, EXTRA_TIMESTAMP; without the uri it
     * is ignored.
     */
    public static final String ACTION_CANCEL = "com.pelridex.thirunallaru.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.pelridex.thirunallaru.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.pelridex.thirunallaru.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.pelridex.thirunallaru.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.pelridex.thirunallaru.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.pelridex.thirunallaru.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.pelridex.thirunallaru.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.pelridex.thirunallaru.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.pelridex.thirunallaru.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.pelridex.thirunallaru.extra.TIMESTAMP";
    /**
     * These are compared against the lower-cased content type without its parameters, so entries
     * must be lower case and have no parameters to match.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelridex.thirunallaru.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.pelridex.thirunallaru.extra.PROGRESS_BYTES";
    /**
     * 0 when the response gave no length.
     */
    static final String EXTRA_TOTAL_BYTES = "com.pelridex.thirunallaru.extra.TOTAL_BYTES";

    /** The progress broadcast is sent at most this often, and once at the end. */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Time of the latest cancel for each uri. A download of that uri requested before it stops.
     * Written on the main thread, read by the download on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, before it is queued, so it reaches the download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null)
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Still noted when no download of the uri ran before it: the cancel is answered here.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The entry is already gone when a download consumed it and sent CANCELLED, so no
            // second broadcast goes out.
            if (uri != null && cancelTimes.remove(uri) != null)
                broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        download(intent);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a cancel stamped 1500 stops a request stamped 1000, but a request stamped 2000
        // goes ahead. Removing the entry means one cancel stops one download.
        if (cancelTime != null && cancelTime >= requestTime) {
            cancelTimes.remove(uri);
            return true;
        }
        return false;
    }

    private void download(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without a timestamp counts as 0, so any recorded cancel of its uri stops it.
        long requestTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, requestTime)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        boolean complete = false;
        boolean cancelled = false;
        String errorMessage = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request. Any code but 200, including other 2xx codes, is
            // treated as an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (isUnacceptable(connection.getContentType(),
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                errorMessage = "Unacceptable content type " + connection.getContentType();
            }
            else {
                // 0 when the server does not say.
                long totalBytes = Math.max(connection.getContentLength(), 0);
                file.getParentFile().mkdirs();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                long bytes = 0;
                try {
                    byte[] buffer = new byte[8192];
                    // Because this starts at 0, the first chunk normally sends a progress
                    // broadcast at once, since uptime is well past the interval.
                    long lastProgress = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked after each read and before the write, so the chunk just read is
                        // dropped.
                        if (isCancelled(uri, requestTime)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = SystemClock.uptimeMillis();
                        // Example: chunks arriving 100, 200 and 300 ms after a broadcast send only
                        // one more broadcast, at 300 ms.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                            lastProgress = now;
                            broadcastProgress(intent, bytes, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if (!cancelled) {
                    // Sent even when the last timed broadcast went out less than an interval ago,
                    // so receivers always see the final byte count.
                    broadcastProgress(intent, bytes, totalBytes);
                    complete = true;
                }
            }
        } catch (IOException e) {
            // Covers bad URLs and connection and stream failures; toString keeps the exception
            // class in the message.
            errorMessage = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        // complete is set only after the whole body was read and both streams were closed.
        if (complete) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        // A cancelled or failed download leaves no partial file behind.
        file.delete();
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, intent);
        }
        else {
            Intent broadcast = newBroadcast(BROADCAST_ERROR, intent);
            // Whenever this path is reached, one of the failure branches above has set
            // errorMessage.
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Compares the type without its parameters, such as "; charset=UTF-8".
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        // A missing content type or a missing list never rejects the response.
        if (contentType == null || unacceptable == null) return false;
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg"; Locale.US keeps the lower-casing
        // independent of the device language.
        String type = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        return unacceptable.contains(type);
    }

    private Intent newBroadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        // Receivers' intent filters must list CATEGORY_DEFAULT, because every category of an
        // intent must appear in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which uri, path and request a broadcast
        // answers.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(newBroadcast(action, request));
    }

    private void broadcastProgress(Intent request, long bytes, long totalBytes) {
        Intent broadcast = newBroadcast(BROADCAST_PROGRESS, request);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
