/*
 * Runs playlist work on the single background worker thread of an IntentService: loading a
 * playlist from a file, expanding the currently loaded playlist from four string-array resources,
 * and saving it back to a file. Load, expand and save requests record their progress as a
 * PlaylistStatus in a private SharedPreferences file, so other components can poll it through
 * readStatus and the is... helpers. Outcomes are also sent as broadcasts carrying filename,
 * playlist id or status extras. The loaded playlist lives in a static field shared across
 * instances; a successful load or expand replaces it, and expand and save read it, so an expand
 * needs a prior load or setLoadedPlaylist call.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167077_PlaylistManager extends IntentService
{
    /**
     * Both setStatus and readStatus open the preferences by this name, so the writer and every
     * poller must agree on it.
     */
    public static final String          PREFS_PLAYLIST_MANAGER_STATE    = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager";

    /**
     * Holds the PlaylistStatus constant's name() string, not its ordinal, so readStatus can map it
     * back with valueOf.
     */
    public static final String          KEY_STATUS                      = "STATUS";

    /**
     * All broadcasts use CATEGORY_DEFAULT. LOADED carries the filename; NOT_LOADED carries
     * filename and status (STALE, NOT_FOUND or ERROR_LOADING); SAVED carries the filename;
     * EXPANDED carries the new playlist id; ERROR carries the status plus whichever of filename
     * and playlist id are known.
     */
    public static final String          BROADCAST_PLAYLIST_LOADED       = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String          BROADCAST_PLAYLIST_NOT_LOADED   = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String          BROADCAST_PLAYLIST_SAVED        = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String          BROADCAST_PLAYLIST_EXPANDED     = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String          BROADCAST_ERROR                 = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.broadcast.ERROR";

    /**
     * LOAD, SAVE and EXPAND are queued and handled in arrival order by onHandleIntent; CANCEL is
     * acted on immediately in onStartCommand.
     */
    public static final String          ACTION_LOAD                     = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.action.LOAD";
    public static final String          ACTION_SAVE                     = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.action.SAVE";
    public static final String          ACTION_EXPAND                   = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.action.EXPAND";
    public static final String          ACTION_CANCEL                   = "com.meldetec.teloletpoharyanto.Audio167077.PlaylistManager.action.CANCEL";

    public static final String          EXTRA_FILENAME                  = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra; when absent the load uses a 24-hour limit, and a value of zero or
     * less turns the age check off.
     */
    public static final String          EXTRA_MAX_AGE_MILLISECS         = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String          EXTRA_STATUS                    = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS";
    public static final String          EXTRA_PLAYLIST_ID               = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID";
    public static final String          EXTRA_SAVE_AFTER_EXPANDING      = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String          EXTRA_FILES_RES_ID              = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID";
    public static final String          EXTRA_TITLES_RES_ID             = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID";
    public static final String          EXTRA_DESCRIPTIONS_RES_ID       = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String          EXTRA_TRACK_TYPES_RES_ID        = "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here resets it, so later load and expand requests handled by the same instance also
     * take their cancelled branches.
     */
    private volatile boolean                    cancelled           = false;
    /**
     * Replaced by each load and save; onStartCommand and onDestroy reach into it from the main
     * thread to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistLoader    playlistStore       = null;
    private volatile Playlist.PlaylistExpander  playlistExpander    = null;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
     * its name, and onDestroy checks it to leave a save running.
     */
    private volatile PlaylistStatus     status              = PlaylistStatus.UNKNOWN;

    //singleton reference to the loaded playlist
    private static Playlist             loadedPlaylist      = null;

    public Audio167077_PlaylistManager()
    {
        // The name is used for the IntentService worker thread; the public no-argument constructor
        // lets the system instantiate the service.
        super("Audio167077_PlaylistManager");
    }

    /**
     * Gets the playlist that has been loaded or expanded, if any.
     * @return the loaded playlist, or null if not loaded
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Keeps the Playlist Manager's singleton instance of the loaded playlist
     * reference consistent and in sync.
     * @param playlist The updated reference (including the null reference, if appropriate)
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * This returns null when the playlist is stale, not found, failed or cancelled. The status
     * that was set tells these cases apart. A failed load sets ERROR_LOADING. A cancelled load sets
     * no status here, so it stays LOADING until the caller decides.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
        {
            return null;
        }

        try
        {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);

            if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
            {
                // Example with the default 86400000 ms limit: a timestamp 90000000 ms old gives
                // age 90000000 > limit, so STALE and null; a timestamp in the future gives a
                // negative age and is also STALE.
                long age = currentTimeMillis - playlistStore.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = playlistStore.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            else if (!playlistStore.isCancelled())
            {
                // Reached when the loader reports failure without being cancelled.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            // Caught before IOException because FileNotFoundException is its subclass; otherwise a
            // missing file would be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null playlist, null filename or empty filename all skip the save and fall through to
        // ERROR_SAVING and an error broadcast.
        if ((playlist != null) && (filename != null) && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
            {
                return;
            }
            try
            {
                playlistStore.save(this, filename);
                // Status is stored before the broadcast so receivers that poll readStatus already
                // see SAVED; the return then skips the error path below.
                setStatus(PlaylistStatus.SAVED);

                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(bcIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        //persist this into a central location where other threads can respond to it
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Copies the current status field into the broadcast, so callers set the error status first;
     * null filename or id simply leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcIntent);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS))
        {
            String stateName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stateName);
        }

        return result;
    }

    /**
     * These helpers read the persisted value, so they report the last status any instance wrote,
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A loader that is loading or saving is marked CANCELLED, except while status is SAVING so
        // an in-progress save is not cut short; a pending or running expander is cancelled too.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread, one intent at a time; a null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before validating the filename, so pollers see activity even
                // when the request ends at once in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !("".equals(filename)))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns and overrides any result, so
                    // a playlist loaded just before a cancel is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled ||
                        ((playlistStore != null) && playlistStore.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                //set this as the active playlist
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is published before sendBroadcast, so
                                // receivers calling getLoadedPlaylist get the new one.
                                setLoadedPlaylist(playlist);
                                bcIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bcIntent);
                            }
                        }
                        else
                        {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist stored, letting receivers tell
                            // a stale file from a missing or unreadable one.
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bcIntent);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored before the source check so isExpanding and the combined
                // helpers report true while the expansion runs.
                setStatus(PlaylistStatus.EXPANDING);

                //begin by seeing if we're in a position to expand a playlist
                final Playlist sourcePlaylist = getLoadedPlaylist();

                if (sourcePlaylist == null)
                {
                    //can't expand a null playlist!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The source id is captured up front so cancel and error broadcasts identify the
                // source playlist, while the success broadcast uses the expanded playlist's id.
                final String playlistId = sourcePlaylist.id;

                // Each id defaults to 0 when its extra is absent; getStringArray throws
                // Resources.NotFoundException for an id that names no string-array, so callers
                // pass all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces save to false; a null filename keeps the extra's value,
                // and then savePlaylist records ERROR_SAVING.
                final boolean save = ("".equals(filename)) ? false :
                                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;

                // A cancel that arrived before this intent skips expansion entirely.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
                else if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            //set additional fields for the expanded playlist
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.title = sourcePlaylist.title;
                            playlistExpander.source = sourcePlaylist.source;

                            // The four arrays are passed in parallel order; build produces the new
                            // Playlist that replaces the loaded one on success.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // An expander cancelled mid-run reports CANCELLED_EXPANDING even when build
                // returned a playlist.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    //set this as the active playlist
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);
                            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(bcIntent);
                        }

                        // Saving runs after EXPANDED is broadcast and the new playlist is
                        // published, so savePlaylist writes the expanded playlist and moves status
                        // on to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is currently loaded; savePlaylist handles the
                // no-playlist case.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so it can flag the work the worker thread is doing now instead
        // of waiting its turn in the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
            {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels any loader or expander still active.
            this.stopSelf();
        }
        // Passing the intent to super still queues it, so the CANCEL action also reaches
        // onHandleIntent, where it changes nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
