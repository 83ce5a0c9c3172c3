/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) on an IntentService worker thread, chosen by the intent's action string. Each step records
 * a PlaylistStatus both in a field and in SharedPreferences, so the static query methods can read
 * it without a service instance. The result is published through the static currentPlaylist and
 * announced with a broadcast carrying the filename or playlist id, or an ERROR broadcast carrying
 * the status name. EXPAND and SAVE take their input from currentPlaylist, so a LOAD or
 * setCurrentPlaylist call must come first. A CANCEL intent is handled in onStartCommand on the
 * main thread, so it can flag running and queued work before the worker reaches it.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167070_PlaylistManager extends IntentService
{

	/**
	 * Prefixes the action and broadcast names and also names the SharedPreferences file that holds
	 * the status; extra keys use their own base name instead.
	 */
	private static final String CLASS_NAME = "com.meldetec.teloletpoharyanto.Audio167070.PlaylistManager";

	private class PlaylistManagerAction
	{
		public static final String LOAD = CLASS_NAME + ".action.LOAD";
		public static final String SAVE = CLASS_NAME + ".action.SAVE";
		public static final String EXPAND = CLASS_NAME + ".action.EXPAND";
		public static final String CANCEL = CLASS_NAME + ".action.CANCEL";
	}

	private class BroadcastAction 
	{
		private static final String RESULT_PREFIX = CLASS_NAME + ".broadcast.";
		public static final String PLAYLIST_LOADED = RESULT_PREFIX + "PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = RESULT_PREFIX + "PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = RESULT_PREFIX + "PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = RESULT_PREFIX + "PLAYLIST_SAVED";
		public static final String ERROR = RESULT_PREFIX + "ERROR";
	}

	private class PlaylistManagerExtra
	{
		private static final String BASE_NAME = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.";
		public static final String FILENAME = BASE_NAME + "FILENAME";
		public static final String PLAYLIST_ID = BASE_NAME + "PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS = BASE_NAME + "MAX_AGE_MILLISECS";
		public static final String STATUS = BASE_NAME + "STATUS";
		public static final String FILES_RES_ID	 = BASE_NAME + "FILES_RES_ID";
		public static final String TRACK_TYPES_RES_ID = BASE_NAME + "TRACK_TYPES_RES_ID";
		public static final String TITLES_RES_ID = BASE_NAME + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = BASE_NAME + "DESCRIPTIONS_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = BASE_NAME + "SAVE_AFTER_EXPANDING";
	}

	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark it cancelled while
	 * the worker thread may still be using it; each load and each save replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service run and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before either one.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;

	public Audio167070_PlaylistManager() {
		super("Audio167070_PlaylistManager");
	}

	/**
	 * Returns null when loading is cancelled or fails, the file is missing, or the data is too
	 * old; in each failure case the status records why (a cancel leaves it as set earlier).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}

		boolean isFresh = false;
		
		try {
			// Taken before load, so the time spent reading the file does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// With the default limit of 86,400,000 ms, a timestamp 90,000,000 ms before now gives
			// an age over the limit, so the status becomes STALE and null is returned. A timestamp
			// in the future gives a negative age and is also treated as STALE. A limit of 0 or
			// less skips the check.
			long age = now - loader.timestamp;
			if (maxAgeMilliseconds > 0) {
				if (age < 0 || age > maxAgeMilliseconds) {
					setStatus(PlaylistStatus.STALE);
					isFresh = false;
				}
				else {
					isFresh =  true;					
				}
			}
			else {
				isFresh =  true;
			}
			if (isFresh) {
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);				
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	/**
	 * Reads the value that setStatus stores, giving UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String STATUS = "STATUS";
			if (settings.contains(STATUS)) {
				String storedStatus = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				// Only names written by setStatus through name() are stored, so valueOf maps them
				// back; any other string would make valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(storedStatus);
			}
		}
		
		return result;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// The static helpers read the stored status, so callers outside the service see what the
		// worker last recorded.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (
			status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING
		);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an ERROR
		// broadcast, without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Notify observers
			Intent intent = new Intent();
			intent.setAction(BroadcastAction.PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(PlaylistManagerExtra.FILENAME, filename);
			sendBroadcast(intent);
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save throws IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the stored status is written before the next step on the
	 * worker thread.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(CLASS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BroadcastAction.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name, so callers can tell a cancel, a missing file or a save
		// error apart.
		intent.putExtra(PlaylistManagerExtra.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PlaylistManagerExtra.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PlaylistManagerExtra.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone while status is SAVING; otherwise a loader that is
		// loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (PlaylistManagerAction.LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
			// Defaults to one day (1000 × 60 × 60 × 24 = 86,400,000 ms).
			long maxAgeMilliseconds = intent.getLongExtra(PlaylistManagerExtra.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			Playlist result;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			result = loadPlaylist(filename, maxAgeMilliseconds);
			// A cancel from any source takes priority, so a playlist loaded before the cancel
			// arrived is dropped and CANCELLED_LOADING is reported.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (result != null) {
				if (result != null) {
					// Notify observers
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastAction.PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast is sent, so receivers calling getCurrentPlaylist
					// get the new playlist.
					currentPlaylist = result;
					broadcast.putExtra(PlaylistManagerExtra.FILENAME, filename);
					sendBroadcast(broadcast);
				}
			}
			else {
				Intent broadcast = new Intent();
				broadcast.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(PlaylistManagerExtra.STATUS, status.name());
				broadcast.putExtra(PlaylistManagerExtra.FILENAME, filename);
				sendBroadcast(broadcast);
			}
		}
		else if (PlaylistManagerAction.EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion works on whatever playlist is current; with none, it ends in
			// ERROR_EXPANDING.
			Playlist inputPlaylist = currentPlaylist;
			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = inputPlaylist.id;

			// Each id defaults to 0, which is not a valid resource id, so getStringArray would
			// throw; the caller must supply all four.
			int filesResId = intent.getIntExtra(PlaylistManagerExtra.FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(PlaylistManagerExtra.TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(PlaylistManagerExtra.DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(PlaylistManagerExtra.TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
			boolean saveAfterExpanding = false;
			// An empty filename turns saving off; for a null filename the flag is still read, and
			// savePlaylist then rejects the null name with ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(PlaylistManagerExtra.SAVE_AFTER_EXPANDING, false);
			}

			Playlist outputPlaylist = null;
			if (cancelled) {
				outputPlaylist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
			}
			else if (inputPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// The metadata is copied onto the expander before build, so the expanded
						// playlist keeps the input's description, title, category and source.
						expander.description = inputPlaylist.description;
						expander.title = inputPlaylist.title;
						expander.category = inputPlaylist.category;
						expander.source = inputPlaylist.source;

						outputPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
					else {
						outputPlaylist = null;
					}
				}
			}
			// Checked after expansion because a CANCEL can reach the expander while expand is
			// running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (outputPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (outputPlaylist != null) {
					// Notify observers
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastAction.PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = outputPlaylist;
					broadcast.putExtra(PlaylistManagerExtra.PLAYLIST_ID, outputPlaylist.id);
					sendBroadcast(broadcast);
				}
				// The save happens after the EXPANDED broadcast, so the status moves on from
				// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(outputPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (PlaylistManagerAction.SAVE.equals(action)) {
			// Saves whatever playlist is current under the given filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String savePlaylistAs = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
			savePlaylist(playlist, savePlaylistAs);
		}
		else if (PlaylistManagerAction.CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a running loader or expander is
		// marked cancelled at once. The cancelled flag also makes later LOAD and EXPAND intents
		// report a cancel.
		if (intent != null && PlaylistManagerAction.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
