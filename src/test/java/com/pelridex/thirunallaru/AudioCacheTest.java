package com.pelridex.thirunallaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache's jobs (issue 8) through the screen's cache menu groups and the cache service's
 * intents, with the stand-in server on localhost:8765 serving the remote tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * REMOTE is the address of track 2 and EXTRA that of track 5 in the screen's playlist, as the
     * menu calls below show.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote.mp3";
    private static final String EXTRA = "http://localhost:8765/audio/extra.mp3";
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String OLD_FILE = "Audioplayer_1578901203_55fa116608_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServerStandIn server;
    private Host host;
    private ActivityController<Audioplayer_1578901203_55fa116608> controller;
    private AudioCacheService cache;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        // As in a new process: the services of earlier tests, never destroyed, would still get the
        // broadcasts of the shared manager and take maps from the static registry.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        network(ConnectivityManager.TYPE_WIFI);
        // tearDown stops the server after every test, so the next setUp can listen on the same
        // port again.
        server = new StreamServerStandIn(8765, new File("stubs/www"));
        server.start();
        host = new Host();
        host.assets("Audioplayer_1578901203_55fa116608");
        cache = host.service(AudioCacheService.class);
        player = host.service(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void loadAndPlayDownloadsIntoTheCacheAndPlaysTheCopy_aSecondRequestIsAlreadyInCache() throws Exception {
        Audioplayer_1578901203_55fa116608 screen = screen();
        // The copy is expected under the files directory's audio_cache, named remote.mp3 and
        // holding all 8192 bytes the server sends.
        menu(screen, 10, 2);
        host.await(() -> player.isPlaying(), 5000);

        File file = new File(app.getFilesDir(), "audio_cache/remote.mp3");
        assertEquals(8192, file.length());
        assertEquals(file.getPath(), cache.getItemPath(REMOTE));
        assertTrue(cache.isDownloaded(REMOTE));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(REMOTE).status);
        // Played from the cached file, not streamed from the server.
        assertFalse(player.isStreaming());

        // Registered before the second request, so its broadcast is caught.
        List<Intent> already = receive(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        menu(screen, 11, 2);
        host.settle();
        assertEquals(1, already.size());
        // With nothing left to download, the service is expected to leave the foreground at once.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(file.getPath(), already.get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
    }

    @Test
    public void cancelStopsARunningDownload_anHttpErrorOrAnUnacceptableTypeEndsInError() throws Exception {
        Audioplayer_1578901203_55fa116608 screen = screen();
        // The screen offers no download of the live stream, but its data never ends, so the
        // download ends only when cancelled.
        assertTrue(cache.queueDownload(STREAM));
        menu(screen, 12, 3);
        // Should the cancel fail, the server is stopped after a while to end the stream.
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(10000);
                server.stop();
            } catch (Exception e) {
                // The test ended first.
            }
        });
        guard.start();
        host.await(() -> cache.getItem(STREAM).status == CacheItem.CacheStatus.CANCELLED, 5000);
        guard.interrupt();
        assertFalse(cache.isDownloaded(STREAM));
        assertFalse(new File(cache.getItemPath(STREAM)).exists());

        // missing.mp3 is not on the server, giving 404, while 7.html exists but comes as
        // text/html, which the download rejects.
        String missing = "http://localhost:8765/audio/missing.mp3";
        String html = "http://localhost:8765/7.html";
        List<Intent> errors = receive(AudioCacheService.BROADCAST_ERROR);
        download(missing);
        download(html);
        // Both must end in ERROR, and their broadcasts are expected in the order the downloads
        // started.
        host.await(() -> (cache.getItem(missing).status == CacheItem.CacheStatus.ERROR)
                && (cache.getItem(html).status == CacheItem.CacheStatus.ERROR), 5000);
        assertEquals(2, errors.size());
        assertEquals("HTTP 404 Not Found", errors.get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(missing, errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("Unacceptable content type text/html", errors.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // A rejected download leaves no partial file behind.
        assertFalse(cache.isDownloaded(html));
        assertFalse(new File(cache.getItemPath(html)).exists());
    }

    /**
     * A download cancelled or failing after another cache file, whose map lacks it, was picked
     * is no longer pending, and the foreground ends.
     */
    @Test
    public void downloadsEndingAfterAnotherCacheFileWasPickedAreNoLongerPending() throws Exception {
        String missing = "http://localhost:8765/audio/missing.mp3";
        assertTrue(cache.queueDownload(REMOTE));
        cache.cancelDownload(REMOTE);
        assertTrue(cache.queueDownload(missing));
        // Picking another file replaces the map while REMOTE's cancel and the missing file's
        // failure are still under way, so their endings find no item; both must still leave the
        // pending list.
        cache.selectCache("other_cache.dat");
        host.await(() -> !cache.isPendingDownload(REMOTE) && !cache.isPendingDownload(missing), 5000);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndUnmarksTheItem_withoutNetworkDownloadsAndDeletesAreRefused() throws Exception {
        Audioplayer_1578901203_55fa116608 screen = screen();
        menu(screen, 11, 2);
        host.await(() -> cache.isDownloaded(REMOTE), 5000);
        File file = new File(cache.getItemPath(REMOTE));
        assertTrue(file.exists());

        // -1 clears the active network, so the delete and the queue must both be refused and
        // change nothing.
        network(-1);
        assertFalse(cache.deleteItem(REMOTE));
        assertFalse(cache.queueDownload(EXTRA));
        host.settle();
        assertTrue(file.exists());
        assertTrue(cache.isDownloaded(REMOTE));
        assertFalse(cache.hasItem(EXTRA));

        // With mobile data active, offset 18 on track 2 removes the file.
        network(ConnectivityManager.TYPE_MOBILE);
        menu(screen, 18, 2);
        host.await(() -> !cache.isDownloaded(REMOTE), 5000);
        assertFalse(file.exists());
        // A deleted item stays in the map, back at READY, unlike the size-limit drop below, which
        // removes it.
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem(REMOTE).status);
    }

    @Test
    public void saveThenLoadRoundTripsTheMap_theScreenMergesAndDeletesTheOlderFile() throws Exception {
        // An older cache file, written by the saver before the screen first binds the service.
        download(EXTRA);
        host.await(() -> cache.isDownloaded(EXTRA), 5000);
        save(OLD_FILE);
        File oldFile = app.getFileStreamPath(OLD_FILE);
        assertTrue(oldFile.exists());

        Audioplayer_1578901203_55fa116608 screen = screen();
        // Creating the screen binds the service, which merges OLD_FILE's items and deletes the
        // file, so EXTRA stays downloaded.
        host.await(() -> !oldFile.exists(), 5000);
        assertTrue(cache.isDownloaded(EXTRA));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(EXTRA).status);

        menu(screen, 11, 2);
        host.await(() -> cache.isDownloaded(REMOTE), 5000);
        save(null);
        CacheItem before = cache.getItem(REMOTE);
        List<Intent> loaded = receive(AudioCacheService.BROADCAST_LOADED);
        // Loading builds new item objects from the file, so before and after must be different
        // instances with equal fields, and the loaded item is marked saved.
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
        host.await(() -> loaded.size() == 1, 5000);
        CacheItem after = cache.getItem(REMOTE);
        assertNotSame(before, after);
        assertEquals(before.filePath, after.filePath);
        assertEquals(before.fileName, after.fileName);
        assertEquals(before.size, after.size);
        assertEquals(before.time, after.time);
        assertTrue(after.saved);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, after.status);
        assertTrue(cache.isDownloaded(EXTRA));
    }

    /** A change made after the saver read the map is still unsaved: a save of changes writes it. */
    @Test
    public void aChangeWhileTheSaverRunsIsWrittenByTheNextSaveOfChanges() throws Exception {
        List<Intent> saved = receive(AudioCacheService.BROADCAST_SAVED);
        host.settle();
        // Called directly, so the saver's start intent only waits in the shadow's started-service
        // queue. It is run by hand below, which puts the change after the saver has run.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "changed.dat"), 0, 1);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // mServiceLooper is the saver's own worker looper; idling it runs the save there.
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(2);
        cache.setItemStatus(REMOTE, CacheItem.CacheStatus.QUEUED);
        // Idling the main looper delivers the first save's broadcast, and only that one.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, saved.size());

        // With EXTRA_ONLY_IF_CHANGED, this second save writes, and broadcasts, only because the
        // change is still unsaved.
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "changed.dat")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.await(() -> saved.size() == 2, 5000);
    }

    @Test
    public void syncCorrectsTheFlagsAgainstTheFilesAndThePlayingItem_andRedraws() throws Exception {
        Audioplayer_1578901203_55fa116608 screen = screen();
        // Offset 11 on tracks 2 and 5 downloads REMOTE and EXTRA, and offset 13 on track 0 starts
        // it playing.
        menu(screen, 11, 2);
        menu(screen, 11, 5);
        host.await(() -> cache.isDownloaded(REMOTE) && cache.isDownloaded(EXTRA), 5000);
        menu(screen, 13, 0);
        host.await(() -> player.isPlaying(), 5000);
        // The remote file went missing, the extra one is complete but not marked saved, and the
        // second track still counts as playing.
        assertTrue(new File(cache.getItemPath(REMOTE)).delete());
        cache.setItemSaved(EXTRA, false);
        cache.setItemStatus("evening_chime.mp3", CacheItem.CacheStatus.PLAYING);

        // The sync task runs at each start; it is held back until the screen has settled.
        List<Runnable> tasks = new ArrayList<>();
        // The executor only collects each AsyncTask's work, so the sync runs only when the test
        // calls it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Stopping and restarting the activity starts exactly one sync task.
        controller.stop().start();
        host.settle();
        final int[] redraws = {0};
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Registered after settling, so only redraws caused by the sync are counted.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        assertEquals(1, tasks.size());
        tasks.remove(0).run();
        // Settling delivers the sync's result on the main looper.
        host.settle();

        assertFalse(cache.isDownloaded(REMOTE));
        assertTrue(cache.isDownloaded(EXTRA));
        assertEquals(CacheItem.CacheStatus.STOPPED, cache.getItem("evening_chime.mp3").status);
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getItem("morning_bell.mp3").status);
        // One sync must cause exactly one full redraw.
        assertEquals(1, redraws[0]);
    }

    @Test
    public void playPauseStopAndResetActOnTheServiceOnlyForThisPlaylist() throws Exception {
        Audioplayer_1578901203_55fa116608 screen = screen();
        menu(screen, 13, 0);
        host.await(() -> player.isPlaying(), 5000);
        // One second of main-looper time moves the playing position on before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Offsets 17, 15 and 16 are expected to reset the position to 0, pause and stop.
        menu(screen, 17, 0);
        host.settle();
        assertEquals(0, player.getPosition());
        menu(screen, 15, 0);
        host.settle();
        assertTrue(player.isPaused());
        menu(screen, 16, 1);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, player.getState());

        menu(screen, 13, 0);
        host.await(() -> player.isPlaying(), 5000);
        Playlist.Builder other = new Playlist.Builder(app);
        other.id = "Other/playlist";
        // The service now holds another playlist id, so the screen's entries below must leave it
        // playing, with the position still past one second.
        player.setPlaylist(other.build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu(screen, 15, 0);
        menu(screen, 16, 0);
        menu(screen, 17, 0);
        host.settle();
        assertTrue(player.isPlaying());
        assertTrue(player.getPosition() >= 1000);
    }

    @Test
    public void savedItemsBeyondTheCacheSizeAreDroppedOldestFirstWithTheirFiles() throws Exception {
        // Downloaded one after the other, so REMOTE is the older saved item.
        cache.queueDownload(REMOTE);
        host.await(() -> cache.isDownloaded(REMOTE), 5000);
        cache.queueDownload(EXTRA);
        host.await(() -> cache.isDownloaded(EXTRA), 5000);
        File remote = new File(cache.getItemPath(REMOTE));
        // Sizes are in megabytes: each small file counts 1, and the default size is 1024.
        List<Intent> deleted = receive(AudioCacheService.BROADCAST_DELETED);
        // EXTRA at 1023 plus REMOTE at 1 totals 1024, equal to the limit, so nothing is dropped.
        cache.setItemSize(EXTRA, AudioCacheService.getDefaultCacheSize() - 1);
        host.settle();
        assertTrue(cache.isDownloaded(REMOTE));

        // At 1024 the total is 1025, one over the limit, so the oldest item, REMOTE, is deleted
        // with its file and removed from the map.
        cache.setItemSize(EXTRA, AudioCacheService.getDefaultCacheSize());
        host.await(() -> deleted.size() == 1, 5000);
        assertEquals(REMOTE, deleted.get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(remote.exists());
        assertFalse(cache.hasItem(REMOTE));
        assertTrue(cache.isDownloaded(EXTRA));
    }

    private Audioplayer_1578901203_55fa116608 screen() throws Exception {
        // setup takes the activity through create, start and resume; the playlist arrives later,
        // so the method waits up to ten seconds for six rows.
        controller = Robolectric.buildActivity(Audioplayer_1578901203_55fa116608.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 6), 10000);
        return controller.get();
    }

    /** Picks the cache menu entry Menu.FIRST + offset for the track at index. */
    private void menu(Audioplayer_1578901203_55fa116608 screen, int offset, int index) {
        // The track index goes in as the item id, and the group id picks the entry.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(Menu.FIRST + offset);
        screen.onContextItemSelected(item);
    }

    private void download(String uri) {
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, uri));
    }

    private void save(String filename) throws Exception {
        // Registered before the intent is sent; the method returns only after one save has been
        // broadcast.
        List<Intent> saved = receive(AudioCacheService.BROADCAST_SAVED);
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
        host.await(() -> saved.size() == 1, 5000);
    }

    private List<Intent> receive(String action) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // A filter matches only if it holds every category the intent carries, so adding the
        // default category lets broadcasts that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Makes a connected network of the type the active one, or none for -1. */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo((type < 0) ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }
}
