/*
 * Shows a playlist of audio tracks with a transport bar and drives playback by binding to
 * AudioService and sending it action intents, with per-track cache state kept in a bound
 * AudioCacheService. The playlist is either built at once from string-array resources or, when
 * expandable, requested from Audio167063_PlaylistManager, whose broadcasts PlaylistManagerReceiver
 * turns into a new playlist handed to the service. onStart binds both services and registers three
 * receivers, and onStop undoes each, so bindings and receivers exist only between those calls.
 * Shuffle and repeat modes persist in shared preferences, and track-info and ringtone requests
 * carry their state in pendingTrack, pendingType and pendingTrackIndex.
 */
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

public class Audio167063 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The field is static, so one checker is shared by every instance of this activity;
     * isParentReachable asks it about the "material" parent on each call.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    @Override 
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override 
    public String[] getParentClassNamesArray() {
        // Parent class names are read from the activity_000_classes string-array resource on each
        // call rather than held in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

// Activity methods
    @Override 
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
        // A primaryColor of -1 means there is no swatch color, so the bar keeps its background and
        // toolbarColor keeps its value. contentColor is still passed on, and there -1 again means
        // the color is taken from the theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout_bar = (LinearLayout) findViewById(R.id.music_controls);
            if (layout_bar != null)
                layout_bar.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(contentColor);
    }

    /**
     * The last swatch primary color applied to the music_controls bar; only onToolbarSwatchReady
     * writes it.
     */
    private int toolbarColor;
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio167063_activity_title);
        // The transport controls come from a ViewStub. Inflating it swaps in the music_controls
        // layout, and View.NO_ID as the inflated id lets the inflated root keep its own id. The
        // stub is hidden if inflation yields no view, and later button lookups are null-checked,
        // so the activity still runs when the stub is absent.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change. The other buttons only need this activity as click
        // listener, which routes every tap through onClick by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);
        // The recycler view is not null-checked here, and playTrackAt, onServiceConnected and the
        // receivers call recyclerView.getAdapter() directly, so audio_main must contain
        // R.id.recycler. A fixed size tells the RecyclerView that adapter changes do not alter its
        // own dimensions.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the theme as not yet resolved. The id is later passed to AppUtils.getAppName
        // when a share message needs the app name.
        if (this.themeId == -1) this.themeId = AppUtils.getThemeId(this);
        boolean triedToGetMetadata = false;
        // Restores the values onSaveInstanceState wrote under the same keys. triedToGetMetadata
        // becomes true when a track-info lookup was pending (pendingTrack restored) or the info
        // dialog was open, and it switches the playlist load below to a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            triedToGetMetadata = this.pendingTrack != null ? true : showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both shows the restored text and keeps it in statusText for the next
            // save.
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation; onServiceConnected and refreshPlaylistAdapter start track 0
        // only while it is true.
        this.playbackPending = false;
        // While the manager is still loading or expanding, no new request is sent, because the
        // result arrives later as a broadcast handled by PlaylistManagerReceiver. On a fresh start
        // expandability is computed from the resources, while after recreation the saved
        // PlaylistIsExpandable and NeedRefreshAction values are kept. The refresh spinner restarts
        // only when the manager is expanding.
        if (Audio167063_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio167063_track_types, R.array.Audio167063_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio167063_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio167063_track_types, R.array.Audio167063_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The value goes to the manager as MAX_AGE_MILLISECS: 86,400,000 ms (24 hours) in
                // the normal case. It is 0 when the saved state showed an open or pending
                // track-info dialog; a new instance has both flags false, so the 0 case arises
                // only after recreation.
                final long maxAge = (showingTrackInfo || triedToGetMetadata) ? 0 : 86400000;
                loadPlaylistFile(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four string-array
                // resources with the stored shuffle and repeat modes. It uses the same key string
                // as expandPlaylistFromResources and is shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio167063/playlist_640020_417767_167063";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio167063_track_files, R.array.Audio167063_track_titles, R.array.Audio167063_track_descriptions, R.array.Audio167063_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.className = getClass().getName();
                this.playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupAds(Audio167063.this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) this.lastRotation = display.getRotation();

        // Colors the controls from the theme right away; a later onToolbarSwatchReady call may
        // recolor them with the swatch's content color.
        applyToolbarColors(-1);
    }

    /**
     * With -1 the active color becomes the text color of the style named by the toolbar_theme
     * attribute. If that attribute does not resolve (0), activeColor keeps its previous value,
     * either its initial value or an earlier swatch color. The inactive color starts as the active
     * one and is replaced by ThemeUtils.colorOf for the same style. Play, pause, previous, next
     * and the title and time texts get the active color. The shuffle and repeat indicators start
     * inactive, and updateShuffleIcon and updateRepeatIcon switch them when a mode is on.
     */
    private void applyToolbarColors(int contentColor) {
        if (contentColor == -1) {
            int toolbarBackgroundTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarBackgroundTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarBackgroundTheme));
            }
        } else {
            this.activeColor = contentColor;
        }
        this.inactiveColor = this.activeColor;
        int controlBackgroundTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (controlBackgroundTheme != 0) {
            this.inactiveColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, controlBackgroundTheme), this.activeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    private static boolean initialized = true;
    int themeId = -1;
    @Override 
    protected void onResume() {
        super.onResume();
    }

    @Override 
    protected void onPause() {
        super.onPause();
        // Saves the list position, player state and current track, then clears retainingConfig,
        // which onRetainCustomNonConfigurationInstance sets.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override 
    protected void onDestroy() {
        super.onDestroy();
        // A running track-info lookup is cancelled with interruption and dropped. pendingTrack and
        // the service reference are also released, so these fields hold nothing past destruction.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override 
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override 
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

// ContextMenuListener method
    @Override 
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and an action as its group id, and
        // onContextItemSelected decodes both. Nothing is added for an invalid position. A null
        // item still gets the generic header and the ringtone, notification, alarm and share
        // entries, but no track-info entry. The ringtone entry also needs hasCellularRadio,
        // matching setRingtoneFromTrack, which refuses ringtones without a radio.
        if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((this.ringtoneEnabled) && (hasCellularRadio()))
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override 
    public boolean onContextItemSelected(MenuItem item) {
        // Each known group returns true even when its feature is switched off or nothing applies,
        // so those clicks stop here; unknown groups go to the superclass.
        boolean result = false;
        // The item id is the track position given in onCreateContextMenu. -1 means no
        // position, and the item is passed to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int resourceId;
            switch (item.getGroupId()) {
                // The ringtone, notification and alarm cases share one path. With permission to
                // write system settings (always granted below Android M) they go straight to the
                // storage-permission step. Otherwise the user is first sent to the write-settings
                // screen, and onActivityResult resumes. The group id travels on as pendingType and
                // later as the permission request code.
                case RINGTONE_GROUP_ID:
                    if (this.ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageThenSetRingtone(RINGTONE_GROUP_ID, position);
                        } else {
                            ensureWriteSettingsThenSetRingtone(RINGTONE_GROUP_ID, position);
                        }
                    }
                    result = true;
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (this.notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageThenSetRingtone(NOTIFICATION_GROUP_ID, position);
                        } else {
                            ensureWriteSettingsThenSetRingtone(NOTIFICATION_GROUP_ID, position);
                        }
                    }
                    result = true;
                    break;
                case ALARM_GROUP_ID:
                    if (this.alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            ensureStorageThenSetRingtone(ALARM_GROUP_ID, position);
                        } else {
                            ensureWriteSettingsThenSetRingtone(ALARM_GROUP_ID, position);
                        }
                    }
                    result = true;
                    break;
                // The share text comes from describeNowPlaying; if it is empty, the listening_to
                // template is filled with the app name instead. A missing playlist or item shows
                // an error toast and sends nothing.
                case SHARE_GROUP_ID:
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String shareMsg = this.describeNowPlaying(audioItem);
                                if (shareMsg.length() == 0) shareMsg = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                resourceId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            resourceId = R.string.error_no_playlist;
                            Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                // pendingTrack must be set before showDialog, because onPrepareDialog for
                // DIALOG_GETTING_TRACK_INFO reads it to start the lookup and posts
                // NoTrackInfoRunnable when it is null.
                case AUDIO_INFO_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            item2.source.isLive();
                            pendingTrack = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                // Playing and starting a track both go through playTrackAt, which sets the current
                // index and sends the service a play intent for this position.
                case PLAY_TRACK_GROUP_ID:
                    this.playTrackAt(position);
                    result = true;
                    break;
                case START_TRACK_GROUP_ID:
                    this.playTrackAt(position);
                    result = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored. startIndex and auto-play are
                // reset before the action intent is sent.
                case PAUSE_TRACK_GROUP_ID:
                    if ((audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                case STOP_TRACK_GROUP_ID:
                    if ((audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    result = true;
                    break;
                // Live and non-cacheable tracks are skipped. With the cache service bound, the
                // download is requested directly. Otherwise AudioCacheService is started with a
                // DOWNLOAD intent carrying the URI, and the AUTOPLAY extra mirrors the last
                // download argument: true here for files, false in the cache case below.
                case DOWNLOAD_INTO_FILES_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case DOWNLOAD_INTO_CACHE_GROUP_ID:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if ((item2 != null) && (item2.isCacheable()) && (!item2.source.isLive())) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // Removing from the cache needs a bound cache service and cancels the download for
                // that URI. Removing from files also works unbound, by starting the service with a
                // DELETE intent.
                case DELETE_FROM_CACHE_GROUP_ID:
                    if ((this.playlist != null) && (cacheService != null)) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    result = true;
                    break;
                case DELETE_FROM_FILES_GROUP_ID:
                    if ((this.playlist != null)) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item2.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                // For the current track of this playlist in the service, playback is rewound to 0,
                // and the stored progress is reset too if the cache service is bound. For any
                // other track only the stored progress can be reset, which needs the cache
                // service. The list is redrawn only when something was reset.
                case RESET_BOOKMARK_GROUP_ID:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean refresh;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(this.playlist.uriAt(position), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(this.playlist.uriAt(position), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override 
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion from resources, and a SAVED status reloads the saved file with the 24-hour
        // maximum age. Any other status leaves the current list as it is.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio167063_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000);
            }
        }
    }


    @Override 
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean retainingConfig;

    @Override 
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. The dialog's scroll offset is read from its live
        // view only while the info dialog is showing; otherwise no TrackInfoScrollY is written and
        // onCreate falls back to 0. pendingTrack is written only while a lookup is pending, so a
        // restored null means none was.
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putString("LastBad7Html", this.lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override 
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override 
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while one is in flight; playTrackAt sets it too
        // when it binds, and onStop clears both flags when it unbinds.
        if ((!serviceBound) && (!serviceStarting)) {
            serviceStarting = true;
            Intent bindIntent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until its connection sets cacheBound; the
        // connection then switches it to this activity's cache file.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Each receiver is created and registered when its field is null. onStop unregisters it
        // and nulls the field, so the next onStart registers a fresh one. The filters list the
        // service, ringtone and playlist-manager broadcasts that each receiver switches on.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) this.registerReceiver(this.audioReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) this.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) this.registerReceiver(this.playlistReceiver, filter);
        }

        // Sets up the seek bar for the current service state; it stays disabled while audioService
        // is null or holds another playlist.
        refreshSeekBar();
    }

    @Override 
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is busy saving or expanding, so an
        // unfinished list never overwrites the stored file.
        if ((this.playlistExpandable) && (!Audio167063_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }
        // Stopping tears down what onStart set up. The cache refresh task is cancelled, both
        // services are unbound with their flags cleared so the next onStart binds again, and every
        // receiver is unregistered. titleView and seekBar are cleared so later lookups find the
        // views anew, and the spinner is stopped.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override 
    protected void onUserLeaveHint() {
    }

    /**
     * The bound playback service, taken from the binder in onServiceConnected. Disconnecting or
     * stopping does not clear it, only onDestroy does, so callers test it for null and many also
     * check isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * The list shown in the recycler view. onServiceConnected can replace it with the service's
     * instance of the same list, and a finished load or expansion with the manager's list, so the
     * activity and the service may share one object.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheStore cacheLoader;
    /**
     * Connecting hands the playlist over in one direction or the other. A service with no tracks
     * receives this playlist, with auto-play off and startIndex 0. A service already holding the
     * same playlist gives its instance to the activity and adapter, so both share the current
     * index and state. A service playing another playlist keeps it. In all three cases, a pending
     * play request then starts track 0.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio167063.this.audioService = (AudioService) binder.serviceRef.get();
            Audio167063.this.serviceBound = true;
            refreshSeekBar();
            // A paused service makes the elapsed time blink, as in the Paused broadcast case.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio167063.this.blinker != null) {
                    Audio167063.this.blinker.start();
                }
            }
            if ((Audio167063.this.playlist != null) && (audioService != null)) {
                Playlist pl = audioService.getPlaylist();
                if ((pl == null) || (pl.size() == 0)) {
                    audioService.setPlaylist(Audio167063.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(pl)) {
                        Audio167063.this.playlist = pl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio167063.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                if (Audio167063.this.playbackPending) {
                    Audio167063.this.playTrackAt(0);
                    Audio167063.this.playbackPending = false;
                }
            }
            // The icons follow the stored modes, because getShuffleMode and getRepeatMode read
            // preferences before the playlist or service.
            Audio167063.this.updateShuffleIcon(getShuffleMode());
            Audio167063.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            Audio167063.this.serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Once connected, the cache service is switched to the store file named for this activity, so
     * cache lookups and CacheRefreshTask use that store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio167063.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio167063.this.cacheBound = true;
            Audio167063.this.cacheService.switchCache("Audio167063_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio167063.this.cacheBound = false;
            Audio167063.this.cacheLoader = null;
        }
    };

    /**
     * The running cache-refresh task; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;

    /**
     * The current index is set on the local playlist first, whether or not playback can start. The
     * item is fetched through the adapter, and nothing is sent if there is no adapter, item or
     * service. The service then receives the whole playlist and a play intent with TRACK_INDEX.
     * titleView is cleared so refreshSeekBar re-reads the now-playing text, and an unbound service
     * is bound with the same play intent.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", position);
            this.startService(intent);

            titleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override 
    public void onItemClick(int position) {
        if (position >= 0)
            this.playTrackAt(position);
    }

    @Override 
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the whole playlist to the service and asks for its current index, or 0
            // without a playlist. Pause and stop are forwarded only when the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                    this.startService(i);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next are sent to it as
                // actions. Otherwise only the local selection moves and the list is redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast. Repeat cycles OFF
                // to ONE_TRACK to ALL_TRACKS and back to OFF, so two taps from OFF end at
                // ALL_TRACKS.
                Playlist.ShuffleMode playlistMode = this.getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share action on, the item is pinned to the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) item.setIcon(R.drawable.ic_share_black_24dp);
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept in refreshMenuItem only when needRefreshAction is set, as it is
        // for expandable playlists, so the spinner has an item to attach to. A spinner requested
        // before the menu existed left progressRunning set, and it starts now. Without the action
        // the item is removed and the field cleared, so spinner calls only toggle progressRunning.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning)
                this.startRefreshSpinner();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The shuffle items leave result false, so the superclass also sees them. The repeat items
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh saves the list position and player state first, then asks the manager to
            // expand the playlist again and starts the spinner.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylistFromResources();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            // The share text prefers the service's now-playing text, skipped when it is empty or
            // equals the no_track string. The item URI follows when the item allows showing it: a
            // title "Song A" and a shown URI u give listening_to("Song A") + " " + u. Without a
            // track in the service, the playlist's current item is described instead, and an empty
            // result falls back to the app name.
            case R.id.share:
                String s = "";
                if (this.audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(this.getString(R.string.no_track)))) {
                        s = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if ((item2 != null) && (item2.showUri())) {
                        if (s.length() > 0) s += " ";
                        s += item2.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    s = this.describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (s.length() == 0) s = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                this.startActivity(shareIntent);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenu entries matching the stored modes
     * are checked.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find shuffle mode submenu
        Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                playlistMode = this.getShuffleMode();
                menuItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }

        // Find repeat mode submenu
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                    break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                    break;
                }
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override 
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_AUDIO_INFO:
                // The info view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset. OK and cancel both clear
                // showingTrackInfo, which is saved with the instance state.
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override 
                    public void onClick(DialogInterface dialog, int which) {
                        Audio167063.this.showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override 
                    public void onCancel(DialogInterface dialog) {
                        Audio167063.this.showingTrackInfo = false;
                    }
                });
                result = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running lookup, drops pendingTrack
                // and removes the dialog, so the next showDialog creates a new one. When no task
                // is running, cancelling changes none of this.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override 
                    public void onCancel(DialogInterface dialog) {
                        if (Audio167063.this.currentTask != null) {
                            Audio167063.this.currentTask.cancel(true);
                            Audio167063.this.currentTask = null;
                            Audio167063.this.pendingTrack = null;
                            Audio167063.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog only while showingTrackInfo is set. The artist, album, year,
        // stream and description sections show heading, rule and text only for a non-empty value
        // and hide all three otherwise. An empty title falls back to track_has_no_title.
        if (id == DIALOG_AUDIO_INFO) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View hr = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                hr = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                hr = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                hr = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable, so it runs
                        // after this call returns and the new description text is in place. The
                        // offset is 0 after a fresh lookup and the saved value after recreation.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override 
                                public void run() {
                                    scrollView.scrollTo(0, Audio167063.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup is chosen by track kind. Live streams query their URI with MetadataTask
            // unless isNewBadHtml rejects it, in which case an empty result is shown at once.
            // Assets are opened from the assets, prefixed with the playlist folder when one is
            // set: folder "audio" and uri "a.mp3" give "audio/a.mp3". Other tracks use
            // StreamInfoTask. Each task is kept in currentTask so the progress dialog and
            // onDestroy can cancel it.
            final AudioItem audioItem = this.pendingTrack;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingTrack = audioItem;
                        TrackLookup.TrackCallback listener = new TrackLookup.TrackCallback() {
                            @Override 
                            public void onResult(PlaylistResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override 
                            public void onError(String html, int code) {
                                // A status page that could not be read or parsed marks the URI,
                                // so isNewBadHtml does not query it again.
                                if ((code == MetadataTask.PAGE_NOT_READ) || (code == MetadataTask.NOT_A_STATUS_LINE)) lastErrorHtml = html;
                            }
                        };
                        MetadataTask task = new MetadataTask(listener);
                        this.currentTask = task;
                        String[] urls = new String[1];
                        urls[0] = audioItem.uri;
                        task.execute(urls);
                    } else {
                        showTrackInfo(audioItem, PlaylistResult.empty());
                    }
                } else {
                    this.pendingTrack = audioItem;
                    ItemTrackInfoListener listener = new ItemTrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.currentTask = task;
                        try {
                            String path = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new ItemInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.currentTask = task;
                        String[] urls = new String[1];
                        urls[0] = audioItem.uri;
                        task.execute(urls);
                    }
                }
            } else {
                // With no pending track, NoTrackInfoRunnable is posted on the handler.
                if (this.handler != null) {
                    this.handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Set by MetadataTask's onError listener and compared with track URIs by isNewBadHtml;
     * volatile, so a write from another thread is seen by later reads.
     */
    volatile String lastErrorHtml;
    /**
     * True while the info dialog is open; saved with the instance state and cleared by the
     * dialog's OK and cancel.
     */
    boolean showingTrackInfo;
    /**
     * Whether the playlist comes through the manager (load, expand, save) rather than straight
     * from resources; chosen in onCreate or restored from saved state.
     */
    private boolean playlistExpandable;

    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the permission is checked directly rather than
        // through resultCode. If it is granted and a request is pending, the storage-permission
        // step follows; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if ((this.pendingType != -1) && (this.pendingTrackIndex != -1))
                    ensureStorageThenSetRingtone(this.pendingType, this.pendingTrackIndex);
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override 
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the menu group id stored as pendingType, which picks the ringtone
        // type. An empty grantResults counts as a denial. The pending type and index are cleared
        // afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case RINGTONE_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case NOTIFICATION_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case ALARM_GROUP_ID:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returns true only for a non-null link that differs from lastErrorHtml. If lastErrorHtml
     * holds L, a lookup of L gets false and the live stream is not queried again.
     */
    private boolean isNewBadHtml(String link) {
        boolean newBad = link != null;
        if (newBad) newBad = !link.equals(this.lastErrorHtml);
        return newBad;
    }

    /**
     * The inflated info dialog view, set when onCreateDialog builds the dialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold what the info dialog shows: showTrackInfo fills them,
     * onPrepareDialog displays them, and they survive recreation through the saved state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the track whose info is being fetched and currentTask the lookup doing it.
     * showTrackInfo, cancelling the progress dialog and onDestroy clear both.
     */
    AudioItem pendingTrack;
    InfoTask currentTask;
    private boolean playbackPending;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while no refresh item existed, so onCreateOptionsMenu can
     * start it later; saved as StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu; saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    private int lastRotation = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs from lookup callbacks. It drops the task state at once and posts the UI work to
     * handler, which belongs to the thread that constructed the activity. With a result, the
     * description follows the title after a blank line ("Radio" and "Jazz" give "Radio", two line
     * separators, "Jazz"). The stream section lists online state, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Artist, album and year are cleared, the scroll
     * is reset to 0 and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final PlaylistResult result) {
        this.currentTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override 
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String newLine = System.getProperty("line.separator");
                    // A null or empty result shows only the item title and an empty stream
                    // section.
                    if ((result == null) || (result == PlaylistResult.empty())) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = audioItem.title + newLine + newLine + result.getDescription();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String shoutcastInfo = (result.online != 0) ? Audio167063.this.getString(R.string.metadata_status_online) : Audio167063.this.getString(R.string.metadata_status_offline);
                        shoutcastInfo += newLine + Audio167063.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += newLine + Audio167063.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastInfo += newLine + Audio167063.this.getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastInfo += newLine + Audio167063.this.getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = shoutcastInfo;

                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }


// Other support methods

    private void expandPlaylistFromResources() {
        // A fresh expander gets the same key, modes and class name as onCreate, and its build goes
        // to the manager as its static current playlist. The EXPAND action then carries the four
        // resource ids, the JSON file name and SAVE_AFTER_EXPANDING. The spinner runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches PlaylistManagerReceiver.
        Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio167063_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio167063/playlist_640020_417767_167063";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = getClass().getName();
        Audio167063_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167063_track_files);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167063_track_titles);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167063_track_descriptions);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167063_track_types);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167063_playlist.json");
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSystemSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Reports true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts as a cellular radio.
     */
    private boolean hasCellularRadio() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = this.getString(R.string.ringtone);
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = this.getString(R.string.notification_sound);
            break;
            case RingtoneManager.TYPE_ALARM:
                typeName = this.getString(R.string.alarm_sound);
            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The same click listener receives both buttons and switches on the button code; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(prompt)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Remembers the request so onActivityResult can resume it, then asks for confirmation. OK
     * opens the system write-settings screen for this package with
     * REQUEST_CODE_SETTINGS_PERMISSION. Cancel, or dismissing the dialog, drops the pending
     * request.
     */
    private void ensureWriteSettingsThenSetRingtone(final int pendingThroneType, final int pendingTrackIndex) {
        this.pendingType = pendingThroneType;
        this.pendingTrackIndex = pendingTrackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.meldetec.teloletpoharyanto"));
                    startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    Audio167063.this.pendingType = -1;
                    Audio167063.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override 
            public void onCancel(DialogInterface dialogInterface) {
                Audio167063.this.pendingType = -1;
                Audio167063.this.pendingTrackIndex = -1;
            }
        });
    }

    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * requestCode is a menu group id, stored as pendingType and passed as the permission request
     * code, so onRequestPermissionsResult maps the answer back to a ringtone type. Without storage
     * permission, the user first sees an explanation when the system says one is due; otherwise
     * the request goes out directly. With permission, the sound is set at once and the pending
     * state cleared. A code other than the three group ids sets nothing.
     */
    private void ensureStorageThenSetRingtone(int requestCode, int trackIndex) {
        this.pendingType = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio167063.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingType);

                                /*
                                 * The callback method gets the
                                 * result of the request.
                                 */

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override 
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_GROUP_ID:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
                case NOTIFICATION_GROUP_ID:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case ALARM_GROUP_ID:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, position valid, track not a
     * live stream, and for ringtones a cellular radio. Each failure shows its own toast. A track
     * that passes is sent to SetRingtoneService with the playlist folder and the ringtone type.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        int resourceId;
        String formatted;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        resourceId = R.string.unable_to_set_live_stream;
                        formatted = getString(resourceId, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, formatted, Toast.LENGTH_LONG).show();
                    } else if ((!hasCellularRadio()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    resourceId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
                }
            } else {
                resourceId = R.string.error_no_playlist;
                Toast.makeText(this, resourceId, Toast.LENGTH_LONG).show();
            }
        } else {
            resourceId = R.string.unable_to_set_no_external_storage;
            formatted = getString(resourceId, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, formatted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The local playlist is shuffled when SHUFFLE is chosen. The service's playlist takes the mode
     * too, but is reshuffled only when its order differs from the local one, so a single instance
     * shared by both fields is not shuffled twice. The mode is committed to shared preferences,
     * which getShuffleMode reads first. A toast appears only for a non-empty message, and menu
     * selections pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist pList = null;
        if (this.audioService != null) pList = this.audioService.getPlaylist();
        if (pList != null) {
            pList.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !pList.hasSameOrder(this.playlist) : true)) {
                pList.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
        // Enum.valueOf either returns a constant or throws, so the fallbacks below are reached
        // only when no preferences object is returned. A stored name that matches no constant
        // throws IllegalArgumentException.
        if (prefs != null) result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (result == null) {
            if (this.playlist != null) {
                result = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                result = this.audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only tints it with the active color.
            // SEQUENTIAL and any other mode reset the shuffle drawable with the inactive tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The mode goes to the service first, then to the local playlist, and is committed under
        // REPEAT_MODE so getRepeatMode returns it next time.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // As with shuffle, valueOf never yields null, so the playlist and service fallbacks
            // apply only without a preferences object.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (this.playlist != null) result = this.playlist.repeatMode;
            else if (this.audioService != null) result = this.audioService.getRepeatMode();
            else result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both ending with the active color.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            // One Toast is created lazily and reused with new text, so repeated toggles update a
            // single toast object instead of creating one per tap.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }


    private Toast toast = null;


    private void setTrackTitle(String trackTitle) {
        // statusText keeps the text even when no title view exists, so onSaveInstanceState can
        // save it and the Stopped and now-playing cases can compare against it. The view is looked
        // up again after onStop cleared it.
        this.statusText = trackTitle;
        if (this.titleView == null) this.titleView = (TextView) findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(trackTitle);
    }

    /**
     * Appends, in brackets and joined by ", ", whichever of artist, album and year are non-empty:
     * "Song (Ann, 1999)" without an album, or "Song (LP)" with only an album. The URI follows when
     * the item allows it. An empty title falls back to the URI and a null item to an empty string.
     * The result is always filled into the listening_to template.
     */
    private String describeNowPlaying(AudioItem item) {
        String s = "";
        String detail = "";
        if (item != null) {
            s = item.title;
            if ((s != null) && (s.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);
                if (gotArtist || gotAlbum || gotYear) {
                    detail = " (";
                    if (gotArtist) {
                        detail += artist;
                        if (gotAlbum) {
                            detail += ", " + album;
                        }
                        if (gotYear) {
                            detail += ", " + year;
                        }
                    } else {
                        if (gotAlbum) {
                            detail += album;
                            if (gotYear) {
                                detail += ", " + year;
                            }
                        } else {
                            if (gotYear) {
                                detail += year;
                            }
                        }
                    }
                    detail += ")";
                    s += detail;
                }
                if (item.showUri()) {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
            } else {
                s = item.uri;
                if ((s == null) || (s.length() == 0)) {
                    s = "";
                }
            }
        }
        s = this.getString(R.string.listening_to, s);
        return s;
    }

    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The adapter is created on the first call; later calls only give it the new
                // playlist. The list then scrolls to the row saved by savePlaybackState, or to 0.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio167063));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(this.playlist);
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending play request starts track 0 only when the service is stopped, or paused on
            // another playlist, so this playlist paused in the service is not restarted. The
            // request is cleared either way.
            if ((this.playbackPending) && (this.playlist != null) && (this.audioService != null)) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isOurPlaylist))) {
                    playTrackAt(0);
                }
                this.playbackPending = false;
            }
        }
    }

    private void loadPlaylistFile(long maxAge) {
        // Asks the manager to read the saved JSON playlist with the given maximum age.
        // PlaylistManagerReceiver handles PLAYLIST_LOADED by adopting the list and
        // PLAYLIST_NOT_LOADED by expanding from resources.
        Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.action.LOAD", null, this, Audio167063_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167063_playlist.json");
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.action.SAVE", null, this, Audio167063_PlaylistManager.class);
        intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167063_playlist.json");
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's static current playlist before the SAVE request starts.
        Audio167063_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is: 3 when rows 3 to 7 are fully
            // on screen. refreshPlaylistAdapter scrolls back to it. When a playlist exists, the
            // player state name and current index are stored too. These go to the activity's own
            // preferences, not the shared file used for shuffle and repeat modes.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, carrying over the track it is currently on.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Callers assign the new list to this.playlist first, so the comparison is with the new
        // list itself. If the service holds an unrelated playlist, the method returns without
        // touching the service. If the service holds another copy of the same playlist, the
        // current track carries over. The service's index is used if its item matches the playing
        // item. Otherwise the playing item is looked up in the new list by item, then by URI, so
        // index 4 in the old order may become 2. The service's playback state is copied before
        // hand-over.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem()))) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the service gives for it.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
    }


