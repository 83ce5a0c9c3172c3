package com.meldetec.teloletpoharyanto;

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
import android.graphics.Color;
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
import android.support.v7.app.AlertDialog;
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

public class Audio167070 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener

{
    /**
     * Holds -1 until onCreate fills it from AppUtils.getThemeId; it is later passed to
     * AppUtils.getAppName to build the fallback share text when no track label is available.
     */
    int sourceId = -1;
    /**
     * Carries a ringtone type code (1 ringtone, 2 notification, 3 alarm, matching the context menu
     * groups) and a playlist index across the write-settings screen and the storage permission
     * prompt; -1 means nothing is pending, and every path that completes or abandons the request
     * resets both to -1.
     */
    private int pendingRequest = -1, pendingItemIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //region Cached data
    private Toast toast = null;
    /**
     * Both start with the same value and are replaced by applyThemeColors; activeColor tints the
     * transport buttons, time texts and enabled mode indicators, while inactiveColor tints the
     * shuffle and repeat indicators in their off state.
     */
    private int activeColor = Color.WHITE & 0xdfffffff, inactiveColor = Color.WHITE & 0xdfffffff;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding is set as soon as bindService is issued so a second onStart does not bind
     * again while the first connection is still pending, and only onStop clears it.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it when null, and onStop unregisters and nulls it, so repeated start/stop
     * cycles never register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gate which context menu entries are offered and whether the share item is pinned to the
     * toolbar; they are also rechecked in onContextItemSelected before acting.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareActionEnabled = true;

    /**
     * Flipped on each run of blinkController's runnable, so successive runs alternate the current
     * time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread; the track info callbacks use it to touch dialogs from that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    // Progress dialog
    AudioItem pendingTrackItem;

    // Track info dialog
    View trackInfoView;
    /**
     * Scroll offset of the track info text; saved only while the dialog is showing, restored in
     * onCreate with 0 as default, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2; a null or empty value hides that section's heading, separator line
     * and text view together.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription, trackInfoShoutcast;

    /**
     * The running metadata task, cancelled in onDestroy or when the user cancels progress dialog
     * 3, and cleared by showTrackInfo once results are shown.
     */
    InfoTask currentTask;

    /**
     * Compared by isNewHtml against a live item's uri to decide whether a metadata lookup is
     * started; volatile makes a write on any thread visible to the UI thread, and it is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; set by showTrackInfo and cleared by
     * the dialog's OK button or cancel, and saved so onCreate can pass a max age of 0 when
     * reloading the playlist.
     */
    boolean showingTrackInfo;
    //endregion

    //region Stored data
    private TextView trackTitleView;
    /**
     * Looked up lazily in onCreate and updatePlayPauseButtons; updatePlayPauseButtons keeps
     * exactly one of the play and pause buttons visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitleText, stored even when the view is missing so
     * onSaveInstanceState can keep it; AudioServiceReceiver compares it with the no_track string
     * to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Swatch color from onToolbarSwatchReady, applied as the music controls' background.
     */
    private int toolbarColor;

    /**
     * Looked up again on every refreshSeekBar; onStop nulls it, which stops seekUpdater from
     * rescheduling itself since that runnable does nothing while the field is null.
     */
    private SeekBar seekBar;

    /**
     * Lazy caches for the elapsed and total time labels, filled by setCurrentTimeText and
     * setTotalTimeText on first use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Whether the resource arrays must go through the playlist manager; it picks the onCreate
     * path, and only expandable playlists are reloaded in onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * it; onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set true when the activity hands out a non-configuration instance and reset to false in the
     * following onPause.
     */
    private boolean retainingInstance;
    /**
     * The list of tracks; playTrack and the refresh paths reach the PlaylistAdapter through
     * getAdapter, so the adapter must be a PlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Action bar refresh item
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays it, and it is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu; set from playlistExpandable on a
     * fresh start and restored from saved state otherwise.
     */
    private boolean needRefreshAction;
    //endregion

    private static boolean logEnabled = true;

    /**
     * One instance shared by every Audio167070, used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The playlist shown in the list; replaced by the service's instance when both hold the same
     * playlist, and by each playlist the manager reports as loaded or expanded.
     */
    private Playlist playlist;

