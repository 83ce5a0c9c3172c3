/*
 * Starts SetRingtoneService as a screen would and checks what follows. It checks the broadcast the
 * service sends, the copy it writes into the public folder for the sound type, and the row it
 * inserts into the media store. It also checks the default sound it sets. A receiver registered
 * before each test records broadcast actions in arrival order, so assertions index broadcasts by
 * the order of setSound calls. LegacyMediaStore is installed as the media provider, and its rows
 * list is read back to check each insert. Remote sounds are served by a local HttpServer on a free
 * port.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * This asset name lives in TrackInfoTest.FOLDER and is the file name expected in each public
     * folder.
     */
    private static final String TONE = "telolet_1.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This holds only the action of each broadcast, in the order the receiver got them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void registerLikeTheScreens() {
        // This routes the service's inserts under MediaStore.AUTHORITY to LegacyMediaStore, whose
        // rows the tests read.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists it, so adding
        // it lets such broadcasts reach the receiver too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /* as a screen starts it: startService with the three extras, then the IntentService's worker runs it */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.AUDIO_FOLDER", TrackInfoTest.FOLDER);
        intent.putExtra("com.meldetec.teloletpoharyanto.SetRingtoneService.RINGTONE_TYPE", type);
        app.startService(intent);
        // Under Robolectric startService only records the intent, and this takes that recorded
        // intent back.
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the work finishes on the test thread before the
        // next line.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // Idling the main looper delivers the broadcasts the service sent, so broadcasts is filled
        // before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        // The stream is closed even when reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void assetBecomesRingtoneNotificationAndAlarmSound() throws Exception {
        // These three arrays line up by index: sound type, public folder and the media column that
        // should be flagged.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        byte[] tone = read(app.getAssets().open(TrackInfoTest.FOLDER + "/" + TONE));
        for (int i = 0; i < types.length; i++) {
            // Each call adds one broadcast and one row, so index i addresses both lists.
            setSound(new AudioItem(TONE, "Telolet", "", AudioItem.Source.ASSET), types[i]);

            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), TONE);
            assertArrayEquals(tone, read(new FileInputStream(copy)));
            ContentValues row = LegacyMediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // Only the flag for this type is true; for example, at i = 1 the row has IS_RINGTONE
            // false, IS_NOTIFICATION true and IS_ALARM false.
            for (int f = 0; f < flags.length; f++) {
                assertEquals(f == i, row.getAsBoolean(flags[f]));
            }
            // Inserts are expected to get ids 1, 2 and 3, so the default alarm at i = 2 must be
            // the external audio content URI with 3 appended.
            Uri inserted = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(i + 1));
            assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void missingAssetEndsInErrorAndRemoteFileIsDownloaded() throws Exception {
        // A missing asset must give exactly one ERROR broadcast, no row and no file in the alarms
        // folder.
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(List.of(SetRingtoneService.ERROR), broadcasts);
        assertTrue(LegacyMediaStore.rows.isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());

        // These bytes are only compared byte for byte against the downloaded copy.
        byte[] sound = { 'R', 'I', 'F', 'F', 1, 2, 3 };
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/horn.mp3", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(sound);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/horn.mp3";
            setSound(new AudioItem(url, "Horn", "", AudioItem.Source.URL), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            server.stop(0);
        }
        // Index 1 is used because the earlier ERROR holds index 0.
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(1));
        // The copy is named after the last path segment of the URL, horn.mp3, and goes into the
        // notifications folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "horn.mp3");
        assertArrayEquals(sound, read(new FileInputStream(copy)));
    }
}
