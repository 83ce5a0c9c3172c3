package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Manager.
 * 
 * Helper service to handle playlist loading/expanding/saving.
 */
public class Audio167054_PlaylistManager extends IntentService {

	// Parameters for Intents used to start the service:
	static final String EXTRA_PREFIX = "com.meldetec.teloletpoharyanto.PlaylistManager.extra";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	// Actions to start the service:
	static final String ACTION_BASE = "com.meldetec.teloletpoharyanto." + "Audio167054.PlaylistManager.action";
	static final String ACTION_LOAD = ACTION_BASE + "." + "LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "." + "EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "." + "SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "." + "CANCEL";

	// Broadcast actions.
	static final String BROADCAST_BASE = "com.meldetec.teloletpoharyanto." + "Audio167054.PlaylistManager.broadcast";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "." + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "." + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "." + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "." + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "." + "ERROR";

	private static final String SHARED_PREFS_NAME = "com.meldetec.teloletpoharyanto.Audio167054.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private volatile boolean cancelRequested;

	// Current status and possible values:
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current playlist:
	private static Playlist currentPlaylist;

	// PlaylistFile, for loading/saving playlists:
	private volatile Playlist.PlaylistLoader playlistLoader;

	// PlaylistExpander, for expanding playlists:
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Called when the service is destroyed.
	 * 
	 * Cancels running loading (unless saving) and expanding.
	 */
	@Override
	public void onDestroy() {
		// Loading is left alone while saving, since a save also runs through playlistLoader and
		// cancelling it here would stop a write mid-way.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any playlist-loading activities.
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		// Cancel Expanding.
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * The status is kept both in the field and in shared preferences, so the static getStatus
	 * helpers can read it without a reference to the running service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so a caller reading the status right after a
				// broadcast sees the value set before it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Handle IntentService-generated intent.
	 * 
	 * handles the "load", "expand" and "save" actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load
			if (ACTION_LOAD.equals(action)) {
				handleLoad(intent);
			}
			// Expand
			else if (ACTION_EXPAND.equals(action)) {
				handleExpand(intent);
			}
			// Save
			else if (ACTION_SAVE.equals(action)) {
				handleSave(intent);
			}
			// Cancel
			else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand().
			}
		}
	}

	/**
	 * Handles the "Load" action.
	 */
	private void handleLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);

		// Get the filename.
		String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
		// Defaults to one day (86400000 ms) when the caller passes no max age; zero or a negative
		// value disables the staleness check in loadPlaylist.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

		if (playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(playlistFilename, null);
		} else {
			Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
			// A load only counts if no cancel arrived while it ran; the cancel flag, the loader's
			// own state and the expander's state are all checked, because onStartCommand can flip
			// any of them from another thread.
			if (!cancelRequested && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
				// Let the using Activity know whether there was a playlist.
				// Note that Activity may be different/destroyed.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					sendBroadcast(broadcastIntent);
				} else if (playlist != null) {
					// Let the using Activity know that the playlist was loaded.
					// Note that Activity may be different/destroyed.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * Handles the "Expand" action.
	 */
	private void handleExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);

		// Get the currentPlaylist.
		Playlist originalPlaylist = currentPlaylist;
		Playlist newPlaylist;

		if (originalPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} else {
			final String originalId = originalPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String newFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expanding needs both the flag and a filename; a null filename passes
			// this test but is then rejected by savePlaylist with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(newFileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				newPlaylist = null;
			} else if (originalPlaylist == null) {
				newPlaylist = null;
			} else {
				// Load arrays from resources.
				Resources resources = getResources();
				if (resources == null) {
					newPlaylist = null;
				} else {

					// A new expander replaces the previous one, so a cancel only reaches the
					// expansion currently running.
					playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
					if (playlistExpander == null) {
						newPlaylist = null;
					} else {
						// A resource id missing from the intent is 0, and getStringArray then
						// throws Resources.NotFoundException, which nothing here catches.
						String[] expandedFiles = resources.getStringArray(filesResId);
						String[] expandedTitles = resources.getStringArray(titlesResId);
						String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
						String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);

						playlistExpander.title = originalPlaylist.title;
						playlistExpander.category = originalPlaylist.category;
						playlistExpander.description = originalPlaylist.description;
						playlistExpander.source = originalPlaylist.source;

						newPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
					}
				}
			}

			// The cancel check comes first, so a cancelled expansion is reported as cancelled even
			// when it produced no playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalId);
			} else if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalId);
			} else {
				setStatus(PlaylistStatus.EXPANDED);

				// Let the using activity know that the playlist was expanded.
				// Note that Activity may be different/destroyed.
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is swapped before the broadcast goes out, so receivers
					// that call getCurrentPlaylist get the expanded one.
					setCurrentPlaylist(newPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, newFileName);
				}
			}
		}
	}

	/**
	 * Handles the "Save" action.
	 */
	private void handleSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		// Get the filename
		String newFileName = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(currentPlaylist, newFileName);
	}

	/**
	 * Kick off a command to stop the service.
	 */
	private void handleCancelRequest() {
		// Raise interrupt flag.
		cancelRequested = true;

		// Stop loading or saving.
		if (playlistLoader != null) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Stop expanding.
		if (playlistExpander != null) {
			playlistExpander.cancel();
		}
	}

	/**
	 * Called when the service is started.
	 * 
	 * A "CANCEL" intent raises the cancel flag and stops the service right away,
	 * before any queued intents are handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we get a cancel request, terminate ourselves.
		if (intent != null) {
			// This runs on the main thread before the intent is queued, so a cancel reaches work
			// already in progress in onHandleIntent instead of waiting behind it.
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				handleCancelRequest();
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on to IntentService and queued;
		// onHandleIntent ignores the cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Read a local file into a Playlist object.
	 * 
	 * A Playlist.PlaylistFile implements the loading and saving.
	 * Playlists older than maxAgeMillis (if positive) are treated as stale and not returned.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// Skip cancelled or failed loads.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = now - playlistLoader.timestamp;
					// A negative age means the saved timestamp lies in the future, which is
					// treated as stale too, not as fresh. Example: max age 86400000 and age
					// 90000000 gives STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Get the loaded playlist.
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Save a Playlist object to a local file.
	 * 
	 * A Playlist.PlaylistFile implements the loading and saving.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			// Not ready, or No playlist to save
			// Error saving:
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Saving reuses the playlistLoader field, so a later cancel or onDestroy can see this
			// save through it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				// Nothing to save with.
			} else {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Let the using Activity know that the playlist was saved.
					// Note that Activity may be different/destroyed.
					// Shouldn't need to check whether playlist was actually loaded (null) - we already
					// did it above.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					// Tell the caller that saving has ended with an error.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Get current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			// Status
			if (sp.contains(PREF_STATUS)) {
				String statusName = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name does not match a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Does this service seem to be expanding playlist?
	 * 
	 * If the last known status is EXPANDING then assume we're still expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Does this service seem to be loading playlist?
	 * 
	 * If the last known status is LOADING or EXPANDING then assume we're still loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading, since an expansion can end in a save and replaces the
		// current playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Does this service seem to be saving playlist?
	 * 
	 * If the last known status is SAVING or EXPANDING then assume we're still saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	/**
	 * PlaylistManager() constructor
	 */
	public Audio167054_PlaylistManager() {
		// The name passed to the superclass names the IntentService worker thread.
		super(Audio167054_PlaylistManager.class.getSimpleName());

	}

}
