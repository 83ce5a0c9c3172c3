/*
 * Serves one load request at a time on the IntentService worker thread. read() turns the named
 * file into UTF-8 text and AudioCacheMap.fromJson parses it. One broadcast then answers with the
 * same file name and, on success, the parsed map under EXTRA_AUDIO_CACHE.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
    Reads an audio cache map from a file in the app's files folder and answers LOADED with it, or
    ERROR when the file cannot be read. A file that does not exist yet loads as an empty map.
*/

public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.meldetec.teloletpoharyanto.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.meldetec.teloletpoharyanto.extra.FILENAME";

    static final String BROADCAST_LOADED = "com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_ERROR = "com.meldetec.teloletpoharyanto.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer at all.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        // A missing or empty name leaves cache null, so the answer is ERROR.
        if (fileName != null && fileName.length() > 0) {
            try {
                cache = AudioCacheMap.fromJson(read(fileName));
            } catch (FileNotFoundException e) {
                cache = new AudioCacheMap();
            } catch (IOException | JSONException e) {
                cache = null;
            }
        }
        Intent result = new Intent(cache != null ? BROADCAST_LOADED : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null) {
            result.putExtra(EXTRA_AUDIO_CACHE, cache);
        }
        sendBroadcast(result);
    }

    private String read(String fileName) throws IOException {
        InputStream in = openFileInput(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only after every byte is collected keeps a multibyte character whole even
            // when it is split across two 8192-byte reads.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
