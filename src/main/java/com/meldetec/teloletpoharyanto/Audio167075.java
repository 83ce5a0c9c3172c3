/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and keeps that screen in step with a bound playback service and a bound cache service. The
 * playlist comes from one of two places. It is built straight from resource arrays, or, when it is
 * expandable, a playlist manager service loads, expands and saves it as a JSON file and hands the
 * result back through a static holder plus a broadcast. The `playlist` field is handed to the
 * playback service, and most UI reactions are gated on `isPlayingOwnPlaylist()`, so another
 * screen's playback leaves this one alone. In `onStart` the activity binds both services and
 * registers its receivers; in `onStop` it saves the playlist, cancels background work, unbinds and
 * unregisters. Shuffle and repeat choices are stored in a shared preferences file, and the list
 * scroll position in the activity's own preferences.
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
 * Listens for clicks on the transport and mode buttons. Through `PlaylistAdapter` it also hears
 * row taps and builds row context menus, in which each menu item's id is the track index and its
 * group id selects the action.
 */
public class Audio167075 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Handles the two result actions of `SetRingtoneService`, which `setItemAsSound` starts;
	 * registered in `onStart` and unregistered in `onStop`.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Turns broadcasts from the playback service into seek bar, time, title and button updates.
	 * Nothing is done unless the service currently holds this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle broadcasts while our own playlist is the one loaded in the service
			if (isPlayingOwnPlaylist()) {
				if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
					intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
					// `valueOf` throws `IllegalArgumentException` when the extra is not an enum
					// constant name, and `NullPointerException` when the extra is missing.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
					switch (newState) {
					// A new track is being prepared, so the title is taken from the service, the
					// pause button is shown and the position display is reset to zero before any
					// position broadcast arrives.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused playback is marked by blinking the current time label until a
						// later Playing, Preparing or Stopped state stops it.
						startBlinking();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already holds the "no track"
						// text, so that message stays visible instead of turning blank.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Any state change redraws every row, so rows bind again against the updated
					// service state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra goes into the seek bar unchanged, so it must use the
						// same unit as the `getDuration()` value that `updateSeekBar` uses as the
						// bar's maximum.
						int position = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String currentTime = com.meldetec.teloletpoharyanto.TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					}
				} else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// This local shadows the `statusText` field. An empty or missing text becomes
					// the "no track" string. A real text is blanked while the service is stopped
					// and the title is not already "no track", which matches the Stopped branch
					// above.
					String statusText = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");
					if (statusText == null || statusText.length() == 0) {
						statusText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio167075.this.statusText != null && !Audio167075.this.statusText.equals(getString(R.string.no_track))) {
							statusText = "";
						}
					}
					setTrackTitle(statusText);
				} else if ("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action)) {
					// Do nothing
				} else if ("com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
					// A missing error message leaves the current title untouched.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}

	}

	/**
	 * Reacts to results from the playlist manager service: a loaded or expanded playlist is
	 * installed, a failed load falls back to expanding, and an expand error ends the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			PlaylistStatus status;
			String action = intent.getAction();
			if ("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// True when the service is bound and holds either no playlist or the same playlist
				// as the current field. It is computed before the field is replaced, so a service
				// that is playing some other playlist (false) does not get this one pushed onto it
				// below.
				boolean receivedInSync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				// The modes are read from preferences before the loaded playlist is installed, so
				// the user's saved choices override whatever modes were stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio167075_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// After a load the playlist is written back at once; the expand branch below
					// does not do this, because the expand request itself asks the manager to save
					// after expanding.
					savePlaylist();
					if (receivedInSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					// Only blink playing status if our playlist is playing AND service is in Paused state
					if (audioService != null && isPlayingOwnPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt from the resource arrays
				// through the manager service.
				expandPlaylist();
			} else if ("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean receivedInSync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio167075_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (receivedInSync) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is hidden even when the manager hands back no playlist, so a refresh
				// always ends visibly.
				hideRefreshProgress();
			} else if ("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// `valueOf` throws on a name that is not a `PlaylistStatus` constant. Of the
					// statuses, only `ERROR_EXPANDING` has an effect here.
					status = PlaylistStatus.valueOf(statusName);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Brings the cache service's entries for this playlist in line with the cache preferences and
	 * the playback state, off the UI thread. The `activity` field must be set before `execute`.
	 * The Boolean result tells `onPostExecute` whether a row redraw is needed.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {

		Audio167075 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean changesMade = false;
			// With no playlist or no cache service bound, nothing is checked and the task reports
			// no changes.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean permanentEnabled = com.meldetec.teloletpoharyanto.CachePrefs.keepCache();
				boolean cacheothers = com.meldetec.teloletpoharyanto.CachePrefs.autoDownload();
				if (activity.audioService != null) {
					boolean ownPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing a different playlist, an empty item stands in
					// for the player item, so `matches` is false for every track and no row counts
					// as the player's.
					AudioItem playerItem = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks `isCancelled()` on every track, so `cancel(true)` from
					// `onStop` ends it between tracks.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String id = track.uri;
							boolean isPlayerItem = track.matches(playerItem);
							if (activity.cacheService.containsItem(id)) {
								CacheItem ci = activity.cacheService.getItem(id);
								// Drop the permanent flag unless permanent caching is enabled and the file is still there
								if (ci.available && !(permanentEnabled && activity.cacheFileExists(id))) {
									activity.cacheService.setAvailable(id, false);
									changesMade = true;
								}
								CacheItem.Status cacheItemStatus = ci.status;
								// Queued entries are sent for download only when automatic
								// downloading is enabled and the track is cacheable and not live;
								// the arguments match the context menu's download without
								// autoplay.
								if (cacheothers && cacheItemStatus == CacheItem.Status.QUEUED) {
									if (track.isCacheable() && !track.source.isLive()) {
										// Dispatch caching request to service
										activity.cacheService.download(track.uri, false, false);
									}
								} else if (cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING status left on a track that is not
									// the player's current item is reset to STOPPED.
									if (!ownPlaylist || !isPlayerItem) {
										activity.cacheService.setStatus(id, CacheItem.Status.STOPPED);
										changesMade = true;
									}
								}
							}
							// The player's current item gets PLAYING, STREAMING or PAUSED from the
							// live service state; a stopped service leaves its status unchanged.
							if (ownPlaylist && isPlayerItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(id, CacheItem.Status.STREAMING);
										changesMade = true;
									} else {
										activity.cacheService.setStatus(id, CacheItem.Status.PLAYING);
										changesMade = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(id, CacheItem.Status.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the availability check runs, since no
					// track can be the player's item.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String id = track.uri;
							if (activity.cacheService.containsItem(id) && activity.cacheService.getItem(id).available && !(permanentEnabled && activity.cacheFileExists(id))) {
								activity.cacheService.setAvailable(id, false);
								changesMade = true;
							}
						}
					}
				}
			}
			Boolean b = new Boolean(changesMade);
			return b;
		}

		@Override
		protected void onPostExecute(Object newState) {
			Boolean changesMade = (Boolean) newState;
			// The list is redrawn only when something changed and the task was not cancelled, and
			// only while a list view still exists.
			if (!isCancelled() && changesMade && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private static boolean initialized = true;

	/**
	 * Shared checker that `isParentReachable` asks about the parent screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog. It is saved in `onSaveInstanceState` and applied
	 * after layout in `onPrepareDialog`; `showTrackInfo` resets it to 0 for a fresh dialog.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by the track info dialog. They are filled by `fillTrackInfo` or by the
	 * `TrackInfoListener` callback, read by `onPrepareDialog(2)` and kept across recreation
	 * through the saved state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	/**
	 * Track whose info lookup is in progress. It is set before progress dialog 3 opens and cleared
	 * when the lookup ends or is cancelled. It is saved so a recreated activity knows a lookup was
	 * running.
	 */
	AudioItem pendingTrackItem;

	private CacheRefreshTask cacheTask;

	InfoTask trackInfoTask;

	/**
	 * URL of a live stream whose status page came back unread or without a status line.
	 * `hasNewHtml` returns false for that URL, so the page is not fetched again. It is written
	 * from the lookup task's error callback.
	 */
	volatile String lastFetchedHtml;

	/**
	 * `progressActive` records a spinner request made before the refresh menu item existed.
	 * `needRefreshAction` decides whether the refresh menu item is kept. `playlistExpandable`
	 * selects the manager-based playlist path. All three survive recreation through the saved
	 * state.
	 */
	private boolean retainingInstance, progressActive, playlistExpandable, pendingRefresh, needRefreshAction;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	boolean showingTrackInfo;

	/**
	 * -1 until `onCreate` fills it from the theme id; it is passed to `AppUtils.getAppName` for
	 * the fallback share text.
	 */
	int playerTypeOverride = -1;

	private Playlist playlist;

	private AudioService audioService;

	private SeekBar seekBar;

	private TextView totalTimeView, currentTimeView, titleView;

	private ImageButton playButton, pauseButton;

	private AudioCacheService cacheService;

	private boolean cacheBound;

	private AudioCacheStore cacheBinding;

	/**
	 * Action code (1 ringtone, 2 notification, 3 alarm) and track index kept while the settings
	 * screen or a permission dialog is open; -1 in both means no request is pending.
	 */
	private int pendingPermissionRequestCode = -1, pendingPermissionItemId = -1;

	private int swatchColor;

	/**
	 * ARGB value with alpha 0xdf; replaced by `applyThemeColors` as soon as `onCreate` runs.
	 */
	private int iconColor = 0xdfffffff;

	private int inactiveIconColor = 0xdfffffff;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private PlayerType playerType = PlayerType.STREAM;

	private String statusText;

	private Toast toast = null;

	/**
	 * `serviceStarted` is set when `bindService` is called, so a second `onStart` before
	 * `onServiceConnected` does not bind again.
	 */
	private boolean serviceBound = false, serviceStarted = false, ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true, shareMenuEnabled = true, shareOptionEnabled = true;

	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Receives the playback service once bound and reconciles the service's playlist with this
	 * activity's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			audioService = (AudioService) ((ServiceBinder) arg1).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Reopening the screen while the service is paused starts the blinking time label
			// right away.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without autoplay. When the service already
				// holds the same playlist, the field and the adapter adopt the service's instance,
				// so the current index and state are shared with playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Indicators are refreshed last, after any playlist swap above.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the cache service at this activity's own cache data file before any entry
			// lookups.
			cacheService.switchCache("Audio167075_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each run flips the current time label between visible and invisible, so the label blinks
	 * while playback is paused; `stopBlinking` leaves it visible.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});

	/**
	 * Polls the service for the playback position once a second. It posts itself again only while
	 * the service is playing, so pausing or stopping ends the loop after one more tick.
	 */
	private Runnable progressRunner = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet. The bar still receives -1, but the
					// label reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(com.meldetec.teloletpoharyanto.TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from `requestSettingsPermission`. When write-settings access was
	 * granted and a request is pending, the flow goes on to the storage permission step; otherwise
	 * the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingPermissionRequestCode != -1 && pendingPermissionItemId != -1) requestStoragePermission(pendingPermissionRequestCode, pendingPermissionItemId);
			} else {
				pendingPermissionRequestCode = -1;
				pendingPermissionItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
					startService(msgIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent msgIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(msgIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, previous is sent to the service; otherwise
				// only the local cursor moves and the rows are redrawn, with no playback.
				if (isPlayingOwnPlaylist()) {
					Intent msgIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(msgIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingOwnPlaylist()) {
					Intent msgIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(msgIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
			}
		}
	}

	/**
	 * The group id picks the action and the item id carries the track index. Groups 1 to 3 set the
	 * track as a system sound: with write-settings access they go straight to the storage
	 * permission step; otherwise the user is sent to grant settings access first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;
		// Items with no id are passed to the superclass untouched.
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						requestSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						requestSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						requestSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(id);
						if (track != null) {
							String trackNote = formatNowPlaying(track);
							// The share text falls back to an app-name message when the track
							// yields no text.
							if (trackNote.length() == 0) trackNote = getString(R.string.listening_to, AppUtils.getAppName(this, playerTypeOverride));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackNote);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// The track is recorded and progress dialog 3 is shown; `onPrepareDialog(3)` then
			// starts the actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						track.source.isLive();
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					// Groups 11 and 12 download a cacheable, non-live track with autoplay on and
					// off. The bound cache service is called directly; otherwise the cache service
					// is started with an intent carrying the same request.
					if (track != null && track.isCacheable() && !track.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(track.uri, false, true);
						} else {
							Intent msgIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", track.uri);
							msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true);
							startService(msgIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null && track.isCacheable() && !track.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(track.uri, false, false);
						} else {
							Intent msgIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", track.uri);
							msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false);
							startService(msgIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						cacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Groups 14 and 15 both start playback at the given index.
			case 14:
				playTrackAt(id);
				break;
			case 15:
				playTrackAt(id);
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause (16) and stop (17) act only when this row is the service's current
					// track in this same playlist.
					boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (itemIsPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (itemIsPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					// Restart (18) seeks the playing track to 0 and zeroes its cached progress.
					// For a track that is not playing, only the cached progress is zeroed, which
					// needs the cache service.
					boolean itemIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					boolean changesMade = false;
					if (itemIsPlaying) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(id), 0);
						}
						changesMade = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(id), 0);
							changesMade = true;
						}
					}
					if (changesMade) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Delete goes to the bound cache service, or through a DELETE intent when it is
				// not bound.
				if (playlist != null) {
					AudioItem track = playlist.getItem(id);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.uri);
						} else {
							Intent msgIntent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", track.uri);
							startService(msgIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then picks the
	 * playlist source. It loads or builds the playlist only when the manager service is not
	 * already busy with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio167075_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// -1 is `View.NO_ID`, so the inflated root keeps the id from its own layout file.
			viewStub.setInflatedId(-1);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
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
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (playerTypeOverride == -1) {
			playerTypeOverride = AppUtils.getThemeId(this);
		}
		boolean gotTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was pending or a dialog that was showing both count as track info in
			// use, which changes the load age below.
			gotTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gotTrackInfo = false;
		}
		pendingRefresh = false;
		if (!Audio167075_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio167075_track_types, R.array.Audio167075_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With track info in use the maximum age is 0; otherwise it is one day
				// (1000*60*60*24 = 86,400,000 ms), passed to the manager as MAX_AGE_MILLISECS.
				long maxAgeMillis = showingTrackInfo || gotTrackInfo ? 0 : 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable playlists are built at once from the four resource arrays, using
				// the saved shuffle and repeat modes.
				Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
				String playlistFileId = "Audio167075/playlist_640020_417767_167075";
				b.key = playlistFileId;
				Playlist.PlaylistExpander tracks = b.fromResources(this, R.array.Audio167075_track_files, R.array.Audio167075_track_titles, R.array.Audio167075_track_descriptions, R.array.Audio167075_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// While the manager is busy its result arrives through `PlaylistManagerReceiver`. On a
			// fresh start only the flags are recomputed, and the spinner is shown if an expand is
			// under way.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio167075_track_types, R.array.Audio167075_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio167075_PlaylistManager.isExpanding(this)) showRefreshProgress();
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) lastRotation = display.getRotation();
		// -1 tells `applyThemeColors` to take icon colors from the toolbar theme until a palette
		// swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the lookup progress. Closing dialog 2 by OK or
	 * cancel clears `showingTrackInfo`, so recreation does not reopen it.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running lookup and discards the
					// dialog, so the next `showDialog(3)` starts a new lookup.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for expandable playlists. A spinner request made before the
		// menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	/**
	 * Share text comes from the service's now-playing text plus the URI when the track allows it.
	 * Without a service track it comes from the playlist's current item. The app-name message is
	 * the last fallback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.share: {
			String trackNote = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					trackNote = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem track = audioService.getCurrentItem();
				if (track != null && track.showUri()) {
					if (trackNote.length() > 0) trackNote += " ";
					trackNote += track.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackNote = formatNowPlaying(playlist.getCurrentItem());
			}
			if (trackNote.length() == 0) trackNote = getString(R.string.listening_to, AppUtils.getAppName(this, playerTypeOverride));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackNote);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent msgIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(msgIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so the rebuilt list can return to it.
			savePosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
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
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and the current track whenever the screen leaves the foreground.
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 shows each metadata group (heading, divider line, text) only when its value is
	 * non-empty. Dialog 3 starts the lookup for `pendingTrackItem`.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, after the
						// description has been laid out.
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				// Live streams use `MetadataTask` on the stream URL unless that URL already
				// failed; otherwise the dialog shows the basic track info directly.
				if (track.source.isLive()) {
					if (hasNewHtml(track.uri)) {
						pendingTrackItem = track;
						TrackLookup.TrackCallback taskCallbacks = new TrackLookup.TrackCallback() {

							@Override
							public void onResult(PlaylistResult result) {
								showTrackInfo(track, result instanceof PlaylistResult ? result : PlaylistResult.empty());
							}

							@Override
							public void onError(String url, int code) {
								// A status page that was not read, or is not a status line, is not fetched again.
								if (code == MetadataTask.PAGE_NOT_READ || code == MetadataTask.NOT_A_STATUS_LINE) lastFetchedHtml = url;
							}
						};
						MetadataTask metadataTask = new MetadataTask(taskCallbacks);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { track.uri });
					} else {
						showTrackInfo(track, PlaylistResult.empty());
					}
				} else {
					pendingTrackItem = track;
					// Results for a file track arrive in this callback. The dialog work is posted
					// to `handler`, which belongs to the thread that created the activity, so UI
					// calls run there. A null result falls back to the basic info.
					TrackInfoListener taskCallbacks = new TrackInfoListener() {

						@Override
						public void onTrackInfo(final TrackInfo result) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										if (result != null) {
											TrackInfo metadata = result;
											trackInfoTitle = metadata.title;
											trackInfoAlbum = metadata.album;
											trackInfoArtist = metadata.artist;
											trackInfoYear = metadata.year;
											trackInfoShoutcast = "";
											trackInfoDescription = track.description;
											showingTrackInfo = true;
											showDialog(2);
										} else {
											showTrackInfo(track, PlaylistResult.empty());
										}
									}
								});
							}
						}
					};
					// Asset tracks are read from the app's assets through a file descriptor. The
					// path joins the playlist folder and file name, for example folder "music" and
					// "a.mp3" give "music/a.mp3"; an empty or null folder uses the name alone.
					if (track.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(taskCallbacks);
						trackInfoTask = assetTask;
						try {
							String filename = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new BasicTrackInfoRunnable(this, track));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(taskCallbacks);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { track.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; any unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu submenu = shuffleModeMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = submenu.findItem(shuffleModeId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu submenu = repeatModeMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId;
				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatModeItem = submenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the action code from `requestStoragePermission`: 1, 2 and 3 map to
	 * ringtone, notification and alarm. The pending fields are cleared whether or not permission
	 * was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingPermissionItemId, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequestCode = -1;
		pendingPermissionItemId = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After a restart the manager's last status picks a refresh: EXPANDED expands again, and
		// SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio167075_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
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
		// Marks a configuration change in progress; `onPause` clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastFetchedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is saved and restore falls back to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type preference on every start, before binding.
		playerType = PodcastPreferences.getPlayerType(this);
		// The playback service is bound only when neither bound nor already being bound; `onStop`
		// resets both flags so the next start binds again.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent msgIntent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START", null, this, AudioService.class);
			msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
			bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, which `onStop`
		// restores, so repeated starts never register twice.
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
			IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the seek bar now; it updates again when `onServiceConnected` runs.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Audio167075_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Stops any cache reconciliation before the cache service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		// View references are dropped so that later calls look them up again; `setTrackTitle` and
		// `updateSeekBar` do this lazily.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color; the control bar background then stays as it is, but icon
		// colors are still applied.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a missing adapter position, are ignored.
		if (position >= 0) playTrackAt(position);
	}

	/**
	 * Each menu item's id is the track index and its group is the action code read by
	 * `onContextItemSelected`. The ringtone entry appears only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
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

	private boolean canWriteSettings() {
		boolean granted = true;
		// Before API 23 there is no separate write-settings grant, so access counts as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having telephony, so the ringtone option stays
		// available.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending action, asks for confirmation, and on OK opens the system write-settings
	 * screen with request code 50; `onActivityResult` resumes from there. Any other button or a
	 * cancel drops the request.
	 */
	private void requestSettingsPermission(int actionCode, int itemId) {
		pendingPermissionRequestCode = actionCode;
		pendingPermissionItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.meldetec.teloletpoharyanto"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequestCode = -1;
					pendingPermissionItemId = -1;
					break;
				default:
					pendingPermissionRequestCode = -1;
					pendingPermissionItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequestCode = -1;
				pendingPermissionItemId = -1;
			}
		});
	}

	/**
	 * Already granted: the sound is set at once and the pending request is cleared. Not granted:
	 * an explanation is shown first when the system asks for one; otherwise the permission is
	 * requested directly. The action code is used as the request code, so
	 * `onRequestPermissionsResult` can map the result back.
	 */
	private void requestStoragePermission(int actionCode, int itemId) {
		pendingPermissionRequestCode = actionCode;
		pendingPermissionItemId = itemId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio167075.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequestCode = -1;
							pendingPermissionItemId = -1;
							break;
						default:
							pendingPermissionRequestCode = -1;
							pendingPermissionItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequestCode = -1;
						pendingPermissionItemId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionCode);
			}
		} else {
			switch (actionCode) {
			case 1:
				setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingPermissionRequestCode = -1;
			pendingPermissionItemId = -1;
		}
	}

	private boolean hasNewHtml(String url) {
		// False for a null URL or for the one URL whose status page last failed.
		return url != null && !url.equals(lastFetchedHtml);
	}

	private boolean cacheFileExists(String id) {
		// True only with a bound cache service, a non-empty id and a file present at the path the
		// service reports.
		return cacheService != null && id != null && id.length() > 0 && new File(cacheService.getFilePath(id)).exists();
	}

	/**
	 * Builds "title (album, artist, year)" from the parts that are present. For example, title
	 * "Song", no album, artist "X" and year "1999" give "Song (X, 1999)"; with no title the URI
	 * alone is used. The result is always wrapped in the listening-to string.
	 */
	private String formatNowPlaying(AudioItem track) {
		String result;
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					result = title + " (";
					if (haveAlbum) {
						result += album;
						if (haveArtist) result += ", " + artist;
						if (haveYear) result += ", " + year;
					} else if (haveArtist) {
						result += artist;
						if (haveYear) result += ", " + year;
					} else if (haveYear) {
						result += year;
					}
					result += ")";
				} else {
					result = title;
				}
				if (track.showUri()) {
					if (result.length() > 0) result += " ";
					result += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					result = track.uri;
				} else {
					result = "";
				}
			}
		} else {
			result = "";
		}
		return getString(R.string.listening_to, result);
	}

	private void updatePlayPauseButtons(boolean play) {
		// The pause button shows only when playing was requested and the service holds this
		// playlist; otherwise the play button shows.
		boolean actuallyPlaying = play && isPlayingOwnPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String title) {
		// The text is kept in `statusText` even when the view is missing, so it can be saved and
		// restored with the instance state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	private void stopBlinking() {
		// Stopping the blink always leaves the time label visible, but only when the label has
		// already been looked up.
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Sets the local cursor, then looks up the track through the adapter. With a track and a
	 * service, it hands over the playlist and sends a play intent carrying the index. Dropping
	 * `titleView` makes `updateSeekBar` pull the new now-playing title. If the service is not
	 * bound, the same intent is used to bind it.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent msgIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			msgIntent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", index);
			startService(msgIntent);
			titleView = null;
			if (!serviceBound) {
				serviceStarted = true;
				bindService(msgIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void applyThemeColors(int textColor) {
		// -1 takes the text color from the toolbar theme; any other value is used as given. The
		// shuffle and repeat indicators get the inactive color, derived from the theme when one
		// resolves.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
			}
		} else {
			iconColor = textColor;
		}
		inactiveIconColor = iconColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, toolbarTheme), iconColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Asks the manager service to load the JSON playlist file no older than `maxAgeMillis`; the
	 * answer comes back as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.action.LOAD", null, this, Audio167075_PlaylistManager.class);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167075_playlist.json");
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Fills the track info dialog fields, adding stream statistics when metadata is available
	private void fillTrackInfo(AudioItem track, PlaylistResult result) {
		// The result is compared by reference with `PlaylistResult.empty()`. A non-empty
		// description is added below the title after a blank line, and the listener and bitrate
		// figures go into the shoutcast section line by line.
		if (result != null && result != PlaylistResult.empty()) {
			String divider = System.getProperty("line.separator");
			if (result.getDescription().length() > 0) trackInfoTitle = track.title + divider + divider + result.getDescription();
			else trackInfoTitle = track.title;
			trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + divider + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + divider + getString(R.string.metadata_peak_listeners, result.peakListeners) + divider + getString(R.string.metadata_max_listeners, result.maxListeners) + divider + getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread swaps the progress dialog for
	 * the info dialog, starting scrolled to the top.
	 */
	void showTrackInfo(final AudioItem track, final PlaylistResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(track, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by the `which` value.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.action.SAVE", null, this, Audio167075_PlaylistManager.class);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167075_playlist.json");
		// The playlist is passed through the manager's static holder before the SAVE intent is
		// sent, so the service finds it waiting there.
		Audio167075_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell that carries the key, the modes and the class name, and parks
	 * it in the manager's holder. The manager then fills it from the resource arrays named in the
	 * intent and saves it afterwards. The refresh spinner stays until EXPANDED or ERROR arrives.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio167075_PlaylistManager.class);
		Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
		String playlistFileId = "Audio167075/playlist_640020_417767_167075";
		b.key = playlistFileId;
		b.expandMode = Playlist.ExpandMode.AUTOMATIC;
		b.shuffleMode = getShuffleMode();
		b.repeatMode = getRepeatMode();
		b.className = getClass().getName();
		// This local shadows the `playlist` field, which is not touched until the EXPANDED
		// broadcast arrives.
		Playlist playlist = b.build();
		Audio167075_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167075_track_files);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167075_track_titles);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167075_track_descriptions);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167075_track_types);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167075_playlist.json");
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Records the first fully visible row; with no such row, 0 is saved.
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
					// `commit` writes synchronously, so the values are on disk before the activity
					// goes further.
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once and later only given the new playlist, so the row layout
			// and listeners stay the same.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio167075));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				// Scrolls back to the row saved by `savePosition`, or to the top when nothing was
				// saved.
				if (layoutManager != null) layoutManager.scrollToPosition(index);
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// A pending refresh starts the first track only when the service is stopped, or is
				// paused on a different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because `onStop` drops the reference. It is
		// enabled only while the service holds this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOwnPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration. Title, position and total time are
					// filled from the service, with 0:00 for any -1 value. The polling runner
					// starts only while playing.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(com.meldetec.teloletpoharyanto.TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(com.meldetec.teloletpoharyanto.TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist. The time label follows
						// the drag even when no seek is sent.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingOwnPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(com.meldetec.teloletpoharyanto.TimeFormatter.format(progress));
							}
						}
					}
				});
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean isPlayingOwnPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Gives the service a newly installed playlist while keeping its place. When the service's
	 * playlist is not equal to the field but is the same playlist, the current index is taken from
	 * the service. If that index does not point at the service's current item, the item is
	 * searched for, first as an item and then by URI. For example, a track at index 3 that now
	 * sits at 5 gives 5. A service on a different playlist is left as it is.
	 */
	private void attachPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						index = -1;
						if (track != null) {
							index = playlist.indexOf(track);
							if (index == -1) {
								index = playlist.indexOfUri(track.uri);
							}
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the rows reflect the service state right away.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	void showRefreshProgress() {
		// Before the menu exists, the request is remembered in `progressActive` and applied by
		// `onCreateOptionsMenu`.
		if (refreshMenuItem != null) {
			MenuItem refreshItem = refreshMenuItem;
			if (refreshItem != null) {
				MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
				progressActive = false;
			}
		} else {
			progressActive = true;
		}
	}

	void hideRefreshProgress() {
		MenuItem refreshItem = refreshMenuItem;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressActive = false;
	}

	/**
	 * The numbers are the `RingtoneManager` type constants: `TYPE_RINGTONE` 1, `TYPE_NOTIFICATION`
	 * 2, `TYPE_ALARM` 4. Any other value throws `IllegalArgumentException`.
	 */
	private String soundTypeName(int type) {
		String name;
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * External storage must be mounted, the index must be valid, the track must not be a live
	 * stream, and a ringtone also needs telephony. Only then is `SetRingtoneService` started with
	 * the track, the playlist folder and the sound type; each failed check shows a toast instead.
	 */
	private void setItemAsSound(final int itemId, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(itemId)) track = playlist.getItem(itemId);
				if (track != null) {
					if (track.source.isLive()) {
						// Cannot set live streaming URL as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// We cannot set a ringtone with no telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", track);
						intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name is parsed with `valueOf`, which throws if the preference holds a
			// name that is not a constant. The fallback chain below runs only when no preferences
			// object is returned.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to shuffle reorders the local playlist right away.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from the local
				// one; when it is the same instance or already in the same order it is not
				// reordered a second time.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under PLAYLIST_MODE so `getShuffleMode` returns it in later sessions.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// SHUFFLE only changes the tint to the active color; the other modes also reset the
			// drawable and use the inactive tint.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same lookup as `getShuffleMode`, using the REPEAT_MODE key with OFF as the default.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator and saves
	 * it. Unlike shuffle, it does not check which playlist the service holds.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active
			// icon color, and OFF uses the inactive one.
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int colorOn = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIndicator.setColorFilter(colorOn);
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * One `Toast` is reused, so quickly toggling modes replaces the text instead of queuing
	 * several toasts.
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
	}
}
