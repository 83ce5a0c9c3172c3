/*
 * Drives a playlist screen that shows audio tracks in a list and binds to an audio playback
 * service and an audio cache service, keeping the play, pause, seek bar, time and title controls
 * in step with what the service reports. Loading, expanding and saving the playlist are asked of a
 * separate playlist manager service through startService; its answers come back as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist and hands it to the audio service.
 * Player changes arrive through AudioServiceReceiver, which acts only while the service holds this
 * screen's playlist. Shuffle mode, repeat mode and list position are kept in shared preferences
 * and reapplied whenever a playlist arrives. Context menus on each row play, share or show track
 * info, or set the track as ringtone, notification or alarm sound after the write-settings and
 * storage permissions are granted.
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
 * The activity is its own click listener for every control button, and the adapter built in
 * refreshPlaylistView gets it as item-click and context-menu listener, so row taps land in
 * onItemClick and row menus in onCreateContextMenu and onContextItemSelected.
 */
public class Audio167076 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Preference file and keys for the playlist modes and list position
	private static final String PREFERENCES_NAME = "com.meldetec.teloletpoharyanto.AudioActivity";
	/**
	 * Both mode keys store an enum constant name. getShuffleMode and getRepeatMode read them back
	 * with valueOf, which throws on any string that is not a constant name, so only mode.name()
	 * may be written under these keys.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * This key and the next two are stored with getPreferences, the activity's own preference
	 * file, not the PREFERENCES_NAME file used for the modes; savePlaylistState writes all three
	 * and refreshPlaylistView reads the list index back to scroll the list.
	 */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	// Actions and broadcasts of the playlist manager
	private static final String BROADCAST_LOAD_PLAYLIST = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.action.LOAD";
	/**
	 * The three action strings are intent actions sent to Audio167076_PlaylistManager with
	 * startService; the five broadcast strings after them are the replies that onStart registers
	 * PlaylistManagerReceiver for, so a renamed string must change on both sides.
	 */
	private static final String BROADCAST_EXPAND_PLAYLIST = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_SAVE_PLAYLIST = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.ERROR";

	/**
	 * Passed as the PLAYER_TYPE extra on the start intent in onStart and on the play intent from
	 * the play button.
	 */
	private static final int PODCAST_PLAYER = 0;

	// Request codes for the permission requests
	private static final int REQUEST_SAVE_RINGTONE = 1;
	/**
	 * These codes are used twice: as the requestCode handed to requestPermissions, so
	 * onRequestPermissionsResult can map each back to a RingtoneManager type, and as the pending
	 * code remembered while the write-settings screen is open.
	 */
	private static final int REQUEST_SAVE_NOTIFICATION = 2;
	private static final int REQUEST_SAVE_ALARM = 3;
	/**
	 * Only passed to startActivityForResult for the write-settings screen; onActivityResult
	 * switches on it to resume a save.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Menu group ids pick the action in onContextItemSelected, while each menu item's id carries
	 * the playlist index of the row. onCreateContextMenu here adds the track info, ringtone,
	 * notification, alarm and share groups; the cache and playback groups are handled for any menu
	 * item that carries those group ids.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_PLAY = 11;
	private static final int MENU_GROUP_CACHE_PAUSE = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_CACHED = 15;
	private static final int MENU_GROUP_CUSTOM_PAUSED = 16;
	private static final int MENU_GROUP_CUSTOM_STOPPED = 17;
	private static final int MENU_GROUP_RESET_DEFAULTS = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	// Current playlist
	private Playlist playlist;
	
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// The audio service we bind to
	private AudioService audioService;
	
	// The audio cache service we bind to (for caching audio files)
	private AudioCacheService cacheService;
	
	// Broadcast receiver we use to listen for state changes to the audio service
	private AudioServiceReceiver audioReceiver;
	
	// Broadcast receiver for SetRingtoneService communications
	private SetRingtoneReceiver ringtoneReceiver;
	
	// Broadcast receiver we use to listen to the playlist manager
	private PlaylistManagerReceiver playlistReceiver;
	
	private static boolean firstLaunch = true;
	
	// State variables to remember between onPause() and onResume()
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, captured from its ScrollView in onSaveInstanceState
	 * and reapplied in onPrepareDialog after the dialog is laid out; showTrackInfo resets it to 0
	 * for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * True from the moment showTrackInfo shows the dialog until its OK button or cancel clears it;
	 * it is saved in the bundle so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	
	// Helps us detect when we don't need to launch the track info request yet again
	volatile String lastBadHtml;
	
	/**
	 * -1 marks "not resolved yet"; onCreate fills it from AppUtils.getThemeId, and it is passed to
	 * AppUtils.getAppName when the share text falls back to the app name.
	 */
	int themeColor = -1;

	// Static theme helper object
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	
	// Indicate whether the activity is being retained
	private boolean retainingInstance;
	
	// For accessing the view that shows the status text
	private TextView trackTitleView;
	
	/**
	 * Copy of the text last given to setTrackTitle, kept even when the label view is missing so it
	 * can be saved in the bundle and compared with the no_track string by the receivers.
	 */
	String statusText;
	
	/**
	 * Assigned in onCreate; playTrackAt, onClick and both receivers call getAdapter on it
	 * directly, so they depend on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used both to restore the scroll position in refreshPlaylistView and to read the first fully
	 * visible row in savePlaylistState.
	 */
	protected LinearLayoutManager layoutManager;
	// We need to remember the refresh menu item because the refresh menu item may not always be clickable
	private MenuItem refreshMenuItem;
	// State info for the progress item we use in place of the refresh item when the refresh item is not clickable
	private boolean progressActive, needRefreshAction, playlistExpandable, needsPlaylistSync;
	
	// For dialog coming from track context menu (for remembering the task for loading track info)
	InfoTask trackInfoTask;
	/**
	 * The row whose info is being fetched: set before the loading dialog is shown, cleared by
	 * showTrackInfo, by cancelling the loading dialog or by a failed asset open.
	 * onSaveInstanceState stores it as a parcel so the load can begin again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Inflated each time onCreateDialog builds the track info dialog; onPrepareDialog fills its
	 * children and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	
	// Colors of the play indicators
	private int activeColor = -536870913, inactiveColor = -536870913;
	
	// Whether we are bound to the media player service
	private boolean serviceBound = false, bindRequested = false, ringtoneMenuEnabled = true,
			notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareActionEnabled = true;
	
	// UI elements we update
	private TextView timeCurrentView, timeTotalView;
	
	/**
	 * Looked up again on every updateSeekBar call and set to null in onStop, so code that runs
	 * between onStop and the next lookup sees null and skips the bar.
	 */
	private SeekBar seekBar;

	/**
	 * Only one of the two is visible at a time; updatePlayPauseButtons picks which, and both are
	 * looked up lazily if onCreate did not find them.
	 */
	private ImageButton playButton, pauseButton;
	
	/**
	 * Kept only when onToolbarSwatchReady receives a real color, not -1.
	 */
	private int toolbarColor;

	// Rotation of the display when the activity was created
	private int displayRotation = -1;
	
	// Handles blinking the current time view to indicate playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		
		@Override
		public void run() {
	    	// Each run flips the current-time label between visible and invisible, so repeated
	    	// runs make the paused position blink; blinkState carries the phase from one run to
	    	// the next.
	    	if (timeCurrentView != null) {
	    		if (blinkState) {
	    			timeCurrentView.setVisibility(View.VISIBLE);
	    		} else {
	    			timeCurrentView.setVisibility(View.INVISIBLE);
	    		}
    			// Starting from false, the first run hides the label, the second shows it, and so
    			// on; Preparing, Playing and Stopped force the label visible after stopping the
    			// blink so it never stays hidden.
    			blinkState = !blinkState;
	    	}
		}
	});

	// Connect to the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The bound service is expected to hand back a ServiceBinder whose serviceRef holds
			// the service; the same cast is used for the cache service below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A pause that happened before binding finished brings no state broadcast to this
			// screen, so the blink is started here from the state the service reports at connect
			// time.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			// playlist can still be null here when an expandable list is being loaded by the
			// playlist manager; the PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers then hand it to
			// the service once it arrives.
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Do not overwrite the service's playlist if it already has tracks
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Tell the audio service about the playlist so it'll get things ready to play
						audioService.setPlaylist(playlist);
						// Every hand-over of a playlist in this class resets startIndex to 0 and
						// turns autoplay off, as done here, in playTrackAt and in the custom pause
						// and stop menu actions.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// When the service already holds the same playlist, the activity adopts
						// the service's instance and points the adapter at it, so current index
						// and player state shown in the rows are read from the object the service
						// changes.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					if (needsPlaylistSync) {
						playTrackAt(0);
						needsPlaylistSync = false;
					}
				}
			}
			// Indicators are refreshed after binding because getShuffleMode and getRepeatMode may
			// fall back to the service when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
		
	};

    /** Defines callbacks for binding to the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is switched to this screen's own cache file so its
            // item lookups refer to this playlist; cacheBound lets onStop know whether to unbind.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };
	private boolean cacheBound;
    private AudioCacheStore pendingTask;
    /**
     * File name handed to switchCache on every cache connection.
     */
    private final static String CACHE_FILENAME = "Audio167076_cache.dat";


    private Runnable progressUpdater = new Runnable() {

    	@Override
    	public void run() {
    		// Pushes the service position to the seek bar and the current-time label, then reposts
    		// itself after 1000 ms only while the service is playing, so the chain ends by itself
    		// once playback stops or pauses.
    		if (audioService != null) {
    			if (seekBar != null) {
        			int position = audioService.getPosition();
        			// -1 means the service has no position; the label then reads 0:00 instead of
        			// formatting -1.
        			if (position != -1) {
	    				seekBar.setProgress(position);
	    				setCurrentTime(TimeFormatter.format(position));
        			} else {
        				seekBar.setProgress(position);
	    				setCurrentTime("0:00");
        			}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(progressUpdater, 1000L);
    				}
    			}
    		}
    	}
    	
    };
	// Handler we post runnables to so we can modify GUI elements from callbacks
	private final Handler handler = new Handler();
	
	@Override
    public void onItemClick(int position) {
        // Negative positions are ignored; RecyclerView reports -1 for a row that is no longer
        // bound to a position.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio167076_activity_title);
		// The music controls are inflated into the ViewStub; setInflatedId(View.NO_ID) makes the
		// inflated root keep the id its own layout declares instead of taking the stub's id. If
		// inflation yields nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each control button is looked up only if not already cached and gets this activity as
		// its listener; onClick tells them apart by view id, so a button missing from the layout
		// is simply skipped.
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
		// skip a full relayout on each notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeId(this);
		}
		boolean gettingTrackInfo;
		// On recreation the track info state comes back from the bundle. gettingTrackInfo becomes
		// true when a load was in flight (a parcel was saved) or the dialog was showing; for
		// example, no parcel but showingTrackInfo true still gives true.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			boolean wasShowingTrackInfo = showingTrackInfo;
			// The key spelling must match the one written in onSaveInstanceState exactly, or the
			// value comes back null.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back on the title label at once, so it survives
			// rotation before the audio service has reconnected.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// progressActive is restored so onCreateOptionsMenu can put the spinner back on the
			// refresh item once the menu exists.
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		// Reset on each creation; the service connection and refreshPlaylistView check it before
		// forcing playback from track 0.
		needsPlaylistSync = false;
		// When the playlist manager is idle, an expandable playlist is loaded from its saved JSON
		// file (the reply arrives later through PlaylistManagerReceiver), while a fixed one is
		// built right away from the resource arrays and shown.
		if (!Audio167076_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio167076_track_types, R.array.Audio167076_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload a saved playlist only if it is fresh enough, unless we are restoring the track info
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
				// expandPlaylist builds its expander with this same key, expand mode and class
				// name, so both paths describe the playlist the same way.
				expanderBuilder.key = "Audio167076/playlist_640020_417767_167076";
				Playlist.PlaylistExpander resourceBuilder = expanderBuilder.fromResources(this, R.array.Audio167076_track_files,
						R.array.Audio167076_track_titles, R.array.Audio167076_track_descriptions,
						R.array.Audio167076_track_types);
				// The new list takes the shuffle and repeat modes the user last chose, as stored
				// in preferences.
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, expandability is computed fresh only on a first launch;
			// after recreation the bundle value restored above is kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio167076_track_types,
						R.array.Audio167076_track_files);
			}
			// In onCreate the refresh menu item usually does not exist yet, so showRefreshProgress
			// only sets progressActive, and onCreateOptionsMenu shows the spinner once it builds
			// the menu.
			if (Audio167076_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 means no text color is given, so applyColorScheme takes the active color from the
		// toolbar theme.
		applyColorScheme(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a track info load still in flight and drops the references to it, its item and
		// the audio service as the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}
	
	// Report the activity type for analytics
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	// Report the parent activity classes
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	// Report whether this is a detail activity
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Report whether the parent activity is reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	
	
	// Report that we use a toolbar
	@Override
	protected boolean isToolbarEnabled() {
        return true;
	}
	
	// Builds the "listening to" text for sharing an item
    private String formatNowPlaying(AudioItem item) {
    	// Builds the share text. With title "Song", artist "A", no album and year "1999" the text
    	// is "Song (A, 1999)"; with only album "B" and year "1999" it is "Song (B, 1999)"; with a
    	// title and no details it is just "Song". The result is always the listening_to string
    	// formatted with that text, which may itself be empty.
    	String text = "";
    	if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// If we have any of these details, show what we have
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else {
						if (hasAlbum) {
							text += album;
							if (hasYear) {
								text = text + ", " + year;
							}
						} else if (hasYear) {
							text += year;
						}
					}
					text += ")";
				}
				// When the item asks for its uri to be shown, the uri follows the title and
				// details after a single space.
				if (item.showUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Without a title the uri alone is used and the details and showUri flag are
				// ignored; a null item or one with neither title nor uri leaves the text empty.
				title = item.uri;
				if (title != null && title.length() > 0) {
					text = item.uri;
				}
			}
	   	}
    	return getString(R.string.listening_to, text);
    }
	
    private boolean canWriteSettings() {
    	boolean result;
    	// Settings.System.canWrite exists from API 23; on older versions writing system settings
    	// needs no runtime grant, so the check reports true.
    	if (android.os.Build.VERSION.SDK_INT >= 23) {
    		result = Settings.System.canWrite(this);
    	} else {
    		result = true;
    	}
    	return result;
    }
    
    private void requestWriteSettingsAndSave(int requestCode, int itemId) {
    	// The request code and row index are remembered so onActivityResult can continue the same
    	// save after the user comes back from the system write-settings screen. Only the positive
    	// button leaves them set; negative, any other button and cancel all reset both to -1.
    	pendingRequestCode = requestCode;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                    	pendingRequestCode = -1;
                    	pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system open the write-settings page for this
                        // app directly rather than a list of apps.
                        writeSettingsIntent.setData(Uri.parse("package:com.meldetec.teloletpoharyanto"));
                        startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                    	pendingRequestCode = -1;
                    	pendingItemId = -1;
                        break;
                    }
                }
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				// The result code from the settings screen is not consulted; the permission is
				// checked again instead. The save resumes only when both pending values are still
				// set, and continues into the storage permission step.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemId != -1) {
						saveWithStoragePermission(pendingRequestCode, pendingItemId);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void saveRingtone(int itemId, int type) {
		// Each precondition has its own toast: external storage mounted, a playlist present, a
		// valid row index, a non-live item and, for the ringtone type only, a device with phone
		// service. When all hold, the item, the playlist folder and the type go to
		// SetRingtoneService, whose result broadcast reaches SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				} else {
					item = null;
				}
				if (item != null) {
		    		if (item.source.isLive()) {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		    		} else {
		    			// Notification and alarm sounds are allowed on devices without telephony;
		    			// for example a device with phone type NONE asking for TYPE_ALARM still
		    			// starts the service, while TYPE_RINGTONE shows the wifi toast.
		    			if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
			    			Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
			    			setRingtoneIntent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", item);
			    			setRingtoneIntent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			    			setRingtoneIntent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", type);
			    			startService(setRingtoneIntent);
		    			} else {
		    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    			}
		    		}
				} else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
			} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getTypeLabel(int type) {
		// Only the three RingtoneManager types used by saveRingtone are mapped; any other value
		// throws IllegalArgumentException, so callers must pass one of them.
		String result;
		switch(type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having phone service, so the ringtone menu entry
		// and ringtone saves stay available in that case.
		boolean result;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			result = true;
		}
		return result;
	}

    /**
     * Asks the playlist manager to read Audio167076_playlist.json with maxAgeMillis as the age
     * limit. The answer comes later as PLAYLIST_LOADED, which installs the list, or
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent loadPlaylistIntent = new Intent(BROADCAST_LOAD_PLAYLIST, null, this, Audio167076_PlaylistManager.class);
    	loadPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167076_playlist.json");
    	loadPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(loadPlaylistIntent);
    }
    
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
    	// The task and item are cleared first so a later onSaveInstanceState does not save a
    	// finished load as still running. The UI work is posted to handler, created with the
    	// activity, so it runs on that thread whichever thread delivers the result.
    	trackInfoTask = null;
    	trackInfoItem = null;
		if (handler != null) {
	    	handler.post(new Runnable() {
	    		
	    		@Override
	    		public void run() {
	    			removeDialog(DIALOG_LOADING_TRACK_INFO);
	    	    	String lineSeparator = System.getProperty("line.separator");
	    			// We got a response so show the track info
	    	    	if (result != null && result != PlaylistResult.empty()) {
		    	    	// With a description the title becomes the item title, two line separators
		    	    	// and the description, for example "Station", blank line, "Live talk".
		    	    	if (result.getDescription().length() > 0) {
		    	    		trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
		    	    	} else {
		    	    		trackInfoTitle = item.title;
		    	    	}
		    	    	// Builds five lines: online or offline (any non-zero online value counts
		    	    	// as online), current and unique listeners, peak listeners, maximum
		    	    	// listeners, and bitrate.
		    	    	trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
		    	    			getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
		    	    			getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
		    	    			getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
		    	    			getString(R.string.metadata_bitrate, result.bitrate);
	    	    	} else {
	    	    		trackInfoTitle = item.title;
	    	    		trackInfoShoutcast = "";
	    	    	}
	    	    	// Artist, album and year are emptied so onPrepareDialog hides those sections;
	    	    	// only title, station lines and the item's own description can appear.
	    	    	trackInfoArtist = "";
	    	    	trackInfoAlbum = "";
	    	    	trackInfoYear = "";
	    	    	trackInfoDescription = item.description;
	    			trackInfoScrollY = 0;
	    			showingTrackInfo = true;
	    			showDialog(DIALOG_TRACK_INFO);
	    			isNewHtml(item.uri);
	    		}
	    	});
		}
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and unknown modes reset the shuffle icon and grey it with inactiveColor;
		// SHUFFLE only recolors the current icon with activeColor.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch(mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Applies the mode to the activity's playlist and to the service's playlist. When
		// switching to SHUFFLE, the service's list is shuffled only if it does not already have
		// the same order as the activity's, so a shared or already matching list is shuffled once
		// and both stay in step.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Shuffle the service's playlist if it is not the same one we got shuffled already
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Save the shuffle mode so it will be used when we get the intent that the playlist has been expanded
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so getShuffleMode called right after, for example
				// from onPrepareOptionsMenu, already sees the new mode.
				editor.commit();
			}
		}
		// Show the new mode on a toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF and unknown modes show the plain repeat icon in inactiveColor; ONE_TRACK shows the
		// repeat-one icon and ALL_TRACKS the plain icon, both in activeColor.
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch(mode) {
				case OFF: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// If there is an audio service, update its repeat mode to match
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		// If there is a playlist, update its repeat mode to match
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		// Save the repeat mode so it will be used when we get the intent that the playlist has been expanded
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		// Show the new mode on a toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Utility method to show a message on a toast
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so rapid shuffle or repeat taps replace the
			// text of the visible toast instead of queuing several.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
		        toast.setText(message);
		        toast.show();
			}
		}
	}

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons, so callers switch on the which argument;
		// cancel is reported separately through cancelListener.
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
    }
    
    
	private void applyColorScheme(int textColor) {
		// activeColor colors play, pause, previous, next, the title and both time labels;
		// inactiveColor colors the shuffle and repeat indicators. When no text color is given and
		// the toolbar theme attribute does not resolve, activeColor keeps its previous value.
		if (textColor == -1) {
			// If we don't specify a text color, we will use the toolbar theme's color if possible
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			activeColor = textColor;
		}
		// The inactive color of the play indicators depends on the toolbar theme.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, theme), activeColor);
		}
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIndicator = (ImageView) findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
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

	private void setTotalTime(String time) {
    	// The time and title labels are looked up lazily and cached; a layout without them makes
    	// these setters do nothing.
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(time);
    	}
    }

    private void setCurrentTime(String time) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(time);
    	}
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text is kept for the bundle even
        // when no label exists. trackTitleView is nulled in playTrackAt and onStop, which tells
        // updateSeekBar to take the title from the service again.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
	
	private void refreshPlaylistView() {
		// The first call creates the adapter with this activity as its three listeners; later
		// calls only give the existing adapter the new playlist. The list then scrolls to the
		// index saved by savePlaylistState, or 0 when none was saved.
		if (recyclerView != null) {
    		if (recyclerView.getAdapter() == null) {
    			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio167076);
    			recyclerView.setAdapter(adapter);
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    			if (adapter != null) {
	    			adapter.setPlaylist(playlist);
    			}
    		}
			// Restore the old position of the recycler view if we have saved one
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
				if (layoutManager != null) {
				    layoutManager.scrollToPosition(listIndex);
				}
			}
			// When a sync is pending, playback starts at track 0 if the service is stopped, or
			// paused on a different playlist; a service paused on this same playlist is left
			// paused. The flag is cleared either way.
			if (needsPlaylistSync && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				needsPlaylistSync = false;
			}
		}
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name, defaulting to OFF, is read first. valueOf never returns null, so the
		// playlist, service and OFF fallbacks only apply when getSharedPreferences itself yields
		// null; an invalid stored name throws.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default name and final
		// fallback.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Compares a uri with lastBadHtml: a null uri or one equal to it counts as not new, so
	 * onPrepareDialog shows the item's own details at once instead of requesting stream metadata
	 * again.
	 */
	private boolean isNewHtml(String html) {
		// If we have actual html text and it isn't what we got last time, it's new
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Builds an expander with the same key and settings as onCreate, without the resource arrays,
	 * and places the built playlist in the manager's static slot. The EXPAND intent then carries
	 * the resource array ids and the JSON file name, with saving after expansion turned on; the
	 * reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent(BROADCAST_EXPAND_PLAYLIST, null, getApplicationContext(), Audio167076_PlaylistManager.class);
		Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
		expanderBuilder.key = "Audio167076/playlist_640020_417767_167076";
		expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expanderBuilder.shuffleMode = getShuffleMode();
		expanderBuilder.repeatMode = getRepeatMode();
		expanderBuilder.className = getClass().getName();
		Audio167076_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
    	expandPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167076_track_files);
    	expandPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167076_track_titles);
    	expandPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167076_track_descriptions);
    	expandPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167076_track_types);
		expandPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167076_playlist.json");
		expandPlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshProgress, or until onStop.
		showRefreshProgress();
	}
	
	private void savePlaylistState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row fits entirely on
			// screen, for example an empty list or one row taller than the view; 0 is saved
			// instead so the restore scrolls to the top.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			// Save the current index of the first visible item so we can get back there
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, listIndex);
					// Save the playlist's state and current track
					if (playlist != null) {
						// Player state and current index are saved only when a playlist exists;
						// the list index is saved either way.
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Checks only that the service exists and holds the same playlist as this screen, not whether
	 * it is playing; most controls and both receivers use it to decide whether service state
	 * belongs to this screen.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * The playlist is handed over through the manager's static slot before the SAVE intent,
	 * because the intent itself carries only the file name; the PLAYLIST_SAVED reply needs no
	 * handling.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(BROADCAST_SAVE_PLAYLIST, null, this, Audio167076_PlaylistManager.class);
    	savePlaylistIntent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167076_playlist.json");
    	Audio167076_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}
	
	private void playTrackAt(int position) {
		// The current index is set first; the item is then looked up through the adapter, so the
		// position uses the same numbering as the list rows. Without a service or an item nothing
		// more happens, and without a service only the index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				// The play intent carries the row as TRACK_INDEX; startService makes the service
				// act on it even while the activity is not bound yet.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		        intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", position);
		        startService(intent);
				// Clearing the cached label makes the next updateSeekBar take the new now-playing
				// text from the service.
				trackTitleView = null;
				// If we aren't bound yet, bind so updateSeekBar() will do the rest
				if (!serviceBound) {
					bindRequested = true;
	    			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
    @Override
    public void onCreateContextMenu (ContextMenu menu, int itemId) {
        // Invalid indices get no menu at all. The row index is used as each menu item's id so
        // onContextItemSelected can find the row again; the ringtone entry also needs phone
        // service.
        if (playlist != null && playlist.isValidIndex(itemId)) {
        	AudioItem item = playlist.getItem(itemId);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
	        	menu.add(MENU_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
        	}
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Move the share item into the action bar
        if (shareActionEnabled) {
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
        // Keep the refresh item only if the playlist can be refreshed
        if (needRefreshAction) {
        	// Kept so showRefreshProgress and hideRefreshProgress can swap its action view later;
        	// it is null whenever the refresh item was removed.
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// Start the activity indicator in the refresh item 
        	if (progressActive) {
        		showRefreshProgress();
        	}
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	private void updateSeekBar() {
		// The seek bar is found anew each call. It is enabled only while the service holds this
		// playlist; with a track loaded its maximum becomes the track duration, the title is
		// filled once if the label was cleared, and progressUpdater is posted when playing.
		// Otherwise it is disabled.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Show the current title if we haven't shown one yet
					if (trackTitleView == null) {
		    			setTrackTitle(audioService.getNowPlayingText());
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
	    			// A duration of -1 means unknown, so the total label reads 0:00.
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
				// A new listener is installed on every call and replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek the service; setProgress calls from
						// progressUpdater and the POSITION_CHANGED broadcast arrive with fromUser
						// false and only move the bar. The label follows the drag even when the
						// service holds another playlist.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}

	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this screen's playlist; for example,
		// while the service plays another playlist the play button stays visible.
		boolean isPlayingOurPlaylist = isPlaying && isPlayingCurrentPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (isPlayingOurPlaylist) {
        		playButton.setVisibility(View.GONE);
    		} else {
        		playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton) findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (isPlayingOurPlaylist) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}

	private void showRefreshProgress() {
		// With the refresh item present, an indeterminate progress view replaces its icon and no
		// later action is pending; without it, progressActive records the request so
		// onCreateOptionsMenu applies it when the menu is built.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}
	
	private void hideRefreshProgress() {
		// Removing the action view brings back the item's normal icon; progressActive is cleared
		// in either case so a rebuilt menu shows no spinner.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressActive = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String shareMessage = "";
				// The service's now-playing text is preferred unless it equals the no_track
				// string, with the current item's uri appended after a space when it asks to show
				// one. Without a track loaded, the playlist's current item is formatted instead,
				// and an empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String listeningTo = audioService.getNowPlayingText();
					if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track))) {  
						shareMessage = getString(R.string.listening_to, listeningTo);
					}
					// If the current track has a link, add it
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.showUri()) {
						if (shareMessage.length() > 0) shareMessage += " ";
						shareMessage += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMessage = formatNowPlaying(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				Intent sendTextIntent = new Intent(Intent.ACTION_SEND);
				sendTextIntent.setType("text/plain");
				sendTextIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendTextIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// Re-expand the playlist and save it
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// these items after the mode is set.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// If there is a playlist, update its repeat mode to match
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// If there is a playlist, update its repeat mode to match
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// If there is a playlist, update its repeat mode to match
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This entry always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
    }

	// Remember the list position when leaving the activity
	@Override
	protected void onPause() {
		super.onPause();
		// The list position and the playlist state are saved on every pause, so
		// refreshPlaylistView can scroll back after a restart.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog, filled in onPrepareDialog and dropped
	 * with removeDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_LOADING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Managed dialogs are created once and reused until removeDialog, so this view is
				// inflated only when the dialog is built and its contents are filled in
				// onPrepareDialog each time it is shown.
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	    		dialog = new android.support.v7.app.AlertDialog.Builder(this)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
						
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
						
					})
					.create();
				break;
			}
			case DIALOG_LOADING_TRACK_INFO: {
				dialog = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the loading dialog stops the running task and removes the
						// dialog so the next request builds a fresh one; with no task recorded
						// nothing is cleared.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each of the five sections, with its heading and line, is shown only when its string
			// is non-empty, and an empty title shows track_has_no_title. After showTrackInfo,
			// artist, album and year are always hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			// The actual request starts here rather than in onContextItemSelected, so any time the
			// loading dialog is prepared the load begins from trackInfoItem. Live items use a
			// MetadataTask on the uri unless isNewHtml rejects it; other items use an
			// AssetMetadataTask for assets or a StreamInfoTask for remote files.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackLoadCallback streamListener = new TrackLoadCallback(this, item);
						MetadataTask streamTask = new MetadataTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, PlaylistResult.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoLoadListener tagsListener = new TrackInfoLoadListener(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(tagsListener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins the playlist folder and the file name: folder
							// "audio" and file "a.mp3" give "audio/a.mp3"; a null or empty folder
							// gives just "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							// When the asset cannot be opened, the task and item are cleared and a
							// ShowTrackInfoTask for the item is posted to the handler instead.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoTask(this, item));
							}
						}
					} else {
						StreamInfoTask remoteTask = new StreamInfoTask(tagsListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// A loading dialog with no item, such as one restored without its parcel, is
				// dismissed on the next loop turn, with a toast, rather than left spinning.
				handler.post(new TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each submenu checks the entry matching the mode read through getShuffleMode and
		// getRepeatMode, so the menu follows taps on the indicator buttons as well.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				// Check the menu item that matches the shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeToCheckItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeToCheckItem != null) {
					shuffleModeToCheckItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				// Check the menu item that matches the repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
					case OFF: itemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: itemId = R.id.repeat_mode_off;
				}
				MenuItem repeatModeToCheckItem = repeatModeMenu.findItem(itemId);
				if (repeatModeToCheckItem != null) {
					repeatModeToCheckItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

// Permission request code we send along with a request to give the app permission to write to external storage
private int pendingRequestCode = -1;
/**
 * The two pending values are set and cleared together; -1 in either means no save is waiting.
 */
private int pendingItemId = -1;
private boolean blinkState = false;

private void saveWithStoragePermission(int requestCode, int itemId) {
	// The request is recorded first. Without the storage permission, either an explanation dialog
	// asks before requesting it or the request is made at once, with the REQUEST_SAVE_* code so
	// onRequestPermissionsResult knows the type; that method reads the row from pendingItemId.
	// With the permission, the save runs now and both values are cleared.
	pendingRequestCode = requestCode;
	pendingItemId = itemId;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		// If the user has denied the permission previously, then you should display a message telling them why it's needed
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                        	pendingRequestCode = -1;
                        	pendingItemId = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                    		// pendingRequestCode still holds the requestCode stored above, because
                    		// only this dialog's own listeners change it meanwhile.
                    		ActivityCompat.requestPermissions(Audio167076.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);
                            break;
                        }
                        default: {
                        	pendingRequestCode = -1;
                        	pendingItemId = -1;
                            break;
                        }
                    }
				}
			}, new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			});
		} else {
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
	} else {
		// The user has previously granted access, continue on
        switch (requestCode) {
            case REQUEST_SAVE_RINGTONE: {
                saveRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SAVE_NOTIFICATION: {
                saveRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SAVE_ALARM: {
                saveRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
	}
}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grantResults array, as when the request is interrupted, counts as a refusal and
		// saves nothing; the pending values are cleared afterwards for every request code,
		// including those passed on to super.
		switch (requestCode) {
			case REQUEST_SAVE_RINGTONE: {
				// If the user accepted the permission, save immediately
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SAVE_NOTIFICATION: {
				// If the user accepted the permission, save immediately
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SAVE_ALARM: {
				// If the user accepted the permission, save immediately
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again, a
		// SAVED status reloads the file with the 86400000 ms (24 hour) limit, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio167076_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Remember whether we were showing the track info dialog so we can display it again in the same place with the same contents
        super.onSaveInstanceState(outState);
    	// The parcel is stored only while a load is in flight; onCreate treats its presence as a
    	// load to resume.
    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
        	View scrollview = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollview != null) {
            	// The live scroll offset is read from the dialog's view so the restored dialog
            	// reopens at the same place.
            	trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		
		// The player type is read again on every start, so a changed preference applies after
		// returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service when we start
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart before the connection
            // completes does not bind twice; onStop clears both flags after unbinding.
            bindRequested = true;
            Intent intent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", PODCAST_PLAYER);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only inside the connection callback, so a start before the
        // previous bind has connected requests the cache binding again.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		
		// Register broadcast receiver to catch player state changes (it stays registered until onStop())
		if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED");
            filter.addAction("com.meldetec.teloletpoharyanto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
		
		// Register SetRingtoneService receiver to catch success or failure broadcasts when we set audio files as ringtones or notification sounds
		if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
		}
		
		// Register playlist manager receiver to catch broadcasts from it
		if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
		}
		
		// Update the progress slider so it displays what the current track is doing
		updateSeekBar();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding, in which case its own work already writes the file.
		if (playlistExpandable) {
			if (!Audio167076_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The cache sync task is cancelled on stop; its loops check isCancelled between items and
		// onPostExecute skips the list refresh after cancellation.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
    	// Unbind from the audio service if we were bound to it
	    if (serviceBound) {
	        unbindService(audioConnection);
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
		// Clearing the cached views makes the next updateSeekBar find them again and take the
		// title from the service.
		trackTitleView = null;
		seekBar = null;
		// The spinner is hidden and progressActive cleared, so after a restart it comes back only
		// if a new expansion shows it.
		hideRefreshProgress();
	}

	/**
	 * A real toolbar color recolors the controls layout; the text color is always applied, and -1
	 * there makes applyColorScheme use the toolbar theme instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// Only update the controls background if we got a real color
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		// But always update the text color
		applyColorScheme(textColor);
	}
	
	// Leave the audio playing when the user leaves the activity
	@Override
    protected void onUserLeaveHint() {
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// Receives the results of setting a ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do when the ringtone was set
            } else if ("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action)) {
                // TODO: Display error message
            }
        }
        
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }
	
    // Keeps the player controls in step with the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds this screen's playlist. For
            // STATE_CHANGED, Preparing resets the time and shows the title, Playing resyncs the
            // seek bar, Stopped clears bar, time and title, Paused starts blinking; the list is
            // redrawn afterwards so row indicators follow.
            String action = intent.getAction();
        	// We only care about these updates if we are playing the currently loaded playlist
			if (isPlayingCurrentPlaylist()) {
	            if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
	            	String stateName = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
	            	intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", PODCAST_PLAYER);
	                // valueOf throws if the STATE extra is missing or names no PlaybackState
	                // constant.
	                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
	                switch(state) {
	                    case Preparing:
	                    	// Populate the activity with the right details
	                    	if (audioService != null) {
		                    	setTrackTitle(audioService.getNowPlayingText());
	                    	}
	                    	updatePlayPauseButtons(true);
	                    	// Blinking is stopped and the label forced visible, so it cannot stay
	                    	// hidden in the blink's off phase.
	                    	if (blinkController != null && timeCurrentView != null) {
	                    		blinkController.stop();
	                    		timeCurrentView.setVisibility(View.VISIBLE);
	                    	}
	            			if (seekBar != null) {
	            				seekBar.setProgress(0);
	            			}
	            			setCurrentTime("0:00");
	                        break;
	                    case Playing:
	            				updateSeekBar();
	            				updatePlayPauseButtons(true);
	                        	if (blinkController != null && timeCurrentView != null) {
	                        		blinkController.stop();
	                        		timeCurrentView.setVisibility(View.VISIBLE);
	                        	}
	                        break;
	                    case Stopped:
	                    	// The seek bar may have been cleared in onStop, so it is looked up
	                    	// again before resetting.
	                    	if (seekBar == null) {
	                    		seekBar = (SeekBar) findViewById(R.id.seekbar);
	                    	}
	            			if (seekBar != null) {
	            				seekBar.setProgress(0);
	            			}
	            			setCurrentTime("0:00");
			            	updatePlayPauseButtons(false);
	                    	if (blinkController != null && timeCurrentView != null) {
	                    		blinkController.stop();
	                    		timeCurrentView.setVisibility(View.VISIBLE);
	                    	}
		                    // Clear the status text if it isn't already clear
		                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                    	setTrackTitle("");
		                    }
	                        break;
	                    case Paused:
			            	updatePlayPauseButtons(false);
	                    	if (blinkController != null) {
	                    		blinkController.start();
	                    	}
	                        break;
	                }
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
	            } else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
	            	// Position updates are applied only when the seek bar has already been found;
	            	// the extra defaults to 0 when absent.
	            	if (seekBar != null) {
	            		int position = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
	        			seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
	            	}
	            } else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                String nowPlayingText = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");
	                // Empty text becomes the no_track string. Non-empty text arriving while the
	                // service is stopped is blanked unless the label already shows no_track; for
	                // example stopped with statusText "Song" gives an empty label.
	                if (nowPlayingText == null || nowPlayingText.length() == 0) {
	                	nowPlayingText = getString(R.string.no_track);
	                } else {
                    	// Clear the status text while the player is stopped
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	                        if (Audio167076.this.statusText != null && !Audio167076.this.statusText.equals(getString(R.string.no_track))) {
	                        	nowPlayingText = "";
	                        }
                        }
	                }
                    setTrackTitle(nowPlayingText);
            	} else if ("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do when the track changes
            	} else if ("com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
                	// Error messages replace the title text; a missing message leaves the label
                	// unchanged.
                	String errorMessage = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
                	if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                	}
                }
			}
		}
	}
	
    // Receives the results of the playlist manager's work
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For a loaded list, whether the service should take it is decided before the field is
            // replaced, by comparing the service's list with the old playlist. The preference
            // modes override those stored in the file; the list is then synced with the service,
            // shown, saved back, handed over when allowed, and the seek bar and blink brought in
            // line.
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
    			// Refresh the playlist section with the contents of the file
        		boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist loadedList = Audio167076_PlaylistManager.getCurrentPlaylist();
        		if (loadedList != null) {
        			playlist = loadedList;
	        		playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
		    		refreshPlaylistView();
		    		updateShuffleIndicator(getShuffleMode());
		    		updateRepeatIndicator(getRepeatMode());
		    		// Saving right after loading writes back the modes taken from preferences.
		    		savePlaylist();
	        		if (updateServicePlaylist) {
	            		// The audio service is using the updated playlist so update the audio items it is using
	        			audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
	        		}
        			updateSeekBar();
    				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
    					if (blinkController != null) {
    						blinkController.start();
    					}
    				}
        		}
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
            	// If it wasn't saved at least, expand it
            	expandPlaylist();
        	} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
           		// Same steps as the loaded case but without saving, because expansion was
           		// requested with saving afterwards. The spinner is hidden even when no expanded
           		// list is available.
           		boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist expandedList = Audio167076_PlaylistManager.getCurrentPlaylist();
        		if (expandedList != null) {
		    		playlist = expandedList;
		    		playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
		    		refreshPlaylistView();
		    		updateShuffleIndicator(getShuffleMode());
		    		updateRepeatIndicator(getRepeatMode());
	        		if (updateServicePlaylist) {
	            		// The audio service is using the updated playlist so update the audio items it is using
	        			audioService.setPlaylist(playlist);
            			audioService.startIndex = 0;
	        		}
            	}
        		hideRefreshProgress();
        	} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
        		// Nothing to do when the playlist was saved
        	} else if (BROADCAST_ERROR.equals(action)) {
            	String status = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
            	if (status != null) {
                	// Only ERROR_EXPANDING is acted on, by hiding the spinner; valueOf throws on a
                	// status name that is no PlaylistStatus constant.
                	PlaylistStatus ps = PlaylistStatus.valueOf(status);
                	switch (ps) {
                		case ERROR_EXPANDING:
		        			hideRefreshProgress();
		        			break;
                	}
                }
            }
		}
	}

    // Brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask  {
    	
    	/**
    	 * Must be set before execute, since doInBackground reads the activity's playlist and
    	 * services through it. The task compares each row's cache record with the file on disk and
    	 * with the player, off the main thread, and returns true when anything changed so
    	 * onPostExecute redraws the list.
    	 */
    	Audio167076 activity;
    	
    	@Override
    	protected final void onCancelled() { }
    	
		@Override
		protected final Object doInBackground(Object... params) {
    		boolean result = false, autoCache, startTracks;
    		if (activity.playlist != null && activity.cacheService != null) {
	    		autoCache = CachePrefs.keepCache();
	    		startTracks = CachePrefs.autoDownload();
    			if (activity.audioService != null) {
		    		boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    		// When the service holds another playlist, rows are compared with an empty
		    		// item instead of the service's current item.
		    		AudioItem currentServiceItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
			    	// Get the number of items in the loaded playlist
			    	int count = activity.playlist.size();
					for (int track = 0; track < count && !isCancelled(); track++) {
			    		AudioItem item = activity.playlist.getItem(track);
			    		if (item != null) {
			    			String url = item.uri;
			    			boolean isCurrentItem = item.matches(currentServiceItem);
			    			if (activity.cacheService.containsItem(url)) {
			    				CacheItem cacheItem = activity.cacheService.getItem(url);
			    				// Make sure the item was available and now is not
				    			if (cacheItem.available) {
				    	    		// A record stays available only when keepCache is on and its
				    	    		// file exists on disk; for example with keepCache off, every
				    	    		// record marked available is marked unavailable and the list
				    	    		// is refreshed.
				    	    		boolean foundAvailable = autoCache && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
				    	    		// The item is only available if the file exists, otherwise set its availability to false in memory
				    	    		if (!foundAvailable) {
						    			activity.cacheService.setAvailable(url, false);
									    result = true;
				    	    		}
				    			}
			        			CacheItem.Status status = cacheItem.status;
			        			// Queued records start downloading only when auto download is on
			        			// and the item is cacheable and not live; downloads started here
			        			// do not autoplay.
			        			if (startTracks && status == CacheItem.Status.QUEUED) {
			        				if (item.isCacheable() && !item.source.isLive()) {
				    		        	activity.cacheService.download(item.uri, false, false);
			        				}
			        			} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// PLAYING or STREAMING records for rows other than the
									// service's current item are reset to STOPPED.
									if (!isCurrentPlaylist || !isCurrentItem) {
			    		            	activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
										result = true;
									}
			        			}
			    			}
			    			// The current item's record follows the player: STREAMING when playing
			    			// from a stream, PLAYING when playing otherwise, PAUSED when paused;
			    			// other states leave it as is.
			    			if (isCurrentPlaylist && isCurrentItem) {
			    	            if (activity.audioService.isPlaying()) {
			    		            // If the current track is playing and we are streaming, set status to streaming
			    		            if (activity.audioService.isStreaming()) {
			    		            	activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										result = true;
			    		            } else {
				    		            // If the current track is playing and we are not streaming, set status to playing
			    		    			activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										result = true;
			    		    		}
			    	            } else if (activity.audioService.isPaused()) {
			    	            	activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									result = true;
			    	            }
			    			}
			    		}
					}
    			} else {
			    	// Get the number of items in the loaded playlist
			    	int count = activity.playlist.size();
					// Without a service only the availability check runs; statuses are left
					// untouched.
					for (int track = 0; track < count && !isCancelled(); track++) {
			    		AudioItem item = activity.playlist.getItem(track);
			    		if (item != null) {
			    			String url = item.uri;
			    			if (activity.cacheService.containsItem(url)) {
			    				CacheItem cacheItem = activity.cacheService.getItem(url);
			    				// Make sure the item was available and now is not
				    			if (cacheItem.available) {
				    	    		boolean foundAvailable = autoCache && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getFilePath(url)).exists();
				    	    		// The item is only available if the file exists, otherwise set its availability to false in memory
				    	    		if (!foundAvailable) {
						    			activity.cacheService.setAvailable(url, false);
									    result = true;
				    	    		}
				    			}
			    			}
			    		}
					}
    			}
			}
			return new Boolean(result);
		}	

		@Override
		protected final void onPostExecute(Object syncedCache) {
			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && ((Boolean)syncedCache).booleanValue()) {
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
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Takes over the service's current track and player state into the given playlist and hands it to the service
	private void syncPlaylistWithService(Playlist source) {
		// If the service has no playlist, source is simply handed over. If the service's list
		// differs from the playlist field and is not the same playlist as source, nothing is
		// handed over. Otherwise the service's current track is located in source, its player
		// state copied, and source given to the service.
		if (audioService != null && source != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
		        Playlist.beginSync();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(source)) {
						// Returning here leaves the service on its own unrelated playlist
						// untouched.
						return;
					}
					// Find the service's current track in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only when its item is the service's current
					// item; otherwise source is searched by item, then by uri. For example a track
					// at index 3 in the old list and 5 in the refreshed list ends at 5; no match
					// leaves the index unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = source.indexOf(currentItem);
							if (index == -1) {
								index = source.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (source.isValidIndex(index)) {
						source.setCurrentIndex(index);
					}
				}
				// If we were playing, make sure the new playlist is playing too
				source.playerState = audioService.getState();
			}
			// startIndex is reset as in every other hand-over.
			audioService.setPlaylist(source);
			audioService.startIndex = 0;
		}
	}
	
	@Override public void onBackPressed() {	super.onBackPressed(); }
	
	@Override
	public void onClick(View v) {
		if (v != null) {
		    int id = v.getId();
	    	// Play hands the playlist to the service and starts the current index, or 0 when there
	    	// is no playlist; pause and stop only send their actions.
	    	if (id == R.id.play) {
	    		if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
		        	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", PODCAST_PLAYER);
		            startService(intent);
	    		}
	    	} else if (id == R.id.pause) {
		    	if (audioService != null) {
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
		    	}
	    	} else if (id == R.id.stop) {
		    	if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
		    	}
	    	} else if (id == R.id.prev) {
	    		// Previous and next go to the service when it holds this playlist; otherwise they
	    		// only move the local current index and redraw the list without starting playback.
	    		if (isPlayingCurrentPlaylist()) {
		            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
	    		} else if (playlist != null) {
	    			playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    	} else if (id == R.id.next) {
	    		if (isPlayingCurrentPlaylist()) {
		            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
	    		} else if (playlist != null) {
	    			playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    	} else if (id == R.id.indicator_shuffle) {
	    		// Each tap toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a
	    		// toast.
	    		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	    	    	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    	    	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat) {
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	    		switch(repeatMode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
	    int itemId = item.getItemId();
	    // The item id is the playlist row index set in onCreateContextMenu; -1 means no row and
	    // goes to super.
	    if (itemId != -1) {
		    switch(item.getGroupId()) {
		        case MENU_GROUP_RINGTONE: {
		        	// The save runs as a chain: write settings first (if not yet allowed,
		        	// requestWriteSettingsAndSave and onActivityResult pick it up), then the
		        	// storage permission in saveWithStoragePermission, then saveRingtone.
		        	// Notification and alarm follow the same path.
		        	if (ringtoneMenuEnabled) {
			    		if (canWriteSettings()) {
			    			saveWithStoragePermission(REQUEST_SAVE_RINGTONE, itemId);
			    		} else {
			    			requestWriteSettingsAndSave(REQUEST_SAVE_RINGTONE, itemId);
			    		}
		        	}
		        	break;
		        }
		        case MENU_GROUP_NOTIFICATION: {
		        	if (notificationMenuEnabled) {
			    		if (canWriteSettings()) {
			    			saveWithStoragePermission(REQUEST_SAVE_NOTIFICATION, itemId);
			    		} else {
			    			requestWriteSettingsAndSave(REQUEST_SAVE_NOTIFICATION, itemId);
			    		}
		        	}
		    		break;
		        }
		        case MENU_GROUP_ALARM: {
		        	if (alarmMenuEnabled) {
			    		if (canWriteSettings()) {
			    			saveWithStoragePermission(REQUEST_SAVE_ALARM, itemId);
			    		} else {
			    			requestWriteSettingsAndSave(REQUEST_SAVE_ALARM, itemId);
			    		}
		        	}
		    		break;
		        }
		        case MENU_GROUP_SHARE: {
		        	if (shareMenuEnabled) {
					    Intent shareIntent = null;
					    // The share text is built with formatNowPlaying and sent as plain text
					    // through the system chooser for ACTION_SEND.
					    if (playlist != null) {
				        	AudioItem item2 = playlist.getItem(itemId);
				        	if (item2 != null) {
				        		String shareMessage = formatNowPlaying(item2);
								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
				        	} else {
				        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        	}
				    	} else {
			    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    	}
					    if (shareIntent != null) {
					    	startActivity(shareIntent);
					    }
		        	}
					break;
			    }
		    	case MENU_GROUP_TRACK_INFO: {
		    		if (playlist != null) {
		    	    	AudioItem currentContextItem = playlist.getItem(itemId);
		    	    	if (currentContextItem != null) {
		    				if (currentContextItem.source.isLive()) {
		    					// The item is remembered and the loading dialog shown;
		    					// onPrepareDialog then chooses and starts the request for live or
		    					// stored tracks.
		    					trackInfoItem = currentContextItem;
			    				showDialog(DIALOG_LOADING_TRACK_INFO);
		    				} else {
		    					trackInfoItem = currentContextItem;
			    				showDialog(DIALOG_LOADING_TRACK_INFO);
		    				}
		    	    	}
		    	    }
					break;
		        }
				case MENU_GROUP_CACHE_PLAY: {
					if (playlist != null) {
		        		AudioItem item2 = playlist.getItem(itemId);
		        		// Only cacheable, non-live items are cached. A bound cache service
		        		// downloads with autoplay on; otherwise a DOWNLOAD intent with AUTOPLAY
		        		// true starts the cache service.
		        		if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
		        			String url = item2.uri;
		        			if (cacheService != null) {
		        				cacheService.download(url, false, true);
		        			} else {
								Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item2.uri);
								intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true);
		                        startService(intent);
		        			}
		        		}
		    		}
					break;
				}
				case MENU_GROUP_CACHE_PAUSE: {
					// Same as the play case but with autoplay off, both through the bound service
					// and through the DOWNLOAD intent.
					if (playlist != null) {
		        		AudioItem item2 = playlist.getItem(itemId);
		        		if (item2 != null && item2.isCacheable() && !item2.source.isLive()) {
		        			String url = item2.uri;
		        			if (cacheService != null) {
		        				cacheService.download(url, false, false);
		        			} else {
								Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item2.uri);
								intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false);
		                        startService(intent);
		        			}
		        		}
		    		}
					break;
				}
				case MENU_GROUP_CACHE_CANCEL: {
					// Cancelling needs the bound cache service; without it the choice is consumed
					// with no effect.
					if (playlist != null && cacheService != null) {
		        		AudioItem item2 = playlist.getItem(itemId);
		        		if (item2 != null) {
		        			cacheService.cancelDownload(item2.uri);
		        		}
		    		}
					break;
				}
				case MENU_GROUP_PLAY: {
					playTrackAt(itemId);
					break;
				}
				case MENU_GROUP_PLAY_CACHED: {
					playTrackAt(itemId);
					break;
				}
				case MENU_GROUP_CUSTOM_PAUSED: {
					// Pause and stop act only when the row is the current track of this playlist
					// in the service.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
		                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
		            }
					break;
				}
				case MENU_GROUP_CUSTOM_STOPPED: {
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
		                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
		            }
					break;
				}
		        case MENU_GROUP_RESET_DEFAULTS: {
		        	if (audioService != null && playlist != null) {
		        		boolean changed;
		        		// On the service's current track the player seeks to 0 and cached progress
		        		// is zeroed; on other rows only cached progress is zeroed. With no cache
		        		// service and a non-current row nothing changes and the list is not
		        		// redrawn.
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
		        			// Reset the current track and seek back to its start
		        			audioService.startIndex = 0;
		        			audioService.setAutoPlay(false);
		        			audioService.seekTo(0);
		        			if (cacheService != null) {
		        				cacheService.setProgress(playlist.uriAt(itemId), 0);
		        			}
		        			changed = true;
		        		} else if (cacheService != null) {
		        			cacheService.setProgress(playlist.uriAt(itemId), 0);
		        			changed = true;
		        		} else {
		        			changed = false;
		        		}
		        		if (changed) {
		        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        			if (adapter != null) {
		        				adapter.notifyDataSetChanged();
		        			}
		        		}
		        	}
		        	break;
		        }
				case MENU_GROUP_CACHE_DELETE: {
					// Deletion goes through the bound cache service, or a DELETE intent starts the
					// service when not bound.
					if (playlist != null) {
		        		AudioItem item2 = playlist.getItem(itemId);
		        		if (item2 != null) {
		        			if (cacheService != null) {
		        				cacheService.deleteCachedFile(item2.uri);
		        			} else {
								Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item2.uri);
		                        startService(intent);
		        			}
		        		}
		    		}
					break;
				}
		        default: {
		    	    // Unknown groups return super's answer directly, skipping result = true below.
		    	    return super.onContextItemSelected(item);
		    	}
		    }
		    // Every known group counts as handled, even when its guards skipped all work.
		    result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
	    return result;
	}
	
}
