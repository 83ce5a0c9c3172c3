/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, with the intent's
 * action choosing the job, and reports each outcome as a broadcast. setStatus writes progress both
 * to a volatile field and to private shared preferences, so the static helpers can read the latest
 * status from any context without a service instance. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and later EXPAND and SAVE intents work on it, so a LOAD (or
 * setCurrentPlaylist) must come first. A CANCEL intent acts as soon as it is delivered, flagging
 * the loader and expander that the worker checks once its job returns.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167062_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance and by callers through the static accessors; only a successful load
	 * or expansion replaces it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL and never cleared in this instance, so any LOAD or EXPAND job it still runs
	 * afterwards also ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio167062_PlaylistManager() {
		super("Audio167062_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread at delivery, ahead of the queued jobs, so a CANCEL reaches a job
		// the worker is still running; the intent is still passed to super and queued, and
		// onHandleIntent ignores it there.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a running save goes on;
		// otherwise a loader that is loading or saving is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isSaving() || loader.isLoading()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
	 * into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Uses one ERROR action for every failure; the STATUS extra tells receivers whether loading,
	 * expanding or saving failed or was cancelled.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent notification = new Intent();
		notification.setAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(notification);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.LOAD".equals(action)) {
				// loadPlaylist replaces LOADING with its outcome, such as FRESH, STALE or
				// NOT_FOUND, unless the loader was cancelled.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
				// The default max age is 86,400,000 ms, which is 24 hours; zero or less turns off
				// the staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// If cancelled from another thread, reset status to
					// cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							final Intent notification = new Intent();
							notification.setAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notification);
						}
					}
					else {
						// Reached when the file was stale, missing or unreadable; the STATUS extra
						// carries whichever of these loadPlaylist recorded.
						final Intent notification = new Intent();
						notification.setAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS", status.name());
						notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notification);
					}
				}
			}
			else if ("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = playlist.id;
					// Ids of the four string-array resources whose contents are handed to the
					// expander.
					final int filesResId = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
					// Saving needs a filename other than "" and the SAVE_AFTER_EXPANDING flag; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename));
					saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expansion starts, so a CANCEL arriving
							// meanwhile can call cancel on it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descsResId);
								final String[] trackTypes = res.getStringArray(typesResId);
								expander.title = playlist.title;
								expander.category = playlist.category;
								expander.description = playlist.description;
								expander.source = playlist.source;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If cancelled from another thread, reset status to
					// cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent notification = new Intent();
							notification.setAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before any save, so a
							// later SAVE intent also writes the expanded version.
							currentPlaylist = expandedPlaylist;
							notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(notification);
						}
						// The save runs on this same worker thread and moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
				// Writes whatever playlist was last loaded or expanded; with none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.action.CANCEL".equals(action)) { 
				// do nothing here
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeded and the data is not too old; otherwise it
	 * returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with the default max age of 86,400,000 ms, a save that is
					// 90,000,000 ms old gives STALE and null, while one that is 3,600,000 ms old
					// is converted and marked FRESH.
					long age = now - loader.timestamp;
					// age can be < 0 if the saved time is in the future
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other I/O failures, so the PLAYLIST_NOT_LOADED
				// broadcast can carry NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist and a null or empty filename fall through to the ERROR_SAVING broadcast at
	 * the end; an IOException ends the same way.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets a CANCEL reach the save, while onDestroy skips it
			// because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent notification = new Intent();
				notification.setAction("com.meldetec.teloletpoharyanto.Audio167062.PlaylistManager.broadcast.PLAYLIST_SAVED");
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notification);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

}
