/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and plays them through a bound AudioService instead of playing audio itself.
 * The playlist is either built at once from resource arrays or, when it is expandable, obtained
 * from Audio167072_PlaylistManager through load, expand and save intents whose results come back
 * as broadcasts to PlaylistManagerReceiver. Playback changes flow back from the service through
 * AudioServiceReceiver and the once-a-second progressUpdater, which update the title, times, seek
 * bar and play/pause buttons. Binding and receiver registration happen in onStart and are undone
 * in onStop, so the service fields can be null at many points and most methods check them first.
 * Context-menu actions set a ringtone, notification or alarm sound after storage and
 * system-settings permission steps, share text, show a track-info dialog, or control downloads
 * through AudioCacheService.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Shows an Audio list with playback controls.
 */
public class Audio167072 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * One ParentChecker shared by every instance of this activity; isParentReachable is the only
     * method here that uses it, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Both are created in onCreate; the layout manager also supplies the first fully visible row
     * that saveListIndex stores and refreshAdapter scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only by onToolbarSwatchReady when it gets a real color (not -1), and then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Cached lazily with findViewById; updatePlayPauseButtons keeps exactly one of the two
     * visible, so the pair works as a single toggle.
     */
    private ImageButton playButton, pauseButton;
    /**
     * The default title id, for shares.
     */
    int defaultTitleId = -1;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the previous one instead of stacking another toast on screen.
     */
    private Toast toast = null;
    /**
     * Starting value only: applyToolbarColor, which onCreate calls, overwrites both colors. The
     * accent goes on active controls and texts; the tint goes on inactive shuffle and repeat
     * indicators.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The activity's own playlist, null until built or loaded. It may be swapped for the service's
     * instance in onServiceConnected, or for the manager's in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound and cacheBound follow the two ServiceConnections. bindRequested stops onStart
     * from calling bindService again while a bind is still waiting to connect; onStop resets it
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * The visibility of various controls.
     */
    private boolean
            showRingtone = true,
            showNotification = true,
            showAlarm = true,
            showShare = true,
            showShareMenu = true;

    /**
     * State variables, used to keep track of data across rotations.
     */
    boolean showingTrackInfo;
    /**
     * The item whose track info is being fetched for dialog 3. It is saved under
     * "GettingTrackInfo" across rotations and cleared when the result is shown or the lookup is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The last text given to setStatusText, kept even when the title view is missing so
     * onSaveInstanceState can carry it over; the Stopped handling also compares it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Both come from the binder's serviceRef in the connection callbacks. onDestroy nulls
     * audioService, so after that every service call is skipped.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Chooses between asking the manager for the playlist and building it directly from resources;
     * it also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * pendingAutoPlay asks for track 0 to start once both playlist and service are ready; onCreate
     * sets it false and onServiceConnected or refreshAdapter clear it after acting.
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean
            pendingAutoPlay,
            retainingInstance;
    /**
     * progressPending records a request to show the refresh spinner made before the menu item
     * existed, so onCreateOptionsMenu can show it later. needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean
            progressPending,
            needRefreshAction;
    /**
     * The refresh menu item, or null before the menu is created or when needRefreshAction is
     * false; the spinner methods check it first.
     */
    private MenuItem refreshItem;
    /**
     * Texts shown by the track-info dialog (id 2). showTrackInfo fills them, onSaveInstanceState
     * saves them, and onCreate restores them so the dialog can be rebuilt after rotation.
     */
    String
            trackTitle,
            trackArtist,
            trackAlbum,
            trackYear,
            trackDescription,
            trackShoutcast;
    /**
     * The running metadata lookup for dialog 3; cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared when showTrackInfo runs.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose status page could not be read or parsed. isNewBadHtml
     * returns false for it, so a second info request for that stream skips the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track-info description. It is saved while the dialog is showing,
     * reapplied in onPrepareDialog, and reset to 0 for each new showTrackInfo result.
     */
    int
            scrollY;
    /**
     * Inflated once when dialog 2 is created and then reused by every onPrepareDialog call to fill
     * the sections.
     */
    private View trackInfoView;
    private AudioCacheStore cacheStore;
    private CacheStateTask cacheStateTask;
    /**
     * Alternates on every blinker tick so the current-time text switches between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, so posts from
     * showTrackInfo and error paths run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and nulled in onStop, so registrations never pile up across restarts.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type code (1 ringtone, 2 notification, 3 alarm) and playlist position waiting on a
     * permission answer; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;
    /**
     * The display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * The cache service Receiver.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only when both exist and the service plays a playlist that isSamePlaylist with this one.
     */
    private boolean isPlayingPlaylist() {
        // Most controls use this test to choose between sending commands to the service and only
        // moving the activity's own playlist.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Callback given to MetadataTask for live streams; it keeps the item so the result can be
     * shown under that item's title.
     */
    private class InfoTaskStreamListener implements TrackLookup.TrackCallback {
        final AudioItem item;
        private InfoTaskStreamListener(AudioItem item) {
            this.item = item;
        }
        @Override
        public void onResult(final PlaylistResult result) {
            // showTrackInfo posts the dialog work to the handler, so this callback does not touch
            // views itself.
            showTrackInfo(item, result);
        }
        @Override
        public void onError(final String url, int code) {
            // A status page that could not be read or parsed is remembered by the stream's URI,
            // so isNewBadHtml skips the lookup for it next time.
            if (code == MetadataTask.PAGE_NOT_READ || code == MetadataTask.NOT_A_STATUS_LINE) {
                lastBadHtml = url;
            }
        }
    }

    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * parentheses, then the URI when showUri is true. Example: title "Song", artist "A", no album,
     * year "2001" gives "Song (A, 2001)". With no title the URI alone is used, and a null item
     * gives an empty string. The result is always formatted through the listening_to string
     * resource.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // A field counts as defined only when it is non-null and non-empty, so empty
                // strings add nothing.
                boolean artistDefined = (artist != null && artist.length() > 0);
                boolean albumDefined = (album != null && album.length() > 0);
                boolean yearDefined = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // defined, so a bare title never gets "()" after it.
                if (artistDefined || albumDefined || yearDefined) {
                    text += " (";
                    if (artistDefined) {
                        text += artist;
                        if (albumDefined) {
                            text += ", " + album;
                        }
                        if (yearDefined) {
                            text += ", " + year;
                        }
                    } else {
                        if (albumDefined) {
                            text += album;
                            if (yearDefined) {
                                text += ", " + year;
                            }
                        } else {
                            if (yearDefined) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                // The URI is added after a space; the length check only matters when the title
                // text is empty, which cannot happen on this branch.
                if (item.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // Without a title, the URI alone names the track; with neither, the text stays
                // empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
            nowPlayingText = text;
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets an item as a system sound once WRITE_EXTERNAL_STORAGE is granted. The code and index
     * are stored first so the rationale dialog and onRequestPermissionsResult can finish the job
     * later. If the permission is already held, setAsSound runs at once and the pending pair is
     * cleared. Codes 1, 2 and 3 match the context-menu groups and the permission result switch.
     */
    private void requestSetSound(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(Audio167072.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // We have the permission
            switch (requestCode) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(Audio167072.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Explain why the permission is needed before requesting it.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio167072.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingIndex = -1;
                        }
                    });
        } else {
            // Request the permission. The result will be received in onRequestPermissionResult().
            ActivityCompat.requestPermissions(Audio167072.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so callers tell them apart by the which
     * argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * From API 23 the app needs the write-settings grant to change system sounds; on older
     * versions the check is treated as passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as
     * telephony present. It hides the ringtone menu entry and refuses ringtones on devices without
     * a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The service connection to the player.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service must return a ServiceBinder whose serviceRef holds the service; the cast
            // and get() take that for granted.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the blinker starts, so a service that is already paused
            // shows its position and then begins blinking.
            updatePlaybackUi();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance means later index moves and shuffles
                            // made in the activity act on the list the service is actually
                            // playing.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A pending auto-play waited for the service; it starts the first track now
                    // and is cleared so it runs only once.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Indicators come from the stored preferences, not from the service, so they show what
            // the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };

    /**
     * When it connects, the cache service is pointed at this activity's own cache file; on
     * disconnect the flag and cacheStore are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio167072_cache.dat");
        }
    };

    /**
     * Runs in the background to make cache entries match the playlist and the player. Entries
     * marked available whose file is gone, or any available entry when keepCache is off, are
     * marked unavailable. Queued items are downloaded when autoDownload is on, stale PLAYING or
     * STREAMING entries become STOPPED, and the service's current item gets PLAYING, STREAMING or
     * PAUSED. It returns true when any entry changed, so onPostExecute knows to redraw the list.
     */
    final class CacheStateTask extends AsyncTask {
        Audio167072 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] nothing) {
            boolean result = false;
            // Nothing is checked unless both the playlist and the cache service exist; the result
            // then stays false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePrefs.keepCache();
                boolean queue = CachePrefs.autoDownload();
                if (activity.audioService != null) {
                    boolean playlistIsCurrent =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is what items are
                    // compared with, so no item of this list counts as current.
                    AudioItem currentItem = playlistIsCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean available = cacheItem.available;
                                if (available) {
                                    // With keepCache off this is always false, so every
                                    // available item is marked unavailable.
                                    boolean cacheFileExists =
                                            (keepCache && activity.cacheService != null
                                                    && uri != null && uri.length() > 0
                                                    && new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!cacheFileExists) {
                                        activity.cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Only items that can be cached and are not live streams are
                                // downloaded from the queue; the two false arguments match those
                                // of the plain "Download track" menu action.
                                if (queue && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable()
                                            && (!item.source.isLive())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) {
                                    if (!playlistIsCurrent || !itemIsCurrent) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's status follows the service: streaming playback
                            // gives STREAMING, local playback gives PLAYING, and paused gives
                            // PAUSED. It is written even when the cache held no entry for that
                            // URI.
                            if (playlistIsCurrent && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.Status.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only availability is checked; no statuses are changed and
                    // nothing is queued.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean available = cacheItem.available;
                                if (available) {
                                    boolean cacheFileExists =
                                            (keepCache && activity.cacheService != null
                                                    && uri != null && uri.length() > 0
                                                    && new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!cacheFileExists) {
                                        activity.cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // AsyncTask is used here without type arguments, so the flag is returned boxed as an
            // Object and cast back in onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(final Object resultObject) {
            Boolean result = (Boolean)resultObject;
            // The list is redrawn only when the task was not cancelled and some entry actually
            // changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns true for a non-null URI that is not the last failed one; a null URI gives false.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Toggles the current time display to make it blink.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Started when playback pauses and stopped otherwise; each stop is followed by making the
        // time visible again, so it never stays hidden.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first tick hides the time and sets the flag to
                // true, and the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The index is set on the playlist first, then the item is read from the adapter; with no
     * adapter or no item at that position, nothing is sent. The service gets the whole playlist
     * and a play intent carrying the track index. If it is not yet bound, a bind is started with
     * the same intent; otherwise the UI is refreshed at once. With no audioService, only the index
     * changes.
     */
    private void playTrack(int positionToPlay) {
            if (playlist != null) {
                playlist.setCurrentIndex(positionToPlay);
            }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? adapter.getItem(positionToPlay) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent launchIntent = new Intent(audioService.getPlayAction(),
                        null, Audio167072.this, audioService.getClass());
                launchIntent.putExtra(
                        "com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", positionToPlay);
                startService(launchIntent);
                // Nulling the cached title view makes updatePlaybackUi take its branch that sets
                // the now-playing text, since that branch runs only when the cached view is null.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(launchIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The view is looked up lazily and cached, because onStart may call this before anything else
     * has found it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The seek bar is looked up again on each call, because onStop nulls it. It is enabled only
     * while the service plays this playlist. The bar's maximum is the service's duration, and a
     * position or duration of -1 is shown as "0:00". While playing, progressUpdater is posted to
     * run after 1000 ms, and it keeps reposting itself.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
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
                        // Starts the once-a-second position updates; progressUpdater reposts
                        // itself only while the service is still playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this playlist, but the time
                // label follows the drag either way; changes made by code (fromUser false) are
                // ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar arg0) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar arg0) {
                            }
                        });
                // The buttons reflect the service state only at the end, after the seek-bar setup.
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * playing is ANDed with isPlayingPlaylist, so while the service plays some other playlist this
     * screen still shows Play. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes one playlist item to SetRingtoneService together with the playlist folder and the
     * sound type. It needs external storage mounted, a valid index, a non-live item, and telephony
     * when the type is a ringtone. Each failed check shows its own long toast instead. The outcome
     * comes back later as a broadcast, not through this method.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            // Set the ringtone...
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Live streams have no single file to use, so they are refused with a message
                    // that names the sound type.
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio167072.this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Without telephony a ringtone is not set.
                            Toast.makeText(Audio167072.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item goes in as an extra under the SetRingtoneService key, so
                            // AudioItem must be storable in an Intent extra.
                            Intent intent = new Intent(Audio167072.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio167072.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio167072.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio167072.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the seek bar and time label each second. It stops reposting once the service stops
     * playing, the service is gone, or onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * color -1 means the accent is taken from the text color of the toolbar_theme style; any other
     * value is used as the accent directly. The tint starts equal to the accent and, when that
     * style resolves, is derived from it with ThemeUtils.colorOf. Transport buttons and time texts
     * get the accent; the shuffle and repeat indicators get the tint until their own update
     * methods recolor them by mode.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveAttr(
                    this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context context = ThemeUtils.getThemeStyle(this, resId);
                accentColor = ThemeUtils.getTextColor(context);
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int resId = ThemeUtils.resolveAttr(
                this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context context = ThemeUtils.getThemeStyle(this, resId);
            tintColor = ThemeUtils.colorOf(context, accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // This local titleView hides the field of the same name, so recoloring here leaves the
        // cached title view used by setStatusText unchanged.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        titleView = (TextView) findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        titleView = (TextView) findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
    }

    /**
     * The text is stored before the view lookup, so it survives rotation even when the title view
     * cannot be found.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Shuffle on keeps the current drawable and gives it the accent color; sequential, or any
     * other mode, resets the drawable and uses the duller tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawable);
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, saves it, and
     * optionally toasts. The activity list is shuffled first. The service list is shuffled only
     * when its order does not already match the activity list, so one that already has the new
     * order is not shuffled a second time. The mode is stored under PLAYLIST_MODE, which
     * getShuffleMode reads first.
     */
    private void setShuffleIndicatorState(Playlist.ShuffleMode mode, String toastText) {
        Playlist servicePlaylist = null;
        Playlist activityPlaylist = playlist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (activityPlaylist != null) {
            activityPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                activityPlaylist.shuffle();
            }
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isAReorder =
                        (activityPlaylist != null &&
                         servicePlaylist.hasSameOrder(activityPlaylist));
                if (!isAReorder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Store the shuffle mode so we come back with the same shuffle setting
        SharedPreferences prefs =
                getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain repeat icon; both use the
     * accent color. OFF and any other mode use the plain icon in the tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the activity playlist, the indicator and the shared
     * REPEAT_MODE preference, so after a restart getRepeatMode returns the same choice. A null or
     * empty toastText, as from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Store the repeat mode so we come back with the same repeat setting
        SharedPreferences prefs =
                getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Null or empty text is ignored; the toast is created once with empty text and only its text
     * changes afterwards.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio167072.this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) together with the playlist's player
     * state name and current index. These go in the activity's own getPreferences file, not the
     * shared file that holds the shuffle and repeat modes. Nothing is saved before the layout
     * manager exists.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved "listIndex" (0 when none was saved). A pending auto-play starts track 0 when the
     * service is stopped, or when it is paused on another playlist. It is cleared only when a
     * service is present; otherwise onServiceConnected handles it.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio167072));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (pendingAutoPlay) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean needAutoStart = false;
                        boolean samePlaylist =
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped()) {
                            needAutoStart = true;
                        } else if (audioService.isPaused() && !samePlaylist) {
                            needAutoStart = true;
                        }
                        if (needAutoStart) {
                            playTrack(0);
                        }
                        pendingAutoPlay = false;
                    }
                }
            }
        }
    }

    /**
     * The stored preference wins; a missing key gives OFF. The stored string must be a RepeatMode
     * constant name, since valueOf throws IllegalArgumentException for any other value. The
     * playlist and service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode for the shuffle preference: a missing key gives SEQUENTIAL, and
     * the stored string must be a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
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
    }

    /**
     * Reacts to the service's broadcasts only while the service plays this playlist, so broadcasts
     * about other playlists never touch this screen. STATE_CHANGED updates buttons, blinking, seek
     * bar and title, then redraws the list so rows show the new state. POSITION_CHANGED moves the
     * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
                    // The AudioService playback state changed
                    intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws
                    // on any other name or on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            // Preparing already counts as playing for the buttons, so Pause is
                            // offered while the track loads.
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The status is cleared after a stop unless it already shows the
                            // no_track message, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track message. While the service is stopped, a
                    // new text is blanked unless the status shows no_track; for example, after
                    // stopping with "Listening to X" shown, an incoming "Y" leaves the title
                    // empty.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setStatusText(nowPlayingText);
                } else if (!"com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)
                        && "com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Lazily finds and caches the time view; the blinker and the Stopped handling also rely on
     * this cached field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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

    /**
     * Gives the display name used in toasts for the three RingtoneManager types; any other type
     * throws IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    // Brings the given playlist in line with the one the service is playing, then hands it to the service.
    private void syncServicePlaylist(Playlist activityPlaylist) {
        // Returns early, without handing the playlist over, when the service plays a different
        // playlist, so the service keeps its own list. Otherwise the activity's current index is
        // moved to the service's current item, first by index, then by item, then by URI. After
        // that the player state is copied and the service gets the activity playlist from index 0.
        // With no service playlist at all, it is handed over directly.
        if (audioService != null && activityPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        return;
                    }
                    // Ensure indexes are the same
                    int activityIndex = servicePlaylist.getCurrentIndex();
                    if (activityIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(activityIndex),
                                    audioService.getCurrentItem())) {
                        // Not the same one, find it
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            activityIndex = activityPlaylist.indexOf(audioItem);
                            if (activityIndex == -1) {
                                activityIndex = activityPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            activityIndex = -1;
                        }
                    }
                    // An index that is still not valid, such as -1 from a failed search, leaves
                    // the activity's current index unchanged.
                    if (activityPlaylist.isValidIndex(activityIndex)) {
                        activityPlaylist.setCurrentIndex(activityIndex);
                    }
                }
                activityPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(activityPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED take the manager's playlist, apply the
     * stored modes, sync and show it, and may give it to the service. NOT_LOADED starts an
     * expansion. ERROR with ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean replacePlaylist = true;
                // Computed before the playlist is replaced, so the check compares the service's
                // list with the old activity list. Because && binds tighter than ||, it replaces
                // when a service exists and either has no playlist or the same playlist.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replacePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio167072_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    // The received playlist gets the stored repeat and shuffle modes, so a loaded
                    // file does not undo the user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylistFile();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the seek bar and buttons are refreshed, and a paused service
                    // on this playlist starts the blinking time again.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding
                expandPlaylist();
            } else if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    replacePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist receivedPlaylist = Audio167072_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshProgress();
            } else if (!"com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus =
                        intent.getStringExtra(
                                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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
     * Asks the manager to load Audio167072_playlist.json with the given maximum age. Callers pass
     * 0 or 86,400,000 ms (24 × 60 × 60 × 1000). The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.LOAD", null,
                Audio167072.this, Audio167072_PlaylistManager.class);
        loadIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
                "Audio167072_playlist.json");
        loadIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Stores an empty playlist built from the expander settings as the manager's current playlist,
     * then sends the four track resource array ids and the file name with a request to save after
     * expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.EXPAND", null,
                Audio167072.this.getApplicationContext(), Audio167072_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio167072/playlist_640020_417767_167072";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The current playlist is set before the intent is sent, so it is already in place when
        // the request goes out.
        Audio167072_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio167072_track_files);
        expandIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio167072_track_titles);
        expandIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio167072_track_descriptions);
        expandIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio167072_track_types);
        expandIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
                "Audio167072_playlist.json");
        expandIntent.putExtra(
                "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Before the options menu exists, there is no item to put the spinner on, so the request is
     * kept in progressPending for onCreateOptionsMenu to act on.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a later menu creation does not bring
     * back a finished spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Fills the track-info texts from the item and the lookup result, then closes progress dialog
     * 3 and opens info dialog 2. The work is posted to the handler, so callbacks from other
     * threads can call this too. Artist, album and year are set empty, so those sections are
     * hidden.
     */
    void showTrackInfo(final AudioItem item,
                       final PlaylistResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String s = System.getProperty("line.separator");
                    // The result is compared with PlaylistResult.empty() using !=, that is by
                    // identity. A result with a description puts it after the title, separated by
                    // a blank line.
                    if (result != null && result != PlaylistResult.empty()) {
                        if (result.getDescription().length() > 0) {
                            trackTitle = item.title + s + s + result.getDescription();
                        } else {
                            trackTitle = item.title;
                        }
                        // Five lines follow: online or offline status, current and unique
                        // listeners, peak, maximum, and bitrate, joined with the system line
                        // separator.
                        trackShoutcast = (result.online != 0
                                ? Audio167072.this.getString(R.string.metadata_status_online)
                                : Audio167072.this.getString(R.string.metadata_status_offline))
                                + s
                                + Audio167072.this.getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + s
                                + Audio167072.this.getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + s
                                + Audio167072.this.getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + s
                                + Audio167072.this.getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new result always opens at the top; showingTrackInfo lets onPrepareDialog
                    // fill the view and lets a rotation bring the dialog back.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Routes the control bar taps. Play hands the whole activity playlist to the service and plays
     * its current index (0 without a playlist). Pause and stop send plain intents. Previous and
     * next go to the service only while it plays this playlist; otherwise they just move the local
     * index and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always replaces whatever list the service holds with this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent launchIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio167072.this,
                            audioService.getClass());
                    launchIntent.putExtra(
                            "com.meldetec.teloletpoharyanto.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    launchIntent.putExtra(
                            "com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE",
                            0);
                    startService(launchIntent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            Audio167072.this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio167072.this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            Audio167072.this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio167072.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            Audio167072.this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio167072.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleIndicatorState(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleIndicatorState(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            result = true;
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            requestSetSound(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set notification sound
                    if (showNotification) {
                        if (canWriteSettings()) {
                            requestSetSound(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set alarm sound
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            requestSetSound(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (showShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // A share text of zero length is replaced with the listening_to
                                // string around the app name, so the share never goes out empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultTitleId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio167072.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio167072.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    // Display track info
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.source.isLive();
                            pendingItem = item1;
                            // showDialog(3) creates the progress dialog once, and its
                            // onPrepareDialog starts the lookup for pendingItem each time it is
                            // shown.
                            showDialog(3);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the row's track.
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean hasMatch =
                                    (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position));
                            if (hasMatch) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        Audio167072.this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean hasMatch =
                                    (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position));
                            if (hasMatch) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        Audio167072.this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 18:
                    // Replay from the start
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean hasMatch =
                                    (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(position));
                            if (hasMatch) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // For the current track, the service seeks to 0 and the list is
                                // always redrawn; for another row, the list is redrawn only when
                                // the cached progress could be reset through the bound cache
                                // service.
                                audioService.seekTo(0);
                                boolean updated = true;
                                if (cacheService != null) {
                                    String audioUri = playlist.uriAt(position);
                                    cacheService.setProgress(audioUri, 0);
                                }
                                if (updated) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                boolean updated = false;
                                if (cacheService != null) {
                                    String audioUri = playlist.uriAt(position);
                                    cacheService.setProgress(audioUri, 0);
                                    updated = true;
                                }
                                if (updated) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // The cache service deletes the file directly when bound;
                                // otherwise a DELETE intent with the item's URI starts it.
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent clearIntent = new Intent(
                                        "com.meldetec.teloletpoharyanto.AudioCache.action.DELETE", null,
                                        Audio167072.this.getApplicationContext(),
                                        AudioCacheService.class);
                                clearIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI",
                                        audioItem.uri);
                                startService(clearIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download track and play it
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        // Only cacheable items that are not live streams can be downloaded; the
                        // last argument, or the AUTOPLAY extra, is true here so the track plays
                        // once downloaded.
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null,
                                        Audio167072.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY",
                                        true);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download track
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                // Same as the group 11 download, but with auto-play off.
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null,
                                        Audio167072.this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(
                                    audioItem.uri);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio167072_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id given in their own
            // layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control bar button shares this activity's onClick, which tells them apart by
            // view id.
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is taken from AppUtils only while the field still holds -1; share texts and
        // error toasts later use it to get the app name.
        if (defaultTitleId == -1) {
            defaultTitleId = AppUtils.getThemeId(this);
        }

        boolean restoringTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html", or the restored fields fall back to null, false or 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            // Don't refresh playlist while track info is pending or shown
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            scrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending =
                    bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    bundle.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    bundle.getBoolean("PlaylistIsExpandable");
        }

        // Load or build the playlist
        pendingAutoPlay = false;
        // A load already running in the manager is not started again; its result arrives through
        // the playlist receiver that onStart registers.
        if (!Audio167072_PlaylistManager.isLoading(Audio167072.this)) {
            // The playlist is not being loaded.
            playlistExpandable = Playlist.isExpandable(Audio167072.this,
                    R.array.Audio167072_track_types,
                    R.array.Audio167072_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // We should always load the playlist.
                long maxAgeMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built right here from the four resource
                // arrays, with the stored modes, and shown at once without any manager round trip.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(Audio167072.this);
                expander.key = "Audio167072/playlist_640020_417767_167072";
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(Audio167072.this,
                                R.array.Audio167072_track_files,
                                R.array.Audio167072_track_titles,
                                R.array.Audio167072_track_descriptions,
                                R.array.Audio167072_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start these flags are computed; after rotation they keep the values
            // restored from the bundle. A running expansion shows the refresh spinner again.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(Audio167072.this,
                        R.array.Audio167072_track_types,
                        R.array.Audio167072_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio167072_PlaylistManager.isExpanding(Audio167072.this)) {
                showRefreshProgress();
            }
        }

        // Set the volume control stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(this, adLayout);

        WindowManager wm =
                (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The display rotation is read once here and kept in the rotation field.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarColor(-1);
    } // end of OnCreate()

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 3:
                ProgressDialog pdialog =
                        new ProgressDialog(Audio167072.this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(Audio167072.this);
                int layoutId = R.layout.audio_track_info;
                trackInfoView = inflater.inflate(layoutId, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio167072.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            final DialogInterface dialog, final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Initialize the contents of the Activity's standard options menu.
     *
     * @param menu the options menu in which you place your items.
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either forced into the action bar with its icon or removed. The
        // refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
        // is shown on it now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Unbinding happened in onStop; here the lookup is cancelled and the service reference
        // dropped so late callbacks cannot reach it.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio167072.this,
                            audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved first, because the expanded playlist makes
                // refreshAdapter scroll back to the stored index.
                saveListIndex();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleIndicatorState(Playlist.ShuffleMode.SHUFFLE,
                        null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleIndicatorState(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio167072.this,
                        (R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is skipped when it equals the no_track string,
                // and the URI is added when showUri asks for it.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, defaultTitleId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                result = true;
                break;
            default:
                result = false;
                break;
        }

        // The superclass sees the item only when result is false.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored list position current for the next
        // refreshAdapter.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // When showingTrackInfo is false, the view keeps what it showed before.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description; before layout the view has no content height to
                                // scroll.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // For a stream whose status page failed last time, the info is shown at once
                    // with an empty result instead of trying the network again.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        InfoTaskStreamListener listener = new InfoTaskStreamListener(item);
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, PlaylistResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackTagsLoadedListener listener =
                            new TrackTagsLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        infoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3";
                            // a null or empty folder uses "a.mp3" as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetManager assets = getAssets();
                            AssetFileDescriptor afd =
                                    assets.openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio167072.this,
                                                Audio167072.this.getString(
                                                        R.string.error_getting_track_info,
                                                        AppUtils.getAppName(
                                                                Audio167072.this,
                                                                defaultTitleId),
                                                        item.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio167072.this,
                                    Audio167072.this.getString(
                                            R.string.error_no_track_selected,
                                            AppUtils.getAppName(
                                                    Audio167072.this,
                                                    defaultTitleId)),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Prepare the Screen's standard options menu to be displayed. This is
     * called right before the menu is shown, every time it is shown.  You can
     * use this method to efficiently enable/disable items or otherwise
     * dynamically modify the contents.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     * if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens, so they stay in step with changes made from the control bar.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Called after onStop() when the current activity is being re-displayed
     * to the user (the user has navigated back to it). It will be followed by onStart().
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus =
                    Audio167072_PlaylistManager.readStatus(Audio167072.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Playlist has been expanded, but not saved
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // We have a saved playlist, either load it or update it
                // again if too old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    scrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean(
                "StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean(
                "PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart() {
        // The player binding uses the START action and a player type extra; the cache service is
        // bound separately. Each of the three receivers is registered only when its field is null.
        // updatePlaybackUi runs last, so the seek bar matches the service reference the activity
        // still holds.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService, so a repeated onStart before the connection
            // arrives does not bind twice.
            bindRequested = true;
            Intent launchIntent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START",
                    null,
                    Audio167072.this,
                    AudioService.class);
            launchIntent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
            bindService(launchIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    } // end of onStart()

    /**
     * Called when the activity is no longer visible to the user, because
     * another activity has been resumed and is covering this one. This may
     * happen because the user is starting a new activity, going back to the
     * home screen, or navigating to an existing activity that was previously
     * launched from this activity.
     */
    @Override
    protected void onStop() {
        // Undoes onStart: it saves an expandable playlist unless the manager is already saving,
        // cancels the cache scan, unbinds both services, and unregisters the receivers. The flags
        // and fields are reset so the next onStart binds and registers again.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio167072_PlaylistManager.isSaving(Audio167072.this)) {
                savePlaylistFile();
            }
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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
        titleView = null;
        // Dropping the cached views makes them be found again later, and a null seekBar stops
        // progressUpdater from posting again on its next tick.
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * The playlist is handed to the manager's current-playlist slot before the SAVE intent goes
     * out, and the intent names the file to write.
     */
    private void savePlaylistFile() {
        Intent saveIntent =
                new Intent("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.SAVE", null,
                        Audio167072.this, Audio167072_PlaylistManager.class);
        saveIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME",
                            "Audio167072_playlist.json");
        Audio167072_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int previousColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(previousColor);
    }

    /**
     * Called as part of the activity lifecycle when the user no longer actively
     * interacts with the activity, but it is still visible on screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows a confirm dialog; OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles. Cancel or dismissal clears the pending
     * pair.
     */
    private void requestWriteSettings(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        // Ask the user to allow changing system settings.
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse(
                                        "package:com.meldetec.teloletpoharyanto"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettings uses. With the grant now given, a pending request
        // continues to the storage-permission step in requestSetSound; without it, the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    requestSetSound(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" argument.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

}
