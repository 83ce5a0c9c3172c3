/*
 * Parameterized Robolectric tests that run the same user tasks on each of ten audio screens, each
 * opened by tapping its row in the launcher's list. Setup registers one AudioService instance and
 * one AudioCacheService as the answer to the screens' binds. Every media source reports a
 * two-second duration. deliver() stands in for the system: it runs pending main-looper work and
 * hands queued start intents to the audio service or the ringtone service. Tests check play state,
 * seek bar, blinking time, shuffle and repeat, sharing, tag display and ringtone setting through
 * the screen's views, menus and the service's state.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/* the jobs of every audio screen that the launcher lists, each opened from the launcher */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * The duration the media provider reports for every source, so a playing track's seek bar gets
     * this maximum.
     */
    private static final int TRACK_MILLIS = 2000;

    /**
     * The "{0}" name puts each screen class into the reported test names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { Audio167054.class },
                { Audio167059.class },
                { Audio167062.class },
                { Audio167063.class },
                { Audio167066.class },
                { Audio167070.class },
                { Audio167072.class },
                { Audio167075.class },
                { Audio167076.class },
                { Audio167077.class },
        });
    }

    private final Class<? extends Activity> screenClass;

    public AudioScreenTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    private Application app;
    /**
     * The single audio service shared by every screen opened in a test, so state such as repeat
     * mode outlives a destroyed screen.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void startServices() {
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // Binds with either the START or the PLAY action reach this same instance.
        for (String action : new String[] { "START", "PLAY" }) {
            Intent bind = new Intent("com.meldetec.teloletpoharyanto.audio.action." + action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), audio.get().onBind(bind));
        }
        // The cache service is a separate instance; only its binder is kept, for binds to that
        // component.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        // Registers the provider under the media store authority, so inserts made when setting a
        // ringtone land there.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // External storage starts mounted; the ringtone test removes it to check the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /* the system's part: started services get their intents */
    private void deliver() {
        // Runs posted work first, since a screen may post its startService calls.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains the queue, idling after each intent because a handled command may start further
        // services; intents for any other service are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                // The ringtone service's work runs synchronously on the test thread through
                // onHandleIntent.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ActivityController<? extends Activity> controller;

    private Activity openFromLauncher() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView screens = (ListView) dashboard.findViewById(R.id.dashboard_list);
        // Finds the label the launcher shows, from the string resource named after the class plus
        // "_activity_title".
        String name = app.getString(resource(screenClass.getSimpleName() + "_activity_title", "string"));
        int position = 0;
        while (!name.equals(screens.getAdapter().getItem(position))) {
            position++;
        }
        shadowOf(screens).performItemClick(position);
        // The screen is built from the intent the launcher actually started, so any extras it sets
        // reach the screen.
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass, started).setup();
        // Lets the screen's binds and start requests reach the audio service before the test
        // touches it.
        deliver();
        return controller.get();
    }

    private int resource(String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /* one of the screen's four track arrays ("files", "titles", "descriptions") */
    private String[] tracks(String kind) {
        // For a class named X and kind "titles", the array resource "X_track_titles".
        return app.getResources().getStringArray(resource(screenClass.getSimpleName() + "_track_" + kind, "array"));
    }

    private static RoboMenuItem item(int group, int id) {
        // As the tests use it, the group picks the context action and the id the track row: group
        // 4 with id 1 shares track 1.
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    private String title(int index) {
        return tracks("titles")[index];
    }

    private static int icon(View indicator) {
        // The resource id the indicator's current drawable was inflated from.
        return shadowOf(((ImageView) indicator).getDrawable()).getCreatedFromResId();
    }

    /* clicks a button of the latest dialog */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at a 1080×1920 size makes the list create its row views; an
        // unscrolled list keeps child index equal to adapter position.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    @Test
    public void tapOnARowPlaysIt() {
        Activity screen = openFromLauncher();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // One row per track file.
        assertEquals(tracks("files").length, list.getAdapter().getItemCount());
        row(screen, 1).performClick();
        deliver();

        assertTrue(audio.get().isPlaying());
        assertEquals(title(1), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum comes from the reported duration, 2000 ms.
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only the playing row shows its play-state mark; the others are INVISIBLE rather than
        // GONE.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_play_state).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_play_state).getVisibility());
    }

    @Test
    public void buttonsDriveTheServiceAndTheSeekBarSeeks() {
        Activity screen = openFromLauncher();
        // Play with no row chosen starts the first track.
        screen.findViewById(R.id.play).performClick();
        deliver();
        assertTrue(audio.get().isPlaying());
        assertEquals(title(0), audio.get().getNowPlayingText());

        screen.findViewById(R.id.next).performClick();
        deliver();
        assertEquals(title(1), audio.get().getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        deliver();
        assertEquals(title(0), audio.get().getNowPlayingText());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag to 700 ms; the position reaches
        // the service, while the time shows "0:00" because 700 / 1000 truncates to 0 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        deliver();
        assertEquals(700, audio.get().getPosition());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        deliver();
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /* the time's visibility at each of three half-second blinks */
    private static Set<Integer> blinks(View time) {
        // Advances the clock by 500 ms three times and collects the visibilities seen; one value
        // means steady, both mean blinking.
        Set<Integer> shown = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown.add(time.getVisibility());
        }
        return shown;
    }

    @Test
    public void timeHoldsWhilePlayingAndBlinksWhilePaused() {
        Activity screen = openFromLauncher();
        row(screen, 0).performClick();
        deliver();
        View time = screen.findViewById(R.id.time_current);
        // While playing, the time stays visible at every step.
        assertEquals(Set.of(View.VISIBLE), blinks(time));

        screen.findViewById(R.id.pause).performClick();
        deliver();
        // While paused, the time shows both visible and invisible across the three steps.
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), blinks(time));
    }

    @Test
    public void shuffleAndRepeatChoicesShowAndSurviveReopening() {
        Activity screen = openFromLauncher();
        View shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The tint before the toggle, compared afterwards to show that shuffle changed it.
        Object sequential = ((ImageView) shuffle).getColorFilter();
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertFalse(sequential.equals(((ImageView) shuffle).getColorFilter()));
        // the rows keep their order: a tap plays the track that the row shows
        row(screen, 0).performClick();
        deliver();
        assertEquals(title(0), audio.get().getNowPlayingText());

        View repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The first tap on repeat moves from off to repeating the current track, with its own
        // icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(repeat));
        // The options menu can set repeat-all directly, and the service and the icon both follow.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(repeat));

        // The first screen is destroyed; the reopened one must take shuffle and repeat from the
        // shared service.
        controller.pause().stop().destroy();
        Activity reopened = openFromLauncher();
        screen.findViewById(R.id.play).performClick();
        assertEquals(((ImageView) shuffle).getColorFilter(), ((ImageView) reopened.findViewById(R.id.indicator_shuffle)).getColorFilter());
        reopened.findViewById(R.id.indicator_repeat).performClick();
        // From repeat-all, one tap turns repeat off.
        assertEquals(reopened.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareActionSendsWhatIsPlaying() {
        Activity screen = openFromLauncher();
        // The last row, so the shared text must name a track other than the first.
        int last = tracks("files").length - 1;
        row(screen, last).performClick();
        deliver();
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the listening_to string formatted with the playing track's title.
        assertEquals(screen.getString(R.string.listening_to, title(last)), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // every descriptor of an asset stands for the same sound, wherever it is opened
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String name = screenClass.getSimpleName();
        // The asset's path is built from the class name and the screen's first track file.
        AssetFileDescriptor asset = app.getAssets().openFd(name + "/playlist_640020_417767_" + name.substring(5) + "/" + tracks("files")[0]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Po Haryanto");
        // its title tag is the track's title: Audio167075 shows the tag, Audio167054 the track's title
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, title(0));

        Activity screen = openFromLauncher();
        // Group 6 with id 0 asks for the first track's tags; a progress dialog shows while they
        // are read.
        screen.onContextItemSelected(item(6, 0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits up to 100 rounds of 20 ms, about two seconds, for the progress dialog to give way
        // to the info dialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(title(0), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Po Haryanto", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // The description comes from the screen's own array rather than from the file's tags.
        assertEquals(tracks("descriptions")[0], ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void ringtoneAsksForSettingsAndStorageThenSetsTheSound() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings operation makes the screen explain and send the user to the
        // system settings first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Activity screen = openFromLauncher();
        screen.onContextItemSelected(item(1, 0));
        // The positive button of the explanation dialog starts the settings screen for a result.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the operation now allowed makes the screen ask for storage
        // permission next.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 with result 0, the granted value, lets the ringtone job start.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        // Runs the queued ringtone service, which sets the default sound.
        deliver();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The track's file is copied into the public ringtones folder under its own file name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), tracks("files")[0]).exists());

        // with both permissions held, an alarm sound is set at once
        screen.onContextItemSelected(item(3, 1));
        deliver();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // With storage removed, asking for a notification sound only shows a toast naming that
        // sound type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(item(2, 0));
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareTrackAndUpToTheLauncher() {
        Activity screen = openFromLauncher();
        // Group 4 with id 1 shares the second track by starting a send intent that names its
        // title.
        screen.onContextItemSelected(item(4, 1));
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(title(1)));

        // The home item returns to the launcher screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
