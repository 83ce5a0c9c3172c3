/*
 * Robolectric tests that drive the audio cache service against a local HTTP server serving a tone,
 * an HTML page, a 404 and a slow stream. Each test binds to the service to call its methods
 * directly and sends it action intents. It then plays the system's part: it starts whatever worker
 * service the cache queued (downloader, saver or loader) from a parcelled copy of the intent.
 * Finally it polls the main looper until the expected broadcast or status appears. Tests must keep
 * this order of send, run the started service, then wait, because nothing runs a queued service on
 * its own.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.meldetec.teloletpoharyanto.CacheItem.Status;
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
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The package prefix shared by every action, extra and broadcast name used below.
     */
    private static final String P = "com.meldetec.teloletpoharyanto.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Filled with a repeating pattern in startServer, so a truncated or shifted download fails
     * assertArrayEquals; for example index 37 gives 259, which wraps to the byte 3.
     */
    private static final byte[] SOUND = new byte[20000];

    private HttpServer server;
    private ExecutorService serverThreads;
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void startServer() throws IOException {
        // The array is static, but refilling it before each test is harmless because the values
        // are always the same.
        for (int i = 0; i < SOUND.length; i++) {
            SOUND[i] = (byte) (i * 7);
        }
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // Port 0 lets the system choose a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so the five-second slow stream cannot
        // hold up other requests.
        serverThreads = Executors.newCachedThreadPool();
        server.setExecutor(serverThreads);
        server.createContext("/tone.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, 200, "audio/mpeg", SOUND);
        });
        // A 200 answer whose body is HTML, to check that the cache refuses it by content type even
        // though the request succeeds.
        server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html>login</html>".getBytes()));
        server.createContext("/gone.mp3", exchange -> answer(exchange, 404, "text/plain", "not here".getBytes()));
        // a slow stream: a kilobyte every 20 ms for at most 5 s, until the client hangs up
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 tells HttpServer to send a chunked body of unknown length, so the
            // client reads it while it is still being written.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 250; i++) {
                    out.write(SOUND, 0, 1024);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts a handler still sleeping in the slow stream, which ends through
        // its InterruptedException catch.
        serverThreads.shutdownNow();
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A body with a known length is sent with that fixed length, so the client sees the end of
        // the body.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /* the cache service as the system creates it; bind() then reaches it as a bound screen would */
    private ServiceController<AudioCacheService> startCacheService() {
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns the service's binder; the instance is taken back out of serviceRef so the
        // tests can call its methods directly.
        ServiceBinder binder = (ServiceBinder) controller.get().onBind(new Intent(P + "AudioCache.action.START"));
        return (AudioCacheService) binder.serviceRef.get();
    }

    private void send(ServiceController<AudioCacheService> controller, String action, String extra, String value) {
        // An explicit intent naming the service class, with the action built from the short name,
        // for example "DOWNLOAD".
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        // Flags 0 and start id 1; the same controller keeps one service instance across every
        // send.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /* starts the service the cache service asked for, as the system would: its worker thread does the job */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // getNextStartedService removes the oldest queued intent, so each call handles one start
        // request in order, and it returns null when none is queued.
        return run(type, shadowApp.getNextStartedService());
    }

    private static <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        // Fails fast when the cache queued a different service than the test expects.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // across processes an intent travels as a parcel
        Parcel parcel = Parcel.obtain();
        // Writing the intent out and reading it back gives the new service only what survives a
        // parcel, as between processes.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // A fresh service instance is created for the delivered intent and given the command,
        // which hands the job to its worker thread.
        return Robolectric.buildService(type, delivered).create().startCommand(0, 1);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms, so roughly ten seconds; each round first runs work
        // posted to the main looper, where broadcasts and status changes may be waiting.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that never came true fails the test
        // here.
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // a copy: the services' worker threads may broadcast meanwhile
        for (Intent intent : shadowApp.getBroadcastIntents().toArray(new Intent[0])) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private void download(ServiceController<AudioCacheService> controller, String uri) throws InterruptedException {
        // Counting beforehand lets the wait see a new DOWNLOADED broadcast even when earlier
        // downloads in the same test already sent one.
        int done = broadcasts("AudioCache.broadcast.DOWNLOADED").size();
        send(controller, "DOWNLOAD", FROM_URI, uri);
        runStarted(FileDownloader.class);
        waitFor(() -> broadcasts("AudioCache.broadcast.DOWNLOADED").size() > done);
    }

    private void saveOrLoad(ServiceController<AudioCacheService> controller, String action, String fileName, String answer)
            throws InterruptedException {
        send(controller, action, FILENAME, fileName);
        // The action decides which worker the cache queues: the saver for SAVE_CACHE, the loader
        // otherwise.
        if (action.equals("SAVE_CACHE")) {
            runStarted(AudioCacheSaver.class);
        } else {
            runStarted(AudioCacheLoader.class);
        }
        // answer is the broadcast suffix to wait for, for example SAVED, LOADED or ERROR.
        waitFor(() -> !broadcasts("AudioCache.broadcast." + answer).isEmpty());
    }

    @Test
    public void downloadLandsInTheCacheOnceAndRefusesHtml() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        String uri = url("/tone.mp3");
        download(controller, uri);

        // The cached file must sit under the service's cache directory, and that directory under
        // external storage.
        String path = cache.getFilePath(uri);
        assertTrue(path.startsWith(cache.getCacheDirectory() + File.separator));
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(cache.getItem(uri).available);
        assertEquals(Status.DOWNLOADED, cache.getItem(uri).status);
        Intent downloaded = broadcasts("AudioCache.broadcast.DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        assertEquals(path, downloaded.getStringExtra(TO_PATH));

        // A second request for a URI that is already downloaded queues no downloader and answers
        // at once with ALREADY_IN_CACHE carrying the same path.
        send(controller, "DOWNLOAD", FROM_URI, uri);
        assertNull(shadowApp.getNextStartedService());
        assertEquals(path, broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(TO_PATH));

        String page = url("/page.mp3");
        // The HTML page comes back with status 200 but must end as ERROR, leaving no file behind
        // and the entry unavailable.
        send(controller, "DOWNLOAD", FROM_URI, page);
        runStarted(FileDownloader.class);
        waitFor(() -> cache.getItem(page).status == Status.ERROR);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(cache.getItem(page).available);
        // Exactly one ERROR broadcast: the earlier tone download sent none.
        assertEquals(1, broadcasts("AudioCache.broadcast.ERROR").size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        String uri = url("/slow.mp3");
        send(controller, "DOWNLOAD", FROM_URI, uri);
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        // Waiting for DOWNLOADING makes sure the downloader is in the middle of the stream before
        // it is cancelled.
        waitFor(() -> cache.getItem(uri).status == Status.DOWNLOADING);

        // cancelDownload queues a CANCEL intent for the downloader instead of stopping it
        // directly.
        cache.cancelDownload(uri);
        Intent cancel = shadowApp.getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel goes to the downloader instance that is running the job, with start id 2,
        // since a new instance would not see that download.
        downloader.get().onStartCommand(cancel, 0, 2);
        waitFor(() -> cache.getItem(uri).status == Status.CANCELLED);
        assertEquals(1, broadcasts("FileDownloader.broadcast.CANCELLED").size());
        // Neither the final file nor its ".part" companion may remain after a cancel.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        assertFalse(cache.getItem(uri).available);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        String uri = url("/tone.mp3");
        download(controller, uri);
        String path = cache.getFilePath(uri);

        // DELETE is handled by the cache itself; no worker service is queued, so the test only
        // waits for the broadcast.
        send(controller, "DELETE", FROM_URI, uri);
        waitFor(() -> !broadcasts("AudioCache.broadcast.DELETED").isEmpty());
        assertEquals(path, broadcasts("AudioCache.broadcast.DELETED").get(0).getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(uri).available);
        // After a delete the entry stays known but returns to READY, unlike a failed download,
        // which ends as ERROR.
        assertEquals(Status.READY, cache.getItem(uri).status);
    }

    @Test
    public void deleteFinishingAfterTheServiceStopsStillRemovesTheFile() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        String uri = url("/tone.mp3");
        download(controller, uri);
        String path = cache.getFilePath(uri);

        // The call reports true at once while the removal finishes later; destroying the service
        // right after must not stop the deletion or its DELETED broadcast.
        assertTrue(cache.deleteCachedFile(uri));
        cache.onDestroy();
        waitFor(() -> !broadcasts("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(new File(path).exists());
    }

    @Test
    public void savedCacheLoadsAgainAndSwitchSavesFirst() throws Exception {
        // The first service instance downloads and saves; it is destroyed before a second instance
        // loads the same file.
        ServiceController<AudioCacheService> first = startCacheService();
        String uri = url("/tone.mp3");
        download(first, uri);
        String path = bind(first).getFilePath(uri);
        saveOrLoad(first, "SAVE_CACHE", "Audio167054_cache.dat", "SAVED");
        first.destroy();

        // the next start of the service reads it back
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        saveOrLoad(controller, "LOAD_CACHE", "Audio167054_cache.dat", "LOADED");
        assertTrue(cache.getItem(uri).available);
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(Status.DOWNLOADED, cache.getItem(uri).status);

        // switching saves the loaded file, and only then loads the other one (new: empty)
        cache.setProgress(uri, 4200);
        cache.switchCache("Audio167059_cache.dat");
        // A switch queues only the saver for the current file; the loader must not be queued until
        // the save finishes, which peekNextStartedService checks without removing anything.
        Intent save = shadowApp.getNextStartedService();
        assertEquals("Audio167054_cache.dat", save.getStringExtra(FILENAME));
        assertNull(shadowApp.peekNextStartedService());
        // The saver runs with the exact intent the switch queued, then the loader appears in the
        // queue.
        run(AudioCacheSaver.class, save);
        waitFor(() -> shadowApp.peekNextStartedService() != null);
        runStarted(AudioCacheLoader.class);
        // Two LOADED broadcasts: the load earlier in this test and this switch; the file never
        // written before loads as an empty store.
        waitFor(() -> broadcasts("AudioCache.broadcast.LOADED").size() == 2);
        assertFalse(cache.containsItem(uri));

        // Switching back saves the now empty store and reloads the first file, which returns the
        // 4200 progress saved by the first switch.
        cache.switchCache("Audio167054_cache.dat");
        runStarted(AudioCacheSaver.class);
        waitFor(() -> shadowApp.peekNextStartedService() != null);
        runStarted(AudioCacheLoader.class);
        waitFor(() -> broadcasts("AudioCache.broadcast.LOADED").size() == 3);
        assertEquals(4200, cache.getItem(uri).progress);
        assertTrue(cache.getItem(uri).available);
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        String gone = url("/gone.mp3");
        send(controller, "DOWNLOAD", FROM_URI, gone);
        runStarted(FileDownloader.class);
        waitFor(() -> cache.getItem(gone).status == Status.ERROR);
        // The downloader's error broadcast carries a message that includes the HTTP status 404.
        assertTrue(broadcasts("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(cache.getFilePath(gone)).exists());
    }

    @Test
    public void statusChangesReachTheBoundListenerAlsoAfterALoad() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        List<Status> heard = new ArrayList<>();
        // The listener records each status the service reports, in the order reported.
        cache.setListener((uri, status) -> heard.add(status));
        String uri = url("/tone.mp3");
        download(controller, uri);
        // One download reports queued, downloading and downloaded, in that order.
        assertEquals(List.of(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED), heard);

        // After loading a cache file, a status change must still reach the listener set before the
        // load.
        saveOrLoad(controller, "LOAD_CACHE", "Audio167062_cache.dat", "LOADED");
        cache.setStatus(uri, Status.PLAYING);
        assertEquals(Status.PLAYING, heard.get(3));
        // The STATUS_CHANGE broadcast is only recorded once the main looper runs the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> changes = broadcasts("AudioCache.broadcast.STATUS_CHANGE");
        Intent last = changes.get(changes.size() - 1);
        assertEquals("PLAYING", last.getStringExtra(P + "extra.STATUS"));
        assertEquals(uri, last.getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void unreadableCacheFileKeepsTheStore() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        String uri = url("/tone.mp3");
        download(controller, uri);
        // Writes bytes that are not a saved cache under a cache file name in the app's private
        // files.
        try (FileOutputStream out = app.openFileOutput("Audio167063_cache.dat", 0)) {
            out.write("not a cache".getBytes());
        }
        // Loading unreadable data answers ERROR, sends no LOADED and leaves the entry downloaded
        // earlier in place.
        saveOrLoad(controller, "LOAD_CACHE", "Audio167063_cache.dat", "ERROR");
        assertTrue(broadcasts("AudioCache.broadcast.LOADED").isEmpty());
        assertTrue(cache.isCached(uri));
    }

    @Test
    public void deleteOfAVanishedFileResetsTheEntry() throws Exception {
        ServiceController<AudioCacheService> controller = startCacheService();
        AudioCacheService cache = bind(controller);
        String uri = url("/tone.mp3");
        download(controller, uri);
        // The cached file is removed behind the cache's back.
        assertTrue(new File(cache.getFilePath(uri)).delete());

        // The first delete still resets the entry even though the file is gone; a second call
        // returns false, and neither call sends DELETED.
        assertTrue(cache.deleteCachedFile(uri));
        assertFalse(cache.getItem(uri).available);
        assertEquals(Status.READY, cache.getItem(uri).status);
        assertFalse(cache.deleteCachedFile(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts("AudioCache.broadcast.DELETED").isEmpty());
    }
}
