/*
 * Serves one save request at a time on the IntentService worker thread. The request carries the
 * map as a Parcelable with the target name, toJson turns the map into text, and the UTF-8 bytes
 * are written to the file. Every non-null request gets exactly one broadcast in reply.
 */
package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/*
    Writes an audio cache map to a file in the app's files folder and answers SAVED, or ERROR
    when it cannot, with the file's name.
*/

public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.meldetec.teloletpoharyanto.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.meldetec.teloletpoharyanto.extra.FILENAME";

    static final String BROADCAST_SAVED = "com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.meldetec.teloletpoharyanto.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String action = BROADCAST_ERROR;
        // A missing or empty name, or a missing map, skips writing and answers ERROR.
        if (fileName != null && fileName.length() > 0 && cache != null) {
            try {
                // MODE_PRIVATE without append truncates an existing file, so the new JSON replaces
                // the old contents.
                OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(cache.toJson().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // This is reached only after close succeeds, so a failure while closing still
                // answers ERROR.
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes back even on ERROR, so a receiver can tell which file the answer is about;
        // the map is not sent back.
        result.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(result);
    }
}
