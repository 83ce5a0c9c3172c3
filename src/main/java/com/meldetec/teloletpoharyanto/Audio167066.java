/*
 * Runs an audio playlist screen: it builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors the playback state in a seek bar, time labels, play/pause buttons and
 * shuffle and repeat indicators. Loading and expanding the playlist happen in a separate manager
 * service that reports back by broadcast; PlaylistManagerReceiver then swaps the new playlist in,
 * and syncWithService hands it to the playback service. Shuffle and repeat choices live in shared
 * preferences, which getShuffleMode and getRepeatMode read first. Binding and the three receivers
 * are set up in onStart and released in onStop. Row context menus set ringtones through a
 * permission chain, share a track, or fetch track info through spinner dialog 3 and info dialog 2.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio167066 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledFlag = true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it about this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set from onToolbarSwatchReady and used as the background colour of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is not found, so it can
	 * be saved across recreation and compared with the no-track string when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheServiceConnection. onStart checks it to avoid a second bind, and onStop checks
	 * it before unbinding.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Inflated when dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The scroll offset and the text sections shown by track info dialog 2. showTrackInfo fills
	 * them, onSaveInstanceState stores them and onCreate reads them back, so the dialog can be
	 * redrawn after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Context group 6 sets it before showing dialog 3,
	 * onPrepareDialog reads it to start the lookup, and showTrackInfo or a cancel clears it. It is
	 * saved as "GettingTrackInfo" so a lookup can restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task. It is cancelled when the spinner is cancelled and in onDestroy.
	 */
	InfoTask trackInfoTask;
	/**
	 * Volatile, so a value written on another thread is seen here. hasNewHtml compares an item's
	 * uri against it to decide whether a live-stream metadata lookup is started.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources must be expanded by the manager service. It decides between
	 * loading and building in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * A one-shot request to start track 0. Whichever of onServiceConnected or refreshPlaylistView
	 * first sees both a playlist and a bound service honours it and clears it.
	 */
	private boolean reloadOnConnect;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the options menu existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh action stays in the options menu. It is only set when the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet set. onCreate fills it from AppUtils.getThemeId, and it is passed to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int defaultAccentColor = -1;
	/**
	 * The pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the playlist index it
	 * applies to. -1 in both means nothing is pending. They survive the trip through the settings
	 * screen and the permission prompt, and every exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each new message replaces the text of the previous one instead of
	 * creating another toast.
	 */
	private Toast toast = null;
	/**
	 * Both are recomputed by applyThemeColors. The accent tints the controls and the active
	 * shuffle and repeat states; the icon colour tints the inactive states.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * These two together prevent a second bind. onStart binds only when both are false,
	 * playTrackAt binds when not connected, and onStop resets both after unbinding.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	/**
	 * These are private and only read in this class, so each option is offered. The ringtone entry
	 * also requires isCellularPhone.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareOption = true;
	/**
	 * The blink phase: it decides whether the next blink step shows or hides the time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * The display rotation read in onCreate; -1 until then.
	 */
	private int screenRotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through serviceRef. The cast assumes the bound
			// service is an AudioService.
			Audio167066.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio167066.this.serviceConnected = true;
			Audio167066.this.refreshPlaybackUi();
			// A paused track starts the blinking label right away, without waiting for a
			// STATE_CHANGED broadcast.
			if (Audio167066.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio167066.this.blinkRunnable != null) {
					Audio167066.this.blinkRunnable.start();
				}
			}

			// Reconciles the playlists. If the service already holds a non-empty playlist that is
			// the same as ours, the service's copy is adopted (keeping its current track) and the
			// adapter is pointed at it. If the service holds none or an empty one, it is given
			// ours. A different non-empty playlist in the service is left alone.
			if (Audio167066.this.playlist != null && Audio167066.this.audioService != null) {
				Playlist servicePlaylist = Audio167066.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio167066.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio167066.this.playlist = servicePlaylist;
						Audio167066.this.audioService.startIndex = 0;
						Audio167066.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio167066.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio167066.this.audioService.setPlaylist(Audio167066.this.playlist);
					Audio167066.this.audioService.startIndex = 0;
					Audio167066.this.audioService.setAutoPlay(false);
				}

				// Consumes the one-shot request to start track 0 once both playlist and service
				// are present.
				if (Audio167066.this.reloadOnConnect) {
					Audio167066.this.playTrackAt(0);
					Audio167066.this.reloadOnConnect = false;
				}
			}

			// The indicators are redrawn here because getShuffleMode and getRepeatMode can fall
			// back to the service, which only now exists.
			Audio167066.this.updateShuffleIndicator(Audio167066.this.getShuffleMode());
			Audio167066.this.updateRepeatIndicator(Audio167066.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy sets it
			// to null.
			Audio167066.this.serviceConnected = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Each time it binds, the cache service is switched to this screen's own cache file.
			Audio167066.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio167066.this.cacheServiceBound = true;
			Audio167066.this.cacheService.switchCache("Audio167066_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio167066.this.cacheServiceBound = false;
			// The pending cache task is dropped along with the connection.
			Audio167066.this.pendingTask = null;
		}
	};

	// toggles the current time label to make it blink
	private BlinkController blinkRunnable = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the label: while blinkVisible is false the label is hidden and the
			// flag turns true, so the next run shows it again. The null check covers runs before
			// the label has first been looked up.
			if (Audio167066.this.currentTimeView != null) {
				if (Audio167066.this.blinkVisible) {
					Audio167066.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio167066.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				Audio167066.this.blinkVisible = !Audio167066.this.blinkVisible;
			}
		}
	});

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Polls the service position and reschedules itself every second. It does nothing
			// until both the service and the seek bar exist.
			if (Audio167066.this.audioService != null) {
				if (Audio167066.this.seekBar != null) {
					int position = Audio167066.this.audioService.getPosition();
					// -1 means the service has no position. The label then shows 0:00 instead of a
					// formatted time.
					if (position != -1) {
						Audio167066.this.seekBar.setProgress(position);
						Audio167066.this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						Audio167066.this.seekBar.setProgress(position);
						Audio167066.this.setCurrentTimeText("0:00");
					}

					// The chain continues only while playing. Once playback is paused or stopped
					// it ends, and refreshPlaybackUi must post it again.
					if (Audio167066.this.audioService.isPlaying()) {
						Audio167066.this.seekBar.postDelayed(Audio167066.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; with showUri true the uri follows after a space. Without a title
	 * only the uri is used, or an empty string if there is none. A null item also gives an empty
	 * string. The result is always wrapped in the listening_to format string.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or year is
				// present. The parts present are joined with ", " in the order artist, album,
				// year.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}

					text = details + ")";
				}

				if (item.showUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + item.uri;
				}
			} else {
				// With no title, the raw uri is the whole description.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Records the pending request first, because the system permission result and the rationale
	 * dialog both finish later and need the code and index. If the permission is already granted,
	 * the ringtone is set at once and the pending pair is cleared.
	 */
	private void requestWriteStoragePermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestArg = index;
		// checkSelfPermission returns 0 (PERMISSION_GRANTED) when allowed. Any other value starts
		// the request path.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// -2 is the negative button and clears the request. -1 is the positive
						// button and asks the system, and the answer arrives in
						// onRequestPermissionsResult. Any other button also clears the request.
						switch (which) {
						case -2:
							Audio167066.this.pendingRequestCode = -1;
							Audio167066.this.pendingRequestArg = -1;
							break;
						case -1:
							ActivityCompat.requestPermissions(Audio167066.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio167066.this.pendingRequestCode);
							break;
						default:
							Audio167066.this.pendingRequestCode = -1;
							Audio167066.this.pendingRequestArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio167066.this.pendingRequestCode = -1;
						Audio167066.this.pendingRequestArg = -1;
					}
				});
			} else {
				// No rationale is needed, so the system prompt is shown directly.
				// onRequestPermissionsResult finishes the job using pendingRequestArg.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Maps request codes to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification), 3 to
			// 4 (alarm), matching getRingtoneTypeName.
			switch (requestCode) {
			case 1:
				this.setAsRingtoneType(index, 1);
				break;
			case 2:
				this.setAsRingtoneType(index, 2);
				break;
			case 3:
				this.setAsRingtoneType(index, 4);
				break;
			default:
				break;
			}

			this.pendingRequestCode = -1;
			this.pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the manager service to load this screen's saved JSON playlist, passing maxAge in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * the second one triggers expandPlaylist.
	 */
	private void loadPlaylistService(long maxAge) {
		Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.LOAD", null, this, Audio167066_PlaylistManager.class);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167066_playlist.json");
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Clears the lookup state, then posts to the main thread the work of removing spinner dialog
	 * 3, filling the trackInfo fields and showing dialog 2. Because the work is posted, it is safe
	 * to call from a task callback.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistResult result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.uiHandler != null) {
			this.uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					Audio167066.this.removeDialog(3);
					// A real result puts its description under the title after two line breaks. It
					// also builds the status block, one line each for online state, current and
					// unique listeners, peak, maximum and bitrate. An empty result leaves only the
					// title, and the status block stays empty, so onPrepareDialog hides that
					// section.
					if (result != null && result != PlaylistResult.empty()) {
						String separator = System.getProperty("line.separator");
						if (result.getDescription().length() > 0) {
							Audio167066.this.trackInfoTitle = item.title + separator + separator + result.getDescription();
						} else {
							Audio167066.this.trackInfoTitle = item.title;
						}

						Audio167066.this.trackInfoShoutcast = (result.online != 0 ? Audio167066.this.getString(R.string.metadata_status_online) : Audio167066.this.getString(R.string.metadata_status_offline)) + separator + Audio167066.this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator + Audio167066.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator + Audio167066.this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator + Audio167066.this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					} else {
						Audio167066.this.trackInfoTitle = item.title;
						Audio167066.this.trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					// The scroll offset starts at the top for a fresh dialog.
					Audio167066.this.trackInfoArtist = "";
					Audio167066.this.trackInfoAlbum = "";
					Audio167066.this.trackInfoYear = "";
					Audio167066.this.trackInfoDescription = item.description;
					Audio167066.this.trackInfoScrollY = 0;
					Audio167066.this.showingTrackInfo = true;
					Audio167066.this.showDialog(2);
					Audio167066.this.hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour. Every other mode
	 * resets the shuffle drawable and tints it with the icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE and shows the message if it is non-empty. The
	 * menu path passes null, so no toast appears there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when its order differs from ours. For
			// example, if the service holds the very instance adopted in onServiceConnected,
			// shuffling ours already reordered it, and hasSameOrder stops a second shuffle. With
			// no local playlist, it is always shuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		this.updateShuffleIndicator(mode);
		// The same preferences file is read by getShuffleMode. commit() writes synchronously, so
		// the next read sees the new mode.
		SharedPreferences preferences = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
	 * accent colour, while OFF and any other mode use the repeat drawable in the icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode first, then the local playlist, then the indicator, and the mode
	 * is stored under REPEAT_MODE for getRepeatMode. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences preferences = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons; the which argument tells OK and Cancel apart.
		// Dismissing the dialog without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown only while playing and only when the service plays this screen's
	 * playlist; otherwise the play button is shown. Exactly one of the two is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isServicePlayingPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		// The buttons are looked up lazily because they come from the music_controls stub inflated
		// in onCreate.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the path the
	 * cache service reports. CacheStatusTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * A null uri gives false, so no lookup starts. A uri equal to lastBadHtml also gives false,
	 * and the info dialog is then shown with an empty result.
	 */
	private boolean hasNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * The OK button opens the system screen that grants write-settings access to this package,
	 * with request code 50. onActivityResult then continues to the storage permission using the
	 * saved code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingRequestArg = index;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case -2:
					Audio167066.this.pendingRequestCode = -1;
					Audio167066.this.pendingRequestArg = -1;
					break;
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.meldetec.teloletpoharyanto"));
					Audio167066.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio167066.this.pendingRequestCode = -1;
					Audio167066.this.pendingRequestArg = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio167066.this.pendingRequestCode = -1;
				Audio167066.this.pendingRequestArg = -1;
			}
		});
	}

	// hands a freshly loaded playlist to the service, keeping the position of the track being played
	private void syncWithService(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service has no playlist yet,
		// the new one is handed over without any index matching.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.beginSync();
				// When the service's playlist equals the screen's current one, no re-indexing is
				// done; only the playback state is copied.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					// If the service plays a different playlist altogether, the method returns
					// early, and the service keeps its own playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The index comes from the service's playlist. If it is -1 or points at a
					// different item than the one playing, the new list is searched first by item
					// and then by uri. Example: the service plays the item at index 4, and the new
					// list has one extra track before it, so indexOf finds it at 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's current index
					// as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copied so the new playlist carries the service's playback state.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means the accent is taken from the text colour of the toolbar theme, if that
	 * theme resolves; any other value is used as the accent directly. iconColor starts equal to
	 * the accent and is replaced by ThemeUtils.colorOf when the theme resolves. onCreate calls
	 * this with -1, and onToolbarSwatchReady calls it with the swatch colour.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
			}
		} else {
			this.accentColor = color;
		}

		this.iconColor = this.accentColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.iconColor = ThemeUtils.colorOf(ThemeUtils.getThemeStyle(this, theme), this.accentColor);
		}

		ImageView playView = (ImageView) this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.accentColor);
		}

		TextView currentView = (TextView) this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.accentColor);
		}

		ImageView prevView = (ImageView) this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and, for type 1 only, a phone radio. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the type, and its result is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtoneType(int index, int type) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!this.isCellularPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * The current index is set even if nothing is then played. Playback starts only when the
	 * adapter returns an item for the index and a service reference exists. The play action goes
	 * through startService with TRACK_INDEX, so the service keeps running after this screen
	 * unbinds.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Clearing the cached title view makes the next refreshPlaybackUi reload the
			// now-playing text, since it only sets the title when this view is null.
			this.trackTitleView = null;
			// If not yet connected, binding makes onServiceConnected run refreshPlaybackUi. If
			// connected, the UI is refreshed at once.
			if (!this.serviceConnected) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.serviceConnection, 1);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Only 1, 2 and 4 are accepted. Any other type throws IllegalArgumentException, so callers
	 * must use the mapping shown in requestWriteStoragePermission.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case 1:
			name = this.getString(R.string.ringtone);
			break;
		case 2:
			name = this.getString(R.string.notification_sound);
			break;
		case 4:
			name = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Builds a playlist with this screen's key, current modes and class name, and stores it as the
	 * manager's current playlist. The manager then expands it from the four track resource arrays
	 * and saves it to the JSON file. The refresh spinner stays up until PLAYLIST_EXPANDED, or an
	 * ERROR with status ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio167066_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The same key is used when onCreate builds the playlist straight from resources.
		builder.key = "Audio167066/playlist_640020_417767_167066";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.className = this.getClass().getName();
		Audio167066_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio167066_track_files);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio167066_track_titles);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio167066_track_descriptions);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio167066_track_types);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167066_playlist.json");
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state still holds the
	 * latest title.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * The first call creates the adapter with this activity as click, item and context-menu
	 * listener; later calls only swap the playlist. The scroll position then returns to the
	 * listIndex written by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio167066));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.reloadOnConnect && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				// The operator precedence reads as isStopped() || (isPaused() && !samePlaylist).
				// So a stopped service always restarts at track 0, while a paused one restarts
				// only when it paused a different playlist.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}

				this.reloadOnConnect = false;
			}
		}
	}

	/**
	 * The stored name wins, with OFF as the default when nothing is stored. An unknown stored name
	 * makes valueOf throw IllegalArgumentException. The playlist, then the service, then OFF, are
	 * consulted only when no mode came from preferences.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Works like getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = this.getSharedPreferences("com.meldetec.teloletpoharyanto.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Saves the first fully visible row (-1, meaning none, becomes 0), plus the playlist's player
	 * state and current track. They go to this activity's private preferences, which
	 * refreshPlaylistView reads back. Nothing is written before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Guards most UI updates, so service broadcasts and controls that concern another playlist are
	 * ignored or redirected.
	 */
	private boolean isServicePlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings check, so access counts as granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// getPhoneType() returns 0 (PHONE_TYPE_NONE) on devices without a phone radio. A missing
		// telephony service counts as a phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Replaces the refresh action with an indeterminate progress view. Before the options menu
	 * exists, it only records the request in progressPending.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}

		this.progressPending = false;
	}

	/**
	 * The seek bar is looked up again on each call because onStop clears it. Without a service
	 * playing this playlist, the bar is disabled and nothing else changes.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isServicePlayingPlaylist()) {
				this.seekBar.setEnabled(true);
				// With a track, the bar's maximum is the duration, and the position and total
				// labels fall back to 0:00 when the service reports -1. The one-second progress
				// poll restarts only while playing.
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// The listener is attached again on each refresh. Only user drags seek, and only
				// while the service still plays this playlist; the label follows the drag either
				// way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && Audio167066.this.audioService != null) {
							if (Audio167066.this.isServicePlayingPlaylist()) {
								Audio167066.this.audioService.seekTo(progress);
							}

							Audio167066.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current slot before the SAVE action
	 * is sent, so the manager can read it when the action runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.SAVE", null, this, Audio167066_PlaylistManager.class);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", "Audio167066_playlist.json");
		Audio167066_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as -1 for no adapter position, are ignored.
		if (index >= 0) {
			this.playTrackAt(index);
		}
	}

	/**
	 * The menu item id carries the playlist index and the group id carries the action.
	 * onContextItemSelected dispatches on the group and reads the index back from the item id.
	 * Track info (group 6) is offered only when the row has an item.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.showRingtoneMenu && this.isCellularPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.showNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.showAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.showShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If access is now granted,
		// the flow continues to the storage permission with the saved code and index; otherwise
		// the pending request is dropped.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
					this.requestWriteStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingRequestArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and its current index (0 if there is no playlist).
	 * Pause and stop go straight to the service.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.meldetec.teloletpoharyanto.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
					this.startService(intent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local current index moves and the list is redrawn, without starting
				// playback.
				if (this.isServicePlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isServicePlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * An item id of -1 means it is not a playlist row, so the base class handles it. Each known
	 * group returns true even when its checks let nothing happen. Unknown groups go to the base
	 * class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled;
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
			// Groups 1 to 3 use the group number as the request code. If write-settings access is
			// already granted, the flow goes straight to the storage permission; otherwise it
			// first passes through the system settings screen and onActivityResult.
			case 1:
				if (this.showRingtoneMenu) {
					if (this.canWriteSettings()) {
						this.requestWriteStoragePermission(1, itemId);
						break;
					}

					this.requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (this.showNotificationMenu) {
					if (this.canWriteSettings()) {
						this.requestWriteStoragePermission(2, itemId);
						break;
					}

					this.requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (this.showAlarmMenu) {
					if (this.canWriteSettings()) {
						this.requestWriteStoragePermission(3, itemId);
						break;
					}

					this.requestWriteSettingsPermission(3, itemId);
				}
				break;
			// Sharing uses describeItem. The app-name fallback applies when the described text is
			// empty.
			case 4:
				if (this.showShareMenu) {
					Intent intent;
					if (this.playlist != null) {
						AudioItem item = this.playlist.getItem(itemId);
						if (item != null) {
							String text = this.describeItem(item);
							String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultAccentColor)) : text;
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}

					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Showing spinner dialog 3 triggers onPrepareDialog, which starts the lookup for
			// pendingTrackInfoItem.
			case 6:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						item.source.isLive();
						this.pendingTrackInfoItem = item;
						this.showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download a cacheable, non-live track, with auto-play on and off
			// respectively. They go through the bound cache service, or through a DOWNLOAD intent
			// when it is not bound.
			case 11:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, true);
							break;
						}

						Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item.uri);
						intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", true);
						this.startService(intent);
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isCacheable() && !item.source.isLive()) {
						if (this.cacheService != null) {
							this.cacheService.download(item.uri, false, false);
							break;
						}

						Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item.uri);
						intent.putExtra("com.meldetec.teloletpoharyanto.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
				break;
			// Cancelling a download needs a bound cache service; without one nothing happens.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						this.cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14:
				this.playTrackAt(itemId);
				break;
			case 15:
				this.playTrackAt(itemId);
				break;
			// Groups 16 and 17 pause and stop only when the row is the current track of the
			// playlist the service is playing.
			case 16:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Rewinding the current playing track seeks to 0 and resets its cache progress. Any
			// other track only has its cache progress reset, which needs the cache service. The
			// list is redrawn when either happened.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean changed;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
						}

						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case 19:
				if (this.playlist != null) {
					AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(item.uri);
							break;
						}

						Intent intent = new Intent("com.meldetec.teloletpoharyanto.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.meldetec.teloletpoharyanto.extra.FROM_URI", item.uri);
						this.startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}

			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * Sets up the controls, the list and any saved state, then gets a playlist. If the manager is
	 * not already busy, an expandable playlist is loaded from its saved JSON; otherwise one is
	 * built straight from the resource arrays and shown. If the manager is busy, its later
	 * broadcast delivers the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio167066_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID) the inflated view keeps the id from its own layout instead of
			// taking one from the stub.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// The recycler view is assumed to exist in audio_main; it is dereferenced without a check.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.defaultAccentColor == -1) {
			this.defaultAccentColor = AppUtils.getThemeId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True if a lookup was in flight or dialog 2 was open when the state was saved.
			restoringTrackInfo = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		this.reloadOnConnect = false;
		if (!Audio167066_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio167066_track_types, R.array.Audio167066_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is one day. A restored or open track-info dialog passes 0 instead.
				this.loadPlaylistService(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio167066/playlist_640020_417767_167066";
				Playlist.PlaylistExpander filledBuilder = builder.fromResources(this, R.array.Audio167066_track_files, R.array.Audio167066_track_titles, R.array.Audio167066_track_descriptions, R.array.Audio167066_track_types);
				filledBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledBuilder.shuffleMode = this.getShuffleMode();
				filledBuilder.repeatMode = this.getRepeatMode();
				filledBuilder.className = this.getClass().getName();
				this.playlist = filledBuilder.build();
				this.refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these; after recreation the saved values are kept.
			if (savedInstanceState == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio167066_track_types, R.array.Audio167066_track_files);
			}

			if (Audio167066_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
		this.setVolumeControlStream(3);
		AdHelper.setupAds(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.screenRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 keeps its inflated view for onPrepareDialog, and closing it by OK or cancel clears
	 * showingTrackInfo. Dialog 3 is the indeterminate spinner. Cancelling it stops a running task
	 * and removes the dialog, so the next showDialog(3) builds and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int which) {
					Audio167066.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					Audio167066.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (Audio167066.this.trackInfoTask != null) {
						Audio167066.this.trackInfoTask.cancel(true);
						Audio167066.this.trackInfoTask = null;
						Audio167066.this.pendingTrackInfoItem = null;
						Audio167066.this.removeDialog(3);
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

	/**
	 * Share is pinned as an action (2 is SHOW_AS_ACTION_ALWAYS). The refresh item stays only when
	 * needRefreshAction is set, and progress requested earlier is replayed on it. Without it,
	 * refreshMenuItem is null and spinner requests are only remembered.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareOption) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Share prefers the service's now-playing text, skipping the no-track placeholder, followed by
	 * the uri when the item allows it. Otherwise it describes the local current track. Empty text
	 * falls back to "listening to" plus the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.share:
			String text = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
					text = this.getString(R.string.listening_to, title);
				}

				AudioItem current = this.audioService.getCurrentItem();
				if (current != null && current.showUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}

					text = text + current.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				text = this.describeItem(this.playlist.getCurrentItem());
			}

			String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.defaultAccentColor)) : text;
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", shareText);
			this.startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}

			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshPlaylistView can restore it when the
			// expanded playlist arrives.
			this.savePlaylistState();
			this.expandPlaylist();
			handled = true;
			break;
		// The shuffle items return false so the base class also sees them. The repeat items report
		// handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}

			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}

			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}

			handled = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the list position and current track even if the process is killed
		// later.
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, each section (artist, album, year, status block, description) shows its
	 * heading, divider and text together when its value is non-empty, and hides all three
	 * otherwise. A missing title shows track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoArtist);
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

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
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

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoYear);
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

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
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

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out. Scrolling earlier could be clamped to the old content
							// height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio167066.this.trackInfoScrollY);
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
			// Dialog 3 is the "getting info" spinner, and preparing it starts the lookup. Each
			// task's result reaches its listener, which removes the spinner and opens dialog 2.
			final AudioItem item = this.pendingTrackInfoItem;
			// Live streams get a metadata lookup unless their uri equals lastBadHtml; in that case
			// the dialog opens at once with an empty result. Other tracks use an asset task or a
			// stream task, and each listener removes the spinner and opens dialog 2.
			if (item != null) {
				if (item.source.isLive()) {
					if (this.hasNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						ItemTrackCallback metadataListener = new ItemTrackCallback(this, item);
						MetadataTask metadataTask = new MetadataTask(metadataListener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						this.showTrackInfo(item, PlaylistResult.empty());
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoLoadedListener infoListener = new TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
						this.trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							// The asset path joins the folder and the uri. Example: folder "music"
							// and uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves
							// the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						this.trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else if (this.uiHandler != null) {
				// With no pending item, for example after a recreation that lost it, a failure
				// runnable is posted.
				this.uiHandler.post(new TrackInfoFailedRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current stored shuffle and repeat modes each time
	 * the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int checkedId;
				switch (mode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// grantResults can be empty when the prompt is interrupted, so the length is checked
			// before reading the first result.
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtoneType(this.pendingRequestArg, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtoneType(this.pendingRequestArg, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtoneType(this.pendingRequestArg, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending request is cleared in every case, including codes passed to the base class.
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. EXPANDED re-runs the expansion, SAVED
		// reloads with a one-day maximum age, and any other status does nothing.
		if (this.playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio167066_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistService(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while dialog 2 is showing; otherwise
	 * nothing is stored and onCreate falls back to 0. Each key here must match the one onCreate
	 * reads, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0. Flag 1 is BIND_AUTO_CREATE, so the
		// service is created if needed.
		if (!this.serviceConnected && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.meldetec.teloletpoharyanto.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, 1);
		}

		if (!this.cacheServiceBound) {
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so the next onStart registers a fresh one.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED");
			filter.addAction("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED");
			filter.addAction("com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED");
			filter.addAction("com.meldetec.teloletpoharyanto.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Runs before the bind completes, so it only has an effect when a service reference is
		// already held; onServiceConnected refreshes again.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist only when the manager is neither saving nor expanding, so a running
		// job is not overlapped.
		if (this.playlistExpandable && !Audio167066_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheStatusTask != null) {
			this.cacheStatusTask.cancel(true);
			this.cacheStatusTask = null;
		}

		// Unbinding only happens once the connection is established; the bind-requested flag is
		// reset together with it.
		if (this.serviceConnected) {
			this.unbindService(this.serviceConnection);
			this.serviceConnected = false;
			this.serviceBindRequested = false;
		}

		if (this.cacheServiceBound) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next start looks them up again. A null title view
		// also makes refreshPlaybackUi reload the now-playing text.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int collapsingToolbarColor, int toolbarColor) {
		// -1 for the collapsing colour leaves the controls background unchanged. The toolbar
		// colour is passed on, and a -1 there makes applyThemeColors derive the accent from the
		// theme.
		if (collapsingToolbarColor != -1) {
			this.toolbarColor = collapsingToolbarColor;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both swap in the manager's current playlist and apply the stored
			// modes before syncing with the service and redrawing. LOADED also saves the playlist,
			// refreshes the playback UI and starts the blink for a paused track. EXPANDED hides
			// the refresh spinner.
			if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = false;
				// This must be decided before this.playlist is replaced, because it compares the
				// service's playlist with the old one. A service with no playlist always takes the
				// new one.
				if (Audio167066.this.audioService != null && (Audio167066.this.audioService.getPlaylist() == null || Audio167066.this.audioService.getPlaylist().isSamePlaylist(Audio167066.this.playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = Audio167066.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio167066.this.getShuffleMode();
				Playlist loaded = Audio167066_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio167066.this.playlist = loaded;
					Audio167066.this.playlist.repeatMode = repeatMode;
					Audio167066.this.playlist.shuffleMode = shuffleMode;
					Audio167066.this.syncWithService(Audio167066.this.playlist);
					Audio167066.this.refreshPlaylistView();
					Audio167066.this.updateShuffleIndicator(Audio167066.this.getShuffleMode());
					Audio167066.this.updateRepeatIndicator(Audio167066.this.getRepeatMode());
					Audio167066.this.savePlaylist();
					if (updateService) {
						Audio167066.this.audioService.setPlaylist(Audio167066.this.playlist);
						Audio167066.this.audioService.startIndex = 0;
					}

					Audio167066.this.refreshPlaybackUi();
					if (Audio167066.this.audioService != null && Audio167066.this.isServicePlayingPlaylist() && Audio167066.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio167066.this.blinkRunnable != null) {
							Audio167066.this.blinkRunnable.start();
						}
					}
				}
			} else if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is expanded from the resource arrays
				// instead.
				Audio167066.this.expandPlaylist();
			} else if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = false;
				if (Audio167066.this.audioService != null && (Audio167066.this.audioService.getPlaylist() == null || Audio167066.this.audioService.getPlaylist().isSamePlaylist(Audio167066.this.playlist))) {
					updateService = true;
				}

				Playlist.RepeatMode repeatMode = Audio167066.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio167066.this.getShuffleMode();
				Playlist expanded = Audio167066_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					Audio167066.this.playlist = expanded;
					Audio167066.this.playlist.repeatMode = repeatMode;
					Audio167066.this.playlist.shuffleMode = shuffleMode;
					Audio167066.this.syncWithService(Audio167066.this.playlist);
					Audio167066.this.refreshPlaylistView();
					Audio167066.this.updateShuffleIndicator(Audio167066.this.getShuffleMode());
					Audio167066.this.updateRepeatIndicator(Audio167066.this.getRepeatMode());
					if (updateService) {
						Audio167066.this.audioService.setPlaylist(Audio167066.this.playlist);
						Audio167066.this.audioService.startIndex = 0;
					}
				}

				Audio167066.this.hideRefreshProgress();
			} else if (!"com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						Audio167066.this.hideRefreshProgress();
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
	 * Every service broadcast is ignored unless the service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio167066.this.isServicePlayingPlaylist()) {
				if ("com.meldetec.teloletpoharyanto.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.STATE");
					intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.PLAYER_TYPE", 0);
					// The state extra must be a PlaybackState name; valueOf throws on a missing or
					// unknown one.
					switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button, stops the blink and
					// resets the position to 0:00.
					case Preparing:
						if (Audio167066.this.audioService != null) {
							Audio167066.this.setTrackTitle(Audio167066.this.audioService.getNowPlayingText());
						}

						Audio167066.this.updatePlayPauseButtons(true);
						if (Audio167066.this.blinkRunnable != null && Audio167066.this.currentTimeView != null) {
							Audio167066.this.blinkRunnable.stop();
							Audio167066.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Audio167066.this.seekBar != null) {
							Audio167066.this.seekBar.setProgress(0);
						}

						Audio167066.this.setCurrentTimeText("0:00");
						break;
					// Stopped resets the position, shows the play button and stops the blink. It
					// blanks the title unless the title is the no-track text.
					case Stopped:
						if (Audio167066.this.seekBar == null) {
							Audio167066.this.seekBar = (SeekBar) Audio167066.this.findViewById(R.id.seekbar);
						}

						if (Audio167066.this.seekBar != null) {
							Audio167066.this.seekBar.setProgress(0);
						}

						Audio167066.this.setCurrentTimeText("0:00");
						Audio167066.this.updatePlayPauseButtons(false);
						if (Audio167066.this.blinkRunnable != null && Audio167066.this.currentTimeView != null) {
							Audio167066.this.blinkRunnable.stop();
							Audio167066.this.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Audio167066.this.statusText != null && !Audio167066.this.statusText.equals(Audio167066.this.getString(R.string.no_track))) {
							Audio167066.this.setTrackTitle("");
						}
						break;
					// Playing runs a full refresh, which also restarts the one-second progress
					// poll.
					case Playing:
						Audio167066.this.refreshPlaybackUi();
						Audio167066.this.updatePlayPauseButtons(true);
						if (Audio167066.this.blinkRunnable != null && Audio167066.this.currentTimeView != null) {
							Audio167066.this.blinkRunnable.stop();
							Audio167066.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts blinking the time label.
					case Paused:
						Audio167066.this.updatePlayPauseButtons(false);
						if (Audio167066.this.blinkRunnable != null) {
							Audio167066.this.blinkRunnable.start();
						}
						break;
					default:
						break;
					}

					// The list is redrawn after every state change so each row can show the new
					// playback state.
					RecyclerView.Adapter adapter = Audio167066.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.meldetec.teloletpoharyanto.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio167066.this.seekBar != null) {
						// The position comes from the extra, 0 when absent, and moves both the bar
						// and the label.
						int position = intent.getIntExtra("com.meldetec.teloletpoharyanto.extra.SEEK_POSITION", 0);
						Audio167066.this.seekBar.setProgress(position);
						Audio167066.this.setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.meldetec.teloletpoharyanto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no-track string. While the service is stopped, a
					// new text is blanked unless the current title is the no-track text, so a
					// stopped player does not show a stale title.
					if (text != null && text.length() != 0) {
						if (Audio167066.this.audioService != null && Audio167066.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio167066.this.statusText != null && !Audio167066.this.statusText.equals(Audio167066.this.getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = Audio167066.this.getString(R.string.no_track);
					}

					Audio167066.this.setTrackTitle(text);
				} else if (!"com.meldetec.teloletpoharyanto.broadcast.TRACK_CHANGED".equals(action) && "com.meldetec.teloletpoharyanto.broadcast.ERROR".equals(action)) {
					// Errors replace the title with their message when one is present.
					String message = intent.getStringExtra("com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE");
					if (message != null) {
						Audio167066.this.setTrackTitle(message);
					}
				}
			}
		}
	}

	// refreshes the cache state of every track in the background
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Must be set before execute(); doInBackground dereferences it without a check.
		 */
		Audio167066 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean keepExisting = CachePrefs.keepCache();
				boolean autoDownload = CachePrefs.autoDownload();
				if (this.activity.audioService != null) {
					boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// For another playlist a placeholder item is used. isCurrent is only acted on
					// together with samePlaylist.
					AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(current);
							if (this.activity.cacheService.containsItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// Example: with keepCache off, every entry marked available is set
								// unavailable, whatever is on disk. With it on, only entries whose
								// file no longer exists are set unavailable.
								if (cacheItem.available && !(keepExisting && this.activity.cachedFileExists(uri))) {
									this.activity.cacheService.setAvailable(uri, false);
									changed = true;
								}

								CacheItem.Status status = cacheItem.status;
								if (autoDownload && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLive()) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							if (samePlaylist && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the availability marks are checked.
					int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getItem(uri).available && !(keepExisting && this.activity.cachedFileExists(uri))) {
								this.activity.cacheService.setAvailable(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			// The result is boxed so that onPostExecute can unbox it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the main thread. The list is redrawn only when a mark changed and the task was
		 * not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
