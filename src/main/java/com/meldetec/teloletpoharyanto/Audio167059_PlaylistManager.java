/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, while a CANCEL
 * request is caught on the main thread in onStartCommand so it can interrupt the running task.
 * Each task records its progress through updateStatus, which keeps the status in an instance field
 * used for broadcast extras and also in private shared preferences, where the static readStatus
 * helpers query it from other components. Loaded and expanded playlists replace the static current
 * playlist before their success broadcast is sent, so EXPAND and SAVE work on whatever an earlier
 * LOAD or EXPAND produced. Outcomes are reported as broadcasts with CATEGORY_DEFAULT.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service for managing tasks around {@link Playlist}s, such as loading, saving and expanding.
 * This service runs in its own worker thread and only allows one concurrent operation at a time.
 * It can broadcast events regarding tasks that finished.
 * 
 * This class defines the service API for playlists.
 * 
 */
public class Audio167059_PlaylistManager extends IntentService
{
	/**
	 * Intent actions this service handles, either in onHandleIntent or, for CANCEL, in
	 * onStartCommand.
	 */
	static class Actions
	{
		/**
		 * The action used by {@link Audio167059_PlaylistManager} to cancel an ongoing playlist operation.
		 * It is handled in {@link Audio167059_PlaylistManager#onStartCommand(Intent, int, int)}, so it
		 * takes effect even when the manager is busy, and stops the service.
		 */
		public static final String CANCEL = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.action.CANCEL";

		/**
		 * The action used by {@link Audio167059_PlaylistManager} to expand the current {@link Playlist}
		 * using string-array resources for files, titles, descriptions and track types, and to
		 * optionally save the result to a file.
		 */
		public static final String EXPAND = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.action.EXPAND";
		
		/**
		 * The action used by {@link Audio167059_PlaylistManager} to load an existing {@link Playlist}.
		 */
		public static final String LOAD = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.action.LOAD";

		/**
		 * The action used by {@link Audio167059_PlaylistManager} to save the current in-memory {@link Playlist}.
		 */
		public static final String SAVE = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.action.SAVE";
	}
	
	/**
	 * Actions of the broadcasts sent when a task ends; each is sent with CATEGORY_DEFAULT, so a
	 * receiver's filter must list that category to match.
	 */
	static class Broadcasts
	{
		/**
		 * Sent by broadcastError for any failed or cancelled task; STATUS holds the status name,
		 * and FILENAME or PLAYLIST_ID is added only when the caller passed a non-null value.
		 */
		public static final String ERROR = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.ERROR";

		/**
		 * Broadcast when a playlist was expanded successfully.
		 */
		public static final String PLAYLIST_EXPANDED = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

		/**
		 * Broadcast when a playlist was loaded successfully.
		 */
		public static final String PLAYLIST_LOADED = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_LOADED";

		/**
		 * Broadcast when a playlist was not loaded successfully.
		 */
		public static final String PLAYLIST_NOT_LOADED = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

		/**
		 * Broadcast when a playlist was saved successfully.
		 */
		public static final String PLAYLIST_SAVED = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager.broadcast.PLAYLIST_SAVED";
	}

	/**
	 * Keys for intent and broadcast extras; the four resource-id extras are ints read by EXPAND
	 * and default to 0 when absent.
	 */
	static class Extras
	{
		public static final String DESCRIPTIONS_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String FILENAME = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME";
		public static final String FILES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID";
		/**
		 * A long; zero or a negative value turns off the age check in loadPlaylist.
		 */
		public static final String MAX_AGE_MILLISECS = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String PLAYLIST_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID";
		/**
		 * Boolean read by EXPAND; saving after expansion also needs a non-empty FILENAME.
		 */
		public static final String SAVE_AFTER_EXPANDING = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/**
		 * Carries PlaylistStatus.name() of the service's status at the moment the broadcast is
		 * built.
		 */
		public static final String STATUS = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS";
		public static final String TITLES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	}
	
