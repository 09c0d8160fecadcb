/*
 * Drives the audio cache end to end against a local HTTP server that serves fixed byte arrays
 * under four paths. Each test starts AudioCacheService, binds to it to get the live instance, and
 * then sends it DOWNLOAD or DELETE intents or calls its methods directly. For each fetch the
 * service asks Android to start another service, and the test takes that request from the
 * application's Robolectric shadow and starts it itself, either through
 * Broadcasts.startNextService or through a controller it already holds. A DOWNLOAD intent must
 * therefore come before startNextService, which otherwise fails with "no service started". Results
 * are read from the service's status, cache and path queries and from the broadcasts recorded by
 * Broadcasts, which runs the main looper while the copy goes on on other threads.
 */
package com.belrazo.mp3dangdut.koplo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Downloads into the cache and deletes from it, through AudioCacheService and FileDownloader,
 * against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The two songs differ in content and length, so the byte comparisons show that each URL
     * landed in its own file.
     */
    private static final byte[] SONG_A = "first song bytes".getBytes(StandardCharsets.UTF_8);
    private static final byte[] SONG_B = "second song, other bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String base;
    private Application application;
    private Broadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound,
        // so no fixed port can clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> answer(exchange, "audio/mpeg", SONG_A, 1));
        server.createContext("/b.mp3", exchange -> answer(exchange, "audio/mpeg", SONG_B, 1));
        // /page sends song A's bytes but labels them text/html, so only the content type can make
        // that download fail.
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", SONG_A, 1));
        // 200 blocks, one each 50 ms: ten seconds at most.
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", new byte[1024], 200));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        application = RuntimeEnvironment.getApplication();
        // The receiver is registered before the service starts, so every broadcast of these five
        // actions during a test is recorded.
        broadcasts = new Broadcasts("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DOWNLOADING",
                "com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DOWNLOADED",
                "com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ALREADY_IN_CACHE",
                "com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DELETED",
                "com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ERROR");
        final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.belrazo.mp3dangdut.koplo.AudioCache.action.START")).create().startCommand(0, 1);
        // The binder hands back the running service object, and the tests call its methods
        // directly on the test thread.
        service = ((ServiceBinder) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once instead of waiting for open exchanges such as a
        // slow download.
        server.stop(0);
    }

    @Test
    public void downloadFetchesEachUrlIntoTheCacheFolder() throws Exception {
        // The first download starts the downloader, and the second URL goes to that same
        // controller, so both fetches run through one downloader instance.
        final ServiceController<?> downloader = download(base + "/a.mp3");
        download(base + "/b.mp3", downloader);

        Broadcasts.awaitTrue(() -> service.isCached(base + "/a.mp3") && service.isCached(base + "/b.mp3"));
        final Intent downloaded = broadcasts.latest("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DOWNLOADED");
        assertEquals(base + "/b.mp3", downloaded.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI"));
        // AUTOPLAY is true here because start() puts it on every request.
        assertTrue(downloaded.getBooleanExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", false));
        for (String url : new String[] {base + "/a.mp3", base + "/b.mp3"}) {
            assertEquals(DownloadStatus.DOWNLOADED, service.getStatus(url));
            assertTrue(service.isCached(url));
            // The parent check shows that each file lies directly in the cache folder.
            assertEquals(service.getCacheDirPath(), new File(service.getFilePath(url)).getParent());
        }
        assertArrayEquals(SONG_A, Files.readAllBytes(new File(service.getFilePath(base + "/a.mp3")).toPath()));
        assertArrayEquals(SONG_B, Files.readAllBytes(new File(service.getFilePath(base + "/b.mp3")).toPath()));
        assertEquals(base + "/b.mp3", broadcasts.latest("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DOWNLOADING")
                .getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI"));
    }

    @Test
    public void downloadOfACachedUrlServesTheCachedFile() throws Exception {
        final String url = base + "/a.mp3";
        download(url);
        Broadcasts.awaitTrue(() -> service.isCached(url));
        final String path = service.getFilePath(url);

        // This is a second DOWNLOAD for a URL that is already cached.
        start("DOWNLOAD", url);

        final Intent cached = broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(path, cached.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH"));
        assertEquals(DownloadStatus.READY, service.getStatus(url));
        // Null means the cache hit started no downloader, because the earlier request was already
        // taken by startNextService inside download().
        assertNull(shadowOf(application).getNextStartedService());

        // OVERWRITE fetches it again, into a new file.
        service.download(url, true, false);
        Broadcasts.startNextService();
        Broadcasts.awaitTrue(() -> service.getStatus(url) == DownloadStatus.DOWNLOADED);
        // The path differs from the first one, so the overwrite wrote a new file instead of
        // reusing the old one.
        assertNotEquals(path, service.getFilePath(url));
    }

    @Test
    public void aWebPageInPlaceOfAudioIsAnError() throws Exception {
        final String url = base + "/page";
        download(url);

        final Intent error = broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ERROR");
        assertEquals(url, error.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILE"));
        assertTrue(error.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(DownloadStatus.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        // No partial file is left at the path the service would have used for this URL.
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void anEmptyUriIsRefused() {
        // An empty URI sent by intent and a null URI passed to the method are both refused: no
        // downloader is started and download returns false.
        start("DOWNLOAD", "");
        assertNull(shadowOf(application).getNextStartedService());
        assertFalse(service.download(null, false, false));
    }

    @Test
    public void cancelDownloadStopsTheCopyAndLeavesNoFile() throws Exception {
        final String url = base + "/slow.mp3";
        final ServiceController<?> downloader = download(url);
        // The test waits for DOWNLOADING so that the cancel reaches a copy in progress, and
        // /slow.mp3 takes about ten seconds, which leaves time for it.
        Broadcasts.awaitTrue(() -> service.getStatus(url) == DownloadStatus.DOWNLOADING);

        service.cancelDownload(url);
        final Intent cancel = shadowOf(application).getNextStartedService();
        // cancelDownload only asks for a service start, and the test delivers that intent to the
        // running downloader with startId 2, as Android would deliver it to a service that is
        // already running.
        downloader.withIntent(cancel).startCommand(0, 2);

        Broadcasts.awaitTrue(() -> service.getStatus(url) == DownloadStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertNull(broadcasts.latest("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    @Config(shadows = Offline.class)
    public void deleteRemovesTheCachedFileWithNoNetwork() throws Exception {
        final String url = base + "/a.mp3";
        download(url);
        Broadcasts.awaitTrue(() -> service.isCached(url));
        final File file = new File(service.getFilePath(url));

        // The file was fetched while the network was up, and only then is the network switched
        // off, so the DELETE has to work offline.
        Offline.offline = true;
        start("DELETE", url);

        final Intent deleted = broadcasts.await("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(DownloadStatus.READY, service.getStatus(url));
    }

    /**
     * NetworkUtils with the network gone once a test says so.
     */
    @Implements(NetworkUtils.class)
    public static class Offline {
        /**
         * The field is static because the shadowed method is static, and its default of false
         * keeps the network available until a test sets it.
         */
        static boolean offline;

        @Implementation
        protected static boolean isAvailable() {
            return !offline;
        }
    }

    /**
     * onStartCommand is called on the bound instance and not through a controller, and every
     * request sent here carries AUTOPLAY true and startId 2.
     */
    private void start(final String action, final String url) {
        service.onStartCommand(new Intent("com.belrazo.mp3dangdut.koplo.AudioCache.action." + action)
                .putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", url)
                .putExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", true), 0, 2);
    }

    /**
     * A DOWNLOAD intent to the service, and the downloader that it starts.
     */
    private ServiceController<?> download(final String url) throws Exception {
        start("DOWNLOAD", url);
        return Broadcasts.startNextService();
    }

    private void download(final String url, final ServiceController<?> downloader) {
        start("DOWNLOAD", url);
        // This reuses a running downloader and gives it the next requested intent with startId 3,
        // so the URL joins that instance's work.
        downloader.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 3);
    }

    private static void answer(final HttpExchange exchange, final String contentType, final byte[] block,
            final int blocks) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // With the JDK HTTP server a length of 0 means chunked transfer of unknown length, so
        // /slow.mp3 streams block by block while single-block answers send an exact
        // Content-Length.
        exchange.sendResponseHeaders(200, blocks == 1 ? block.length : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < blocks; i++) {
                out.write(block);
                // Each block is flushed so that the client receives data while the server is still
                // writing, which is what keeps a slow download in DOWNLOADING.
                out.flush();
                if (blocks > 1) {
                    // The pause is 50 ms between blocks, so 200 blocks take about 10 seconds for
                    // 204800 bytes.
                    Thread.sleep(50);
                }
            }
        } catch (InterruptedException | IOException e) {
            // The client went away: a cancelled download.
        }
    }
}
