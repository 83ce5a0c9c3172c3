/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The result is kept in a static playlist that every
 * instance shares. LOAD and EXPAND replace that playlist, and SAVE writes out whatever it holds,
 * so a save needs an earlier load, expand or setCurrentPlaylist call. Every status change is
 * mirrored into shared preferences so that readStatus and the isXxx helpers can query it from any
 * ContextWrapper. CANCEL is acted on at once on the main thread through the volatile cancelled,
 * loader and expander fields, which the worker checks when its step finishes.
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
 * A Playlist Manager
 */
public class Audio167063_PlaylistManager extends IntentService {
    // Playlist manager action names
    private static final String ACTION_SAVE =
            "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD =
            "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
            "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.action.EXPAND";

    // Extra names
    private static final String EXTRA_FILENAME =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLSECS =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Public so receivers can read it; it carries status.name() on BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        "com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast names
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR =
        "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Currently-loaded playlist
    private static Playlist currentPlaylist;

    // Loader for current thread
    private volatile Playlist.PlaylistLoader loader;

    // Expander for current thread
    private volatile Playlist.PlaylistExpander expander;

    // Flag set when "cancel" received
    private volatile boolean cancelled;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * Returns the current playlist.
     * @return Current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Holds the last playlist loaded or expanded with success; a failed or cancelled request
        // leaves it as it was.
        return currentPlaylist;
    }


    /**
     * Sets the current playlist.
     * @param playlist Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns the status for the currently-running playlist manager.
     * @param cw ContextWrapper through which to access preferences.
     * @return Status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Reads the value setStatus writes and gives UNKNOWN when the key is absent; valueOf needs
        // the stored text to be an exact constant name, which holds because setStatus stores
        // status.name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(
            "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager", 0);
        if ((sp != null) && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper cw) {
        return ((readStatus(cw) == PlaylistStatus.EXPANDING));
    }


    /**
     * EXPANDING counts here and in isSavingOrExpanding, so an expansion reports true to both
     * checks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    public Audio167063_PlaylistManager() {
        super("Audio167063_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A load still running when the service is destroyed is cancelled by forcing the loader
        // state, but nothing is cancelled while the in-memory status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() ||
                loader.isSaving())) {
            // Stop the loading/saving
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Both pending and running expanders are cancelled, so a later isCancelled() check
        // reports the cancel.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            // Stop the expansion
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one by one on a single worker thread, so two
        // requests never run at once in one instance.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                long maxageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLSECS,
                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    // No filename specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist -- this call also initializes the PlaylistLoader
                    Playlist playlist = loadPlaylist(filename, maxageMillisecs);

                    // The cancel flags are checked after loadPlaylist returns, so a cancel that
                    // arrives mid-load reports CANCELLED_LOADING and drops any playlist that was
                    // read.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // With no cancel, loadPlaylist has already set the reason (STALE,
                        // NOT_FOUND or ERROR_LOADING), and that status goes out in EXTRA_STATUS.
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        bi.putExtra(EXTRA_STATUS, status.name());
                        bi.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(bi);
                    } else {
                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist; status is already FRESH
                            // from loadPlaylist.
                            currentPlaylist = playlist;
                            bi.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bi);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once so that the id, the metadata and the expander input all come from the
                // same playlist.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Get id
                    String id = sourcePlaylist.id;

                    // Read extras
                    int fileurlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist from the resource arrays
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                // The four arrays are looked up by the resource ids passed in the
                                // intent and handed to the expander as parallel inputs.
                                String[] fileurls = res.getStringArray(fileurlsResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The metadata fields are copied across so the expanded playlist
                                // keeps them.
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.source = sourcePlaylist.source;
                                expandedPlaylist = expander.expand(fileurls, titles, descriptions,
                                    trackTypes).build();
                            }
                        }
                    }

                    // A cancel from onStartCommand during expand() marks the expander, and that is
                    // checked before the null-result case so it is reported as a cancel and not an
                    // error.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers of
                            // BROADCAST_PLAYLIST_EXPANDED read the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(bi);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // We request that the expanded playlist be saved
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
                // yet, savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTION_CANCEL is handled immediately here rather than queued for onHandleIntent()
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread while the worker may be busy, so the volatile
                // fields let the worker see the cancel. The cancelled flag stays set for the rest
                // of this service instance.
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
        // The super call still queues every intent, including CANCEL, which then reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }


    private Playlist loadPlaylist(String filename, long maxageMillisecs) {
        Playlist playlist = null;
        // A new loader per request, stored in the field so that onStartCommand and onDestroy
        // cancel the current operation.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load(), so the time spent loading does not count toward the
                // playlist's age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Playlist was loaded - check age if we care
                    long loadedAtMillisecs = loader.timestamp;
                    long ageMillisecs = nowMillisecs - loadedAtMillisecs;
                    // The age test applies only when maxageMillisecs > 0. With the one-day
                    // default, now = 100000000 and timestamp = 10000000 give an age of 90000000,
                    // which is past 86400000, so STALE. A timestamp later than now gives a
                    // negative age and is STALE too.
                    if ((maxageMillisecs > 0) && ((ageMillisecs < 0) ||
                            (ageMillisecs > maxageMillisecs))) {
                        // Too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Not too old (or too young)
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load sets nothing here and leaves LOADING; onHandleIntent then
                    // sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it must be caught first to report
                // NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to be written and replaces the field, so it
            // becomes the loader that cancel and onDestroy act on.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast so a receiver that calls readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bi);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcasts from this instance, and the preferences copy feeds
        // readStatus. commit() writes at once, so a readStatus call right after returns the new
        // value.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
            "com.meldetec.teloletpoharyanto.Audio167063.PlaylistManager", 0);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so every caller sets its status before calling here.
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bi);
    }


}
