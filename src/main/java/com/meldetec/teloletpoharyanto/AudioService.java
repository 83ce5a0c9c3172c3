/*
 * Owns one MediaPlayer from onCreate to onDestroy and drives it from the playlist a bound screen
 * has set. play resets the player, broadcasts TRACK_CHANGED and the title, and prepares
 * asynchronously; onPrepared then starts playback. Every state change is copied into the playlist
 * and broadcast with the player type, and all broadcasts go only to this app's package.
 * onCompletion picks what comes next by the repeat mode, and any error stops the player and
 * broadcasts a message.
 */
package com.meldetec.teloletpoharyanto;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/*
    Plays the playlist that a screen hands to it, one track after the other. Screens bind to it
    (START) to reach it directly and start it with the play, pause, stop, previous and next
    actions; it tells them what happens through broadcasts. Asset tracks are read from the
    playlist's folder, other tracks are played from their URL.
*/

public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing covers the gap between prepareAsync and onPrepared; hasTrack treats it as no
     * track, so position and duration read -1 during it.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /* intents */
    private static final String PACKAGE = "com.meldetec.teloletpoharyanto";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREV = PACKAGE + ".audio.action.PREV";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";

    /* broadcasts */
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    /* the track a play request without a valid track index starts at */
    int startIndex = 0;

    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Taken from each start command that carries EXTRA_PLAYER_TYPE and kept otherwise; every
     * STATE_CHANGED broadcast repeats it.
     */
    private int playerType = 0;
    // the modes used while no playlist is set
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The service itself handles prepare, completion and error, so playback only starts,
        // advances and recovers through these three listeners.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // The type is read before the action runs, so the state broadcast that the action
            // causes already carries the new value.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                // Without EXTRA_TRACK_INDEX the request starts at startIndex; play also swaps an
                // invalid index for startIndex.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            }
        }
        // With START_NOT_STICKY the service is not recreated to replay a command after its process
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the native player; calls on it after this are not valid.
        player.release();
        super.onDestroy();
    }

    /* the playlist */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /* true starts the playlist at startIndex at once */
    public void setAutoPlay(boolean autoPlay) {
        // The playlist must be set first; before setPlaylist this does nothing.
        if (autoPlay && playlist != null) {
            play(startIndex);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // When a playlist is set, its own mode overrides the service's field.
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The field is kept as well, so the mode still applies when no playlist is set; a newly
        // set playlist keeps its own mode.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /* the player */
    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /* a live stream is playing or about to */
    public boolean isStreaming() {
        // Preparing counts, so a stream that is still buffering already reports true.
        return currentItem != null && currentItem.source.isLive() && (isPlaying() || state == PlaybackState.Preparing);
    }

    /* a track is loaded in the player, so its position and duration are known */
    public boolean hasTrack() {
        return currentItem != null && (isPlaying() || isPaused());
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /* the title of the track, "" when there is none */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // The uri is shown when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /* milliseconds, -1 when no track is loaded */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    /* the actions that start this service */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /* playback */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // startIndex itself is not checked; if getItem then returns null, the call ends below
        // without changing anything.
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        // a paused track goes on where it stopped
        if (isPaused() && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            // Resuming skips the reset and the TRACK_CHANGED broadcast, so only STATE_CHANGED is
            // sent.
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Index and item are set before the broadcasts, so a receiver asking for the current item
        // already sees the new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A player that already holds a data source must be reset before setDataSource can be
        // called again.
        player.reset();
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset is opened at folder/uri, or at the bare uri when the playlist has no
                // folder; for example folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closing right after setDataSource is allowed, because the player no longer needs
                // the descriptor once that call returns.
                descriptor.close();
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.uri + ": " + e.getMessage());
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (!isStopped()) {
            // This also runs while Preparing, since only Stopped is skipped.
            player.reset();
            currentItem = null;
            setState(PlaybackState.Stopped);
        }
    }

    private void previous() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            // Playlist.previous moves the playlist's own index, and play starts that track from
            // the beginning unless it is the paused current one.
            play(playlist.getCurrentIndex());
        }
    }

    /* past the last track of the play order only when all tracks repeat */
    private void next() {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // On the last track of the order, next stops under OFF or ONE_TRACK and advances only
        // under ALL_TRACKS.
        if (playlist.isLastTrack() && getRepeatMode() != Playlist.RepeatMode.ALL_TRACKS) {
            stop();
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
    }

    private void fail(String message) {
        player.reset();
        // Clearing the item makes hasTrack and getNowPlayingText report no track after an error.
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /* the playlist's rows show the state too */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Restricting the package keeps other apps from receiving these playback broadcasts.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /* MediaPlayer callbacks */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /* the next track by the repeat mode: the same one again, the next one, or none after the last */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist.RepeatMode repeat = getRepeatMode();
        if (repeat == Playlist.RepeatMode.ONE_TRACK) {
            // The state is Playing here, not Paused, so play resets and prepares the same track
            // again from its start.
            play(playlist.getCurrentIndex());
        } else if (playlist.isLastTrack() && repeat == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before fail clears currentItem; read afterwards, the message would
        // begin with an empty string.
        fail(getNowPlayingText() + ": error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
