/*
 * Keeps a per-URI audio download cache inside an Android service and drives three helper services:
 * FileDownloader fetches files, while AudioCacheLoader and AudioCacheSaver read and write the
 * whole cache map to a named file. Requests arrive as onStartCommand actions or as direct calls on
 * the bound service, where the AudioCacheStore methods forward to the current map. Results come
 * back as broadcasts caught by three inner receivers, which update item state and send app-level
 * broadcasts. Switching cache files is ordered: save the current file, hold the new name as
 * pending, and load it once the saver reports back. The cache reference and the loading, saving
 * and pending file names are shared by the public methods and the receivers.
 */
package com.meldetec.teloletpoharyanto;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.meldetec.teloletpoharyanto.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Extra keys shared with the helper services. The downloader receiver reads the URI, path,
     * autoplay and error message from incoming broadcasts under these same keys, so they must
     * match what those services put.
     */
    private static final String EXTRA_FROM_URI = "com.meldetec.teloletpoharyanto.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.meldetec.teloletpoharyanto.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.meldetec.teloletpoharyanto.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = "com.meldetec.teloletpoharyanto.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldetec.teloletpoharyanto.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE = "com.meldetec.teloletpoharyanto.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.meldetec.teloletpoharyanto.extra.FILENAME";
    private static final String EXTRA_AUTOPLAY = "com.meldetec.teloletpoharyanto.extra.AUTOPLAY";

    /**
     * Used by the save and load actions when the intent carries no file name or an empty one.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.meldetec.teloletpoharyanto_cache.dat";

    /**
     * Actions accepted by onStartCommand. START and SET_ITEM are matched there but trigger no
     * work.
     */
    public static final String ACTION_START = "com.meldetec.teloletpoharyanto.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.meldetec.teloletpoharyanto.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.meldetec.teloletpoharyanto.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.meldetec.teloletpoharyanto.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.meldetec.teloletpoharyanto.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.meldetec.teloletpoharyanto.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts, each with CATEGORY_DEFAULT, to report per-item download
     * events and cache file load and save results.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.meldetec.teloletpoharyanto.AudioCache.broadcast.LOADED";

    /**
     * Name of the file the current map was loaded from. It stays empty until a load succeeds, and
     * switchCache uses it to choose between a direct load and a save-then-load.
     */
    private String loadedFileName = "";
    /**
     * Name of the file whose save is in flight, or empty. saveCache drops a second request for the
     * same name, and the saver receiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name of the file whose load is in flight, or empty. loadCache and the loader receiver use it
     * the same way savingFileName is used for saves.
     */
    private String loadingFileName;
    /**
     * File that switchCache wants next, waiting for the current map to be saved. The saver
     * receiver starts its load after any save outcome.
     */
    private String pendingFileName = "";
    private boolean loading;
    private boolean saving;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Starts as an empty map so the delegating methods work before any load. It is replaced
     * wholesale by each loaded map and set to null in onDestroy, which is why every delegate
     * checks it for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private CacheStatusListener listener;

    private final Handler handler = new Handler();

    /**
     * On Android 13 (TIRAMISU) and later the three-argument form is used, and
     * RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. Older versions only have
     * the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable extra. It does nothing for a null or
     * empty name or a null cache. It also does nothing when that name is already being saved, so a
     * repeat request during a save is dropped.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && (!fileName.equals(savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * Has three cases. With nothing loaded, it loads directly. With another file loaded, it
     * records the new name as pending and saves the current file, and the saver receiver loads the
     * pending file afterwards. With the same file, it only clears any pending switch. For example,
     * with a.dat loaded, switchCache("b.dat") saves a.dat, and on SAVED it loads b.dat. An empty
     * name is ignored.
     */
    public final void switchCache(String newFilename) {
        if (newFilename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(newFilename);
            } else if (!newFilename.equals(loadedFileName)) {
                pendingFileName = newFilename;
                saveCache(loadedFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * The AudioCacheStore methods from here on forward to the current map. After onDestroy sets
     * the map to null, setters do nothing and getters return an empty item, false, Status.NONE or
     * an empty string.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.createEmpty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * The client listener is not given to the map. The map's own listener, set in onCreate and
     * again after each load, broadcasts every change and then forwards it here.
     */
    @Override
    public final void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final boolean containsItem(String uri) {
        return cache != null ? cache.containsItem(uri) : false;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) cache.setProgress(uri, progress);
    }

    @Override
    public final void setItemState(String uri, int progress, Status status) {
        if (cache != null) cache.setItemState(uri, progress, status);
    }

    @Override
    public final void setStatus(String key, Status status) {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    public final void setFilePath(String key, String filePath) {
        if (cache != null) cache.setFilePath(key, filePath);
    }

    @Override
    public final void setAvailable(String key, boolean available) {
        if (cache != null) cache.setAvailable(key, available);
    }

    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }

    @Override
    public final Status getStatus(String key) {
        return cache != null ? cache.getStatus(key) : Status.NONE;
    }

    @Override
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    @Override
    public final String getLocalName(String key) {
        return cache != null ? cache.getLocalName(key) : "";
    }

    @Override
    public final String generateFilePath(String uri) {
        return cache != null ? cache.generateFilePath(uri) : "";
    }

    /**
     * Item broadcasts share one shape: action, CATEGORY_DEFAULT, source URI and local path. This
     * one and the DOWNLOADED one also pass the caller's autoPlay flag through unchanged.
     */
    private void broadcastCacheAlreadyExists(String uri, String path, boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * An item error carries the message, with the URI under the FILE key. The no-argument form
     * below sends an empty FILE value for failures not tied to an item, such as load or save
     * errors.
     */
    private void broadcastError(String uri, String message) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.meldetec.teloletpoharyanto.extra.FILE", uri);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.teloletpoharyanto.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, with the URI under the FILE key.
     */
    final void broadcastStatus(String uri, Status status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldetec.teloletpoharyanto.extra.STATUS", status.name());
        intent.putExtra("com.meldetec.teloletpoharyanto.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations. It carries the cache file name, not an item
     * URI.
     */
    final void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the named file and ignores a repeat request for the name already
     * loading. Clearing pendingFileName when it names this file stops the saver receiver from
     * starting a second load of it. A null cache blocks the load, so nothing loads after
     * onDestroy.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sends CANCEL to FileDownloader only when the item is DOWNLOADING. A QUEUED or finished item
     * gets no request. The status only becomes CANCELLED when the downloader's CANCELLED broadcast
     * comes back.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            Status status = cache.getStatus(uri);
            if (status != Status.QUEUED && status == Status.DOWNLOADING) {
                final Intent intent = new Intent("com.meldetec.teloletpoharyanto.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the item is marked cached, even when the path
     * is empty or the asynchronous delete later fails. Otherwise it returns false. An existing
     * file is deleted on a background task. If the file is already gone, only the availability and
     * READY status are reset, with no DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && CachePrefs.isEnabled()) {
            if (cache.isCached(uri)) {
                final String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback runs after the task finishes, possibly after onDestroy. It
                        // goes through the service's null-checked setters, so a late result then
                        // only broadcasts. A failure reports the path through the
                        // unable_to_delete_file string.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean success) {
                                if (success) {
                                    AudioCacheService.this.setAvailable(uri, false);
                                    AudioCacheService.this.setStatus(uri, Status.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(new String[]{path});
                    } else {
                        cache.setAvailable(uri, false);
                        cache.setStatus(uri, Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Without overwrite, a cached item whose file still exists is set READY and reported through
     * ALREADY_IN_CACHE, returning true without downloading. Otherwise, when caching is enabled, it
     * queues a download to a freshly generated path. It returns false for a null cache, an empty
     * URI, or disabled caching.
     */
    public final boolean download(String uri, boolean overWrite, boolean autoPlay) {
        if (cache != null && uri != null && uri.length() > 0) {
            if (!overWrite) {
                if (cache.isCached(uri)) {
                    String path = cache.getFilePath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setStatus(uri, Status.READY);
                        broadcastCacheAlreadyExists(uri, path, autoPlay);
                        return true;
                    }
                }
            }
            if (CachePrefs.isEnabled()) {

                // The item is marked QUEUED before the downloader starts. The downloader's
                // DOWNLOADING broadcast then moves it on.
                cache.setStatus(uri, Status.QUEUED);

                File dir = new File(cache.getCacheDirectory());
                // mkdirs returns false both when the directory already exists and when it fails,
                // and the result is not checked.
                dir.mkdirs();

                String filePath = cache.generateFilePath(uri);
                cache.setFilePath(uri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                // The path is read back from the map after setFilePath, so the downloader writes
                // to whatever the map stored.
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // The downloader is always told not to overwrite. The caller's overWrite flag only
                // decides whether the existing-file shortcut above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Each bind returns a new ServiceBinder around this service, so clients call its public and
     * AudioCacheStore methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound. onRebind is not overridden here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Replaces a null or shared EMPTY map with a new one. It then attaches a listener that
     * broadcasts each status change and forwards it to the client listener. The loader receiver
     * attaches the same kind of listener to each loaded map, since that map replaces this one.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheStatusListener() {
            @Override
            public final void onStatusChanged(String uri, Status status) {
                final CacheStatusListener listener = AudioCacheService.this.listener;
                AudioCacheService.this.broadcastStatus(uri, status);
                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });
        // Each receiver is created and registered only once. Registration also resets the matching
        // in-flight state so a new service starts with no save or load pending.
        if (downloaderReceiver == null) {
            IntentFilter cachedFilter = new IntentFilter("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.DOWNLOADED");
            cachedFilter.addAction("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.DOWNLOADING");
            cachedFilter.addAction("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.CANCELLED");
            cachedFilter.addAction("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.ERROR");
            cachedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, cachedFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter cachedFilter = new IntentFilter("com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.SAVED");
            cachedFilter.addAction("com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.CANCELLED");
            cachedFilter.addAction("com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.ERROR");
            cachedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, cachedFilter);
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter cachedFilter = new IntentFilter("com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.LOADED");
            cachedFilter.addAction("com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.CANCELLED");
            cachedFilter.addAction("com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.ERROR");
            cachedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, cachedFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Unregisters the receivers first, clearing savingFileName so the final save of the loaded
     * file is not dropped as a duplicate. Its result broadcast then finds no receiver here, so no
     * pending load follows. An empty loadedFileName means nothing is saved. Last, the listener is
     * detached and the map dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Each action is handled synchronously here, while the slow work runs in the helper services.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            // A save or load without a file name falls back to DEFAULT_CACHE_FILENAME.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            saveCache(fileName);
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                fileName = DEFAULT_CACHE_FILENAME;
            }
            loadCache(fileName);
        } else if (ACTION_SET_ITEM.equals(action)) {
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // A missing URI reaches download as null and is rejected there without any broadcast.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            download(uri, overwrite, autoPlay);
        } else if (ACTION_DELETE.equals(action)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }
        return Service.START_NOT_STICKY;
    }


    /**
     * Turns FileDownloader broadcasts into item status changes and app-level broadcasts.
     * Broadcasts for URIs the current map doesn't hold are ignored, for example after a cache
     * switch replaced the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING is tested in its own if, apart from the else-if chain below. An action
            // equals only one string, so at most one branch runs.
            if ("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(uri, Status.DOWNLOADING);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Availability is set before the status on success.
                    cache.setAvailable(uri, true);
                    cache.setStatus(uri, Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(uri, path, autoPlay);
                }
            } else if ("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    // A download cancellation only updates the item's status. BROADCAST_CANCELLED
                    // is not sent here, since it carries cache file names.
                    cache.setStatus(uri, Status.CANCELLED);
                }
            } else if ("com.meldetec.teloletpoharyanto.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && cache.containsItem(uri)) {
                    cache.setStatus(uri, Status.ERROR);
                    // When the downloader supplied a message, it goes into the FILE extra of an
                    // ERROR broadcast. Otherwise the generic error with an empty FILE value is
                    // sent.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.meldetec.teloletpoharyanto.extra.FILE", message);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the file named in loadingFileName, so stale results for other names
     * are ignored. Every matching outcome clears the loading state.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The loaded map replaces the current one outright, so changes not yet saved
                    // in the old map are lost. switchCache saves first for that reason.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // A newly loaded map replaces the one that carried the listener from onCreate,
                    // so the forwarding listener is attached again.
                    cache.setListener(new CacheStatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, Status status) {
                            final CacheStatusListener listener = AudioCacheService.this.listener;
                            AudioCacheService.this.broadcastStatus(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Cancel and error leave the previous map and loadedFileName in place.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Acts only on results for the file named in savingFileName. After any outcome, whether saved,
     * cancelled or error, it clears the saving state and starts the pending load, so a cache
     * switch proceeds even when the save fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // loadCache already clears the pending name when it starts that load.
                        // Clearing it here also drops it when loadCache declined, as with a null
                        // cache or that name already loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
