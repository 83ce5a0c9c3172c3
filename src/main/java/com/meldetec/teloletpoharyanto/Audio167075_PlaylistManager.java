/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a saved
 * playlist and rejects it when it is older than a max age, EXPAND builds a new playlist from the
 * current one plus four string-array resources, and SAVE writes the current playlist to a file.
 * Results go into a static current playlist and are announced by broadcasts; cancellations and
 * most failures go out as an ERROR broadcast that carries the status name. Each status change is
 * also committed to private SharedPreferences, so other components can poll it through the static
 * read helpers. CANCEL is handled in onStartCommand on the main thread, so it can flag the loader
 * and expander while the worker is busy.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167075_PlaylistManager extends IntentService {

	/**
	 * Actions read by onHandleIntent; CANCEL takes effect in onStartCommand instead.
	 */
	public static final String LOAD = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.action.LOAD";
	public static final String EXPAND = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.action.EXPAND";
	public static final String SAVE = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.action.SAVE";
	public static final String CANCEL = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so a receiver's intent filter must list that category
	 * to match.
	 */
	public static final String PLAYLIST_LOADED = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Long extra in milliseconds that defaults to 86400000 (one day); zero or less turns the age
	 * check off.
	 */
	public static final String MAX_AGE = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILENAME = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME";

	/**
	 * Int extras naming string-array resources for EXPAND; a missing extra reads as 0, and
	 * getStringArray throws Resources.NotFoundException for 0.
	 */
	public static final String FILES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when FILENAME is the empty string; with a null FILENAME it still calls savePlaylist,
	 * which then reports ERROR_SAVING.
	 */
	public static final String SAVE_AFTER_EXPANDING = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PLAYLIST_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file where setStatus stores the status name under the key "STATUS".
	 */
	private static final String PREFERENCES_NAME = "com.meldetec.teloletpoharyanto.Audio167075.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy read or write these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this, and nothing resets it, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared by every instance and outlives the service; EXPAND and SAVE read it,
	 * and successful LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels an unfinished expansion, and also an unfinished load or save unless status is
	 * SAVING, in which case the loader is left running.
	 */
	@Override
	public void onDestroy() {
		
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * onHandleIntent processes queued intents one after another, so a CANCEL reaching it would
	 * arrive only after the work it targets; here it acts at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		
		// super still queues the intent, so it later reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio167075_PlaylistManager() {
		super("Audio167075_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE, 86400000L);
				// A null or empty filename ends as ERROR_LOADING without touching the loader; a
				// null name adds no FILENAME extra to the error.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation is checked after loading, because the loader state can be set
					// to CANCELLED from the main thread mid-load. An expander cancelled during an
					// earlier EXPAND in this instance also counts, and a playlist that was read is
					// then discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting, so receivers that call
								// getCurrentPlaylist see the new playlist; status stays FRESH from
								// loadPlaylist.
								setCurrentPlaylist(loadedPlaylist);
								playlistLoadedIntent.putExtra(FILENAME, playlistFilename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							// At this point status is STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, and the STATUS extra tells receivers which one.
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra(STATUS, status.name());
							playlistNotLoadedIntent.putExtra(FILENAME, playlistFilename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);				
				// Expansion starts from the shared current playlist, so an earlier LOAD or EXPAND
				// must have succeeded, or this ends as ERROR_EXPANDING.
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured so the error broadcasts below can name the playlist even when
					// expansion yields nothing.
					final String addedPlaylistId = loadedPlaylist.id;
					final int expandedFilesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int expandedTitlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int expandedDescriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int expandedTrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(FILENAME);
					final boolean saveAfterExpanding =
						!"".equals(playlistFilename) &&
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist == null ? null : loadedPlaylist.id);
						expandedPlaylist = null;
					} else if (loadedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so CANCEL or onDestroy can reach it while expand
							// runs.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(expandedFilesResId);
								final String[] titles = resources.getStringArray(expandedTitlesResId);
								final String[] descriptions = resources.getStringArray(expandedDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(expandedTrackTypesResId);
								// The expander takes description, title, category and source from
								// the current playlist.
								expander.description = loadedPlaylist.description;
								expander.title = loadedPlaylist.title;
								expander.category = loadedPlaylist.category;
								expander.source = loadedPlaylist.source;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						} else {
							expandedPlaylist = null;
						}
					} else {
						expandedPlaylist = null;
					}
					
					// Checked before the result, so a cancel during expansion wins even when build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, addedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							playlistExpandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						// Runs after the EXPANDED broadcast; savePlaylist then sends its own
						// PLAYLIST_SAVED or ERROR broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, playlistFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, addedPlaylistId);
					}
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(FILENAME);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), playlistFilename);
			} else if (CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only if the load finished, was not cancelled, did not fail and is within
	 * the age limit; status records the outcome. With a max age of 86400000 and a timestamp
	 * 90000000 ms old, 90000000 > 86400000 gives STALE and null; a timestamp in the future gives a
	 * negative age, which is also STALE.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// When cancelled, status stays LOADING and the caller detects it through
				// isCancelled.
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long modificationMillisecs = now - loader.timestamp;
						// a max age of zero or less means no age limit
						if (maxAgeMillisecs > 0 && (modificationMillisecs < 0 || modificationMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {							
							loadedPlaylist = loader.toPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty name, or
	 * an IOException falls through to ERROR_SAVING and an ERROR broadcast. The loader wrapping the
	 * playlist goes into the field so CANCEL can mark it.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(FILENAME, playlistFilename);
				sendBroadcast(playlistSavedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so the stored status is current before
	 * the next step begins.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current status, so each caller sets the status first.
	 */
	private void broadcastError(String maybePlaylistFilename, String maybeAddedPlaylistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS, status.name());
		if (maybePlaylistFilename != null)
			errorIntent.putExtra(FILENAME, maybePlaylistFilename);
		if (maybeAddedPlaylistId != null)
			errorIntent.putExtra(PLAYLIST_ID, maybeAddedPlaylistId);
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These compare only the last stored status; the value lives in preferences, so a status
	 * written before the process ended still reads back here.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
}
