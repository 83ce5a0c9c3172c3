/*
 * Runs the background tasks that fetch track details and checks what reaches the screen callbacks.
 * MetadataTask reads a stream server's status page, while AssetMetadataTask and StreamInfoTask
 * read tags through MediaMetadataRetriever. Calls records each callback in order and fails if one
 * arrives off the main looper. run starts a task, waits up to 20 seconds for it, then idles the
 * main looper so queued callbacks are delivered before assertions read them. Pages come from local
 * HttpServers, and tag values and read errors are registered on Robolectric's
 * ShadowMediaMetadataRetriever.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The asset folder shared with RingtoneTest, which copies telolet_1.wav out of it.
     */
    static final String FOLDER = "Audio167054/playlist_640020_417767_167054";

    /* what a screen's callbacks get, in order, each checked to arrive on the UI thread */
    static class Calls implements TrackLookup.TrackCallback, TrackInfoListener {
        /**
         * Calls keeps every callback name plus the last result and info; onError is only recorded,
         * as "error", the URL and the code.
         */
        final List<String> calls = new ArrayList<>();
        PlaylistResult result;
        TrackInfo info;

        private void add(String call) {
            // A callback that runs on another thread fails this assertion inside the callback.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            calls.add(call);
        }

        @Override public void onResult(PlaylistResult result) { add("result"); this.result = result; }
        @Override public void onError(String url, int code) { add("error " + url + " " + code); }
        @Override public void onTrackInfo(TrackInfo info) { add("info"); this.info = info; }
    }

    /**
     * SafeVarargs is allowed here because the method is static, and it silences the generic
     * varargs warning at each call.
     */
    @SafeVarargs
    private static <P> void run(InfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        // Waiting with a timeout makes a stuck task fail the test instead of hanging it; the
        // callbacks posted to the main thread are still queued until the idle below.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Serves one fixed UTF-8 page at path on a free loopback port; the caller must stop the
     * server.
     */
    private static HttpServer serve(String path, String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static Calls lookUp(String url) throws Exception {
        Calls calls = new Calls();
        run(new MetadataTask(calls), url);
        return calls;
    }

    @Test
    public void metadataTaskReadsTheStreamsStatusPage() throws Exception {
        // Only /7.html is served although the stream URL ends in /;stream.mp3, so a result proves
        // the task fetched /7.html on the same host and port.
        HttpServer server = serve("/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,45,100,30,128,Telolet, Basuri</body></html>");
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            Calls calls = lookUp(stream);
            assertEquals(List.of("result"), calls.calls);
            PlaylistResult r = calls.result;
            // The first six numbers fill listeners, online, peak, maximum, unique and bitrate in
            // that order; everything after them, commas included, becomes the description
            // "Telolet, Basuri".
            assertEquals("Telolet, Basuri", r.getDescription());
            assertEquals(List.of(12, 1, 45, 100, 30, 128), List.of(r.currentListeners, r.online,
                    r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void badPageGivesMinusThreeAndUnreachableServerMinusOne() throws Exception {
        String stream;
        // The root context answers every path with a page that has no status line.
        HttpServer server = serve("/", "<html><body>SHOUTcast Administrator</body></html>");
        try {
            stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Calls calls = lookUp(stream);
            // The error callback (-3) comes before the result, and the result is the shared empty
            // PlaylistResult itself.
            assertEquals(List.of("error " + stream + " -3", "result"), calls.calls);
            assertSame(PlaylistResult.empty(), calls.result);
            // six numbers but a word where the bitrate belongs is no status line either
            server.createContext("/7.html", exchange -> {
                byte[] body = "<body>1,1,2,3,4,high,x</body>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            // Only the first call is checked here; it must be the -3 error for the same URL.
            assertEquals("error " + stream + " -3", lookUp(stream).calls.get(0));
        } finally {
            server.stop(0);
        }
        // The server is stopped, so the same URL is now unreachable and gives -1 before the empty
        // result.
        Calls calls = lookUp(stream);
        assertEquals(List.of("error " + stream + " -1", "result"), calls.calls);
        assertSame(PlaylistResult.empty(), calls.result);
    }

    @Test
    public void assetAndUrlTagsArriveAsTrackInfo() throws Exception {
        // The retriever finds registered tags by data source, so the DataSource is built from the
        // same descriptor, start offset and length that the task receives.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/telolet_1.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Po Haryanto");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Telolet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        Calls calls = new Calls();
        run(new AssetMetadataTask(calls), asset);
        assertEquals(List.of("Po Haryanto", "Telolet", "2016"), List.of(calls.info.artist, calls.info.album, calls.info.year));

        // The shadow answers by the URL string, so nothing has to listen on this port.
        String url = "http://127.0.0.1:9/tone.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Om Telolet Om");
        calls = new Calls();
        run(new StreamInfoTask(calls), url);
        assertEquals("Om Telolet Om", calls.info.title);
        // Only the title was registered, so the artist comes back null.
        assertNull(calls.info.artist);
    }

    @Test
    public void noTagsOrUnreadableSoundGiveNull() throws Exception {
        Calls calls = new Calls();
        // No tags are registered for this descriptor, yet the info callback still fires once, with
        // null.
        run(new AssetMetadataTask(calls), RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/telolet_1.wav"));
        assertEquals(List.of("info"), calls.calls);
        assertNull(calls.info);

        String url = "http://127.0.0.1:9/broken.mp3";
        // The registered exception stands for an unreadable sound, and the task still reports
        // exactly one info call, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("not a sound"));
        calls = new Calls();
        run(new StreamInfoTask(calls), url);
        assertEquals(List.of("info"), calls.calls);
        assertNull(calls.info);
    }
}
