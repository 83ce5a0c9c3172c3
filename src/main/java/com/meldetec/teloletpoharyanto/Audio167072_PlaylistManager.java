/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps one shared static playlist that other classes read and replace through the
 * package-level accessors. The intent's action string picks the branch in onHandleIntent, and each
 * outcome goes out as a broadcast carrying the filename, playlist id or status name as extras.
 * Every status change is written both to a volatile field and to private shared preferences under
 * STATUS. This lets readStatus and the isLoading/isSaving/isExpanding helpers answer other
 * components without a service instance. A CANCEL intent is intercepted in onStartCommand, so it
 * can flag the running loader and expander while another request is still being handled.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.meldetec.teloletpoharyanto.Playlist.PlaylistExpander;
import com.meldetec.teloletpoharyanto.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronous loading, saving and expanding of playlists. 
 * Provides broadcasts of actions for listening activities.
 */
public class Audio167072_PlaylistManager extends IntentService {
	/**
	 * The loaded playlist. May be null. 
	 */
	private static Playlist currentPlaylist;
	/**
	 * State of background tasks. Mirrored to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loads playlists from storage and saves them.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Expands playlists.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so every later load or
	 * expand handled by this same instance reports a cancellation. It is volatile because it is
	 * written on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;

	/**
	 * The name given to the superclass becomes the name of the worker thread that runs
	 * onHandleIntent.
	 */
	public Audio167072_PlaylistManager() {
		super("Audio167072_PlaylistManager");
	}

