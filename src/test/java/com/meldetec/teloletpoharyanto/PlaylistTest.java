/*
 * Checks, under Robolectric, the rules the playlist classes keep. Asset, url and stream tracks
 * report different source kinds. A podcast feed answering 404 makes the whole build return null,
 * and a truncated JSON file makes the loader throw an IOException and report failure. The current
 * index moves, wraps or stays according to the repeat mode, and a shuffle keeps the current track.
 * Every playlist here is built through expand, so each track gets one entry in every array the
 * expander takes.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/*
    The rules the playlist managers rest on: track types, failing feeds and files, and moving
    through a list by its repeat mode.
*/
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same file array is passed as the first two arrays, and the third is an all-null array of
     * equal length, so index i lines up across all four. The expander is returned unbuilt so each
     * test calls build itself.
     */
    private static Playlist.PlaylistExpander expand(String[] files, String[] types) {
        return new Playlist.PlaylistExpander("Audio167054/playlist_640020_417767_167054", "list")
                .expand(files, files, new String[files.length], types);
    }

    @Test
    public void trackTypesGiveTheirSourcesAndTheScreensNeedNoExpanding() throws Exception {
        // There is one track per type: the asset must report isAsset, the url must be cacheable
        // and show its URI, and the stream must be live and not cacheable.
        Playlist playlist = expand(new String[] { "a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live" },
                new String[] { "asset", "url", "stream" }).build();
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isCacheable());
        assertTrue(playlist.getItem(1).showUri());
        assertTrue(playlist.getItem(2).source.isLive());
        assertFalse(playlist.getItem(2).isCacheable());

        // Each code names a pair of array resources, Audio<code>_track_types and
        // Audio<code>_track_files, and none may need expanding; the code is the assertion message,
        // so a failure names its list.
        for (String code : new String[] { "167054", "167059", "167062", "167063", "167066", "167070", "167072", "167075", "167076", "167077" }) {
            int types = app.getResources().getIdentifier("Audio" + code + "_track_types", "array", app.getPackageName());
            int files = app.getResources().getIdentifier("Audio" + code + "_track_files", "array", app.getPackageName());
            assertFalse(code, Playlist.isExpandable(app, types, files));
        }
    }

    @Test
    public void aFeedThatCannotBeReadOrAFileThatIsNoPlaylistFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the feed URL is formed.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path answers 404, and -1 means no body is sent.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            // The asset track alone would be fine, but one unreadable feed makes the whole build
            // return null.
            assertNull(expand(new String[] { "a.wav", feed }, new String[] { "asset", "podcast" }).build());
        } finally {
            server.stop(0);
        }

        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON array is opened and never closed, so the file exists but cannot be parsed.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "broken.json");
            fail("a broken file loaded");
        } catch (FileNotFoundException e) {
            fail("a broken file is not a missing one");
        } catch (IOException e) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenAllTracksRepeatAndShuffleKeepsTheCurrentTrack() {
        Playlist playlist = expand(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "asset", "asset", "asset" }).build();
        // One manual advance on a freshly built list lands on the first track, index 0.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // At index 0 under the repeat mode that build gave, previous does not wrap.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS with three tracks, previous from 0 wraps to 2 and advance from 2 wraps
        // back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF at the last index, a manual advance stays on 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertTrue(playlist.isCurrentIndex(2));

        AudioItem current = playlist.getCurrentItem();
        // The same AudioItem object stays current, and the current index follows it to wherever
        // c.wav now sits.
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        assertEquals(playlist.getCurrentIndex(), playlist.indexOfUri("c.wav"));
    }
}
