/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and accepts it
 * only if its timestamp is within a maximum age, EXPAND builds a new playlist from the current one
 * plus four string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. The result is kept in a static current playlist shared with the rest of the package, and
 * each outcome is announced by a broadcast. Every status change is also persisted in private
 * SharedPreferences, so the static is* helpers can read progress from any context. CANCEL is
 * caught in onStartCommand, so it can flag work that is already running.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio167066_PlaylistManager extends IntentService {
    private static final String TAG = "Audio167066_PlaylistManager";

    /**
     * Shared by the package through the static accessors; onHandleIntent replaces it only after a
     * successful load or expansion, so a failure leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status, kept in step with the persisted value by setStatus and
     * read by broadcastError and onDestroy; volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save, kept in a field so the main thread can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio167066_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * young enough; otherwise returns null after recording STALE, ERROR_LOADING or NOT_FOUND. A
     * cancelled load returns null without changing the status, so the caller must detect it.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist p = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before loading, so the time spent reading is not added to the measured
                // age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    long age = now - fileLoader.timestamp;
                    // A maxage of zero or less turns off the age check. Otherwise the timestamp
                    // must not be in the future and must be at most maxage old: with maxage
                    // 86400000 and a file stamped 90000000 ms before now, age exceeds maxage, so
                    // the status is STALE and no playlist is returned.
                    if (maxage <= 0 || (age >= 0 && age <= maxage)) {
                        p = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Reads the status that setStatus persisted, so callers outside the service can see progress;
     * gives UNKNOWN until a status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast carrying the filename,
     * or to ERROR_SAVING with an error broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before writing, so onDestroy sees SAVING and leaves the loader running.
        setStatus(PlaylistStatus.SAVING);
        fileLoader = new Playlist.PlaylistLoader(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then persists the enum name under STATUS with commit, which
     * writes synchronously, so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the ERROR broadcast, so setStatus must run first for the
     * broadcast to carry the right cause; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlist_id != null) {
            broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Based on the persisted status rather than the field, so any context can ask, including one
     * outside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still loading or saving
        // is marked cancelled. Any pending or running expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding reports true
                // from the start of the request.
                setStatus(PlaylistStatus.LOADING);
                String file = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms, one day, when the extra is absent.
                long maxage = intent.getLongExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                } else {
                    Playlist playlist = loadPlaylist(file, maxage);
                    // Cancellation wins over the result: even a playlist that has already loaded
                    // is discarded and CANCELLED_LOADING is reported.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers of
                            // PLAYLIST_LOADED can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", file);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached for a stale, missing or unreadable file; the STATUS extra
                        // carries the status that loadPlaylist recorded, which tells receivers the
                        // cause.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME", file);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist, so a successful LOAD
                // or a setCurrentPlaylist call must come first; without one the request ends with
                // ERROR_EXPANDING.
                Playlist base = currentPlaylist;
                String base_id = null;
                if (base != null) {
                    base_id = base.id;
                    Playlist expanded = null;
                    // Each resource id defaults to 0 when its extra is absent, and all four arrays
                    // are looked up by these ids.
                    int files_res = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptions_res = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_types_res = intent.getIntExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savefile = intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // other than the empty string.
                    boolean save_playlist = !"".equals(savefile)
                            && intent.getBooleanExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any work, so a CANCEL already received skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander takes the base playlist's id, title, description,
                            // category and source, so the expanded playlist keeps the base's
                            // identity while its tracks come from the four arrays.
                            expander = new Playlist.PlaylistExpander(base.id, base.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(files_res);
                                String[] titles = resources.getStringArray(titles_res);
                                String[] descriptions = resources.getStringArray(descriptions_res);
                                String[] track_types = resources.getStringArray(track_types_res);
                                expander.description = base.description;
                                expander.title = base.title;
                                expander.category = base.category;
                                expander.source = base.source;
                                expanded = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Checked after expanding, so a cancel that arrives during expansion discards
                    // the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base_id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the base before the broadcast, so receivers of
                            // PLAYLIST_EXPANDED find the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs after the expanded broadcast; savePlaylist then moves the status
                        // from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (save_playlist) {
                            savePlaylist(expanded, savefile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, base_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, base_id);
                }
            } else if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.meldetec.teloletpoharyanto.PlaylistManager.extra.FILENAME"));
            } else if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore, cancel is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is why CANCEL can
     * take effect here while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.Audio167066.PlaylistManager.action.CANCEL".equals(action)) {
                // Flags the service and marks any loader and expander cancelled, then stops the
                // service; onDestroy repeats the cancellation for anything still active.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