	/**
	 * May return null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Load a playlist from a file. Does not modify the active playlist.
	 * @param filename Name of the stored playlist.
	 * @param maxAgeInMillis Stored instance max age. Ignored if < 1.
	 * @return the loaded playlist, or null if it could not be used
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		// Stays null on every path except a fresh, uncancelled, successful load, so the caller
		// treats null as failure and reads the status to learn why.
		Playlist result = null;

		// Load playlist
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured against when the
				// request started rather than when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load sets no status here and leaves LOADING in place; onHandleIntent
				// then sees loader.isCancelled() and records CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check if we need refreshing the playlist
					long age = now - loader.timestamp;

					// With the default one-day limit of 86,400,000 ms, a playlist stamped
					// 90,000,000 ms ago is STALE and is discarded. A negative age, meaning a
					// timestamp in the future, is also stale, and a limit of 0 or less skips the
					// check entirely.
					if (maxAgeInMillis > 0
						&& (age < 0 || age > maxAgeInMillis)) {
						// Cannot use retrieved playlist
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}


	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio167072_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to the error path. A successful
	 * save returns early after broadcasting PLAYLIST_SAVED, so the final status update and error
	 * broadcast run only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null	&& !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			loader = new PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					// Signal save has finished
					Intent plSavedIntent = new Intent();
					plSavedIntent.setAction(
							"com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_SAVED");
					plSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Add data to intent
					plSavedIntent.putExtra(
							"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(plSavedIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If we have not already returned, an error occurred
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Update status field and mirror change to preferences.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it, so the broadcast reports the
		// same value. commit writes synchronously, so other components reading preferences see the
		// new value once this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager",
			Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null) {
				prefEditor.putString("STATUS", newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached; the filename and playlist id are attached only
	 * when non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra(
					"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
		}

		if (id != null) {
			intent.putExtra(
					"com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here, so callers see an expand in progress as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expand request can end with a save of the result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel loader and expander
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist modifiedPlaylist = null;
		String filename;

		if (intent != null) {
			String action = intent.getAction();

			// Load playlist from file
			if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is recorded before the filename is checked, so an empty filename moves
				// from LOADING straight to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(
						"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
				// Check if we need refreshing the playlist
				long maxAgeInMillis = intent.getLongExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				if (filename != null && !"".equals(filename)) {
					modifiedPlaylist = loadPlaylist(filename, maxAgeInMillis);
					
					// Three separate signals count as cancellation: the instance flag, the
					// loader's own state, and a cancelled expander left from an earlier expand
					// request in this same instance.
					if (!cancelled 
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (modifiedPlaylist != null) {
							// File was loaded successfully
							if (modifiedPlaylist != null) {
								// Signal load has finished so that the loaded playlist is used
								Intent plLoadedIntent = new Intent();
								plLoadedIntent.setAction(
										"com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_LOADED");
								plLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only after a successful,
								// uncancelled load, so a failed load leaves the previous playlist
								// in use.
								currentPlaylist = modifiedPlaylist;
								// Add data to intent
								plLoadedIntent.putExtra(
										"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(plLoadedIntent);
							}
						}
						else {
							// A problem occurred while loading from file
							Intent plNoLoadIntent = new Intent();
							plNoLoadIntent.setAction(
									"com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							plNoLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Add data to intent
							plNoLoadIntent.putExtra(
									"com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS", status.name());
							plNoLoadIntent.putExtra(
									"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(plNoLoadIntent);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expand playlist
			else if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the current shared playlist; the intent supplies only
				// resource ids, a filename and the save flag.
				modifiedPlaylist = currentPlaylist;

				if (modifiedPlaylist != null) {
					// Need to save the id because modifiedPlaylist may be nulled
					String id = modifiedPlaylist.id;
					// Get resource ids
					final int filesResId = intent.getIntExtra(
							"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each resource id extra defaults to 0 when absent; all four ids must name
					// string arrays, which are read below with getStringArray.
					final int titlesResId = intent.getIntExtra(
							"com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrResId = intent.getIntExtra(
							"com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra(
							"com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra(
							"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;

					// The save flag is read whenever the filename is not the empty string. That
					// includes a null filename, which savePlaylist later rejects with
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Cancellation is checked before any work starts. A cancellation that arrives
					// during expansion is caught afterwards through expander.isCancelled().
					if (cancelled) {
						// Expanding was cancelled
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						modifiedPlaylist = null;
					}
					else if (modifiedPlaylist != null) {
						// Expand playlist
						Resources r = getResources(); 
						if (r != null) {
							// A new expander is made for each request and kept in the field, so
							// onStartCommand and onDestroy can cancel it while it runs.
							expander = new PlaylistExpander(modifiedPlaylist.id, modifiedPlaylist.title);

							if (expander != null) {
								// Expand playlist contents
								String fileNames[] = r.getStringArray(filesResId);
								String titles[] = r.getStringArray(titlesResId);
								String descriptions[] = r.getStringArray(descrResId);
								String types[] = r.getStringArray(typesResId);

								// Sync expander metadata with playlist metadata
								expander.title = modifiedPlaylist.title;
								expander.category = modifiedPlaylist.category;
								expander.description = modifiedPlaylist.description;
								expander.source = modifiedPlaylist.source;

								Playlist expandedPlaylist = 
									expander.expand(fileNames, titles, descriptions, types).build();

								// Replace playlist with expanded playlist
								modifiedPlaylist = expandedPlaylist;
							}
							else {
								modifiedPlaylist = null;
							}
						}
						else {
							modifiedPlaylist = null;
						}
					}

					// A cancellation during expansion takes priority over any result, so the
					// shared playlist is left as it was.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (modifiedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						if (modifiedPlaylist != null) {
							// Signal expand has finished so that the expanded playlist is used
							Intent plExpandedIntent = new Intent();
							plExpandedIntent.setAction(
									"com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							plExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast
							// is sent, so receivers that call getCurrentPlaylist see the new
							// contents.
							currentPlaylist = modifiedPlaylist;
							// Add data to intent
							plExpandedIntent.putExtra(
									"com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID", modifiedPlaylist.id);
							sendBroadcast(plExpandedIntent);
						}

						// Save playlist afterwards if required
						if (saveAfterExpanding) {
							savePlaylist(modifiedPlaylist, filename);
						}
					}
					else {
						// Data could not be expanded
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save playlist to file
			else if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.SAVE".equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(
						"com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
				// If no playlist is loaded, savePlaylist records ERROR_SAVING and broadcasts an
				// error carrying the filename.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for the worker, so
		// CANCEL takes effect even while another request is being handled. The loader is stopped
		// by setting its state directly, and stopSelf then asks the service to stop. The CANCEL
		// intent is still passed on to the superclass and reaches onHandleIntent, which does
		// nothing with it.
		if (intent != null) {
			String action = intent.getAction();

			// Cancel
			if ("com.meldetec.teloletpoharyanto.Audio167072.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// Cancel playlist loading (may be executing)
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				
				// Cancel expanding (may be executing)
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