	/**
	 * Name of the private preferences file that updateStatus writes and readStatus reads, under
	 * the single key below.
	 */
	private static final String PREFERENCES_NAME = "com.meldetec.teloletpoharyanto.Audio167059.PlaylistManager";
	private static final String SP_KEY_STATUS = "STATUS";

	/**
	 * Set by the worker thread after a successful LOAD or EXPAND, or through setCurrentPlaylist;
	 * EXPAND uses it as the template and SAVE writes it out.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Gets the current {@link Playlist}.
	 * @return the currently used {@link Playlist}
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the last status persisted by updateStatus, or UNKNOWN when the preferences or key
	 * are absent; PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not
	 * a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(sp != null)
		{
			if(sp.contains(SP_KEY_STATUS))
				status = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		}
		
		return status;
	}
	
	/**
	 * These checks read the persisted status, so they work without a reference to a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio167059_PlaylistManager.currentPlaylist = playlist;
	}
	
	/*
	 * status shows what the user last attempted (completed or not!)
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set only by a CANCEL in onStartCommand on the main thread and read by the worker; volatile
	 * makes that write visible across the two threads. Nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader for the most recent load or save, replaced at the start of each; onStartCommand and
	 * onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Expander created by the most recent expandPlaylist call, kept so CANCEL and onDestroy can
	 * cancel it.
	 */
	private volatile Playlist.PlaylistExpander expander;


