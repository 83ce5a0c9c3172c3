/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Each step records a PlaylistStatus both in a field and in
 * a private preferences file, so other components can poll progress through the static helpers
 * without binding to the service. The playlist from a successful load or expand is kept in a
 * static field that SAVE and EXPAND read, so both need a prior LOAD or setCurrentPlaylist call.
 * CANCEL is intercepted in onStartCommand on the main thread, which flags the loader and expander
 * the worker may be using.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167076_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the "STATUS" key written by setStatus and read by
	 * getStatus.
	 */
	public static final String PREFS_FILE = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager";

	public static final String action_LOAD = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.action.LOAD";
	public static final String action_SAVE = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.action.SAVE";
	public static final String action_CANCEL = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.action.CANCEL";
	public static final String action_EXPAND = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.action.EXPAND";

	public static final String extra_FILENAME = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME";
	public static final String extra_MAX_AGE_MILLISECS = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String extra_FILES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID";
	public static final String extra_TRACK_TYPES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String extra_DESCRIPTIONS_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String extra_TITLES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID";
	public static final String extra_PLAYLIST_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID";
	public static final String extra_STATUS = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS";
	public static final String extra_SAVE_AFTER_EXPANDING = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String broadcast_PLAYLIST_LOADED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String broadcast_ERROR = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.ERROR";
	public static final String broadcast_PLAYLIST_NOT_LOADED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String broadcast_PLAYLIST_EXPANDED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String broadcast_PLAYLIST_SAVED = "com.meldetec.teloletpoharyanto.Audio167076.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static so it outlives each service instance; LOAD and EXPAND write it, while SAVE and EXPAND
	 * read it.
	 */
	private static Playlist currentPlaylist;
		
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while the worker
	 * thread assigns them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 
	/**
	 * Set by CANCEL and never reset, so every later request handled by this instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null for a stale, missing, failed or cancelled load, leaving the reason in status; a
	 * cancelled load sets no new status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
			
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the read. With the default one-day limit (86,400,000
				// ms), a file stamped 25 hours earlier gives an age of 90,000,000 ms and is
				// reported STALE. A max age of zero or less skips the check.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// with a positive max age, playlists that are too old or dated in the future are stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Reads the shared preference, so it works from any context even when the service is not
	 * running; returns UNKNOWN if no status was ever written. valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
    	final SharedPreferences p = cw.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    	if (p != null && p.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = getStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException falls through to the same path; the success path returns early so
	 * that path is skipped.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so CANCEL and onDestroy can reach the loader doing the
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent b = new Intent();
				b.setAction(broadcast_PLAYLIST_SAVED);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				b.putExtra(extra_FILENAME, filename);
				sendBroadcast(b);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	public Audio167076_PlaylistManager() {
		super("Audio167076_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader's state is left untouched on destroy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist result = null;
				
				final String filename = intent.getStringExtra(extra_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if (filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAge);
			
					// Any of the three cancel flags discards the result, even a playlist that
					// loaded before CANCEL arrived.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					} else {
						if (result != null) {
							final Intent b = new Intent();
							b.setAction(broadcast_PLAYLIST_LOADED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, uncancelled
							// load.
							currentPlaylist = result;
							b.putExtra(extra_FILENAME, filename);
							sendBroadcast(b);
						} else {
							final Intent b = new Intent();
							b.setAction(broadcast_PLAYLIST_NOT_LOADED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason (STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// the loader was cancelled) so receivers can tell a stale
							// file from a missing one.
							b.putExtra(extra_STATUS, status.name());
							b.putExtra(extra_FILENAME, filename);
							sendBroadcast(b);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (action_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				// Snapshot of the static field, so a setCurrentPlaylist call during expansion does
				// not change the source used here.
				final Playlist original = currentPlaylist;
				
				if (original != null) {
					final String playlistId = original.id;
					// An absent extra yields id 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(extra_FILENAME);
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
					
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);						
					} else if (original != null) {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.name);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.title = original.title;
								expander.category = original.category;
								expander.description = original.description;
								expander.source = original.source;
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}	
						}
					}

					// Cancellation takes precedence over a built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (result != null) {
							final Intent b = new Intent();
							b.setAction(broadcast_PLAYLIST_EXPANDED);
							b.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the optional save below, so the save writes the
							// expanded playlist.
							currentPlaylist = result;
							b.putExtra(extra_PLAYLIST_ID, result.id);
							sendBroadcast(b);
						}
						
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(result, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
			} else if (action_SAVE.equals(action)) {
				// With no current playlist, savePlaylist ends this request with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(extra_FILENAME);

				savePlaylist(playlist, filename);
			} else if (action_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after any broadcast that follows
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
    	final SharedPreferences p = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    	if (p != null) {
    		final SharedPreferences.Editor e = p.edit();
    		if (e != null) {
    			e.putString("STATUS", newStatus.name());
    			e.commit();
    		}
    	}
	}
	
	/**
	 * Always carries the current status; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent b = new Intent();
		b.setAction(broadcast_ERROR);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(extra_STATUS, status.name());
		if (filename != null) {
			b.putExtra(extra_FILENAME, filename);
		}
		if (playlistId != null) {
			b.putExtra(extra_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(b);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
