/*
 * Robolectric tests that follow the gallery from the launcher's first row into Gallery96299 and
 * its photo screen, then use its context menu actions for wallpaper and sharing.
 * openGalleryFromLauncher registers LegacyMediaStore as the media store provider, clicks the
 * launcher row and builds the activity from the intent that the click started, so the tests that
 * call it start from the same screen. Context menu choices are simulated with RoboMenuItem objects
 * whose group and item id come from contextItem. The tests then check permission requests,
 * dialogs, started intents, written files, and bytes compared with the asset images under FOLDER.
 */
package com.meldetec.teloletpoharyanto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder of the gallery's images; the tests compare shared and wallpaper bytes with the
     * photo_N.jpg files here.
     */
    private static final String FOLDER = "Gallery96299/gallery_640020_417767_96299/";

    /* the device's wallpaper: keeps the last image it was given (Robolectric's own shadow needs API 36 classes) */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager {
        /**
         * Static so a test can read what the app passed without holding the shadow instance.
         */
        static byte[] wallpaper;

        @Implementation
        protected void setStream(InputStream data) throws IOException {
            wallpaper = read(data);
        }
    }

    private Gallery96299 openGalleryFromLauncher() {
        // Runs before the dashboard starts, so inserts into MediaStore.AUTHORITY go to
        // LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        // Row 0 is the Gallery entry; the click only records the intent, so the test builds the
        // gallery activity from that intent itself.
        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Gallery96299.class.getName(), started.getComponent().getClassName());
        Gallery96299 gallery = Robolectric.buildActivity(Gallery96299.class, started).setup().get();
        // Draining the main looper lets work the gallery posted during setup run before the test
        // inspects it.
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    /**
     * The position becomes the item id and the group picks the action; as used below, Menu.FIRST
     * is the wallpaper group and 3 the share group.
     */
    private static RoboMenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /**
     * Reads the whole stream and closes it, even when the read throws.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void launcherListsTheGalleryAndOpensIt() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        assertEquals("Gallery", list.getAdapter().getItem(0));
        assertNotNull(openGalleryFromLauncher());
    }

    @Test
    public void galleryShowsThumbnailsOpensPhotoAndGoesUp() throws Exception {
        Gallery96299 gallery = openGalleryFromLauncher();
        RecyclerView recycler = (RecyclerView) gallery.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // Measuring, then laying out in a 1080 by 1920 box, makes the recycler create its child
        // views so getChildAt returns rows.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        // thumbnails arrive from the cache's loader thread
        for (int i = 0; i < 50 && ((ImageView) recycler.getChildAt(2).findViewById(R.id.thumbnail)).getDrawable() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < 3; i++) {
            assertNotNull(((ImageView) recycler.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable());
        }

        // Clicking the second row must start the photo screen with index_position 1.
        recycler.getChildAt(1).performClick();
        Intent started = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery96299_Content.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("index_position", -1));
        Gallery96299_Content content = Robolectric.buildActivity(Gallery96299_Content.class, started).setup().get();
        assertNotNull(((ImageView) content.findViewById(R.id.photo)).getDrawable());

        // Up from the gallery returns to the launcher
        gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void wallpaperAsksForStorageThenCopiesAndOpensSetAs() {
        Gallery96299 gallery = openGalleryFromLauncher();
        // Group Menu.FIRST with item 0 asks to use the first image as wallpaper; without the
        // storage permission, the gallery first requests WRITE_EXTERNAL_STORAGE.
        gallery.onContextItemSelected(contextItem(Menu.FIRST, 0));
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions);

        // The permission is granted before the callback, so a check inside the callback finds it
        // held; request code 2 and result 0 (PERMISSION_GRANTED) answer the request made above.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });

        // The wallpaper action copies the image into the public Pictures folder under this
        // subfolder before offering it to other apps.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Telolet Po. Haryanto/wallpaper.jpg");
        assertTrue(copy.exists());
        // The copy is offered through a chooser wrapping ATTACH_DATA, the action behind the
        // system's Set as list.
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", setAs.getAction());
    }

    @Test
    public void rationaleDialogOkRequestsThePermission() {
        Gallery96299 gallery = openGalleryFromLauncher();
        // When a rationale is required, the gallery shows a dialog and requests nothing until its
        // positive button is pressed.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        gallery.onContextItemSelected(contextItem(Menu.FIRST, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(gallery).getLastRequestedPermission());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click's request is read only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    @Config(shadows = RecordingWallpaperManager.class)
    public void withoutSetAsAppWallpaperManagerGetsTheImage() throws Exception {
        Gallery96299 gallery = openGalleryFromLauncher();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // checkActivities(true) makes starting an activity with no handler fail, so the gallery
        // finds no Set as app and falls back to WallpaperManager.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        // Item 2 in the wallpaper group is the third image, so the bytes must equal photo_3.jpg.
        gallery.onContextItemSelected(contextItem(Menu.FIRST, 2));

        assertArrayEquals(read(gallery.getAssets().open(FOLDER + "photo_3.jpg")), RecordingWallpaperManager.wallpaper);
        // The success toast is expected only after the wallpaper-changed broadcast arrives and the
        // looper runs.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsAStreamThatTheProviderServes() throws Exception {
        Gallery96299 gallery = openGalleryFromLauncher();
        // Group 3 is the share action, and item 1 is the second image, which must be served as
        // photo_2.jpg.
        gallery.onContextItemSelected(contextItem(3, 1));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);

        // Opening the EXTRA_STREAM uri through the content resolver must return exactly the
        // asset's bytes.
        byte[] served = read(gallery.getContentResolver().openInputStream(stream));
        byte[] photo = read(gallery.getAssets().open(FOLDER + "photo_2.jpg"));
        assertArrayEquals(photo, served);
        // what is shared is what its type says: a JPEG starts with FF D8
        assertEquals("image/jpeg", send.getType());
        assertEquals((byte) 0xFF, served[0]);
        assertEquals((byte) 0xD8, served[1]);
    }
}