    /**
     * audioCacheService is set when cacheConnection connects and cacheBound tracks that binding;
     * with the service bound, cache actions call it directly, otherwise they fall back to starting
     * it with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheStore cacheStore;
    private CacheSyncTask cacheSyncTask;

    /**
     * Reference taken from the binder; onServiceDisconnected and onStop leave it in place, and
     * only onDestroy clears it, so code checking it for null can still reach the service after
     * unbinding.
     */
    private AudioService audioService;
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef refers to an AudioService,
            // otherwise these casts throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Redraws the seek bar, times and buttons now that the service can report position and
            // duration.
            refreshSeekBar();

            // Matches the Paused branch of AudioServiceReceiver, so a track that was paused while
            // the activity was away shows a blinking time again.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Sync playlist with service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this activity's playlist with start index 0 and auto
                // play off, so handing it over does not itself request playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Transfer playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts the first track once the service is reachable, then the
                // flag is cleared so later reconnections do not restart playback.
                if (needsPlaylistRefresh) {
                    playTrack(0);

                    needsPlaylistRefresh = false;
                }
            }

            // Indicators follow the stored preferences rather than the service, since
            // getShuffleMode and getRepeatMode read shared preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference, so
            // isPlayingCurrentPlaylist may still report true after an unexpected disconnect.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same ServiceBinder contract as playlistConnection; the cache service is switched to
            // this activity's own cache file on each connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("Audio167070_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheStore is dropped with the binding.
            cacheBound = false;
            cacheStore = null;
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Called by AndromoActivity to inflate this activity's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting the title needs the toolbar that AndromoActivity sets up in super.onCreate, so
        // the order matters.
        setToolbarTitle(R.string.Audio167070_activity_title);

        // The music controls are inflated into the stub here; with NO_ID the inflated root keeps
        // the id declared in its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six controls route their clicks to onClick; any control absent from the layout is
        // skipped rather than failing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // relayout of the list when rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate resolves the theme id; the -1 check keeps a value set earlier.
        if (sourceId == -1) {
            sourceId = AppUtils.getThemeId(this);
        }

        boolean loadPage = false;

        // Restores the dialog, title and refresh state that onSaveInstanceState stored under the
        // same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // loadPage marks that a track info lookup or dialog belongs to this instance; it
            // forces a fresh playlist load below with a max age of 0.
            loadPage = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts back the title text directly so it shows before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every creation; only the service connection and refreshPlaylistView read it,
        // and each clears it after use.
        needsPlaylistRefresh = false;

        // When the manager is already loading or expanding, no new request is sent; the result
        // reaches PlaylistManagerReceiver once onStart registers it, and only the spinner is
        // restored here for an expansion.
        if (Audio167070_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag and the refresh action are computed; after
                // recreation both come from saved state instead.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio167070_track_types, R.array.Audio167070_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio167070_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Not busy: an expandable playlist is loaded from its saved JSON file through the
            // manager, otherwise it is built here and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio167070_track_types, R.array.Audio167070_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Trace: a fresh launch with no dialog passes 86400000 ms, so a saved playlist up
                // to 24 hours old is accepted; when a track info dialog or lookup belonged to the
                // old instance the max age is 0.
                loadPlaylist(!showingTrackInfo && !loadPage ? 86400000L : 0);
            } else {
                // Non-expandable path: builds the playlist synchronously from the files, titles,
                // descriptions and types arrays with the stored shuffle and repeat modes, then
                // binds it to the list.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio167070/playlist_640020_417767_167070";

                builder = builder.fromResources(this,
                                              R.array.Audio167070_track_files,
                                              R.array.Audio167070_track_titles,
                                              R.array.Audio167070_track_descriptions,
                                              R.array.Audio167070_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Records which activity class owns the playlist.
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are set up in the layout's ad container.
        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Track display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getDefaultDisplay can return null, so the rotation is only read when a display exists;
        // otherwise displayRotation stays -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a pressed color.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-reads the player type each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService with its START action and player type 0; BIND_AUTO_CREATE creates
        // the service if needed, and playlistConnection completes the hookup asynchronously.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound each time no binding is active; cacheConnection switches it
        // to this activity's cache file once connected.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for state, now-playing text, position, track and error broadcasts from
        // AudioService; unregistered again in onStop.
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

        // Registers for SetRingtoneService's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Registers for the playlist manager's loaded, not loaded, saved, expanded and error
        // broadcasts, which drive the playlist replacement in PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a restart audioService still holds the reference from the previous binding, so the
        // seek bar can be drawn before the new connection callback arrives.
        refreshSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed; EXPANDED status expands again and SAVED status
        // reloads the saved file with a 24 hour (86400000 ms) max age, any other status leaves the
        // playlist as it is.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio167070_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is only written when a lookup is in flight, so a null read in onCreate
        // means there was none.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog's scroll view only while the dialog is up;
        // otherwise nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // A spinner requested before the menu existed survives recreation and is replayed in
        // onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag is raised before delegating so it is already set for the rest of this configuration
        // change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position and the playlist's player state and current index every time
        // the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding it, which
        // would start a second write of the same file.
        if (playlistExpandable && !Audio167070_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stops any cache reconciliation, since it reads services that are unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound) {
            unbindService(playlistConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so onStart can register a fresh one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Dropping these views forces fresh lookups after restart, and a null seekBar stops
        // seekUpdater from rescheduling.
        trackTitleView = null;

        seekBar = null;

        // Also clears refreshInProgress, so the spinner is not replayed for a refresh that may
        // have finished while stopped.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels an in-flight metadata task so it cannot deliver results to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);

            currentTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int pressedColor) {
        // A color of -1 means no swatch was found; the controls keep their background, and
        // pressedColor may itself be -1, in which case applyThemeColors uses the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(pressedColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Checks, through the shared ParentChecker, whether a parent activity can be reached with
        // the "material" argument.
        return Audio167070.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of candidate parent activities come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner requested earlier
        // is shown now that the item exists, and otherwise refreshMenuItem is nulled so later
        // progress calls only record the request.
        if (needRefreshAction) {
           refreshMenuItem = menu.findItem(R.id.refresh);

           if (refreshInProgress) {
               showRefreshProgress();
           }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Delegates to AndromoActivity's three-argument overload with the inflater and the filled
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu entry that matches the stored mode; every mode other than
        // SEQUENTIAL checks the on entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu mode = menuItem.getSubMenu();

            if (mode != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int onOffItemId;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    onOffItemId = R.id.shuffle_mode_off;
                } else {
                    onOffItemId = R.id.shuffle_mode_on;
                }

                menuItem = mode.findItem(onOffItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu mode = menuItem.getSubMenu();

            if (mode != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int offOneAllItemId;

                // Checks the repeat submenu entry for the stored mode; an unexpected mode falls
                // back to the off entry.
                switch (repeatMode) {
                    case OFF:
                        offOneAllItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        offOneAllItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        offOneAllItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        offOneAllItemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = mode.findItem(offOneAllItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialog ids: 2 is the track info dialog and 3 the indeterminate progress dialog
        // shown while the info is fetched; other ids go to the superclass.
        switch (id) {
            case 2:
                // Inflated without a parent because the AlertDialog supplies its own container;
                // the view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK keeps a recreated activity from treating
                                // the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Back or touching outside clears the flag just as OK does.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task, forgets the pending item
                // and removes dialog 3 so the activity no longer manages it; nothing happens when
                // no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);

                            currentTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog(2): refreshes all fields from the trackInfo strings, since the
        // dialog instance may be reused with older content.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    // An empty or null title is replaced by the track_has_no_title string rather
                    // than hiding the title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section (artist, album, year, the trackInfoShoutcast block,
                // description) shows its heading, separator line and text together when its string
                // is non-empty and hides all three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through post so it runs after the
                        // text has been laid out; a scroll before layout would be clamped to the
                        // old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup: live items go through MetadataTask when isNewHtml allows
            // it, assets through AssetMetadataTask on a file descriptor, and other items through
            // StreamInfoTask; each callback ends in showTrackInfo or a fallback runnable.
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    // A live item whose uri equals lastBadHtml, or is null, skips the network
                    // lookup and shows its info at once with the shared empty result.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        Audio167070_TrackLookupCallback listener = new Audio167070_TrackLookupCallback(this, trackItem);
                        MetadataTask metadataTask = new MetadataTask(listener);

                        currentTask = metadataTask;
                        metadataTask.execute(new String[] { trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, PlaylistResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    Audio167070_TrackInfoLoadCallback listener = new Audio167070_TrackInfoLoadCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);

                        currentTask = assetTask;

                        try {
                            String uri = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Trace: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                            // empty folder leaves the uri unchanged.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();

                            currentTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio167070_TrackInfoFallbackRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);

                        currentTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                // Dialog 3 shown with no pending item (for example after the lookup was cancelled)
                // posts the error runnable instead of starting a task.
                if (handler != null) {
                    handler.post(new Audio167070_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the activity's playlist to the service and sends the play action with
                // the playlist's current index, or 0 without a playlist; using startService keeps
                // playback running independently of the binding.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);

                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the list is redrawn without starting
                // playback.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Same split as prev: the service advances when it holds this playlist, otherwise
                // the local playlist advances with MANUAL as the reason.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // state with a toast.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // confirming each step with a toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the playlist index and its group id names the action, so
        // onContextItemSelected can recover both from the chosen MenuItem.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the index resolves to an item; the remaining
                // entries are added regardless.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without telephony, matching the check
            // setAsRingtone repeats later.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group id selects the action and item id carries the playlist index set in
        // onCreateContextMenu; an index of -1 goes to the superclass.
        int groupId = item.getGroupId(), index = item.getItemId();

        if (index != -1) {
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 first need permission to write system settings; when already
                    // granted the flow continues with the storage permission, otherwise it goes
                    // through the settings screen and resumes in onActivityResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntentText = null;
                        AudioItem audioItem = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                // Share text is the track label; an empty label falls back to
                                // listening_to with the app name.
                                String text = buildTrackLabel(audioItem);

                                if (text.length() == 0)  {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }

                                sendIntentText = new Intent(Intent.ACTION_SEND);

                                sendIntentText.setType("text/plain");
                                sendIntentText.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntentText != null) {
                            startActivity(sendIntentText);
                        }
                    }
                    break;

                // Track info stores the item as pending and shows progress dialog 3, whose
                // onPrepareDialog starts the lookup for that item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioItem.source.isLive();

                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download only cacheable, non-live items; with the cache service bound it is
                // called directly (the inner break leaves the switch), otherwise a DOWNLOAD intent
                // starts the service, with autoplay true for group 11 and false for group 12.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                                break;
                            }

                            Intent downloadIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true);

                            startService(downloadIntent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                                break;
                            }

                            Intent downloadIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                    break;

                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                    playTrack(index);
                    break;

                case 15:
                    playTrack(index);
                    break;

                // Pause and stop only act when the chosen index is the current track of a playlist
                // the service also holds; otherwise the entry does nothing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Rewind: for the service's current track it seeks to 0 and resets the cached
                // progress; for any other track it only resets the cached progress, which requires
                // the cache service, and the list redraws when anything changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refreshView;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(index), 0);
                            }

                            refreshView = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(index), 0);

                            refreshView = true;
                        } else {
                            refreshView = false;
                        }

                        if (refreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting a cached file goes straight to the bound cache service, or through a
                // DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }

                            Intent deleteIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true; unknown groups returned the superclass result
            // above.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen launched by requestWriteSettingsPermission;
        // its result code is ignored and the permission is re-checked instead, so the storage step
        // runs only if the user actually granted it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequest, pendingItemIndex);
                }
            } else {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        // The request code is the ringtone type (1, 2 or 3) passed by requestStoragePermission,
        // and the index comes from pendingItemIndex; a denied or empty result does nothing.
        switch (requestCode) {
            case 1:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
                break;
        }

        // Pending state is cleared after every permission result, including those passed to the
        // superclass.
        pendingRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // Share prefers the service's now-playing text, plus the item's uri when showUri
            // allows it; otherwise the label of the local current item; with neither, listening_to
            // with the app name.
            case R.id.share:
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.showUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }

                            nowPlaying += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();

                    nowPlaying = buildTrackLabel(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }

                Intent sendIntentText = new Intent(Intent.ACTION_SEND);

                sendIntentText.setType("text/plain");
                sendIntentText.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntentText);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Refresh saves the list position first, then re-expands the playlist through the
            // manager, showing the spinner until EXPANDED or an expansion error arrives.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();
                break;

            // Shuffle menu choices change the mode without a toast and report false, so the
            // superclass also receives the selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat choices are handled only when a playlist exists; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }

                break;

            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        // The superclass is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * False for a null uri and for a uri equal to lastBadHtml; any other uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final PlaylistResult trackInfo) {
        // Clearing the task and pending item first marks the lookup as finished even before the
        // posted runnable runs.
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Dialog work is posted to the handler so it runs on the main thread, whatever thread
            // delivers the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before the info dialog appears.
                    removeDialog(3);

                    // PlaylistResult.empty() is compared by identity, so only the shared instance
                    // counts as no metadata.
                    if (trackInfo != null && trackInfo != PlaylistResult.empty()) {
                        // Title becomes "title", two line separators, then the result's
                        // description when it has one; the trackInfoShoutcast block lists online
                        // or offline status, current and unique listeners, peak, max and bitrate,
                        // one per line with no trailing separator.
                        String lf = System.getProperty("line.separator");

                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lf;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lf;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lf;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lf;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the playlist item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showDialog(2) runs onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (index >= 0) {
            playTrack(index);
        }
    }

    /**
     * True whenever the service is known and holds the same playlist, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean prepared) {
        // The pause button shows only when the caller reports playback and the service holds this
        // playlist; in every other case the play button shows.
        boolean playing = prepared && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M write-settings access needs no runtime grant, so it counts as granted.
        boolean canWrite = true; // Default for platforms < M

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyThemeColors(int pressedColor) {
        // With -1 the active color comes from the toolbar theme's text color when the theme
        // attribute resolves, and otherwise keeps its previous value; any other value is taken as
        // the active color.
        if (pressedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            activeColor = pressedColor;
        }

        // The inactive color defaults to the active one and is derived from the toolbar theme when
        // that attribute resolves.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        // Play, pause, prev, next and both time labels use the active color; the shuffle and
        // repeat indicators start with the inactive color until their update methods re-tint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is absent, so saved state still carries the
        // latest title.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;

        // Only the three RingtoneManager types map to names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    private void requestWriteSettingsPermission(final int type, final int index) {
        // The request is stored before the dialog so onActivityResult can resume it after the
        // settings screen returns.
        pendingRequest = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedItem) {
                switch (selectedItem) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen for granting this package write-settings
                        // access with request code 50; Cancel (which shares this listener) and
                        // dismissal clear the pending request.
                        Intent promptIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        promptIntent.setData(Uri.parse("package:com.meldetec.teloletpoharyanto"));
                        startActivityForResult(promptIntent, 50);
                        break;

                    default:
                        pendingRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void requestStoragePermission(int type, int index) {
        pendingRequest = type;
        pendingItemIndex = index;

        // Granted storage permission acts at once; otherwise a rationale dialog is shown first
        // when the platform asks for one, and the permission request uses the ringtone type as
        // request code so onRequestPermissionsResult can tell the types apart.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int selectedItem) {
                                switch (selectedItem) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio167070.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                pendingRequest);
                                        break;

                                    default:
                                        pendingRequest = -1;
                                        pendingItemIndex = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
            }
        } else {
            // Already granted: maps type 1, 2 and 3 to ringtone, notification and alarm, then
            // clears the pending request; other types do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequest = -1;
            pendingItemIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button constant;
        // dismissing calls cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Trace: title "T", artist "A", no album, year "Y" gives "T (A, Y)", then a space and the uri
     * when showUri allows it; an empty title falls back to the uri alone; the result is always
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                text = trackTitle;

                String trackArtist = audioItem.artist, trackAlbum = audioItem.album, trackYear = audioItem.year;
                boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0,
                        hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0,
                        hasTrackYear = trackYear != null && trackYear.length() > 0;

                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    text += " (";

                    if (hasTrackArtist) {
                        text += trackArtist;

                        if (hasTrackAlbum) {
                            text += ", " + trackAlbum;
                        }

                        if (hasTrackYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasTrackAlbum) {
                        text += trackAlbum;

                        if (hasTrackYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        text += trackYear;
                    }

                    text += ")";
                }

                if (audioItem.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setAsRingtone(int index, int ringtoneType) {
        // Refuses with a toast when external storage is not mounted, there is no playlist, the
        // index is invalid, the item is a live stream, or a ringtone is asked for on a device
        // without phone service.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;

                if (playlist.isValidIndex(index)) {
                    ringtoneItem = playlist.getItem(index);
                }

                if (ringtoneItem != null) {
                    if (ringtoneItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type, and
                        // reports back through the broadcasts SetRingtoneReceiver listens for.
                        Intent ringtoneService = new Intent(this, SetRingtoneService.class);

                        ringtoneService.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        ringtoneService.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneService.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved playlist file if it is no older than maxAgeMillis;
        // the answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
        // expandPlaylist.
        Intent startPlaylistService = new Intent("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.action.LOAD", null, this, Audio167070_PlaylistManager.class);

        startPlaylistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167070_playlist.json");
        startPlaylistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(startPlaylistService);
    }

    private void expandPlaylist() {
        // The expander is built without resource arrays and published as the manager's current
        // playlist; the array ids travel as extras, and the manager saves the result after
        // expanding before broadcasting PLAYLIST_EXPANDED.
        Intent playlistService = new Intent("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167070_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio167070/playlist_640020_417767_167070";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.className = getClass().getName();

        Audio167070_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167070_track_files);
        playlistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167070_track_titles);
        playlistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167070_track_descriptions);
        playlistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167070_track_types);
        playlistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167070_playlist.json");
        playlistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistService);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    private void savePlaylist() {
        Intent startPlaylistService = new Intent("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.action.SAVE", null, this, Audio167070_PlaylistManager.class);

        startPlaylistService.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167070_playlist.json");

        // The manager reads the playlist from its static current slot, so it must be set before
        // the SAVE intent is sent.
        Audio167070_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startPlaylistService);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.beginSync();

                // When the service's playlist differs from the activity's but is the same
                // playlist, its current track is carried over; a service holding another playlist
                // returns here, leaving the service's playlist unchanged.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's current index is trusted only while it still points at the
                    // service's current item; otherwise that item is searched in the new playlist,
                    // first as an item, then by uri. Example: current item moved from index 3 to 5
                    // in the new list, so indexOf yields 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state before the service receives
                // it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The local cursor moves even when nothing can be played, so the list reflects the selection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so nothing is sent to the service until the list
        // has its adapter and the index is valid for it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play intent carries the chosen index in TRACK_INDEX; auto play was turned off
            // above so handing over the playlist does not itself start another track.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", index);

            startService(serviceIntent);

            // Dropping the cached title view makes refreshSeekBar refill the title from the
            // service.
            trackTitleView = null;

            // Without a live binding the same play intent is used to bind, so playlistConnection
            // picks up the state once it connects.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the PlaylistAdapter with this activity as its click and
            // context menu listener; later calls only swap the playlist into the existing adapter.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio167070);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row stored by savePlaybackState under "listIndex" in the
            // activity's private preferences; 0 is the default.
            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                int listPosition = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // A pending refresh starts the first track only when the service is stopped, or
                // paused on a different playlist, so an active or paused session of this playlist
                // is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }

                needsPlaylistRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Reads the mode from preferences with OFF as default; valueOf throws
        // IllegalArgumentException for an unknown stored name, and when preferences exist the
        // result is never null, so the fallbacks below only apply without preferences.
        SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Same scheme as getRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the
        // default.
        SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reshuffles the local playlist; switching to SEQUENTIAL only
            // changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when its order differs from the local one
            // or there is no local playlist; when both share one instance, it was already shuffled
            // above and is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Update shuffle indicator
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity",
                MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Toolbar menu changes pass null and show no toast; button taps pass a message.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // SHUFFLE only re-tints with the active color and keeps the current drawable;
            // SEQUENTIAL and any other mode reset the drawable and use the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Handle repeat mode changes
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        // The mode goes to the service, the local playlist and preferences, so playback, the menu
        // checks and later launches agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the same drawable as OFF but
            // with the active tint, so only the color tells them apart.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Show toast message when shuffle or repeat mode changes
    private void showToast(String message) {
        // One Toast is reused so rapid mode changes replace the text instead of queueing several
        // toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) when no row is fully visible is stored as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences preferences = getPreferences(0);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        // The player state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void showRefreshProgress() {
        // Without the refresh item the request is only remembered, and onCreateOptionsMenu shows
        // the spinner once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Removing the action view restores the refresh icon; the pending flag is cleared
            // either way.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshInProgress = false;
    }

    private void refreshSeekBar() {
        // The seek bar is looked up on every call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; the maximum is the
            // track duration, and a position or duration of -1 is shown as 0 and "0:00".
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refilled from the service only when the cached view was
                    // dropped, so a title set by broadcasts is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts one-second polling through seekUpdater while playback runs.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist;
                // programmatic setProgress calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // isPlaying is passed as the prepared flag, so the pause button shows only during
                // actual playback.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each run flips the current time text between visible and invisible; it is started when the
     * service pauses and stopped on the other playback states.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time once per second and reschedules itself only while the service is
     * playing and the seek bar is present.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is handed to the bar as is, and ProgressBar clamps it
                        // to 0, while the label shows "0:00".
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another activity's
            // playback does not change these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
                    intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);

                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so every STATE_CHANGED
                    // broadcast must carry a valid AudioService.PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Stopped resets progress and time, shows play, stops blinking with the
                        // time left visible, and blanks the title unless it already shows the
                        // no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        // Preparing shows the upcoming track's title and the pause button while
                        // the position is reset.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing redraws through refreshSeekBar, which also restarts the
                        // one-second polling.
                        case Playing:
                            refreshSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();

                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so per-track state in the list follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track; while the service is stopped and a title is
                    // showing, the new text is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }

                    setTrackTitleText(text);
                } else if ("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title line in place of the track name.
                    String message = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // is known and holds no playlist or the same one, so only then does the service
                // receive the loaded copy below.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result in a static slot; a null result leaves the
                // current playlist untouched.
                Playlist loadedPlaylist = Audio167070_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Stored shuffle and repeat modes override those in the loaded file, then the
                    // service's current track is carried into the new playlist.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshSeekBar();

                    // A paused track of this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as PLAYLIST_LOADED, without a save because expandPlaylist asked
                // the manager to save after expanding; the spinner is hidden even when no playlist
                // was published.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio167070_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name or valueOf throws; only
                // ERROR_EXPANDING hides the spinner.
                String status = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles each playlist item's cache record with the cache files on disk and with the
     * service's playback; returns whether any record changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio167070 activity;

        @Override
        protected final Object doInBackground(Object ... args) {
            boolean refreshView = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Cache preferences are read once per run.
                boolean cacheAudio = CachePrefs.keepCache();
                boolean autoDownload = CachePrefs.autoDownload();

                if (activity.audioService != null) {
                    // Only when the service plays this playlist can an item be current; otherwise
                    // AudioItem.empty() is compared, which this code expects to match no item.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = isPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Cancellation is checked before every item so onStop can stop the loop
                    // midway.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean containsTrack = activity.audioCacheService.containsItem(uri),
                                    isCurrentItem = audioItem.matches(item);

                            if (containsTrack) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An item marked available whose file is missing, or any available
                                // item while keepCache is off, is marked unavailable.
                                if (cacheItem.available) {
                                    // Check whether the file still exists
                                    boolean fileExists = cacheAudio && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(uri)).exists();

                                    if (!fileExists) {
                                        activity.audioCacheService.setAvailable(uri, false);

                                        refreshView = true;
                                    }
                                }

                                CacheItem.Status cacheStatus = cacheItem.status;

                                // With auto download on, queued cacheable, non-live items are
                                // started without autoplay.
                                if (autoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    // Start queued downloads
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                    // Check whether the item is marked as playing or streaming
                                    if (!isPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);

                                        refreshView = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // PAUSED while paused; a stopped service leaves its record as it is.
                            if (isPlaylist && isCurrentItem) {
                                // Check whether the item is playing
                                if (activity.audioService.isPlaying()) {
                                    // Check whether the item is streaming
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);

                                        refreshView = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);

                                        refreshView = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);

                                    refreshView = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean containsTrack = activity.audioCacheService.containsItem(uri);

                            if (containsTrack && activity.audioCacheService.getItem(uri).available) {

                                boolean fileExists = cacheAudio && activity.audioCacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(uri)).exists();

                                if (!fileExists) {
                                    activity.audioCacheService.setAvailable(uri, false);

                                    refreshView = true;
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into the Object result that onPostExecute unboxes.
            return refreshView;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshView = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and some record changed.
            if (!isCancelled() && refreshView) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
