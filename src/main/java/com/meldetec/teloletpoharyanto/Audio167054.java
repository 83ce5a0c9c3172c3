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

/**
 * The activity is the click listener for the transport and indicator buttons, and it is also the
 * item-click and context-menu listener for each PlaylistAdapter it creates, so row taps and long
 * presses arrive at onItemClick and onCreateContextMenu below.
 */
public class Audio167054 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean shownOnce = true;
    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and a
     * style name to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Text for the track info dialog. setTrackInfo fills these fields, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation, so a
     * dialog that was open before a rotation shows the same text afterwards.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured on save while the
     * dialog is showing, reset to 0 for each newly fetched track in showTrackInfo, and applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * applyThemeColors replaces primaryColor when it is given a color or the toolbar theme
     * resolves, and it always sets secondaryColor from primaryColor, so these initial values only
     * last until onCreate finishes.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // keep instance of the service bound to this activity
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection once the cache service binds. Cache helpers and the download, delete
     * and seek context options check it for null and, where possible, fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track whose metadata is being fetched for the info dialog. It is saved as a Parcelable so a
     * recreated activity knows a fetch was pending, and it is cleared when the info is shown, when
     * the asset cannot be opened, when the progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Mirrors the cache binding: true from onServiceConnected until onServiceDisconnected or the
     * unbind in onStop.
     */
    private boolean cacheServiceBound;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * -1 means the theme has not been resolved yet; onCreate looks it up once, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeId = -1;
    /**
     * serviceBound turns true only inside onServiceConnected, which runs some time after
     * bindService returns. serviceStarted marks a bind already requested, so onStart checks both
     * to avoid a second bindService while the first connection is still pending; onStop resets
     * both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs while a configuration change is
     * tearing the activity down, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * True while the info dialog is open. onPrepareDialog fills the dialog only when it is set,
     * the dialog's OK and cancel listeners clear it, and it is saved so the state outlives
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the resource playlist has to be expanded by the playlist manager. It chooses between
     * loading and building directly in onCreate, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a request to show the refresh spinner that arrived before the options menu
     * existed; onCreateOptionsMenu starts the spinner when it finds this set, and the flag is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for expandable
     * playlists, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Last background color from the toolbar swatch, also painted onto the control bar.
     */
    private int toolbarColor;
    /**
     * The running metadata task for the info dialog; it is cancelled from the progress dialog's
     * cancel listener and in onDestroy, and cleared once results are shown.
     */
    InfoTask trackInfoTask;
    /**
     * Last text written to the title view. It is saved in the bundle, and it is compared with the
     * no_track string to decide whether a stop or a new now-playing text blanks the title.
     */
    private String statusText;

    /**
     * Switches for which context menu entries and which share action appear. Each starts true and
     * is checked again when its option is selected, so turning one off hides the entry and ignores
     * the action.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // the view shown in the track info dialog
    private View trackInfoView;

    /**
     * The pending tone request and track index, kept across the asynchronous permission steps. A
     * value of -1 in either means no request is pending, and every step that ends a request resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    // the last bad HTML, restored from the saved state
    volatile String lastBadHtml;

    /**
     * Constructed with the activity on the main thread, so posting to it moves metadata results
     * and failures back to the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    // the playlist to be displayed and played
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated messages replace the text of a single toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;
    private AsyncTask activeTask;

    /**
     * When set, a playlist refresh or service connection starts track 0; onCreate clears it at
     * start-up.
     */
    private boolean pendingRefresh;
    /**
     * The refresh menu item, or null before the menu is created or after the item is removed. The
     * spinner helpers fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    // context menu groups
    private static final int SET_RINGTONE_OPTION = 1;
    private static final int SET_NOTIFICATION_SOUND_OPTION = 2;
    private static final int SET_ALARM_SOUND_OPTION = 3;
    private static final int SHARE_TRACK_OPTION = 4;
    private static final int SHOW_TRACK_INFO_OPTION = 6;
    /**
     * Cache and playback actions handled by onContextItemSelected. The values must stay distinct
     * from each other and from the tone, share and info groups above, because the switch there
     * dispatches on them.
     */
    private static final int DOWNLOAD_AND_STREAM_OPTION = 11;
    private static final int DOWNLOAD_ONLY_OPTION = 12;
    private static final int CANCEL_OPERATION_OPTION = 13;
    private static final int PLAY_OPTION = 14;
    private static final int CONTINUE_OPTION = 15;
    private static final int PAUSE_OPTION = 16;
    private static final int STOP_OPTION = 17;
    private static final int SEEK_TO_BEGINNING_OPTION = 18;
    private static final int ZERO_CACHE_OPTION = 19;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the tone kind that
     * requestFileSavePermission and onRequestPermissionsResult map to a RingtoneManager type. 50
     * identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    /**
     * Which visibility the next blink tick applies to the current time text.
     */
    private boolean cursorVisible = false;

    /**
     * Connection to the playback service. On connect it records the service, refreshes the seek
     * bar, restarts the paused blink, reconciles the playlist and repaints the mode indicators; on
     * disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service itself, so this cast expects the bound
            // service to return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // update the seek bar
            updateSeekBar();
            isTraceEnabled();

            // Starts the blink for a service that is already paused when the bind completes,
            // rather than waiting for a state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // check if the activity has been created with a Playlist
            if (Audio167054.this.playlist != null && Audio167054.this.audioService != null) {
                // Three outcomes: when the service holds a non-empty list that is the same
                // playlist, the activity adopts the service's instance so both share one object
                // and its current index; when the service holds nothing or an empty list, it
                // receives the activity's list; when it holds a different non-empty playlist,
                // nothing is handed over.
                Playlist currentList = audioService.getPlaylist();

                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSamePlaylist(currentList)) {
                        // the Service has the Playlist and it matches ours
                        // so copy it
                        playlist = currentList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isResumeRequested());
                        isResumeRequested();

                        // refresh the recycler view with the copy
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio167054.this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    // the Service doesn't have a Playlist yet, so send it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isResumeRequested());
                }
                isResumeRequested();

                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are repainted from the stored preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at this activity's own data file each time it binds, so
            // entries are kept per playlist screen.
            cacheService.switchCache("Audio167054_cache.dat");
            isResumeRequested();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            activeTask = null;
            isResumeRequested();
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible. The state handlers
     * start the blink on pause, and on preparing, playing and stopping they stop it and then force
     * the text visible, so the text is not left hidden.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (cursorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // invert the flag
                cursorVisible = !cursorVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the loop ends on its own
     * once playback stops; updateSeekBar starts it. A position of -1 from the service is written
     * to the bar and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // update the position
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // if the player is playing, keep updating
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isTraceEnabled();
                }
            }
        }
    };

    private static boolean shouldRefreshSeekBar() {
        return true;
    }

    private static boolean isTraceEnabled() {
        return false;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    private static boolean isResumeRequested() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * This class is used to receive broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service holds this activity's playlist, so another
         * screen's playback does not change this control bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only handle broadcasts for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // These action strings must match the ones added to the filter in onStart; a broadcast
            // whose action is not in the filter never reaches this method.
            if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
                // The state travels as an enum name; valueOf below throws IllegalArgumentException
                // for an unknown name and NullPointerException when the extra is missing.
                String stateName = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
                intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                // convert to one of the enum values
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // handle the new state
                switch (state) {
                    // Preparing shows the pause button before any audio starts, so the user can
                    // stop a slow load, and zeroes the position display for the incoming track.
                    case Preparing:
                        // set the title of the track that is preparing
                        if (audioService != null) {
                            String trackName = audioService.getNowPlayingText();
                            setTrackTitle(trackName);
                        }
                        updatePlayPauseButtons(true);

                        // stop the blinking
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // clear the current time field
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar is cleared in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        // stop the blinking
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // clear the title unless it is already "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        shouldRefreshSeekBar();
                        // updateSeekBar re-reads duration and position from the service and
                        // restarts the once-a-second progress loop.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        // stop the blinking
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time text as the
                        // paused cue.
                        updatePlayPauseButtons(false);
                        // start the blinking
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so they can reflect the new playback state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    isTraceEnabled();
                }
            } else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlaying();
                String text = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track string. A real text is blanked while
                // the service is stopped unless the title already reads no_track, the same rule as
                // the Stopped branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // if the player is stopped and the status is not "No track",
                    // then set the status to blank
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isResumeRequested();
        }
    }

    /**
     * Receives results from the playlist manager: a loaded or expanded playlist replaces the
     * activity's own, a missing saved playlist triggers an expansion, and the end or failure of an
     * expansion hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PlaylistStatus status;

            if ("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist. Example: a bound service with no list gives true; one holding this
                // same playlist gives true; one holding another playlist, or no bound service at
                // all, gives false.
                boolean useNewPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences and copied onto the loaded list, so a list
                // loaded from disk takes the user's current shuffle and repeat settings.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();

                // get the playlist
                Playlist currentPlaylist = Audio167054_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the activity and the service unchanged.
                if (currentPlaylist != null) {
                    // replace the default playlist with the loaded one
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    // load the playlist into the service as well
                    syncServicePlaylist(playlist);
                    // Rebinds the adapter to the new list and restores the saved scroll position.
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the loaded playlist
                    savePlaylist();

                    // The list is handed over when the service was holding nothing or this
                    // playlist; a service busy with another playlist keeps it.
                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // update the seek bar
                    shouldRefreshSeekBar();
                    updateSeekBar();
                    isTraceEnabled();

                    // Re-applies the paused cue for the reloaded list when the service is paused
                    // on it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                    isResumeRequested();
                }
            } else if ("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the list is expanded from the resource arrays
                // instead; expandPlaylist also shows the spinner.
                expandPlaylist();
            } else if ("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same steps as PLAYLIST_LOADED except that the list is not saved here, since
                // the expand request already carries SAVE_AFTER_EXPANDING.
                boolean useNewPlaylist = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();

                // get the playlist
                Playlist currentPlaylist = Audio167054_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // replace the default playlist with the expanded one
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;

                    // load the playlist into the service as well
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (useNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isResumeRequested();
                }

                // Hidden even when the manager returned no playlist, so the spinner does not keep
                // running.
                hideRefreshProgress();
            } else if ("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, hiding the spinner; a missing status does
                // nothing, and a name that is not a PlaylistStatus constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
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

    /**
     * Pushes fromPlaylist into the service while keeping the service's idea of the current track.
     * If the service holds a different playlist, it returns without changing anything. If it holds
     * the same playlist but not an equal copy of the activity's list, the current index is
     * recovered: the service list's own index if it still points at the service's current item,
     * otherwise that item's position in fromPlaylist, found by equality and then by uri, or -1. A
     * valid index is applied, the player state is copied, and fromPlaylist goes to the service.
     */
    private void syncServicePlaylist(Playlist fromPlaylist) {
        if (audioService == null || fromPlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            Playlist.beginSync();
            if (!serviceList.isEqualTo((Object) playlist)) {
                // the Service has a different Playlist than us
                if (!serviceList.isSamePlaylist(fromPlaylist)) {
                    return;
                }

                // Example: the service list says index 3, but its item there is not the service's
                // current item, which sits at position 5 of fromPlaylist; indexOf returns 5 and
                // fromPlaylist moves to 5. When nothing is playing, getCurrentItem is null and the
                // index becomes -1.
                int serviceIndex = serviceList.getCurrentIndex();
                if (serviceIndex == -1 ||
                        !AudioItem.areSame(
                                serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                    // the service playlist has an invalid or incorrect index
                    // so try to get the current index from the service
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        serviceIndex = fromPlaylist.indexOf(item);
                        if (serviceIndex == -1) {
                            // scan the list for a matching uri
                            serviceIndex = fromPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        serviceIndex = -1;
                    }
                }
                // An index of -1 or out of range leaves fromPlaylist's own current index
                // untouched.
                if (fromPlaylist.isValidIndex(serviceIndex)) {
                    fromPlaylist.setCurrentIndex(serviceIndex);
                }
            }
            fromPlaylist.playerState = audioService.getState();
        }
        // Reached when the service has no list or holds the same playlist; startIndex is reset
        // with every hand-over, as elsewhere in this class.
        audioService.setPlaylist(fromPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the path
     * the service gives for that uri exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player state.
     * activity must be assigned before execute, because doInBackground dereferences it at once.
     * The pass returns whether any entry changed, and onPostExecute redraws the list only in that
     * case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio167054 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePrefs.keepCache();
                boolean downloadQueued = CachePrefs.autoDownload();

                if (activity.audioService != null) {
                    // When the activity's playlist is not the service's, rows are compared with
                    // AudioItem.empty() instead of the service's current item, and the status
                    // block at the end of the loop is skipped.
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // get the rest of the status from the service
                    AudioItem serviceItem = isServicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = activity.playlist.size();
                    changed = false;

                    // stop processing if the task has been canceled
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem browserItem = activity.playlist.getItem(i);
                        if (browserItem == null) {
                            continue;
                        }

                        String browserUri = browserItem.uri;

                        boolean isServiceItem = browserItem.matches(serviceItem);

                        if (activity.cacheService.containsItem(browserUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(browserUri);
                            // An entry marked available is cleared unless the keep-cache
                            // setting is on and the file is still on disk.
                            if (cacheItem.available && !(keepCache && activity.isCachedFileAvailable(browserUri))) {
                                activity.cacheService.setAvailable(browserUri, false);
                                changed = true;
                            }

                            // Queued entries start downloading only when auto-download is on and
                            // the item is cacheable and not live; the two false flags match the
                            // download-only context option.
                            CacheItem.Status cacheStatus = cacheItem.status;
                            if (downloadQueued && cacheStatus == CacheItem.Status.QUEUED) {
                                if (browserItem.isCacheable() && !browserItem.source.isLive()) {
                                    activity.cacheService.download(browserItem.uri, false, false);
                                }
                            } else if ((cacheStatus == CacheItem.Status.PLAYING
                                    || cacheStatus == CacheItem.Status.STREAMING)
                                    && (!isServicePlaylist || !isServiceItem)) {
                                // the status is playing, but the item is not selected in the service
                                activity.cacheService.setStatus(browserUri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current row then takes its status from the player:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and no change
                        // when stopped. This runs whether or not the uri had a cache entry.
                        if (isServicePlaylist && isServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(browserUri, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(browserUri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(browserUri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound playback service only the availability flags are reconciled;
                    // statuses are left as they are.
                    int listSize = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem browserItem = activity.playlist.getItem(i);
                        if (browserItem != null) {
                            String browserUri = browserItem.uri;
                            if (activity.cacheService.containsItem(browserUri)
                                    && activity.cacheService.getItem(browserUri).available
                                    && !(keepCache && activity.isCachedFileAvailable(browserUri))) {
                                activity.cacheService.setAvailable(browserUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // A cancelled task leaves the list alone, and only a changed result triggers a full
            // redraw.
            if (!isCancelled() && ((Boolean) obj).booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the tracklist to the currently set playlist.
     *
     * Does not save the playlist.
     */
    private void refreshTrackList() {
        // A missing adapter is created once, with this activity passed as each of its first three
        // arguments; later calls only swap the playlist into the existing adapter, so its
        // listeners stay in place.
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                // create a new adapter
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio167054);

                trackList.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // scroll back to the position saved before exit
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // listIndex is written by savePlaylistPosition on pause and before a refresh; 0 is
            // used when nothing was saved.
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different playlist; a service that is playing, or paused on this playlist, is left
            // alone, and the flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio167054_activity_title);

        // inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub. Passing -1 (View.NO_ID) to setInflatedId leaves
        // the inflated root with the id its own layout gives it.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                // hide the view
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; each button that exists routes its clicks to onClick.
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

        // One local serves prev, next, shuffle and repeat, which need no field because onClick
        // dispatches on the view id.
        ImageButton detailButton = (ImageButton) findViewById(R.id.prev);
        if (detailButton != null) {
            detailButton.setOnClickListener(this);
        }

        detailButton = (ImageButton) findViewById(R.id.next);
        if (detailButton != null) {
            detailButton.setOnClickListener(this);
        }

        detailButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (detailButton != null) {
            detailButton.setOnClickListener(this);
        }

        detailButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (detailButton != null) {
            detailButton.setOnClickListener(this);
        }

        // get the views
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // the recycler view always has a fixed size in this activity
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // Records whether a metadata fetch was pending when the activity was saved; it later
        // shortens the playlist cache age to 0.
        boolean gettingTrackInfo = false;
        // Every key read here must match the one written in onSaveInstanceState exactly, including
        // LastBad7Html, or the value silently reads as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text the user last saw before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // Three start paths: a load already running in the manager is left to finish, and only a
        // fresh start decides whether the refresh action is needed; an expandable playlist is
        // loaded from the manager's saved JSON; a plain playlist is built at once from the
        // resource arrays.
        if (Audio167054_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // playlist is loading, so check and see if it is expandable
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio167054_track_types,
                                R.array.Audio167054_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio167054_PlaylistManager.isExpanding(this)) {
                // expansion in progress, so show progress for that action
                showRefreshProgress();
            }
        } else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio167054_track_types,
                            R.array.Audio167054_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is one day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It
                // becomes 0 while the info dialog is shown or a metadata fetch is pending.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // The key, expand mode, modes and class name given here match those in
                // expandPlaylist, so both routes describe the same playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio167054/playlist_640020_417767_167054";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio167054_track_files,
                        R.array.Audio167054_track_titles,
                        R.array.Audio167054_track_descriptions,
                        R.array.Audio167054_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();

                playlist = resourceExpander.build();
                refreshTrackList();
            }
        }

        // make the hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads are placed in the content layout once per creation.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme; onToolbarSwatchReady
        // later repaints with the swatch colors.
        applyThemeColors(-1);
    }

    /**
     * The flag means the player is playing, and the pause button shows only when that is true and
     * the service holds this playlist. Example: while another screen's playlist plays, true is
     * passed but isPlayingThisPlaylist is false, so play is shown and pause hidden. When both
     * buttons exist, exactly one is visible after each call.
     */
    private void updatePlayPauseButtons(boolean player) {
        boolean showButton = player && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String trackTitle;
        String shareText;
        AudioItem currentItem;
        Intent sendIntent;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text: with a service that has a track, the formatted listening_to string
                // around the now-playing title (skipped when the title is empty or equals
                // no_track), then a space and the uri if the item allows showing it; otherwise the
                // playlist's current item through getNowPlayingText; and if still empty, the app's
                // name.
                shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // if the share text is blank, share the app's name instead
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an action intent, the same route used by the
                    // stop button.
                    Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // save the list position first
                savePlaylistPosition();
                // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives
                // at PlaylistManagerReceiver.
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Menu changes pass no message, so no toast is shown, unlike the indicator button.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat changes apply only when a playlist exists; otherwise the item falls
                    // through to the base activity.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This screen only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        // Items not handled here fall through to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the uri when the item
     * allows it, then wraps the text in the listening_to format. Example: title A, artist B, no
     * album and year 1999 give "A (B, 1999)". With no title the uri alone is used and showUri is
     * not consulted; a null item or one with neither title nor uri formats an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        // build the text to display
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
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
                // if there is no title, use the uri
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager kinds;
     * every caller in this class passes one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage must be mounted,
     * a playlist must exist, the index must be valid, and the track must not be live. A plain
     * ringtone also needs telephony, while notification and alarm sounds do not. Only then is
     * SetRingtoneService started with the item, the playlist folder and the tone kind.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and current track so refreshTrackList can restore them on
        // return.
        savePlaylistPosition();

        // A configuration change sets this in onRetainCustomNonConfigurationInstance; it is
        // cleared here at each pause.
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
     * name and current index when a playlist exists, in this activity's private preferences.
     * commit writes synchronously, so the values are stored before the call returns.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playlist.playerState must be non-null here, because name() is called on it
                        // directly.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing maxAge in
     * milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED
     * answers.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.action.LOAD",
                null,
                this,
                Audio167054_PlaylistManager.class);

        // specify the data json filename
        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167054_playlist.json");

        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistIntent);
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist rather than the intent, so it is
     * stored before startService sends the save request.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.action.SAVE",
                null,
                this,
                Audio167054_PlaylistManager.class);
        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167054_playlist.json");
        Audio167054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Builds an AUTOMATIC expander playlist with the stored modes and this class name, stores it
     * in the manager, and sends the resource array ids so the manager can fill it in. The intent
     * targets the application context, and SAVE_AFTER_EXPANDING asks for the result to be written
     * to the same JSON file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio167054_PlaylistManager.class);

        // specify the parameters of the playlist expansion
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio167054/playlist_640020_417767_167054";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // get the modes from the preferences
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // store in the playlist manager
        Audio167054_PlaylistManager.setCurrentPlaylist(expander.build());

        // specify the resources containing the playlist values
        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167054_track_files);
        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167054_track_titles);
        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167054_track_descriptions);
        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167054_track_types);

        // specify the data json filename
        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167054_playlist.json");

        playlistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // start the progress animation
        showRefreshProgress();
    }

    /**
     * -1 means take the text color of the toolbar theme; any other value is used as given.
     * secondaryColor starts as primaryColor and is replaced by ThemeUtils.colorOf when the toolbar
     * theme resolves. Transport buttons, the title and both time texts take primary; the shuffle
     * and repeat indicators take secondary, which the indicator updaters then override per mode.
     */
    private void applyThemeColors(int color) {
        TextView textView;
        ImageView imageView;

        // if the color is not overridden, get the color from the toolbar theme
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeToolbarRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeToolbarRef != 0) {
            secondaryColor = ThemeUtils.colorOf(
                    ThemeUtils.getThemeStyle(this, themeToolbarRef), primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service if it is not already bound
        if (!serviceBound && !serviceStarted) {
            // Set before binding so a later onStart does not bind again before onServiceConnected
            // sets serviceBound.
            serviceStarted = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel with the bind intent.
            Intent audioIntent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound independently of the playback service and may connect before
        // or after it.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The actions listed here must match the strings AudioServiceReceiver compares, including
        // the DEFAULT category the filter requires.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            audioReceiver = new AudioServiceReceiver();

            // and register the receiver
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // The ringtone filter covers the success and error actions of SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // and register the receiver
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // All five playlist manager actions are listed; PlaylistManagerReceiver compares against
        // the same strings.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // create the receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // and register the receiver
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the seek bar in case the service is already bound from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already writing
        // one.
        if (playlistExpandable && !Audio167054_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling before unbinding keeps the background pass from running on without an active
        // screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            // unbind from the audio service
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // unregister the receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear the convenience fields
        titleView = null;
        // Views are dropped so the next use looks them up again.
        seekBar = null;

        // Only the spinner is hidden; manager broadcasts sent while stopped are not received, and
        // onRestart checks the manager's status to pick up work finished meanwhile.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending metadata fetch so its results are not posted to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public void onClick(View view) {
        Intent intent;

        // A null view is ignored.
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // When bound, play hands the activity's list to the service, then asks for the list's
        // current index, or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // send the playlist to the service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // set the track to the current one in the playlist
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service on this playlist, prev and next go to the service. Otherwise only
            // the local playlist cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The indicator toggles between the two shuffle modes and shows a toast for the new
            // one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {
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
        }
    }

    /**
     * Moves the playlist to index, then takes the adapter's item at the same index to decide
     * whether to play, so a missing adapter or item means nothing starts. Autoplay is switched off
     * and the play action carries the explicit index. titleView is cleared so the next
     * updateSeekBar, which sets the title only when titleView is null, writes the new track's
     * title. If the service is not bound yet, the same intent is used to bind it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // get the new track from the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // set the track to the selected one in the playlist
            intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", index);
            startService(intent);

            titleView = null;

            if (!serviceBound) {
                // bind the service
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // update the seek bar with the track's info
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. The info entry needs a non-null item, while the tone
        // and share entries are added whenever their switches allow; the ringtone entry also needs
        // telephony, the same test setRingtone applies.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // add an option to show the track info
                menu.add(SHOW_TRACK_INFO_OPTION, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // the group id identifies the option, the item id is the index of the track
            // only show the ringtone option if there is a telephony system
            if (showRingtoneOption && hasTelephony()) {
                menu.add(SET_RINGTONE_OPTION,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(SET_NOTIFICATION_SOUND_OPTION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(SET_ALARM_SOUND_OPTION,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(SHARE_TRACK_OPTION,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean handled;

        // An item id of -1 carries no track index and goes to the base class.
        if (index != -1) {
            int groupId = item.getGroupId();
            AudioItem audioItem;

            switch (groupId) {
                // Tone options: with write-settings access the chain goes straight to the storage
                // permission step; otherwise the settings screen is requested first and
                // onActivityResult resumes the chain. The break inside the inner if skips the
                // settings request.
                case SET_RINGTONE_OPTION:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                            break;
                        }
                        // need to ask for the setting permission first
                        requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                    break;

                case SET_NOTIFICATION_SOUND_OPTION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                            break;
                        }
                        // need to ask for the setting permission first
                        requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    break;

                case SET_ALARM_SOUND_OPTION:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestFileSavePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                            break;
                        }
                        // need to ask for the setting permission first
                        requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    }
                    break;

                // Shares the item's formatted text, or the app's name when the text is empty; a
                // missing playlist or item shows a toast and nothing is sent.
                case SHARE_TRACK_OPTION:
                    if (showShareOption) {
                        Intent sendIntent;
                        String trackTitle;

                        if (playlist != null) {
                            // The index comes from a menu that onCreateContextMenu built only for
                            // a valid position.
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                trackTitle = getNowPlayingText(audioItem);
                                // if the track title is blank, share the app's name instead
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Stores the track and opens the progress dialog; onPrepareDialog then starts the
                // metadata fetch for pendingTrack.
                case SHOW_TRACK_INFO_OPTION:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // set the item being queried and open the progress dialog
                            pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;

                // With the cache service bound, the download is requested directly and break ends
                // the case; otherwise AudioCacheService is started with a DOWNLOAD intent. This
                // option passes true as download's third argument and sets AUTOPLAY true, while
                // download-only passes false for both. Live or non-cacheable items are skipped.
                case DOWNLOAD_AND_STREAM_OPTION:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true);

                            // start the caching service to download the file
                            startService(intent);
                        }
                    }
                    break;

                case DOWNLOAD_ONLY_OPTION:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false);

                            // start the caching service to download the file
                            startService(intent);
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case CANCEL_OPERATION_OPTION:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play and continue restart through playTrackAt, which sends the index to the
                // service.
                case PLAY_OPTION:
                    playTrackAt(index);
                    break;

                case CONTINUE_OPTION:
                    playTrackAt(index);
                    break;

                // Pause and stop act only when the service holds this playlist and the index is
                // its current track, so a menu opened on another row cannot pause or stop the
                // playing track.
                case PAUSE_OPTION:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case STOP_OPTION:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If the track is current in the service, playback seeks to 0 and the cached
                // progress is reset as well; for any other track only the cached progress is
                // reset. The list redraws whenever something was reset.
                case SEEK_TO_BEGINNING_OPTION:
                    if (audioService != null && playlist != null) {
                        boolean refresh;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to AudioCacheService.
                case ZERO_CACHE_OPTION:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.meldetec.teloletpoharyanto.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class result directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the seek bar with the current track's position and duration.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist. Then max is the
            // duration, position and times are shown with -1 written as 0:00, and the
            // once-a-second updater starts if playing; otherwise the bar is disabled.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // if the player has a track, set the seek bar to the current position
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is written only when titleView is null, which playTrackAt and
                    // onStop arrange.
                    if (titleView == null) {
                        String path = audioService.getNowPlayingText();
                        setTrackTitle(path);
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only user drags seek, and only while
                // this playlist is in the service, though the time text follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTime(TimeFormatter.format(pos));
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
    }

    /**
     * Handles creation of the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar as an icon action; with the action switched
        // off it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // always show the item as an action
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // remove the share action
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; if a spinner was
        // requested before the menu existed, it starts now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles preparation of the options menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // set the item selected for the shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry matching the stored shuffle mode; any mode other than
        // SEQUENTIAL maps to shuffle_mode_on.
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubmenu != null) {
                Playlist.ShuffleMode shuffleMode;
                int itemId;

                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleModeSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // set the checked item for the repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        // Checks the entry for the stored repeat mode; an unexpected value checks repeat_mode_off.
        if (repeatModeItem != null) {
            SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode repeatMode;
                int itemId;

                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                    default: itemId = R.id.repeat_mode_off; break;
                }
                MenuItem item = repeatModeSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // A grant result of 0 is PackageManager.PERMISSION_GRANTED; the track index comes
                // from permissionItemIndex, stored when the request was made.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, granted or not, so a later result cannot reuse a stale
        // index.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if access is now allowed, the chain resumes with
        // the remembered request; otherwise it is dropped.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestFileSavePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, picks up work the manager finished while the activity was
        // stopped and its receiver unregistered: an EXPANDED status re-runs the expansion, and a
        // SAVED one reloads the JSON with a one-day max age.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio167054_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being torn down for a configuration change; onPause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means the swatch had no background color, so the controls keep theirs; the foreground
        // color, possibly -1, goes to applyThemeColors, which then falls back to the toolbar
        // theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout holding the control bar stub and the recycler that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and a style name.
        return parentChecker.isReachable(this, "material");
    }

    private void setCurrentTime(String time) {
        // The view is cached after the first lookup, and a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        // save the session state
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        // False when unbound or without a playlist; otherwise isSamePlaylist decides, and every
        // service broadcast handled here depends on this result.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no write-settings permission to grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isNewBadHtml(String uri) {
        // True for a non-null uri that differs from lastBadHtml; onPrepareDialog skips the live
        // metadata fetch for the uri stored there.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            // make the toast out here
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            // if the toast was successfully created, show the message now
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // The preference file and key are shared with setShuffleMode, and SEQUENTIAL is the
        // default. valueOf throws if the stored string is not a ShuffleMode name. The playlist,
        // service and SEQUENTIAL fallbacks apply only when no preferences object was obtained.
        SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Same scheme as getShuffleMode: REPEAT_MODE in the shared file, OFF by default, with the
        // same fallback order when no preferences object was obtained.
        SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist and, separately, to the service's list, shuffling
     * each only when switching to SHUFFLE; SEQUENTIAL only changes the mode field. The choice is
     * then shown on the indicator, stored with a synchronous commit, and toasted when msg is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String msg) {
        Playlist serviceList;
        SharedPreferences prefs;

        if (playlist != null) {
            // set it in the activity's playlist that we will send to the service
            playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            // set it in the service's playlist too
            serviceList.shuffleMode = order;

            if (order == Playlist.ShuffleMode.SHUFFLE) {
                // only shuffle if it doesn't have the same tracks as our playlist,
                // so it doesn't get shuffled twice
                boolean sameLists = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!sameLists) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        // store the pref
        prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist; the local playlist, indicator, preference and toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String msg) {
        SharedPreferences prefs;

        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        // store the pref
        prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
     * reset the shuffle icon and tint it secondary, so on and off differ only by tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode order) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon and
     * are told apart by the secondary versus primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers a dismissal without a button, such as back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Storage step of the tone chain. When write access to external storage is missing, it either
     * explains the need first and asks only if the user presses OK, or asks straight away; the
     * result arrives in onRequestPermissionsResult with requestCode. When access is already
     * granted, the tone is set at once and the pending request is cleared.
     */
    private void requestFileSavePermission(int requestCode, int index) {
        // remember the request, in case the permission must be asked for first
        permissionRequestCode = requestCode;
        permissionItemIndex = index;

        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the argument because the
                                        // answer comes later; both hold the same value unless a
                                        // newer request replaced it.
                                        ActivityCompat.requestPermissions(Audio167054.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Settings step of the tone chain: after the explanation dialog, OK opens the system
     * write-settings screen for this package and onActivityResult continues with code 50, while
     * Cancel or dismissal clears the request.
     */
    private void requestSettingsPermission(int requestCode, final int index) {
        // set this for the subsequent request to write the file, if permission is granted
        permissionRequestCode = requestCode;
        permissionItemIndex = index;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.meldetec.teloletpoharyanto"));
                                startActivityForResult(settingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The refresh item may not exist yet when expansion starts, so the request is kept in
     * startProgressWhenReady until onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            // save the state for later when the item arrives
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not start a spinner that is no
     * longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            // stop the refresh action animation
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the track whose info is being fetched
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // save the state of the track info viewer
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate reads 0.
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

        // save the state of the progress indicator
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // save the state of the need to refresh action
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // save whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are built once per id and reused until removeDialog; their contents are
        // filled in onPrepareDialog on each show.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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

            case DIALOG_GETTING_METADATA:
                ProgressDialog metadataDialog = new ProgressDialog(this);
                dialog = metadataDialog;
                metadataDialog.setMessage(getString(R.string.getting_track_info));
                metadataDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog so a fresh
                // one is built next time; with no task running, cancelling only dismisses it.
                metadataDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_METADATA);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is filled only while showingTrackInfo is set. A missing title shows
        // track_has_no_title, and each other field hides its heading, divider and text when empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textField = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textField != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textField.setText(trackInfoTitle);
                    } else {
                        textField.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textField = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textField = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textField = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoDescription);
                        textField.setVisibility(View.VISIBLE);

                        // scroll the view to the saved position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the previous content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_METADATA) {
            // Metadata dispatch for pendingTrack: live streams use MetadataTask unless their uri
            // equals lastBadHtml, in which case the info shows at once with an empty result. Other
            // items use AssetMetadataTask for assets and StreamInfoTask for other uris, both
            // reporting through LocalMetadataListener. A missing pendingTrack posts
            // MetadataItemMissing.
            AudioItem item = pendingTrack;

            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrack = item;
                        StreamMetadataListener callback = new StreamMetadataListener(this, item);
                        MetadataTask task = new MetadataTask(callback);

                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    } else {
                        // the HTML is already known to be bad, so show the info without metadata
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    pendingTrack = item;
                    LocalMetadataListener callback = new LocalMetadataListener(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            // Example: folder music and uri a.mp3 open the asset music/a.mp3; a
                            // null or empty folder leaves the uri as the path.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // prepend the folder if specified
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            // get the AssetFileDescriptor for the raw file
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            // A missing asset clears the pending fetch and reports the failure
                            // through the handler instead of starting the task.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new LocalMetaDataLoadFailed(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new MetadataItemMissing(this));
            }
        }
    }

    private void setTrackInfo(AudioItem item, PlaylistResult result) {
        // A result that is not the PlaylistResult.empty() instance adds the stream description to
        // the title after a blank line and builds a five-line status block: online or offline,
        // current and unique listeners, peak, max and bitrate. Example: title T and description D
        // give T, two line separators, then D. Without a result, the item's title is used and the
        // status block is empty. Artist, album and year are blanked either way, and the
        // description is the item's.
        if (result != null && result != PlaylistResult.empty()) {
            final String newline = System.getProperty("line.separator");

            if (result.getDescription().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value counts as online.
            final String statusString =
                    result.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
            trackInfoShoutcast =
                    statusString + newline +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // blank the other items
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // show the track description
        trackInfoDescription = item.description;
    }

    void showTrackInfo(
            final AudioItem item,
            final PlaylistResult result) {
        // The fields are cleared at once, and the dialog work is posted to the main-thread
        // handler, so this can be called from whichever thread delivers the result.
        // showingTrackInfo must be set before showDialog, because onPrepareDialog fills the fields
        // only when it is true.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public final void run() {
                            // The progress dialog is removed, not just dismissed, so the next
                            // request builds a new one.
                            removeDialog(DIALOG_GETTING_METADATA);

                            setTrackInfo(item, result);

                            // scroll back to the top of the text
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;

                            showDialog(DIALOG_TRACK_INFO);

                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }
}
