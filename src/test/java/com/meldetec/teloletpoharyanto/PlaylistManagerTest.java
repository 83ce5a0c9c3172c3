/*
 * Parameterized Robolectric tests, run once per screen code. Each run finds the class
 * Audio<code>_PlaylistManager by reflection and reaches its static playlist getter and setter the
 * same way. A receiver registered before each test collects the manager's broadcasts. Because the
 * manager's work runs on its own worker thread, await drains the main looper and polls that list
 * until the wanted broadcast appears. The podcast tests start a local HttpServer and swap the
 * service's base context so that its string arrays come from the test; stop destroys the service
 * and stops the server after each test.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/*
    The ten playlist managers, driven as their screens drive them: a seed playlist stored through
    the manager's static setter, then LOAD / EXPAND / SAVE / CANCEL intents; results arrive as the
    manager's broadcasts.
*/
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix of every action and broadcast name built below.
     */
    private static final String P = "com.meldetec.teloletpoharyanto.";
    /**
     * Prefix of the extras that every manager reads and sends, such as STATUS, FILENAME and the
     * resource ids.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * Each code gives one run named Audio<code>; the code selects the manager class, its broadcast
     * and action names, its resource arrays, its asset folder and its save file.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String code : new String[] { "167054", "167059", "167062", "167063", "167066", "167070", "167072", "167075", "167076", "167077" }) {
            screens.add(new Object[] { code });
        }
        return screens;
    }

    private final String code;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts not yet consumed; await removes each one it returns, so a later await for the
     * same action sees the next one.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<? extends IntentService> controller;
    private HttpServer server;
    /**
     * Start id passed to startCommand; send increments it first, so the first command gets id 1
     * and each later one a new id.
     */
    private int startId;

    public PlaylistManagerTest(String code) {
        this.code = code;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(P + "Audio" + code + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Resolves the manager class from the code; Class.forName throws ClassNotFoundException if no
     * such class exists.
     */
    private Class<? extends IntentService> manager() throws Exception {
        return Class.forName(P + "Audio" + code + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /* the manager's static getter or setter of its playlist (077 calls it the loaded playlist) */
    private Method accessor(String verb) throws Exception {
        // Takes the first declared method with either name and makes it accessible, so a
        // non-public accessor still works; if neither name exists, the test fails with an
        // AssertionError.
        for (Method m : manager().getDeclaredMethods()) {
            if (m.getName().equals(verb + "CurrentPlaylist") || m.getName().equals(verb + "LoadedPlaylist")) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no " + verb + "ter");
    }

    private Playlist current() throws Exception {
        // Invoked with a null receiver because the accessor is static.
        return (Playlist) accessor("get").invoke(null);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        accessor("set").invoke(null, playlist);
    }

    private String folder() {
        return "Audio" + code + "/playlist_640020_417767_" + code;
    }

    private String file() {
        return "Audio" + code + "_playlist.json";
    }

    /**
     * Looks up the screen's array by name; getIdentifier returns 0 when no such array exists.
     */
    private int array(String suffix) {
        return app.getResources().getIdentifier("Audio" + code + "_" + suffix, "array", app.getPackageName());
    }

    /* the seed a screen stores before EXPAND */
    private Playlist seed() {
        // Only the key is set and no arrays are given; the tracks come later from EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = folder();
        return expander.build();
    }

    private Intent intent(String action) throws Exception {
        return new Intent(P + "Audio" + code + ".PlaylistManager.action." + action, null, app, manager());
    }

    /**
     * The four ids name the arrays the manager reads. SAVE_AFTER_EXPANDING makes a successful
     * expand also write FILENAME, which is why tests await PLAYLIST_SAVED after PLAYLIST_EXPANDED.
     */
    private Intent expandIntent(int files, int titles, int descriptions, int types) throws Exception {
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", files)
                .putExtra(EXTRA + "TITLES_RES_ID", titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
                .putExtra(EXTRA + "FILENAME", file())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent screenExpandIntent() throws Exception {
        return expandIntent(array("track_files"), array("track_titles"), array("track_descriptions"), array("track_types"));
    }

    /* startService: the manager queues the intent for its worker thread (CANCEL acts at once) */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /* the next broadcast of this kind, delivered on the main looper */
    private Intent await(String broadcast) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps (about ten seconds), draining the main looper
        // on each pass so broadcasts sent from the worker thread get delivered. It returns right
        // after remove, so iteration over the changed list never continues.
        String action = P + "Audio" + code + ".PlaylistManager.broadcast." + broadcast;
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + ", got " + received);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /**
     * The playlist must have exactly as many items as uris, with each item's uri equal to the uri
     * at the same position.
     */
    private void assertTracks(String[] uris, Playlist playlist) {
        assertEquals(uris.length, playlist.size());
        for (int i = 0; i < uris.length; i++) {
            assertEquals(uris[i], playlist.getItem(i).uri);
        }
    }

    /* the screen's asset tracks, in the order of its arrays */
    private void assertScreenTracks(Playlist playlist) {
        Resources res = app.getResources();
        assertTracks(screenFiles(), playlist);
        for (int i = 0; i < playlist.size(); i++) {
            assertEquals(res.getStringArray(array("track_titles"))[i], playlist.getItem(i).title);
            assertEquals(res.getStringArray(array("track_descriptions"))[i], playlist.getItem(i).description);
            assertTrue(playlist.getItem(i).isAsset());
        }
    }

    private String[] screenFiles() {
        return app.getResources().getStringArray(array("track_files"));
    }

    /**
     * Reads the saved JSON from the app's files directory and returns each entry's uri from its
     * items array, in order.
     */
    private String[] savedUris() throws Exception {
        File saved = app.getFileStreamPath(file());
        JSONArray items = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
        String[] uris = new String[items.length()];
        for (int i = 0; i < uris.length; i++) {
            uris[i] = items.getJSONObject(i).getString("uri");
        }
        return uris;
    }

    /* a podcast feed on 127.0.0.1; its handler waits for release before it answers */
    private String serveFeed(final CountDownLatch requested, final CountDownLatch release) throws Exception {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/feed.xml", exchange -> {
            // Counting down first tells the test that the manager's request has arrived, while the
            // response is still held back.
            requested.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The middle item has no enclosure, so this feed yields two episodes; Episode 2 also
            // has no description.
            byte[] body = ("<rss version=\"2.0\"><channel><title>Telolet cast</title>"
                    + "<item><title>Episode 1</title><description>First</description>"
                    + "<enclosure url=\"" + base + "/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "<item><title>News only</title></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"" + base + "/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return base;
    }

    /* the manager reads its arrays through getResources(); a feed address of the test's server
       is known only at run time, so arrays 1..4 (files, titles, descriptions, types) come from here */
    private void useArrays(final String[]... arrays) {
        // Reads controller, so callers run this only after createManager.
        IntentService service = controller.get();
        final Resources real = service.getResources();
        // Only getStringArray is overridden; everything else comes from the service's real
        // resources.
        final Resources withFeed = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // The id is a 1-based index; for example, id 2 returns the titles array, and ids
                // outside 1 to 4 fall outside the array.
                return arrays[id - 1];
            }
        };
        // Replacing the mBase field makes the service's getResources return withFeed, while other
        // context calls still go to the original base context.
        ReflectionHelpers.setField(service, "mBase", new ContextWrapper(service.getBaseContext()) {
            @Override
            public Resources getResources() {
                return withFeed;
            }
        });
    }

    private void createManager() throws Exception {
        // Built with a null intent and only created; commands arrive later through send.
        controller = Robolectric.buildService(manager(), null).create();
    }

    @Test
    public void expandBuildsTheScreenTracksAndSavesThem() throws Exception {
        createManager();
        setCurrent(seed());
        send(screenExpandIntent());

        assertEquals(folder(), await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        assertScreenTracks(expanded);
        // The expanded playlist keeps the screen's folder, and openFd must find the first track
        // under it with a length over 44 bytes.
        assertEquals(folder(), expanded.folder);
        assertTrue(app.getAssets().openFd(expanded.folder + "/" + expanded.getItem(0).uri).getLength() > 44);

        await("PLAYLIST_SAVED");
        // The saved file lists the screen's files in array order.
        assertTrue(Arrays.equals(screenFiles(), savedUris()));
    }

    @Test
    public void loadGivesFreshSavedTracksAndTellsMissingAndStale() throws Exception {
        createManager();
        setCurrent(seed());
        send(screenExpandIntent());
        await("PLAYLIST_SAVED");
        // Clearing the static playlist shows that LOAD itself puts the loaded playlist back.
        setCurrent(null);

        // A maximum age of one day (86400000 ms) accepts the file that was just saved.
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        await("PLAYLIST_LOADED");
        assertScreenTracks(current());
        assertEquals(folder(), current().id);
        assertEquals(folder(), current().folder);

        // A file name that was never saved gives status NOT_FOUND.
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));

        // Sleeping 20 ms makes the saved file older than the 10 ms limit given next, so it is
        // reported STALE.
        Thread.sleep(20);
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAFileName() throws Exception {
        createManager();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = folder();
        Playlist playlist = expander.fromResources(app, array("track_files"), array("track_titles"), array("track_descriptions"), array("track_types")).build();
        // Shuffling before the save shows that SAVE writes the playlist in its current order,
        // which is checked against uriAt for the first two positions.
        playlist.shuffle();
        setCurrent(playlist);

        send(intent("SAVE").putExtra(EXTRA + "FILENAME", file()));
        assertEquals(file(), await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(playlist.uriAt(0), savedUris()[0]);
        assertEquals(playlist.uriAt(1), savedUris()[1]);

        // Without FILENAME, the save fails with status ERROR_SAVING.
        send(intent("SAVE"));
        assertEquals("ERROR_SAVING", status(await("ERROR")));
    }

    @Test
    public void cancelDuringAnExpansionEndsItCancelled() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        String base = serveFeed(requested, release);
        createManager();
        // Arrays 1 to 4 hold a single podcast entry pointing at the held-back feed.
        useArrays(new String[] { base + "/feed.xml" }, new String[] { "Cast" }, new String[] { "" }, new String[] { "podcast" });
        Playlist seed = seed();
        setCurrent(seed);

        send(expandIntent(1, 2, 3, 4));
        // Waiting until the feed is requested puts CANCEL in the middle of the expansion;
        // releasing the response afterwards lets the worker finish and see the cancellation.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        send(intent("CANCEL"));
        release.countDown();

        assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
        // The seed object stays the current playlist, and no playlist file is written.
        assertSame(seed, current());
        assertFalse(app.getFileStreamPath(file()).exists());
    }

    @Test
    public void podcastEntryBecomesTheFeedEnclosures() throws Exception {
        // A latch already at zero lets the feed answer at once.
        CountDownLatch release = new CountDownLatch(0);
        String base = serveFeed(new CountDownLatch(1), release);
        createManager();
        useArrays(new String[] { "telolet_1.wav", base + "/feed.xml" }, new String[] { "Horn", "Cast" },
                new String[] { "A horn", "" }, new String[] { "asset", "podcast" });
        setCurrent(seed());

        send(expandIntent(1, 2, 3, 4));
        await("PLAYLIST_EXPANDED");
        Playlist expanded = current();
        // The asset entry stays first, and the podcast entry is replaced in place by the feed's
        // two enclosures; the item without one is skipped.
        assertTracks(new String[] { "telolet_1.wav", base + "/ep1.mp3", base + "/ep2.mp3" }, expanded);
        assertEquals("Episode 1", expanded.getItem(1).title);
        assertEquals("First", expanded.getItem(1).description);
        assertTrue(expanded.getItem(2).isCacheable());
        assertFalse(expanded.getItem(2).source.isLive());
        // Episode 2 has no description in the feed, so its description is null.
        assertNull(expanded.getItem(2).description);

        await("PLAYLIST_SAVED");
        // Loading the saved file back checks that the cacheable flag and titles survive the JSON
        // round trip.
        send(intent("LOAD").putExtra(EXTRA + "FILENAME", file()));
        await("PLAYLIST_LOADED");
        assertTrue(current().getItem(2).isCacheable());
        assertEquals("Episode 1", current().getItem(1).title);
    }
}
