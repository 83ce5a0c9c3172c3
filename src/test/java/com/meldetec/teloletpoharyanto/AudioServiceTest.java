/*
 * Robolectric tests for AudioService that drive it as a screen would. Setup registers a receiver
 * for the service's broadcasts, starts and binds the service, and gives it a playlist built from
 * the Audio167054 resource arrays. Each test sends action intents through send, which runs the
 * command and drains the main looper, then checks the recorded state broadcasts and the service's
 * getters. ShadowMediaPlayer gives every source the length TRACK_MILLIS, so finishTrack can end a
 * track by moving the looper clock past that length. The broadcasts list is the shared state that
 * states and last read in arrival order.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix of every action, broadcast and extra name the service uses; the tests build
     * all such strings by appending to it.
     */
    private static final String P = "com.meldetec.teloletpoharyanto.";
    /**
     * Length in milliseconds the media player shadow reports for every source; getDuration is
     * expected to return it, and finishTrack waits just past it.
     */
    private static final int TRACK_MILLIS = 300;

    /**
     * Every broadcast the receiver catches, in arrival order; a test may clear it to look only at
     * what follows.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsTheScreenDoes() {
        // Every data source gets the same length and a preparation delay of 0, so prepare
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // The filter matches the five broadcast actions the service sends; the default category is
        // added so intents that carry it still match.
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The start intent carries player type 0, the same extra that send adds when it names a
        // track.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service instance is reached through the binder's serviceRef, as a bound screen
        // reaches it.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();

        // Four parallel resource arrays under the Audio167054 key build the playlist; playback
        // starts at index 0 with auto play turned off, so nothing plays until a play action
        // arrives.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio167054/playlist_640020_417767_167054";
        playlist = expander.fromResources(app, R.array.Audio167054_track_files, R.array.Audio167054_track_titles,
                R.array.Audio167054_track_descriptions, R.array.Audio167054_track_types).build();
        service.setPlaylist(playlist);
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    /**
     * The action is delivered as a start command, then the main looper runs until idle, so the
     * broadcasts it triggers are recorded before the caller asserts. A negative trackIndex leaves
     * out both the track index and the player type extras, as for pause, stop, next and previous.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in order; for example, play then
     * pause gives Preparing, Playing, Paused.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast with the given action suffix, or null if none arrived;
     * found is overwritten on each match, so the later match wins.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /* lets the current track play to its end */
    private void finishTrack() {
        // Moves the looper clock 50 ms past the track length, so a 300 ms track reaches its end
        // and the service's completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 50));
    }

    @Test
    public void playStartsTheRequestedTrack() {
        // Track 1 is requested, so the checks also show that the index extra wins over startIndex
        // 0.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(playlist.getItem(1).title, last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals(service.getNowPlayingText(), playlist.getItem(1).title);
    }

    @Test
    public void pausePlayAgainAndStop() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Sending the current index again resumes the paused track.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        send(service.getStopAction(), -1);
        // the paused track goes on: no second Preparing
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(service.isStopped());
        // A stopped service reports position -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // repeat off: the list ends after the last track
        send(service.getPlayAction(), playlist.size() - 1);
        finishTrack();
        assertTrue(service.isStopped());

        // all tracks: the last track is followed by the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), playlist.size() - 1);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // one track: the track plays again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Clearing first leaves only the broadcasts from the repeat, which prepares the same track
        // again.
        broadcasts.clear();
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
    }

    @Test
    public void shuffleKeepsTheRowsAndPlaysEveryTrackOnceFromTheTappedRow() {
        String[] titles = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio167054_track_titles);
        // Shuffle changes the play order but not the rows: index 2 still names titles[2], and item
        // 1 still has titles[1] at the end.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), 2);
        assertEquals(titles[2], service.getNowPlayingText());

        // Three plays are collected, so the set can equal all titles only if each track played
        // once; the next completion must then stop playback.
        Set<String> played = new HashSet<String>(List.of(service.getNowPlayingText()));
        send(service.getNextAction(), -1);
        played.add(service.getNowPlayingText());
        finishTrack();
        played.add(service.getNowPlayingText());
        assertEquals(Set.of(titles), played);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(titles[1], playlist.getItem(1).title);
    }

    @Test
    public void seekToBroadcastsThePosition() {
        send(service.getPlayAction(), 0);
        // seekTo is called directly, not by intent, so the looper is drained by hand before the
        // POSITION_CHANGED broadcast is read; -1 is the default if the extra is absent.
        service.seekTo(120);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(120, service.getPosition());
    }

    @Test
    public void missingAssetIsReportedAndTheServiceStaysUsable() {
        // Pointing item 0 at a file the assets lack makes preparation fail; the service must
        // report this through ERROR, stop, drop the track, and still play track 1 afterwards.
        playlist.getItem(0).uri = "missing.wav";
        send(service.getPlayAction(), 0);
        assertNotNull(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
    }
}
