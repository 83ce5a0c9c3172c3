package com.meldetec.teloletpoharyanto;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/*
    Makes a track the phone's ringtone, notification sound or alarm sound: copies its sound (an
    asset of the playlist's folder, or a remote file) into the public Ringtones, Notifications or
    Alarms folder, adds the copy to the media store and makes it the default of that
    RingtoneManager type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
*/

public class SetRingtoneService extends IntentService {
    /**
     * Keys of the request's extras; RINGTONE_SET and ERROR are the actions of the result
     * broadcast.
     */
    static final String AUDIO_ITEM = "com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.meldetec.teloletpoharyanto.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AUDIO_ITEM is required: its uri and title are read without a null check.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type means ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays ERROR unless the media store returned a row and the default was set.
        String result = ERROR;
        try {
            File copy = copySound(item, folder, publicFolder(type));
            Uri sound = addToMediaStore(copy, item.title, type);
            // insert returns null when the store did not take the row; then no default is set.
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(result));
    }

    /**
     * Any other type, TYPE_ALL included, goes to Ringtones.
     */
    private static String publicFolder(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /* the copy keeps the sound's file name; a copy made earlier is overwritten */
    private File copySound(AudioItem item, String folder, String publicFolder) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(publicFolder);
        // If the folder cannot be made, opening the output below throws FileNotFoundException, an
        // IOException.
        dir.mkdirs();
        File copy = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());

        InputStream in;
        if (item.isAsset()) {
            // an empty or null folder means the uri is already the asset path
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            in = getAssets().open(path);
        } else {
            in = new URL(item.uri).openStream();
        }
        // out stays null when opening it fails, and then only in is closed.
        OutputStream out = null;
        try {
            // Truncates any earlier copy of the same name.
            out = new FileOutputStream(copy);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return copy;
    }

    /* replaces any earlier row for the same file, so the store holds one row per copy */
    private Uri addToMediaStore(File copy, String title, int type) {
        String path = copy.getAbsolutePath();
        ContentResolver resolver = getContentResolver();
        // Without this delete, each call for the same path would add another row.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[] { path });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : copy.getName());
        // Guessed from the file's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(copy.getName()));
        // Exactly one of the three flags is true unless type is none of these three.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Keeps the copy out of the music lists.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