// BroadcastReceiver classes

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Adopts the playlists the manager reports, falls back to expansion when loading fails,
         * and stops the spinner once an expansion ends or fails.
         */
        @Override 
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed before the playlist is replaced, so it tells whether the
                // service was idle or on the old copy of this list. The stored modes override
                // those in the loaded list, and the list is attached to the service, shown and
                // saved again. When autoPlay holds it is handed to the service once more, and a
                // paused service on this list restarts the blink.
                boolean autoPlay = (Audio167063.this.audioService != null) && ((Audio167063.this.audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio167063.this.playlist)));
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = Audio167063.this.getShuffleMode();
                Playlist tempPlaylist = Audio167063_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio167063.this.playlist = tempPlaylist;
                    Audio167063.this.playlist.repeatMode = curRepeatMode;
                    Audio167063.this.playlist.shuffleMode = curShuffleMode;
                    Audio167063.this.attachPlaylistToService(Audio167063.this.playlist);
                    Audio167063.this.refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    Audio167063.this.savePlaylistFile();
                    if (autoPlay) {
                        audioService.setPlaylist(Audio167063.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (Audio167063.this.blinker != null) {
                                Audio167063.this.blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from resources instead.
                Audio167063.this.expandPlaylistFromResources();
            } else if ("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, except that no save follows, because the expansion
                // request already carried SAVE_AFTER_EXPANDING; the spinner is then stopped.
                boolean autoPlay = (Audio167063.this.audioService != null) && ((Audio167063.this.audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(Audio167063.this.playlist)));
                Playlist.RepeatMode curRepeatMode = getRepeatMode();
                Playlist.ShuffleMode curShuffleMode = Audio167063.this.getShuffleMode();
                Playlist tempPlaylist = Audio167063_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio167063.this.playlist = tempPlaylist;
                    Audio167063.this.playlist.repeatMode = curRepeatMode;
                    Audio167063.this.playlist.shuffleMode = curShuffleMode;
                    Audio167063.this.attachPlaylistToService(Audio167063.this.playlist);
                    Audio167063.this.refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(Audio167063.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                Audio167063.this.stopRefreshSpinner();
            } else if ("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses are ignored,
                // and a status name without a matching PlaylistStatus constant throws.
                String status = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_EXPANDING:
                        Audio167063.this.stopRefreshSpinner();
                        break;
                    }
                }
            }
        }
    }

    /**
     * With a refresh item present, the indeterminate progress view replaces its icon and no later
     * start is needed. Without one, progressRunning remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressRunning = false;
        } else {
            this.progressRunning = true;
        }
    }

    private void stopRefreshSpinner() {
        // Clearing the action view brings back the plain refresh item, and progressRunning is
        // cleared so a later menu creation does not restart the spinner.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.progressRunning = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override 
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!"com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override 
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED
            // maps the state extra to PlaybackState, where a missing or unknown name throws, and
            // redraws the list after every state change. POSITION_CHANGED moves the seek bar and
            // elapsed time, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message
            // there.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
                    intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState curState = AudioService.PlaybackState.valueOf(state);
                    switch (curState) {
                        // Preparing shows the now-playing text and the pause button, stops the
                        // blink with the elapsed time visible, and restarts the bar and time from
                        // 0:00.
                        case Preparing:
                            if (audioService != null) {
                                String trackTitle = audioService.getNowPlayingText();
                                Audio167063.this.setTrackTitle(trackTitle);
                            }
                            Audio167063.this.updatePlayPauseButtons(true);
                            if (Audio167063.this.blinker != null) {
                                if (Audio167063.this.currentTimeView != null) {
                                    Audio167063.this.blinker.stop();
                                    Audio167063.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Audio167063.this.seekBar != null)
                                Audio167063.this.seekBar.setProgress(0);
                            Audio167063.this.setElapsedTimeText("0:00");
                        break;
                        // Stopped re-finds the seek bar if onStop cleared it, resets it to 0:00
                        // and blanks the title unless it already shows the no_track text.
                        case Stopped:
                            if (Audio167063.this.seekBar == null) Audio167063.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (Audio167063.this.seekBar != null)
                                Audio167063.this.seekBar.setProgress(0);
                            Audio167063.this.setElapsedTimeText("0:00");
                            Audio167063.this.updatePlayPauseButtons(false);
                            if (Audio167063.this.blinker != null) {
                                if (Audio167063.this.currentTimeView != null) {
                                    Audio167063.this.blinker.stop();
                                    Audio167063.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if ((Audio167063.this.statusText != null) && (!Audio167063.this.statusText.equals(getString(R.string.no_track))))
                                Audio167063.this.setTrackTitle("");
                        break;
                        // Playing re-reads duration and position through refreshSeekBar, which
                        // also schedules the once-a-second progress updates.
                        case Playing:
                            refreshSeekBar();
                            Audio167063.this.updatePlayPauseButtons(true);
                            if (Audio167063.this.blinker != null) {
                                if (Audio167063.this.currentTimeView != null) {
                                    Audio167063.this.blinker.stop();
                                    Audio167063.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                        break;
                        // Paused shows the play button and makes the elapsed time blink.
                        case Paused:
                            Audio167063.this.updatePlayPauseButtons(false);
                            if (Audio167063.this.blinker != null) {
                                Audio167063.this.blinker.start();
                            }
                        break;
                    }
                    RecyclerView.Adapter adapter = Audio167063.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio167063.this.seekBar != null) {
                        int position = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
                        Audio167063.this.seekBar.setProgress(position);
                        Audio167063.this.setElapsedTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped,
                    // incoming text is replaced by an empty title whenever the current title is
                    // anything other than no_track.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = Audio167063.this.getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((Audio167063.this.statusText != null) && (!Audio167063.this.statusText.equals(getString(R.string.no_track))))
                            nowPlaying = "";
                    }
                    Audio167063.this.setTrackTitle(nowPlaying);
                } else if ("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        Audio167063.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The seek bar is looked up on every call because onStop clears the field, and it stays
     * disabled unless the service holds this playlist. Its maximum is the duration, and a position
     * or duration of -1 shows as 0:00. While the service is playing, progressUpdater is scheduled
     * after 1000 ms. User drags seek the service only for this playlist but still update the
     * elapsed text.
     */
    private void refreshSeekBar() {
        Audio167063.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (Audio167063.this.seekBar != null) {
            if ((audioService == null) || (!isPlayingThisPlaylist())) {
                Audio167063.this.seekBar.setEnabled(false);
            } else {
                Audio167063.this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    Audio167063.this.seekBar.setMax(audioService.getDuration());
                    if (Audio167063.this.titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Audio167063.this.seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    } else {
                        Audio167063.this.seekBar.setProgress(0);
                        setElapsedTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        Audio167063.this.seekBar.postDelayed(Audio167063.this.progressUpdater, 1000);
                } else {
                    Audio167063.this.seekBar.setProgress(0);
                }
                Audio167063.this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override 
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio167063.this.setElapsedTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override 
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override 
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                Audio167063.this.updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True when the service's playlist passes isSamePlaylist against the local one, whatever its
     * playback state; false without a service or a local playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
    }

    /**
     * Initial tint used until applyToolbarColors assigns the theme or swatch color; both colors
     * start equal.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Each run flips the elapsed-time view between visible and invisible. The blinker is started
     * in the Paused case, and each stop() call here is followed by making the view visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override 
        public void run() {
            if (Audio167063.this.currentTimeView != null) {
                if (blinkVisible) {
                    Audio167063.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio167063.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * The time views are found lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView) findViewById(R.id.time_total);

        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    private void setElapsedTimeText(String text) {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView) findViewById(R.id.time_current);

        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private String statusText;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Switches for the context menu entries. No code here changes them after initialization, so
     * all four feature checks pass.
     */
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Pins the share item to the toolbar in onCreateOptionsMenu; when false, the item is removed.
     */
    private boolean showShareAction = true;

    /**
     * Context menu group ids that onContextItemSelected switches on. The ringtone, notification
     * and alarm ids also serve as pendingType values and permission request codes, and
     * REQUEST_CODE_SETTINGS_PERMISSION is the activity request code for the write-settings screen.
     */
    final static private int PLAY_TRACK_GROUP_ID = 14;
    final static private int START_TRACK_GROUP_ID = 15;
    final static private int PAUSE_TRACK_GROUP_ID = 16;
    final static private int STOP_TRACK_GROUP_ID = 17;
    final static private int RESET_BOOKMARK_GROUP_ID = 18;
    final static private int RINGTONE_GROUP_ID = 1;
    final static private int NOTIFICATION_GROUP_ID = 2;
    final static private int ALARM_GROUP_ID = 3;
    final static private int SHARE_GROUP_ID = 4;
    final static private int AUDIO_INFO_GROUP_ID = 6;
    final static private int REQUEST_CODE_SETTINGS_PERMISSION = 50;
    final static private int DOWNLOAD_INTO_FILES_GROUP_ID = 11;
    final static private int DOWNLOAD_INTO_CACHE_GROUP_ID = 12;
    final static private int DELETE_FROM_CACHE_GROUP_ID = 13;
    final static private int DELETE_FROM_FILES_GROUP_ID = 19;

    /**
     * Each receiver field is non-null exactly while its receiver is registered, from onStart to
     * onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A true argument counts only when the service holds this playlist. Exactly one of play and
     * pause is then visible, with pause shown while playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying) isPlaying = isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays and stops rescheduling once it is
     * not playing; refreshSeekBar starts the loop again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override 
        public void run() {
            if (audioService != null) {
                if (Audio167063.this.seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Audio167063.this.seekBar.setProgress(position);
                        setElapsedTimeText(TimeFormatter.format(position));
                    } else {
                        Audio167063.this.seekBar.setProgress(position);
                        setElapsedTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        Audio167063.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground and onPostExecute reach the
         * playlist, services and list through it.
         */
        Audio167063 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Returns false at once without a playlist or a bound cache service. With a service,
            // the loop corrects each track's cache entry in turn and stops early when cancelled.
            // An available entry loses that mark when caching is off or its file is gone. A QUEUED
            // entry is downloaded when auto-download is on and the track is cacheable and not
            // live. A PLAYING or STREAMING mark on any track but the current one becomes STOPPED.
            // Without a service, only the availability marks are corrected.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.keepCache();
                boolean autoDownload = CachePrefs.autoDownload();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when another playlist is playing, so that no track
                    // in this list counts as current.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // With keepCache false, every available entry is marked
                                // unavailable even when its file still exists.
                                if (cacheItem.available && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service whether or not it
                            // already had a cache entry: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and unchanged when stopped.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).available && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean tells onPostExecute whether the list needs redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them and pass any
     * other id to the superclass.
     */
    static final int DIALOG_AUDIO_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
