/*
 * Drives AudioCacheService under Robolectric through its intents and direct calls. It checks what
 * reaches other components: the services it starts, the broadcasts it sends and the files it
 * leaves in app storage. The saver and loader jobs the service queues are run from the test,
 * through Broadcasts.startNextService or buildService, so each test decides when a save or load
 * finishes. fill puts two items in a cache: A at DOWNLOADED with progress 40 and flagged, and B at
 * ERROR.
 */
package com.belrazo.mp3dangdut.koplo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio cache service's own jobs: start, save and load of its cache, the switch between cache
 * files, status changes and the save on destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Used only as keys; no request is made to these URLs.
     */
    private static final String A = "http://music.example/a.mp3";
    private static final String B = "http://music.example/b.mp3";

    private Application application;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The last action is the saver's own SAVED, which the destroy test waits for after running
        // the saver directly.
        broadcasts = new Broadcasts("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.SAVED",
                "com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.LOADED",
                "com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ERROR",
                "com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.STATUS_CHANGE",
                "com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.SAVED");
    }

    @Test
    public void startBringsTheServiceUpWithItsReceivers() {
        final int before = shadowOf(application).getRegisteredReceivers().size();
        start("START", null);
        // START adds three receivers and starts no other service on its own.
        assertEquals(before + 3, shadowOf(application).getRegisteredReceivers().size());
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void loadCacheReadsWhatSaveCacheWrote() throws Exception {
        final AudioCacheService first = start("START", null).get();
        fill(first);
        // Without a FILENAME extra, the save goes to the default file that the next assertion
        // names.
        first.onStartCommand(new Intent("com.belrazo.mp3dangdut.koplo.AudioCache.action.SAVE_CACHE"), 0, 2);
        Broadcasts.startNextService();
        assertEquals("com.belrazo.mp3dangdut.koplo_cache.dat",
                broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.SAVED")
                        .getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME"));

        final AudioCacheService second = start("LOAD_CACHE", null).get();
        // Nothing is loaded until the loader runs, so A is absent here.
        assertFalse(second.containsItem(A));
        Broadcasts.startNextService();
        broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.LOADED");
        assertEquals("/music/a", second.getFilePath(A));
        assertEquals(DownloadStatus.DOWNLOADED, second.getStatus(A));
        assertTrue(second.isCached(A));
        assertEquals(40, second.getItem(A).progress);
        assertEquals("/music/b", second.getItemPath(B));
        assertEquals(DownloadStatus.ERROR, second.getStatus(B));
        assertFalse(second.isCached(B));

        // The loaded map tells of its status changes too.
        second.setItemStatus(B, DownloadStatus.READY);
        // The loaded map still reports to the service: moving B from ERROR to READY yields a
        // STATUS_CHANGE naming B.
        assertEquals(B, broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.STATUS_CHANGE")
                .getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILE"));
    }

    @Test
    public void loadCacheOfAMissingFileIsAnError() throws Exception {
        final AudioCacheService service = start("LOAD_CACHE", "missing.dat").get();
        Broadcasts.startNextService();
        // A failed load gives an ERROR with an empty FILE extra, no LOADED and an empty
        // pendingSaveFile.
        assertEquals("", broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ERROR")
                .getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILE"));
        assertNull(broadcasts.latest("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.LOADED"));
        assertEquals("", service.pendingSaveFile);
    }

    @Test
    public void queueLoadSavesTheCurrentFileThenLoadsTheOther() throws Exception {
        final AudioCacheService writer = start("START", null).get();
        // B's path goes into b.dat before fill overwrites it, so finding it after the switch
        // proves that b.dat was loaded.
        writer.setItemPath(B, "/music/only-in-b");
        save(writer, "b.dat");
        fill(writer);
        save(writer, "a.dat");
        final AudioCacheService service = bind(start("LOAD_CACHE", "a.dat"));
        Broadcasts.startNextService();
        broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.LOADED");
        // This change lives only in memory until queueLoad saves a.dat.
        service.setItemStatus(A, DownloadStatus.QUEUED);

        service.queueLoad("b.dat");

        // queueLoad first starts a save of the current file. The load of b.dat runs only after
        // that save's SAVED.
        final Intent saveFirst = shadowOf(application).getNextStartedService();
        assertEquals("a.dat", saveFirst.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME"));
        broadcasts.clear();
        // Earlier broadcasts are cleared just before, so the await below sees this save's SAVED.
        Robolectric.buildService(AudioCacheSaver.class, saveFirst).create().startCommand(0, 1);
        broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.SAVED");
        Broadcasts.startNextService();
        assertEquals("b.dat", broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.LOADED")
                .getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME"));
        assertEquals("/music/only-in-b", service.getFilePath(B));
        // A is absent because the content of b.dat replaced the map rather than being merged into
        // it.
        assertFalse(service.containsItem(A));
        // The QUEUED status set after loading reached a.dat, so the save wrote the live map.
        assertTrue(read("a.dat").contains(A + "\t/music/a\tQUEUED\t40\ttrue"));
    }

    @Test
    public void statusChangesReachTheBroadcastAndTheListener() {
        final AudioCacheService service = bind(start("START", null));
        final List<String> heard = new ArrayList<>();
        service.setListener((url, status) -> heard.add(url + " " + status));

        service.setItemStatus(A, DownloadStatus.QUEUED);
        // A repeated status is silent, so three calls give two notices.
        service.setItemStatus(A, DownloadStatus.QUEUED);
        service.setItemProgressStatus(A, 50, DownloadStatus.DOWNLOADING);

        assertEquals(List.of(A + " QUEUED", A + " DOWNLOADING"), heard);
        final Intent change = broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.STATUS_CHANGE");
        // The broadcast carries the status as its name string.
        assertEquals("DOWNLOADING", change.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.STATUS"));
        assertEquals(A, change.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILE"));
    }

    @Test
    public void destroySavesTheCacheBackToTheFileItWasLoadedFrom() throws Exception {
        final AudioCacheService writer = start("START", null).get();
        fill(writer);
        save(writer, "mine.dat");
        final ServiceController<AudioCacheService> controller = start("LOAD_CACHE", "mine.dat");
        Broadcasts.startNextService();
        broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.LOADED");
        controller.get().setItemPath(B, "/music/b2");

        // Destroying the service queues a save to mine.dat, the file it was loaded from, and the
        // test then runs that save.
        controller.destroy();

        final Intent save = shadowOf(application).getNextStartedService();
        assertEquals("mine.dat", save.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME"));
        broadcasts.clear();
        Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1);
        broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.SAVED");
        // The path changed after loading reaches the file, so the save on destroy wrote the live
        // map.
        assertTrue(read("mine.dat").contains(B + "\t/music/b2\t"));
    }

    private void save(final AudioCacheService service, final String file) throws Exception {
        broadcasts.clear();
        // startId 2 follows the 1 used when the service was started.
        service.onStartCommand(new Intent("com.belrazo.mp3dangdut.koplo.AudioCache.action.SAVE_CACHE")
                .putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", file), 0, 2);
        Broadcasts.startNextService();
        broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.SAVED");
    }

    private String read(final String file) throws Exception {
        // getFileStreamPath resolves the same private file that openFileOutput wrote.
        return new String(Files.readAllBytes(application.getFileStreamPath(file).toPath()), StandardCharsets.UTF_8);
    }

    private static void fill(final AudioCacheService service) {
        service.setItemPath(A, "/music/a");
        // Sets progress 40 and DOWNLOADED in one call, the values the load test expects back.
        service.setItemProgressStatus(A, 40, DownloadStatus.DOWNLOADED);
        service.setItemFlag(A, true);
        service.setItemPath(B, "/music/b");
        service.setItemStatus(B, DownloadStatus.ERROR);
    }

    private static ServiceController<AudioCacheService> start(final String action, final String file) {
        final Intent intent = new Intent("com.belrazo.mp3dangdut.koplo.AudioCache.action." + action);
        if (file != null) {
            intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", file);
        }
        // Each call builds a new service instance, creates it and delivers this intent as start
        // command 1.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
    }

    private static AudioCacheService bind(final ServiceController<AudioCacheService> controller) {
        // Unwraps the ServiceBinder to reach the same service object the controller holds.
        return ((ServiceBinder) controller.get().onBind(new Intent())).getService();
    }
}
