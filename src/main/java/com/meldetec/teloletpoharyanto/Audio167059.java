/*
 * Drives a playlist screen for an audio player: it lists tracks in a RecyclerView, binds to
 * AudioService for playback and to AudioCacheService for downloads, and starts
 * Audio167059_PlaylistManager to load, expand and save the playlist. Control flows from buttons,
 * list taps and menus into service intents or direct service calls. Broadcasts from the services
 * and the manager flow back through receivers that update the title, seek bar, play and pause
 * buttons and list rows. The playlist field is the central shared state: it is replaced when the
 * manager reports a loaded or expanded list, synchronised with the service's own playlist, and
 * given the shuffle and repeat modes kept in shared preferences. Services are bound and receivers
 * registered in onStart and released in onStop, so most service calls first check audioService for
 * null. Setting a track as a system sound passes through a write-settings step and a storage
 * permission step before SetRingtoneService is started.
 */
package com.meldetec.teloletpoharyanto;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity for hosting an audio player.
 */
public class Audio167059
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Display and position data
    protected LinearLayoutManager layoutManager;
    /**
     * Shows the playlist rows. Its adapter is created on the first refreshTrackList call and
     * afterwards only given new playlists, so code that casts getAdapter() to PlaylistAdapter must
     * allow null until the first refresh has run.
     */
    protected RecyclerView trackList;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and it is passed
     * along with the app name whenever share text falls back to the app name.
     */
    int themeId = -1;
    /**
     * True while the track info dialog (id 2) should be visible. It is cleared by the dialog's OK
     * and cancel listeners, saved across recreation, and checked by onPrepareDialog before it
     * fills in any field.
     */
    boolean showingTrackInfo;
    // Data for track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Keep track info for restore
    int trackInfoScrollY;
    // Task for getting track info
    InfoTask infoTask;
    /**
     * Checked by isNewFailedUrl before a live-stream metadata query; a live URL equal to it skips
     * the query and shows the item's own info with an empty result. It is saved and restored under
     * the key LastBad7Html, and being volatile, a write on one thread is seen by a read on
     * another.
     */
    volatile String lastFailedUrl;
    /**
     * pendingRequestCode and pendingPosition carry a sound-setting request across the settings
     * screen, the rationale dialog and the permission callback. -1 in either means nothing is
     * pending, and each path clears both when it completes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Non-null only after cacheConnection has connected. The download, delete and cancel menu
     * paths call it directly when present and otherwise fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Last text handed to setTitleText. It is kept even when no title view exists, so it survives
     * recreation and lets the receivers tell whether the title already shows the no-track string.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Track info dialog view
    private View trackInfoView;
    /**
     * Replaced on every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Track whose info is being fetched. Showing dialog 3 reads it to choose a lookup path, and it
     * is parcelled into the saved state so a recreated activity restarts the lookup for the same
     * track.
     */
    AudioItem pendingTrackItem;
    // Reused for transient messages
    private Toast toast = null;
    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep
     * one from being registered twice, and onStop unregisters and nulls each of them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound turns true only in onServiceConnected; serviceStarting is set as soon as a bind
     * is issued so onStart does not bind again before the connection arrives. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    // Playlist support
    private Playlist playlist;
    /**
     * When true, the next service connection or track-list refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingAutoplay;
    // Whether the refresh action is shown
    private boolean needsRefresh;
    /**
     * Set from Playlist.isExpandable for the track type and file arrays. It chooses the saved-file
     * load in onCreate and onRestart, and makes onStop save the playlist through the manager.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    // Menu item displayed while refreshing data
    private MenuItem refreshMenuItem;
    /**
     * A deferred spinner request: true means onCreateOptionsMenu should show the spinner once the
     * refresh item exists. It is saved and restored across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressVisible;
    private AudioCacheStore playlistLoader;
    /**
     * Cancelled and dropped in onStop, so its background loop stops at its next cancellation
     * check.
     */
    private Audio167059.CacheStateTask cacheStateTask;
    /**
     * These flags gate the sound and share entries in the list context menu as well as their
     * handlers in onContextItemSelected; all of them start true and nothing shown here changes
     * them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Holds the toolbar swatch background unless that swatch was opaque white, and is painted
     * behind the player controls.
     */
    private int toolbarColor;
    /**
     * Starts as a translucent white with alpha 0xdf until applyThemeColors runs. Play, pause,
     * previous, next and the time and title texts are tinted with it, and so are active shuffle
     * and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    // Used to tint various player controls
    private int dimColor = 0xdfffffff;
    private boolean blinkOn = false;
    /**
     * Each run flips the elapsed-time text between visible and invisible, so repeated runs make it
     * flash. It is started while playback is paused and stopped, with the text forced visible,
     * when playback prepares, plays or stops; blinkOn holds the visibility the next run applies.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, the UI thread, so runnables posted from
     * metadata callbacks touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Runs once the audio service binds. The service's playlist is replaced only when it has none
     * or an empty one; when it holds the same playlist, the activity adopts the service's instance
     * so both see the same cursor and state; a different playlist is left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updateSeekBar needs audioService, so it runs after the assignment; before any bind
            // it would only disable the bar.
            updateSeekBar();
            if (audioService.getState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Only set playlist and autoplay when service doesn't have a
            // playlist or the service's playlist matches this activity's
            // playlist.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null ||
                        currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's instance means cursor moves made by either side
                        // are seen by both, and the adapter is pointed at that same instance so
                        // the rows reflect it.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Autoplay waits here when a refresh wanted it before the service was bound, and
                // it starts at index 0 whatever the cursor was.
                if (pendingAutoplay) {
                    playTrackAt(0);
                    pendingAutoplay = false;
                }
            }
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
        // it.
        @Override
        public final void onServiceDisconnected(
                ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Caches the cache service and has it switch to the cache file named for this activity; on
     * disconnect the loader reference is dropped along with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio167059_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Refreshes the bar and elapsed time once, then re-posts itself after 1000 ms while the
     * service reports playing, so the loop ends by itself on pause or stop. It also ends when
     * onStop nulls seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * Shared by all instances; isParentReachable asks it whether the material parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    private AudioService audioService;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // Opaque white 0xFFFFFFFF is treated as no usable background, so the controls keep their
        // background. The foreground colour still goes to applyThemeColors, where the same white
        // value means resolve the colours from the toolbar theme.
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    } // called when the user hits the Home button

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is ignored and canWriteSettings is checked
     * again: if granted and a request is pending, the flow moves on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            } else {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestSavePermission(pendingRequestCode, pendingPosition);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // user pressed the Back key

    /**
     * Dispatches player control clicks by view id. Play, pause and stop become intents to the
     * bound service's own actions and do nothing before it is bound. Previous and next go to the
     * service only while it plays this playlist; otherwise they move this playlist's cursor and
     * redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so pressing it
                    // switches the service away from any other playlist it held; the track index
                    // comes from this playlist's cursor, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", index);
                    intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }

            else if (id == R.id.prev) {
                // With a service playing some other playlist, prev and next leave it alone and
                // move only this list's highlighted track.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes using the stored value, not the playlist's
                // field, and shows a toast naming the new state.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step stores
                // the mode, updates the service and indicator, and shows a toast naming it.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    } // user clicked a View with an OnClickListener

    /**
     * The menu item's id carries the list position and its group id the command, as added in
     * onCreateContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. An id of -1
     * or an unknown group goes to the superclass; known groups return true even when a flag or a
     * missing playlist stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean status = false;
        int index = item.getItemId();
        if (index != -1) {
            status = true;
            switch (item.getGroupId()) {
                case 1: { // ringtone
                    if (ringtoneAllowed) {
                        // Writing a system sound needs the write-settings grant first; without it
                        // the user is sent through the settings screen and onActivityResult
                        // resumes with requestSavePermission using the same code and position.
                        if (canWriteSettings()) {
                            requestSavePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: { // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: { // share
                    Intent shareIntent = null;
                    // Share builds text from the chosen track rather than the one playing, and
                    // falls back to the app name inside listening_to when the built text is empty.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AppUtils.getAppName(
                                                    this,
                                                    themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.source.isLive();
                            // Dialog 3 is the progress dialog, and onPrepareDialog for it starts
                            // the lookup for pendingTrackItem, so the item must be set before
                            // showDialog is called.
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: { // cache file and play it
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            // Only cacheable, non-live tracks are downloaded. A bound cache
                            // service is called directly; otherwise a DOWNLOAD intent starts it,
                            // with AUTOPLAY true for group 11 and false for group 12.
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(cacheItem.uri, false, true);
                                    } else {
                                        Intent downloadIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", cacheItem.uri);
                                        downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 12: { // cache file
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.source.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(cacheItem.uri, false, false);
                                    } else {
                                        Intent downloadIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", cacheItem.uri);
                                        downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    // Cancelling needs a bound cache service; without one the item is left
                    // downloading and nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start playback at the chosen row through playTrackAt.
                case 14: { // play this track
                    playTrackAt(index);
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    break;
                }
                case 16: { // pause playback
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; startIndex is reset and autoplay turned off
                    // before the command intent is sent.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: { // stop playing
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: { // start from beginning
                    // Restart seeks to 0 when the row is the service's current track; in both
                    // branches the cached playback progress for that URI is reset to 0 when the
                    // cache service is bound, and rows are redrawn only if one of these happened.
                    if (audioService != null && playlist != null) {
                        boolean updateView = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            updateView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(index), 0);
                            updateView = true;
                        }
                        if (updateView) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete cached file
                    // Deletes through the bound cache service, or through a DELETE intent carrying
                    // the URI when the service is not bound.
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(cacheItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", cacheItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    status = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            status = super.onContextItemSelected(item);
        }
        return status;
    } // called when a context menu item has been selected

    /**
     * Inflates the controls, wires click listeners, sets up the list and restores saved state,
     * then decides how to get the playlist. A saved file is loaded through the manager when the
     * list must be expanded, a non-expandable list is built from resources at once, and when the
     * manager is already busy nothing is started because its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio167059_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // being renamed.
            viewStub.setInflatedId(-1);
            View inflatedControls = viewStub.inflate();
            if (inflatedControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleInd = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleInd != null) {
            shuffleInd.setOnClickListener(this);
        }
        ImageButton repeatInd = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatInd != null) {
            repeatInd.setOnClickListener(this);
        }

        // trackList is used without a null check from here on and in several handlers, so the
        // layout must contain R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean stopped = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restore that was showing or fetching track info counts as stopped, which makes the
            // saved-file load below pass a max age of 0 instead of a day.
            stopped = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoplay = false;
        if (!Audio167059_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio167059_track_types,
                    R.array.Audio167059_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                long maxAge = 0;
                if (!showingTrackInfo && !stopped) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager as the
                    // age limit for the saved playlist file.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built immediately from the four parallel resource
                // arrays with the stored shuffle and repeat modes, and shown without waiting for
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio167059/playlist_640020_417767_167059";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                            R.array.Audio167059_track_files,
                            R.array.Audio167059_track_titles,
                            R.array.Audio167059_track_descriptions,
                            R.array.Audio167059_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.className = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshTrackList();
            }
        } else {
            // The manager is already loading or expanding, so only flags are settled: a fresh
            // start computes the expandable flag, while a restore keeps the saved values. The
            // spinner is shown if expansion is running, and PLAYLIST_EXPANDED or an expansion
            // error hides it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio167059_track_types, R.array.Audio167059_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio167059_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupAds(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Opaque white tells applyThemeColors to take colours from the toolbar theme;
        // onToolbarSwatchReady may later supply real ones.
        applyThemeColors(0xFFFFFFFF);
    } // called when the activity is created (or recreated after a configuration change)

    /**
     * Builds dialogs by id: 2 is the track info view and 3 an indeterminate progress dialog shown
     * while metadata loads. Created dialogs are reused by the dialog system, so per-show content
     * is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept because onPrepareDialog and onSaveInstanceState look up
                // its child views after creation.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the dialog
                // so its next show is built fresh; if no task is running, the cancel changes
                // nothing.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    } // called when showing a dialog for the first time

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its own icon when allowed, and removed
        // from the inflated menu otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only when the refresh action is wanted, and a spinner
        // requested before the menu existed is shown now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // called to create an options menu

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running lookup and drops the pending item and service reference when the
        // activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    } // called when the activity is destroyed

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false retValue also passes the item to the superclass; the shuffle cases do this even
        // after applying the change.
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // With a loaded track, the service's now-playing text is used unless it equals the
                // no-track string, followed by the URI when the item allows showing it. Otherwise
                // the text comes from this playlist's current item; if both give nothing, the app
                // name fills listening_to.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int itemIndex = playlist.getCurrentIndex();
                        if (itemIndex != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            text = buildNowPlayingText(currentItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // Refresh first stores scroll position and cursor, then asks the manager to expand
                // the playlist anew from the resource arrays.
                savePlaybackState();
                loadPlaylistFromResources();
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retValue = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retValue = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    retValue = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    retValue = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    retValue = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                // This option always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                retValue = false;
                break;
            }
        }

        // See if we handled the event
        if (!retValue) {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    } // called when an options menu item has been clicked

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are saved on every pause so the list can reopen where
        // it was.
        savePlaybackState();
        retainingConfig = false;
    } // called when the activity is paused

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section, artist, album, year, stream status and description, is shown with
        // its heading and divider only when its text is non-empty and hidden entirely otherwise.
        // The title falls back to a no-title string.
        if (id == 2) { // track info
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View labelView = null;
                    TextView dataView = null;

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View line1 = trackInfoView.findViewById(R.id.artist_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (line1 != null) {
                            line1.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoArtist);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (line1 != null) {
                            line1.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    View line2 = trackInfoView.findViewById(R.id.album_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoAlbum);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    View line3 = trackInfoView.findViewById(R.id.year_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoYear);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoShoutcast);
                            dataView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    View line5 = trackInfoView.findViewById(R.id.description_line);
                    dataView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.VISIBLE);
                        }
                        if (dataView != null) {
                            dataView.setText(trackInfoDescription);
                            dataView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the description
                            // must be laid out before scrollTo can reach the saved offset; a newly
                            // fetched track uses offset 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.GONE);
                        }
                        if (dataView != null) {
                            dataView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) { // stream's metadata
            // Dialog 3 chooses a metadata source. Live streams are queried unless the URL last
            // failed; assets are read through a file descriptor; other files go through
            // StreamInfoTask. Every path ends in dialog 2, or removes the dialog with a toast.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // isNewFailedUrl is true for a non-null URL that differs from lastFailedUrl,
                    // and only then is the live stream queried. A null URL or the last failed one
                    // shows the item's own info with an empty result.
                    if (isNewFailedUrl(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        TrackLookupCallback listener = new TrackLookupCallback(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, PlaylistResult.empty());
                    }
                } else { // audio file
                    pendingTrackItem = audioItem;
                    TrackInfoLoadCallback listener = new TrackInfoLoadCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name: folder
                            // tracks and uri a.mp3 open tracks/a.mp3 inside the assets.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and TrackInfoFallbackRunnable is posted to the handler
                            // instead of running the task.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, TrackInfoErrorRunnable is posted instead of starting any
                // lookup.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    } // called when a dialog is about to be shown

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens; the repeat id starts at the off entry, so it is checked when no case
        // matches.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int modeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem modeItem = repeatModeSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    } // called to prepare for showing options menu

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Codes 1 to 3 are the sound types passed to requestPermissions, and the position comes
        // from pendingPosition stored by requestSavePermission. An empty result array or a denial
        // drops the request without a message.
        switch (requestCode) {
            case 1: { // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: { // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: { // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every request code, including codes passed on to the superclass.
        pendingRequestCode = -1;
        pendingPosition = -1;
    } // called when permission change completes

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to a stopped screen re-checks the manager's status for an expandable list:
        // EXPANDED re-runs expansion, SAVED reloads the file with a one-day age limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio167059_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000); // 1 day
            }
        }
    } // called when the activity is restarted

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // called to restore the activity

    @Override
    protected void onResume() {
        super.onResume();
    } // called when the activity is resumed

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingConfig marks a configuration-change teardown; onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // called to retain the activity during a UI config change

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves every field onCreate restores. The dialog's scroll offset is read from the live
        // view only while the dialog is showing; otherwise no offset is written and a restore
        // reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollViewView != null) {
                    trackInfoScrollY = scrollViewView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // called to save data during a UI config change

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the audio service with a START action intent and BIND_AUTO_CREATE, binds the cache
        // service, registers three receivers and refreshes the seek bar. Receivers live only until
        // onStop, so broadcasts sent while stopped are missed; updateSeekBar and the connection
        // callbacks catch up afterwards.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    } // called when the activity becomes visible to the user

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would race with this write.
        if (playlistExpandable && !Audio167059_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding resets serviceStarting too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // titleView and seekBar are nulled so they are looked up again next time; a null seekBar
        // also ends the progress loop at its next run.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    } // called when the activity is no longer visible to the user

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, plus the player state name and cursor when a playlist exists. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    prefEdit.putInt("listIndex", position);
                    if (playlist != null) {
                        prefEdit.putString(
                                Audio167059.PREF_PLAYER_STATE_KEY,
                                playlist.playerState.name());
                        prefEdit.putInt(
                                Audio167059.PREF_CURRENT_TRACK_KEY,
                                playlist.getCurrentIndex());
                    }
                    prefEdit.commit();
                }
            }
        }
    } // save the current playback state

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored. valueOf
     * throws IllegalArgumentException for a stored name that matches no constant. The playlist and
     * service fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences(Audio167059.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            Audio167059.PREF_PLAYLIST_MODE_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    } // get the current shuffle mode

    /**
     * Same pattern as loadShuffleMode with OFF as the default; an unknown stored name makes
     * valueOf throw rather than fall back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs =
                getSharedPreferences(Audio167059.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String repeatMode_name = prefs.getString(
                            Audio167059.PREF_REPEAT_MODE_KEY,
                            Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatMode_name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    } // get the current repeat mode

    /**
     * Creates the adapter on the first call or swaps the playlist into the existing one, scrolls
     * to the row saved by savePlaybackState, then consumes pendingAutoplay. Autoplay starts track
     * 0 when the service is stopped, or when it is paused on a different playlist; a service that
     * is playing is left alone.
     */
    private void refreshTrackList() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                                                this,
                                                this,
                                                this,
                                                playlist,
                                                R.layout.audio_list_row_audio167059);
                // The activity serves as context, item click listener and context menu listener
                // for the adapter.
                trackList.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int itemIndex = prefs.getInt(
                        "listIndex",
                        0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }
            if (pendingAutoplay && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrackAt(0);
                    }
                }
                pendingAutoplay = false;
            }
        }
    } // re-render the track list with data

    /**
     * Builds a default playlist with the key, stored modes and class name, hands it to the manager
     * as its current playlist, and starts EXPAND with the four resource array ids, the JSON file
     * name and a request to save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast.
     */
    private void loadPlaylistFromResources() {
        Intent expanderIntent = new Intent(
                "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio167059_PlaylistManager.class);

        // Load default configuration
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio167059/playlist_640020_417767_167059";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Playlist defaultPlaylist = expander.build();

        // Start/restart playlist expander
        Audio167059_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        expanderIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio167059_track_files);
        expanderIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio167059_track_titles);
        expanderIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio167059_track_descriptions);
        expanderIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio167059_track_types);
        expanderIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
                "Audio167059_playlist.json");
        expanderIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expanderIntent);
        showRefreshProgress();
    } // (re)try loading playlist, insisting on a fresh load

    /**
     * Asks the manager to load Audio167059_playlist.json, passing maxAge in milliseconds; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand from resources instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent managerIntent = new Intent(
                "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.action.LOAD",
                null,
                this,
                Audio167059_PlaylistManager.class);
        managerIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
                "Audio167059_playlist.json");
        managerIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(managerIntent);
    } // try to load from saved file

    /**
     * The manager takes the playlist through a static handoff, so setCurrentPlaylist has to run
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.action.SAVE",
                null,
                this,
                Audio167059_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167059_playlist.json");
        Audio167059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // save the playlist

    /**
     * Moves this playlist's cursor, hands the playlist to the service and starts playback at that
     * index. With no adapter item at the position, or no service, only the cursor moves. titleView
     * is nulled so updateSeekBar reloads the title; an unbound service is also bound with the same
     * intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    } // start playing a selected music track

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Adds entries whose id is the row position and whose group is the command read back by
        // onContextItemSelected. The ringtone entry also requires telephony, and an invalid
        // position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    } // show context menu for list item

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    } // handle track selection event

    /**
     * Looks the bar up on every call, since onStop nulls it. It is enabled only while the service
     * plays this playlist; then its max is the track duration, the times are formatted, and the
     * progress loop starts when playing. Without a loaded track the bar is enabled but reset to 0.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int d = audioService.getDuration();
                    if (d != -1) {
                        setTotalTimeText(TimeFormatter.format(d));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call, replacing the previous one rather than
                // adding to it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // b is the fromUser flag, so setProgress calls from the updater and
                        // receivers never seek; a user drag seeks only while this playlist is
                        // playing but always updates the elapsed-time text.
                        if (b && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    } // update SeekBar based on start state

    private void setCurrentTimeText(String duration) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(duration);
        }
    } // update TextView that shows current time

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * If the refresh item exists the spinner replaces its icon now; otherwise the request is held
     * in progressVisible for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    } // put up a spinner to indicate an action is being performed

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressVisible = false;
    } // take down spinner indicating an action is being performed

    /**
     * True only when the service's playlist is the same playlist as this activity's, as judged by
     * isSamePlaylist; the prev and next routing, seek bar and every service broadcast handler
     * depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null)
                    ? (playlist.isSamePlaylist(audioService.getPlaylist()))
                    : false;
    } // tell if the activity's playlist is playing

    /**
     * A null URL never counts as new, so a live item without a URI is not queried.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private boolean isCachedFileAvailable(String uri) {
        // Needs the bound cache service to map the URI to a local path, and checks that the file
        // at that path exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * One Toast is reused, so a new message replaces the visible text instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // show a quick transient message

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // dismissing with back calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and while this
        // playlist is the service's.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // update play and pause button visibility

    private void setTitleText(String title) {
        // statusText is stored even if no title view is found, so it can be restored and compared
        // later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    } // update TextView that shows track title

    /**
     * Applies the mode to this playlist and to the service's playlist, shuffling each for SHUFFLE,
     * then redraws the indicator, stores the mode and shows the label if one is given. The
     * service's list is reshuffled only when its order differs from this playlist's, so an adopted
     * shared instance is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String label) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null) ? (!svcPlaylist.hasSameOrder(playlist)) : true) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences(Audio167059.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(Audio167059.PREF_PLAYLIST_MODE_KEY, mode.name());
                prefsEdit.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    } // set the shuffle mode

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE tints the current image with the accent colour; SEQUENTIAL and any other
            // value reset the shuffle icon and use the dim colour.
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    } // update shuffle mode indicator

    private void setRepeatMode(Playlist.RepeatMode repeat, String label) {
        // The service takes the mode through setRepeatMode, while this playlist's field is set
        // directly; both happen before the indicator and stored preference are updated.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIndicator(repeat);
        SharedPreferences prefs =
                getSharedPreferences(Audio167059.PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(Audio167059.PREF_REPEAT_MODE_KEY, repeat.name());
                prefsEdit.commit();
            }
        }
        if (label != null && label.length() > 0) {
            showToast(label);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain icon and ends
            // with the accent tint; OFF and any other value use the plain icon with the dim
            // colour.
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    } // update repeat mode indicator

    /**
     * Formats the title, then artist, album and year in parentheses, skipping empty parts, then
     * the URI when the item allows it. Example: title Song, artist A, no album, year 2001 gives
     * Song (A, 2001). Without a title the URI alone is used, and the result is always wrapped in
     * listening_to, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveDate = (date != null && date.length() > 0);
                if (haveArtist || haveAlbum || haveDate) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveDate) {
                            text += ", " + date;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveDate) {
                            text += ", " + date;
                        }
                    } else if (haveDate) {
                        text += date;
                    }
                    text += ")";
                }
                if (item.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    } // build the text shared for a track

    /**
     * Clears the task and pending item right away, then shows the info dialog on the UI thread.
     * It serves the live-stream lookup (TrackLookupCallback) and a URL that last failed.
     */
    void showTrackInfo(final AudioItem audioItem, final PlaylistResult result) {
        // Clearing infoTask first means cancelling dialog 3 after this point finds no task, and
        // the posted runnable removes the dialog instead.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so its next show is
                    // built anew, and the scroll offset is reset so a new description opens at the
                    // top.
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    } // show the track info dialog once metadata is ready

    /**
     * With a result other than PlaylistResult.empty(), a non-empty description is placed under the
     * title after a blank line, and the stream status block lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Without one only the title is used.
     * Artist, album and year are always cleared, so dialog 2 hides those sections.
     */
    private void setTrackInfo(AudioItem item, PlaylistResult result) {
        if (result != null && result != PlaylistResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // fill in the track info dialog data

    /**
     * Hands a newly loaded playlist to the service while keeping the service's track position. If
     * the service holds a different playlist altogether it is left untouched. Otherwise the
     * service's cursor is reused while it still points at the service's current item, or that item
     * is searched in the new list by item and then by URI. A service without a playlist simply
     * receives the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // The receivers assign playlist before calling this, so the comparison is against
                // the new list; an equal service list skips the index search and only copies the
                // player state.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            playlistIndex = newPlaylist.indexOf(serviceItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index not found in the new list, -1, leaves its cursor where it was.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    } // hand a newly loaded playlist to the audio service

    /**
     * Opaque white means no colour was supplied: the accent then comes from the toolbar theme's
     * text colour, or keeps its previous value when the theme attribute does not resolve. dimColor
     * starts as the accent and is adjusted through ThemeUtils.colorOf when the theme resolves.
     * Shuffle and repeat get the dim tint here until their indicators are redrawn.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbar_theme));
            }
        } else {
            accentColor = textColor;
        }
        dimColor = accentColor;
        int toolbar_theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            dimColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, toolbar_theme), accentColor);
        }
        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    } // apply theme colors calculated from toolbar color to screen elements

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String soundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    } // get the name of a sound type

    /**
     * Records the request first so the dialog and permission callbacks can finish it later. With
     * storage permission already granted it sets the sound at once. Otherwise it shows the
     * rationale dialog, whose OK requests the permission with the stored code, or asks directly;
     * the answer arrives in onRequestPermissionsResult.
     */
    private void requestSavePermission(final int requestCode, final int position) {
        // Check if we have write permission
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permissionCheck =
                ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // We do not have permission. Should we show a message?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Yes. Ask the user in a non-modal way.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] permissions =
                                                {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                };
                                        ActivityCompat.requestPermissions(
                                                Audio167059.this,
                                                permissions,
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {
                String[] permissions =
                        {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        };
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm sound; any other code does
            // nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case 1: { // ringtone
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: { // notification sound
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: { // alarm sound
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    } // see if we have permission to write external storage

    /**
     * Shows an explanation first; OK opens the system screen that lets this package modify
     * settings, with request code 50 so onActivityResult can continue. Cancel, back or any other
     * button drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.meldetec.teloletpoharyanto"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    } // see if we have permission to write system settings

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // see if the device has telephony hardware

    private boolean canWriteSettings() {
        boolean status = true;
        // Before API 23 this returns true without asking; from 23 on Settings.System.canWrite
        // decides.
        if (Build.VERSION.SDK_INT >= 23) {
            status = Settings.System.canWrite(this);
        } else {
            status = true;
        }
        return status;
    } // see if the app is allowed to write to system settings

    /**
     * Refuses with a toast when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is asked for on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through the actions SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    if (track.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    } // set the ringtone, notification sound or alarm sound based on context menu command

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    } // receive notifications from ringtone setter service

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. STATE_CHANGED
     * updates title, buttons, seek bar and blinking for the new state and then redraws the rows;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matches = isPlayingPlaylist();
            if (matches) {
                if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
                    intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws when the STATE extra is missing or names no
                    // PlaybackState, so every STATE_CHANGED sender must include a valid name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing: {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // The title is blanked on stop unless it already shows the no-track
                            // string.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTitleText("");
                                }
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                // Blinking the elapsed time is how a paused track is marked on
                                // screen.
                                blinker.start();
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so the list follows the service's
                    // state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A real text arriving while the
                    // service is stopped is blanked unless the title already reads no-track, which
                    // keeps a stopped title empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    } // receive notifications from AudioService

    /**
     * Handles the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply stored modes, sync it to the service and redraw; LOADED also saves it and
     * refreshes the seek bar. NOT_LOADED falls back to expanding from resources, and an ERROR
     * carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playingPlaylist = true;
            String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: it stays true when the service has no
                // playlist or the same one, and is false with no service at all, which keeps the
                // setPlaylist call below from running without one.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingPlaylist = false;
                }
                Playlist managedPlaylist = null;
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                managedPlaylist = Audio167059_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The adopted list is written back through the manager right after it is
                    // shown.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes when the reloaded list is the one the service has paused
                    // on.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylistFromResources();
            } else if ("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playingPlaylist = false;
                }
                Playlist expandedPlaylist = null;
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                expandedPlaylist = Audio167059_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            } else if ("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws if STATUS holds a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    } // receive notifications from PlaylistManager


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs off the UI thread across all tracks. It clears availability of removable entries unless
     * keep-cache is on and the file exists, queues auto-downloads, and marks only the service's
     * current track as playing, streaming or paused. It stops at the next item once cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute reach all state
         * through it.
         */
        Audio167059 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any cache entry changes, and is returned as a Boolean so
            // onPostExecute knows whether to redraw.
            boolean changedAnyCacheItems = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCache = CachePrefs.keepCache();
                boolean autoDownloadFiles = CachePrefs.autoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used in place
                    // of its current item for the matches() check.
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.matches(serviceItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked available stays so only when keep-cache is on
                                // and its file still exists; otherwise it is marked unavailable.
                                if (cacheItem.available) {
                                    if (!(keepCache && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changedAnyCacheItems = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued cacheable non-live entries are downloaded now when
                                // auto-download is on; PLAYING or STREAMING marks on anything but
                                // the service's current track are reset to STOPPED.
                                if (autoDownloadFiles && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLive()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!samePlaylist || !sameTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changedAnyCacheItems = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service sets nothing
                            // here.
                            if (samePlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()){
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changedAnyCacheItems = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changedAnyCacheItems = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changedAnyCacheItems = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only availability is checked, and no playback
                    // statuses change.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.available) {
                                    if (!(keepCache && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setAvailable(uri, false);
                                        changedAnyCacheItems = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changedAnyCacheItems);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean changes = ((Boolean)result).booleanValue();
            if (!isCancelled() && changes) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Named preferences holding the shuffle and repeat modes; the list position, player state and
     * current track written by savePlaybackState go to the activity's own getPreferences file
     * instead.
     */
    private static final String PREFS_NAME = "com.meldetec.teloletpoharyanto.AudioActivity";
    private static final String PREF_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE_KEY = "playerState";
    private static final String PREF_CURRENT_TRACK_KEY = "currentTrack";

}