    public Audio167059_PlaylistManager()
    {
        // The name is handed to IntentService for its worker thread.
        super("Audio167059_PlaylistManager");
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Cancels a loader still loading, or still saving while status is not SAVING, and any pending
	 * or running expansion; while status is SAVING the save is left to finish.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING && storage != null)
		{
			if(storage.isSaving() || storage.isLoading())
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a queued request waits
     * for the current one; unknown actions are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if(intent == null)
    	{
            return;
    	}
    	String action = intent.getAction();

        if(Actions.LOAD.equals(action))
        {
    		updateStatus(PlaylistStatus.LOADING);
    		
        	String filename = intent.getStringExtra(Extras.FILENAME);
        	// default maximum age is one day
        	long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);

        	// A missing or empty FILENAME fails at once with ERROR_LOADING, before any loader is
        	// created.
        	if(filename == null || "".equals(filename))
        	{
        		updateStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}

        	Playlist loaded = loadPlaylist(filename, maxAge);
        	// Cancellation outranks the result: whatever status loadPlaylist set is replaced by
        	// CANCELLED_LOADING and no loaded playlist is published.
        	if(cancelled || storage != null && storage.isCancelled())
        	{
        		updateStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	// The expander checked here is one left by an earlier EXPAND handled by this same
        	// service instance, if any; a cancelled one also ends this load.
        	if(expander != null && expander.isCancelled())
        	{
        		updateStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}

        	if(loaded != null)
        	{
	        	if(loaded != null)
	        	{
	        		Intent i = new Intent();
	            	i.setAction(Broadcasts.PLAYLIST_LOADED);
	            	i.addCategory(Intent.CATEGORY_DEFAULT);
        			// The current playlist is replaced before sending, so a receiver calling
        			// getCurrentPlaylist sees the new one; status is FRESH, as set by
        			// loadPlaylist.
        			setCurrentPlaylist(loaded);
	            	i.putExtra(Extras.FILENAME, filename);
	            	sendBroadcast(i);
	        	}
        	}
        	else
        	{
        		Intent i = new Intent();
            	i.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
            	i.addCategory(Intent.CATEGORY_DEFAULT);
            	// STATUS tells the receiver why nothing was loaded: NOT_FOUND, STALE or
            	// ERROR_LOADING, as set by loadPlaylist.
            	i.putExtra(Extras.STATUS, status.name());
            	i.putExtra(Extras.FILENAME, filename);
            	sendBroadcast(i);
        	}
        }
        else if(Actions.EXPAND.equals(action))
        {
        	updateStatus(PlaylistStatus.EXPANDING);
        	
        	Playlist pl = currentPlaylist;
        	
        	// EXPAND needs a current playlist from an earlier LOAD or EXPAND or from
        	// setCurrentPlaylist; without one it fails with ERROR_EXPANDING and an error broadcast
        	// carrying neither filename nor id.
        	if(pl == null)
    		{
        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
    		}
        	else
        	{
        		String playlistId = pl.id;
            	// A missing resource-id extra stays 0, which is not a valid resource id, so
            	// getStringArray in expandPlaylist throws Resources.NotFoundException, and nothing
            	// here catches it; callers must pass all four ids.
            	int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
        		String filename = intent.getStringExtra(Extras.FILENAME);
        		// A null filename with the flag set still yields true here; savePlaylist then
        		// rejects it with ERROR_SAVING and an error broadcast, sent after the
        		// PLAYLIST_EXPANDED broadcast.
        		boolean save = !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            	
        		Playlist expanded;
        		// A CANCEL received before this point skips expansion, and expanded stays null for
        		// the checks below.
        		if(cancelled)
            	{
            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, pl.id);
            		expanded = null;
            	}
        		else
        		{
        			expanded = expandPlaylist(pl, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        		}
            	
        		// A cancelled expander wins over any result, so a playlist built after
        		// cancellation is not published.
        		if(expander != null && expander.isCancelled())
        		{
        			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            	else if(expanded != null) // expansion was successful
            	{
            		// On success the current playlist becomes the expanded one before
            		// PLAYLIST_EXPANDED is sent; the optional save then moves status on to SAVED
            		// or ERROR_SAVING.
            		updateStatus(PlaylistStatus.EXPANDED);
            		if(expanded != null)
        			{
		            	Intent i = new Intent();
		            	i.setAction(Broadcasts.PLAYLIST_EXPANDED);
		            	i.addCategory(Intent.CATEGORY_DEFAULT);
		            	setCurrentPlaylist(expanded);
		            	i.putExtra(Extras.PLAYLIST_ID, expanded.id);
		            	sendBroadcast(i);
        			}
            		
            		if(save)
            		{
            	    	savePlaylist(expanded, filename);
            		}
            	}
            	else
            	{
            		// Playlist not expanded
	        		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
            	}
        	}
        }
        else if(Actions.SAVE.equals(action))
        {
        	updateStatus(PlaylistStatus.SAVING);
        	
        	// SAVE writes the current playlist; with no current playlist or no FILENAME it ends in
        	// ERROR_SAVING and an error broadcast.
        	savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
        }
        else if(Actions.CANCEL.equals(action))
        {
        	// Done in onStartCommand
        }
    }

	/**
	 * Runs on the main thread as each start request arrives, before the intent is queued, which is
	 * why CANCEL can act while the worker is busy. The CANCEL intent is still passed to super, and
	 * it later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
	    	String action = intent.getAction();
	    	
            if(Actions.CANCEL.equals(action))
            {
            	cancelled = true;

        		if(storage != null)
            		storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		if(expander != null)
            		expander.cancel();
        		// For savePlaylist: nothing to do
            	stopSelf();
            }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Creates a fresh loader and publishes it in storage before loading, so a CANCEL arriving
     * during the load can mark it. The current time is taken before the load and compared with the
     * loader's timestamp afterwards. With maxAge 86400000 and a timestamp 90000000 ms before now,
     * age is 90000000, so the playlist is rejected as STALE. A timestamp later than now gives a
     * negative age and is stale too, while a maxAge of zero or less accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist result = null;

    	storage = new Playlist.PlaylistLoader();
    	
    	if(storage != null)
        {
    		try
    		{
    			long now = System.currentTimeMillis();
    			storage.load(this, filename);
    			// A cancelled load returns null with status left as LOADING, for onHandleIntent to
    			// replace with CANCELLED_LOADING; only a failed load records ERROR_LOADING.
    			if(storage.isCancelled() || storage.hasFailed())
    			{
    				result = null;
    				if(storage.hasFailed())
    					updateStatus(PlaylistStatus.ERROR_LOADING);
    			}
    			else
    			{
        			long age = now - storage.timestamp;
    	    		if(maxAge > 0 && (age < 0 || age > maxAge))
    	    		{
    	    			result = null;
    	    			
    	    			updateStatus(PlaylistStatus.STALE);
    	    		}
    	    		else
    	    		{
    	    			result = storage.toPlaylist(this);
    	    			
    	    			updateStatus(PlaylistStatus.FRESH);
    	    		}
    			}
    		}
    		catch(FileNotFoundException e)
    		{
    			updateStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			updateStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
    	
    	return result;
    }
    
    /**
     * Builds a new playlist from the template's id and name, copies its title, description,
     * category and source, and adds tracks from four string-array resources. The expander is
     * stored in the field before use so a CANCEL can reach it; the template object is only read
     * here.
     */
    private Playlist expandPlaylist(Playlist template, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
    	Playlist result = null;
    	
    	Resources res = getResources();
    	if(res != null)
    	{
	        expander = new Playlist.PlaylistExpander(template.id, template.name);
	        if(expander != null)
	        {
	        	String[] files = res.getStringArray(filesResId);
	        	String[] titles = res.getStringArray(titlesResId);
	        	String[] descriptions = res.getStringArray(descriptionsResId);
	        	String[] trackTypes = res.getStringArray(trackTypesResId);
	        	
	        	Playlist.PlaylistExpander current = expander;
	        	current.title = template.title;
	        	current.description = template.description;
	        	current.category = template.category;
	        	current.source = template.source;
	        	
	        	result = current.expand(files, titles, descriptions, trackTypes).build();
	        }
    	}
    	
    	return result;
    }
    
    /**
     * Saves a {@link Playlist} to the given file.
     * @param playlist the playlist to save
     * @param filename the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// The labelled block gives two exits: invalid input, or an IOException, leaves the block
    	// and falls through to ERROR_SAVING, while success returns early after its broadcast.
    	result:
    	{
    		if(playlist == null || filename == null || "".equals(filename))
    			break result;

    		updateStatus(PlaylistStatus.SAVING);
    	
	    	// The new loader replaces storage, so a CANCEL during the save sets its state;
	    	// onDestroy leaves it alone while status is SAVING.
	    	storage = new Playlist.PlaylistLoader(playlist);
	    	
	    	if(storage == null)
	    		return;

        	try
        	{
	            storage.save(this, filename);
	            
	        	updateStatus(PlaylistStatus.SAVED);

	        	Intent i = new Intent();
	        	i.setAction(Broadcasts.PLAYLIST_SAVED);
	        	i.addCategory(Intent.CATEGORY_DEFAULT);
	        	i.putExtra(Extras.FILENAME, filename);
	        	sendBroadcast(i);
	        	
	        	return;
        	}
        	catch (IOException e)
        	{
        		// Use ERROR_SAVING below
        		e.printStackTrace();
        	}
    	}
    	
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    /**
     * Stores the status in the field first, since broadcastError reads it there, then persists it
     * with commit, which writes synchronously on the worker thread so readStatus sees the new
     * value once this returns.
     */
    private void updateStatus(PlaylistStatus status)
    {
    	this.status = status;

    	SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if(sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		if(editor != null)
    		{
    			editor.putString(SP_KEY_STATUS, status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Sends ERROR with the current status field, so callers must call updateStatus before this; a
     * null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	Intent i = new Intent();
    	i.setAction(Broadcasts.ERROR);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(Extras.STATUS, status.name());
		if(filename != null)
			i.putExtra(Extras.FILENAME, filename);
        if(playlistId != null)
    		i.putExtra(Extras.PLAYLIST_ID, playlistId);
    	sendBroadcast(i);
    }

}
