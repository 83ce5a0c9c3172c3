/*
 * Requests are handled in order on the IntentService worker thread. Cancel intents are checked on
 * the main thread in onStartCommand before being queued, and the two sides share currentUri and
 * the cancelRequested flag. onHandleIntent resets the flags, broadcasts the start, runs download()
 * and turns its outcome into one result broadcast. The cancel intent itself later reaches
 * onHandleIntent and is dropped there.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/*
    Downloads one file at a time over HTTP into the path it is given. It reports DOWNLOADING when
    a download starts and then DOWNLOADED, CANCELLED or ERROR, each with the source uri. A CANCEL
    request stops the running download of that uri.
*/

public class FileDownloader extends IntentService {
    /**
     * These extra keys serve both request and result intents, and a result carries the same
     * FROM_URI and TO_PATH that the request gave.
     */
    private static final String EXTRA_FROM_URI = "com.meldetec.teloletpoharyanto.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.meldetec.teloletpoharyanto.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.meldetec.teloletpoharyanto.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.meldetec.teloletpoharyanto.extra.ERROR_MESSAGE";
    private static final String EXTRA_OVERWRITE = "com.meldetec.teloletpoharyanto.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.meldetec.teloletpoharyanto.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.meldetec.teloletpoharyanto.extra.AUTOPLAY";

    static final String ACTION_CANCEL = "com.meldetec.teloletpoharyanto.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.meldetec.teloletpoharyanto.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.meldetec.teloletpoharyanto.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.meldetec.teloletpoharyanto.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.meldetec.teloletpoharyanto.FileDownloader.broadcast.ERROR";

    /* the uri being downloaded, and whether its download was asked to stop */
    private volatile String currentUri;
    /**
     * Volatile because the main thread sets it while the worker's copy loop reads it between
     * buffer reads.
     */
    private volatile boolean cancelRequested;
    /* the worker stopped the last download on request */
    private boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /* A cancel is seen here, on the UI thread, while the worker is still busy with the download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // Only the download now running is stopped. A cancel for a uri that is still queued
            // matches nothing and is ignored, so that request will still run later.
            if (uri != null && uri.equals(currentUri)) {
                cancelRequested = true;
            }
        }
        // The cancel intent is still passed on, so it is queued and later skipped in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel was already handled in onStartCommand().
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        currentUri = uri;
        // Both flags are reset for each request, so a cancel aimed at the previous download cannot
        // stop this one.
        cancelRequested = false;
        cancelled = false;
        try {
            broadcast(BROADCAST_DOWNLOADING, uri, path);
            String error = download(uri, path, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            // cancelled is checked before error because a cancelled download returns null, just
            // like a success.
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, uri, path);
            } else if (error != null) {
                Intent result = result(BROADCAST_ERROR, uri, path);
                result.putExtra(EXTRA_ERROR_MESSAGE, error);
                sendBroadcast(result);
            } else {
                Intent result = result(BROADCAST_DOWNLOADED, uri, path);
                // The request's autoplay flag is copied only to the success result and defaults to
                // false.
                result.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                sendBroadcast(result);
            }
        } finally {
            // Cleared in finally, so a cancel arriving between requests matches no uri.
            currentUri = null;
        }
    }

    /*
        Writes the answer to path (through a ".part" file, so that path only ever holds a whole
        file). Returns null when done or cancelled, otherwise what went wrong.
    */
    private String download(String uri, String path, String accept, boolean overwrite, ArrayList<String> unacceptable) {
        if (uri == null || path == null) {
            return "Nothing to download";
        }
        File file = new File(path);
        // Without the overwrite extra, an existing file is an error and no connection is opened.
        if (file.exists() && !overwrite) {
            return "File exists: " + path;
        }
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return "HTTP " + code + " for " + uri;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptable != null) {
                // Parameters after ';' are dropped, so "audio/mpeg; charset=x" is compared as
                // "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return "Unacceptable content type " + mimeType + " for " + uri;
                    }
                }
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so after a cancel at most one more
                // 8192-byte buffer is written.
                while (!cancelRequested && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancelled transfer leaves no partial data: the .part file is removed and null is
            // returned, and cancelled lets onHandleIntent tell this apart from success.
            if (cancelRequested) {
                cancelled = true;
                part.delete();
                return null;
            }
            // Reached only when overwrite is set or when the file appeared during the transfer.
            if (file.exists()) {
                file.delete();
            }
            if (!part.renameTo(file)) {
                part.delete();
                return "Cannot write " + path;
            }
            return null;
        } catch (IOException e) {
            part.delete();
            // Any I/O failure, including a malformed uri or a lost connection, becomes the error
            // message text.
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String action, String uri, String path) {
        Intent intent = new Intent(action);
        // Category DEFAULT is added to every result, so a receiver's filter must list it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        return intent;
    }

    private void broadcast(String action, String uri, String path) {
        sendBroadcast(result(action, uri, path));
    }
}
