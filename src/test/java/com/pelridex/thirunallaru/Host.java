/*
 * Does the Android system's share of service and media work for Robolectric tests. The constructor
 * resets the broadcast manager, installs the media-info hook and binds both services through
 * service(). service() keeps one controller per class name, so binding and started intents reach
 * the same instance. settle() pumps the main looper, hands queued start intents to deliver() and
 * drains IntentService loopers until nothing moves, and await() repeats settle() for work on other
 * threads. Media players get their duration from mediaInfo(), which measures asset, file or HTTP
 * bytes through Mp3.
 */
package com.pelridex.thirunallaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does for the app under Robolectric what the Android system does, and no more: it creates the
 * app's services and hands their binders to bindService, delivers the intents started with
 * startService (and through PendingIntents) to one instance of each service, and answers the
 * media player with the duration of each data source, worked out from the audio bytes as a
 * device's decoder would.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, because deliver() only knows the started component's class name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Maps asset start offsets to asset paths and is filled by assets(). mediaInfo() looks up here
     * the offset carried in an "fd@" source.
     */
    private final Map<Long, String> assetOffsets = new HashMap<>();
    /**
     * Shared by all services and counting up from 1, one id per delivered intent.
     */
    private int startId = 1;

    public Host() {
        // LocalBroadcastManager's instance outlives a test: a fresh one keeps screens left by other
        // tests from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A descriptor data source becomes "fd@" plus its start offset, which is all mediaInfo()
        // needs to find the asset again.
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        // The media info is worked out from the source's private dataSource string, which is the
        // "fd@" text above for descriptors.
        ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo(ReflectionHelpers.getField(source, "dataSource")));
        bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class),
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class));
        bindable(AudioService.class, new Intent("com.pelridex.thirunallaru.audio.action.START", null, app, AudioService.class),
                new Intent("com.pelridex.thirunallaru.audio.action.PLAY", null, app, AudioService.class));
    }

    /**
     * Each intent gets the binder the service returns for it, registered so that a bindService
     * call with that intent connects to this one instance. AudioService is bound with two
     * different intents, so both are listed.
     */
    private void bindable(Class<? extends Service> type, Intent... bindIntents) {
        Service service = service(type);
        for (Intent bindIntent : bindIntents) {
            IBinder binder = service.onBind(bindIntent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, type), binder);
        }
    }

    /** The one running instance of a service, created the first time it is needed. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers every started intent and runs the main and service loopers until nothing is left. */
    public void settle() {
        // At most 1000 passes, so work that keeps rescheduling itself ends the loop instead of
        // hanging the test. The method then simply returns.
        for (int pass = 0; pass < 1000; pass++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Intents the app started, also through PendingIntents, queue on the shadow
            // application and are taken one per pass.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // A worker may have posted to the main looper after it was idled above.
                if (!idleServiceLoopers() && shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                continue;
            }
            deliver(intent);
        }
    }

    /** Settles until the condition holds, giving background threads (downloads, tasks) time. */
    public void await(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is fixed before the first settle, so time spent settling counts against the
        // timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        settle();
        // The condition is tested before the deadline, so a condition that already holds never
        // throws.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            // The pause gives download and task threads time to post their results before the next
            // settle.
            Thread.sleep(20);
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            // The class is loaded from the component's name; a class that isn't there becomes an
            // IllegalStateException.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            service(type);
            // service(type) above creates the controller on first use, so this lookup never
            // returns null.
            services.get(name).withIntent(intent).startCommand(0, startId++);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + name, e);
        }
    }

    private boolean idleServiceLoopers() {
        boolean ran = false;
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                // IntentService keeps its worker looper in the private mServiceLooper field,
                // reached by reflection.
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                // Only a looper with pending work is idled, so the return value tells settle()
                // whether anything ran.
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    ran = true;
                }
            }
        }
        return ran;
    }

    /** Registers each asset of a folder, so that a data source opened from its descriptor is known. */
    public void assets(String folder) throws IOException {
        // Each asset is opened only to learn its offset in the package, and its descriptor is
        // closed straight away.
        for (String name : app.getAssets().list(folder)) {
            AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + name);
            assetOffsets.put(afd.getStartOffset(), folder + "/" + name);
            afd.close();
        }
    }

    private ShadowMediaPlayer.MediaInfo mediaInfo(String source) {
        try {
            InputStream in;
            if (source.startsWith("fd@")) {
                // The text after "fd@" is parsed back to the offset; an offset not registered
                // through assets() gives no media info.
                String asset = assetOffsets.get(Long.parseLong(source.substring(3)));
                if (asset == null) {
                    return null;
                }
                in = app.getAssets().open(asset);
            } else if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                // Any status other than 200 gives no media info.
                if (connection.getResponseCode() != 200) {
                    return null;
                }
                // A negative content length means the server sent no length, which is treated as a
                // live stream.
                if (connection.getContentLength() < 0) {
                    connection.disconnect();
                    // A live stream has no end: an empty event past any run keeps completion away.
                    ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
                    live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                    return live;
                }
                in = connection.getInputStream();
            } else {
                String path = source.startsWith("file://") ? source.substring(7) : source;
                if (!new File(path).isFile()) {
                    return null;
                }
                in = new FileInputStream(path);
            }
            try {
                // The stream is closed whether or not a duration could be measured.
                return new ShadowMediaPlayer.MediaInfo(Mp3.durationMillis(in), 0);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a read failure or a missing frame header all give null instead of
            // an exception on the player's thread.
            return null;
        }
    }

    /** Duration of an MP3 stream from its first frame header and its length, as a decoder reads it. */
    static final class Mp3 {

        /**
         * The duration in milliseconds is audio bytes × 8 ÷ kbps, because one kilobit per second
         * is one bit per millisecond. For example, 160000 audio bytes at 128 kbps give 1280000 ÷
         * 128 = 10000 ms.
         */
        static int durationMillis(InputStream in) throws IOException {
            byte[] data = readAll(in);
            int audioStart = 0;
            // An ID3v2 tag starts with "ID3", and bytes 6 to 9 hold its size as four 7-bit groups,
            // to which the 10-byte tag header is added. For example, bytes 0, 0, 2, 1 give 2 × 128
            // + 1 = 257, so the audio starts at byte 267.
            if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                audioStart = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            }
            // A bitrate of 0 is taken as no MPEG audio frame, and mediaInfo() turns the resulting
            // exception into null.
            int kbps = StreamServerStandIn.bitrate(data);
            if (kbps == 0) {
                throw new IOException("no MPEG audio frame");
            }
            // Multiplying as a long keeps files over about 268 MB from overflowing int before the
            // division.
            return (int) ((data.length - audioStart) * 8L / kbps);
        }

        private static byte[] readAll(InputStream in) throws IOException {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads to the end of the stream, so the whole file is held in memory.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
