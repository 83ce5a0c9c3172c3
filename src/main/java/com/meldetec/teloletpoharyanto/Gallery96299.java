/*
 * Shows the gallery's bundled image assets as a RecyclerView of square thumbnails sized from the
 * display. Tapping a thumbnail opens a detail activity at that position, and long pressing offers
 * a wallpaper action and a share action. For the wallpaper, the asset is copied into the public
 * Pictures folder and a MediaStore row is found or inserted for the copy. That content URI goes to
 * a Set As chooser, with WallpaperManager as the fallback, and older API levels write the asset
 * stream straight to WallpaperManager. Because writing the copy needs WRITE_EXTERNAL_STORAGE, the
 * chosen position waits in pendingItemId until onRequestPermissionsResult resumes the work, and a
 * receiver registered in onCreate and unregistered in onDestroy reports success.
 */
package com.meldetec.teloletpoharyanto;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
    Presents a grid of thumbnails of the gallery images. Tapping a thumbnail opens the
    content activity at that position; long pressing offers setting the image as wallpaper
    or sharing it.
*/

public class Gallery96299 extends AndromoActivity {
    /* class variables */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /* member variables */
    // data
    PhotoAdapter adapter;

    // layout
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Stays null when the inflated layout has no R.id.recycler view, and onCreate then skips all
     * grid setup.
     */
    protected RecyclerView recyclerView;

    // image related
    int permissionRequestCode;
    /**
     * Adapter position picked from the context menu. It is kept so setAsWallpaper can run later,
     * once the asynchronous permission result arrives in onRequestPermissionsResult.
     */
    private int pendingItemId;

    /**
     * onCreate fills this from AppUtils.getStartPosition only while it still holds
     * INVALID_POSITION.
     */
    int savedPosition = AdapterView.INVALID_POSITION;

    // state
    private int lastPosition = AdapterView.INVALID_POSITION;
    /**
     * Evaluated once per instance. It gates the wallpaper menu entry and every wallpaper action,
     * and it is also passed as the deleteExistingFile argument of copyAssetToPictures.
     */
    private boolean wallpaperEnabled = !DeviceChecks.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Set just before WallpaperManager.setStream so the receiver toasts only for a change this
     * activity started. It is cleared on an IOException or after the toast is shown.
     */
    private boolean wallpaperPending = false;
    /**
     * Final so the same instance that onCreate registers is the one onDestroy unregisters.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    // other
    private int thumbnailSize = 0;
    /**
     * Number of grid columns, computed in onCreate together with thumbnailSize.
     */
    private int spanCount = 0;
    /**
     * 1 selects a GridLayoutManager plus spacing decoration; 0 or any other value selects a
     * vertical LinearLayoutManager.
     */
    private int layoutStyle = 1;

    /* inner classes */
    private final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every ACTION_WALLPAPER_CHANGED broadcast arrives here, including changes made by
            // other apps, so the flag limits the toast to changes this activity started.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    private Uri copyAssetToPictures(int photoId, boolean deleteExistingFile) {
        String fileAssetPath = getAssetPath(photoId);
        File copyFile = null;
        Uri copyFileUri = null;

        // make sure there's an actual file path
        if (fileAssetPath != "") {
            Uri fileAssetUri = Uri.parse(fileAssetPath);
            if (fileAssetUri != null) {
                String fileAssetName = fileAssetUri.getLastPathSegment();
                // Takes everything from the last dot, so photo_01.jpg gives .jpg.
                String fileExtension = fileAssetName.substring(fileAssetName.lastIndexOf("."));
                String preferredFileName = fileAssetName;

                // The flag only changes the base name to wallpaper while keeping the asset's
                // extension. Name clashes are still resolved by suffixing, so an existing copy is
                // left in place.
                if (deleteExistingFile) {
                    preferredFileName = "wallpaper";
                    if (fileAssetName != null && !"".equals(fileAssetName)) {
                        fileExtension = fileAssetName.substring(fileAssetName.lastIndexOf("."));
                    } else {
                        fileExtension = ".jpg";
                    }
                } else {
                    // Without a usable asset name the copy falls back to image.jpg.
                    if (fileAssetName == null || "".equals(fileAssetName)) {
                        preferredFileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File sdDir;
                // From API 8 the public Pictures directory comes from the platform. Older releases
                // build the same path from the external storage root.
                if (Build.VERSION.SDK_INT >= 8) {
                    sdDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Telolet Po. Haryanto");
                } else {
                    sdDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Telolet Po. Haryanto");
                }
                // Creates the folder and any missing parents on first use, so the uniqueness check
                // and the FileOutputStream have a directory to work in.
                if (!sdDir.exists()) {
                    sdDir.mkdirs();
                }

                String parentDirPath = sdDir.getAbsolutePath();

                String copyFilePath = null;
                if (parentDirPath != null) {
                    copyFilePath = buildUniqueFilePath(parentDirPath, preferredFileName, fileExtension);
                }
                if (copyFilePath != null) {
                    copyFileUri = Uri.parse(copyFilePath);    // used for the media scanner broadcast below
                    if (copyFileUri != null) {
                        // now we have our copy file name
                        copyFile = new File(copyFileUri.getPath());
                    }
                }

                // copyFile is non-null only when both the unique path and its Uri were produced.
                if (copyFile != null) {
                    try {
                        // openFd needs the asset to be stored uncompressed in the APK; otherwise
                        // it throws an IOException, which lands in the catch below.
                        AssetFileDescriptor fileAsset = getResources().getAssets().openFd(fileAssetPath);
                        copyStream(fileAsset, copyFile);

                        // let the media scanner pick up the new file
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, copyFileUri));
                    } catch (IOException e) {
                        // The failure is only logged; no toast is shown and the caller still
                        // receives copyFileUri.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Also reached with null when fileAssetPath is empty, because no earlier branch assigns
        // the URI.
        return copyFileUri;
    }

    /**
     * Looks up the file name at photoId in the Gallery96299_photo_files array and prefixes it with
     * the gallery's asset folder. An empty entry yields an empty string, and photoId must lie
     * inside the array bounds.
     */
    private String getAssetPath(int photoId) {
        final String FILE_PATH_PREFIX = "Gallery96299/gallery_640020_417767_96299/";
        String retVal = "";

        Resources res = getResources();
        String[] photoArray = res.getStringArray(R.array.Gallery96299_photo_files);

        // only utilise valid assets
        if (photoArray[photoId] != "") {
            retVal = FILE_PATH_PREFIX + photoArray[photoId];
        }
        return retVal;
    }

    private static String buildUniqueFilePath(String directory, String fileName, String fileExtension) {
        String retVal = null;

        String possibleFileName = fileName + fileExtension;
        File possibleFile = new File(directory, possibleFileName);

        int fileSuffix = 0;
        while (possibleFile.exists()) {
            fileSuffix++;
            possibleFileName = fileName + fileSuffix + fileExtension;
            possibleFile = new File(directory, possibleFileName);
        }

        retVal = "file://" + directory + File.separator + possibleFileName;
        return retVal;
    }

    /*
        Copies the contents of an asset file descriptor into the given file.
    */
    private static void copyStream(AssetFileDescriptor srcFile, File dstFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            // 8 KB chunks; the buffered wrappers add their own buffering on top.
            byte[] buf = new byte[8192];
            in = new BufferedInputStream(srcFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dstFile));

            int len = 0;
            // read returns -1 only at end of stream, and len may be shorter than the buffer on the
            // last chunk, so only len bytes are written.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so copyAssetToPictures skips the media scanner broadcast for
            // a partial copy.
            throw e;
        } finally {
            // Closing the buffered output stream flushes its remaining bytes, so the file is
            // complete only after this block runs.
            try {
                if (in != null) {
                    in.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Sets the image at photoId as wallpaper. On API 9 and later, or when WallpaperSupport asks
     * for the Set As chooser, it goes through a MediaStore URI and a chooser. Otherwise it writes
     * the asset stream straight to WallpaperManager.
     */
    private void setAsWallpaper(int photoId) {
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT >= 9 || WallpaperSupport.useSetAsChooser()) {
                if (wallpaperEnabled) {
                    String placeWallpaperPath = getAssetPath(photoId);

                    if (placeWallpaperPath != "") {
                        // Passing true makes the copy named wallpaper with the asset's extension,
                        // plus a numeric suffix when that name is taken.
                        Uri wallpaperCopyUri = copyAssetToPictures(photoId, wallpaperEnabled);

                        File wallpaperCopyFile = new File(wallpaperCopyUri.getPath());
                        String wallpaperCopyAbsPath = wallpaperCopyFile.getAbsolutePath();

                        String filePath = wallpaperCopyAbsPath;
                        Uri wallpaperUri = null;
                        ContentResolver cr = this.getContentResolver();
                        // Searches MediaStore for a row whose DATA column equals the copy's
                        // absolute path, so a file the scanner has already indexed is reused
                        // rather than inserted again.
                        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { filePath }, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));

                        } else {
                            // The media scanner broadcast runs asynchronously, so a fresh copy may
                            // not be indexed yet. In that case the row is inserted directly, but
                            // only if the copy really exists on disk.
                            if (wallpaperCopyFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.DATA, filePath);
                                wallpaperUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }

                        if (wallpaperUri != null) {
                            // ATTACH_DATA with an image MIME type makes apps offer Set As targets;
                            // the mimeType extra repeats the type for receivers that read it from
                            // extras.
                            Intent setWallpaperIntent = new Intent("android.intent.action.ATTACH_DATA");
                            setWallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                            setWallpaperIntent.putExtra("mimeType", "image/*");
                            Intent setWallpaperChooser = Intent.createChooser(setWallpaperIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as its own task.
                            setWallpaperChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(setWallpaperChooser);
                            } catch (ActivityNotFoundException exception) {
                                // no app handles the Set As chooser, so fall back
                                if (WallpaperSupport.shouldHandleMissingChooser()) {
                                    // WallpaperSupport decides whether a missing chooser gets its
                                    // own handling; otherwise the asset is set directly below.
                                    WallpaperSupport.handleMissingChooser(this);
                                } else {
                                    try {
                                        if (placeWallpaperPath != "") {
                                            try {
                                                // Raised before setStream because the system's
                                                // change broadcast can arrive once the call has run.
                                                wallpaperPending = true;
                                                InputStream wallpaperAsset = getResources().getAssets().open(placeWallpaperPath);
                                                WallpaperManager.getInstance(this).setStream(wallpaperAsset);
                                            } catch (IOException e) {
                                                wallpaperPending = false;
                                                Toast.makeText(Gallery96299.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                    }
                                }
                            }
                        }
                    }
                }

            } else {
                // Path for API levels below 9 without chooser support: no copy, no permission use
                // and no MediaStore row, just the raw asset stream.
                String placeWallpaperPath = getAssetPath(photoId);

                if (placeWallpaperPath != "") {
                    try {
                        wallpaperPending = true;
                        InputStream wallpaperAsset = getResources().getAssets().open(placeWallpaperPath);
                        WallpaperManager.getInstance(this).setStream(wallpaperAsset);

                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(Gallery96299.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Label this screen reports to the analytics layer in AndromoActivity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false leaves the window colour to the base class defaults.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names used by the base activity when checking parent navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The style argument is passed through to ParentChecker as written.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Defaults to handled; only unknown groups and invalid ids fall through to the superclass.
        boolean retVal = true;

        int photoId = item.getItemId();
        // The menu item id carries the adapter position set in onCreateContextMenu, so it doubles
        // as the index into the photo arrays.
        if (photoId != AdapterView.INVALID_POSITION) {
            // Groups match onCreateContextMenu: Menu.FIRST is wallpaper and 3 is share. Group 2 is
            // consumed without action.
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    if (wallpaperEnabled) {
                        // Request code 2 is what onRequestPermissionsResult switches on to resume
                        // the wallpaper action.
                        permissionRequestCode = 2;
                        pendingItemId = photoId;
                        // Writing the copy to public Pictures needs storage write access on
                        // runtime-permission releases; if it is already granted, the wallpaper is
                        // set at once.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // we don't have write access, see if we should obtain write access
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Asks only after the user accepts the rationale
                                                // dialog; Cancel drops the request, and
                                                // pendingItemId keeps its value without being used.
                                                ActivityCompat.requestPermissions(Gallery96299.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                // nothing happens...
                                                break;
                                        }
                                    }
                                };

                                new AlertDialog.Builder(Gallery96299.this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, onClickListener)
                                        .setNegativeButton(android.R.string.cancel, onClickListener)
                                        .create()
                                        .show();

                            } else {
                                // Without a rationale to show, the request goes straight to the
                                // system with the same code 2 that onRequestPermissionsResult
                                // expects.
                                ActivityCompat.requestPermissions(Gallery96299.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                            }

                        } else {
                            // we have write access, so we do it...
                            setAsWallpaper(pendingItemId);
                        }
                    }
                    break;

                // Consumed and reported as handled with no action.
                case 2:
                    break;

                case 3:
                    // Sharing sends a content URI served by the app's asset provider, so no copy
                    // and no storage permission are needed.
                    if (shareEnabled) {
                        Intent shareChooser = null;
                        if (shareEnabled) {
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String imageUri = getAssetPath(photoId);
                            if (imageUri != "") {
                                final String CONTENT_PREFIX = "content://";
                                final String FILE_ASSET_AUTHORITY = "com.meldetec.teloletpoharyanto.provider.FileAssetProvider";
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(CONTENT_PREFIX + FILE_ASSET_AUTHORITY + "/" + imageUri));

                                shareChooser = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                        }
                        // Null when the asset entry was empty, in which case nothing starts but
                        // the item still counts as handled.
                        if (shareChooser != null) {
                            startActivity(shareChooser);
                        }
                    }
                    break;

                default:
                    // Ids outside the known groups go to the base activity's menu handling.
                    retVal = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter wallpaperIntentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy, so wallpaper toasts can still appear
        // while the activity is in the background.
        registerReceiver(wallpaperReceiver, wallpaperIntentFilter);

        if (savedPosition == AdapterView.INVALID_POSITION) {
            // Only the first onCreate of an instance reads the start position, because the field
            // starts as INVALID_POSITION.
            savedPosition = AppUtils.getStartPosition(this);
        }

        // set the window title
        setToolbarTitle(R.string.Gallery96299_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // multiply by 1/3 the calculated size...
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            spanCount = display.getWidth() / thumbnailSize;
            if (spanCount < (double) display.getWidth() / thumbnailSize) {
                spanCount = spanCount + 1;
            }
            // Recomputed from the final column count so spanCount thumbnails span the full display
            // width.
            thumbnailSize = display.getWidth() / spanCount;

            // Item size never depends on content because every thumbnail is thumbnailSize square.
            recyclerView.setHasFixedSize(true);
            switch (layoutStyle) {
                case 0:
                    // use a linear layout manager
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // use a grid layout manager
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this);
            // Spacing decoration is added only for the grid style, matching the layout manager
            // chosen above.
            if (layoutStyle == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
        }

        // ad setup
        AdHelper.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base activity builds the menu; this class adds no items.
        final boolean bRetVal = super.onCreateOptionsMenu(menu);

        return bRetVal;
    }

    @Override
    public void onDestroy() {
        // Unregistering after the superclass call pairs with the registration in onCreate; the
        // receiver must not be unregistered twice.
        super.onDestroy();

        // stop listening for wallpaper changes
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No screen-specific options; the base activity handles all items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 2 is the wallpaper request from onContextItemSelected; other codes go to the
        // superclass.
        switch (requestCode) {
            case 2:
                // grantResults is empty when the request is interrupted, so the length is checked
                // before indexing. A denial silently drops the action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pendingItemId);
                }
                break;
            default:
                // Leaves other request codes to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to inflate the index layout, which holds R.id.recycler and
        // R.id.contentAdLayout used in onCreate.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Binds the gallery's index file names to thumbnail cells. It loads images through the shared
     * ImageCache and creates holders that route taps and long presses back into the activity.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {

        /* fields */
        private Context context;
        /**
         * Shared cache instance obtained from ImageCache.getInstance, so thumbnails survive beyond
         * this adapter.
         */
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;

        /* public methods */
        public PhotoAdapter(Context context) {
            // The field initializers at the end of the class, including fileNames, have already
            // run before this body.
            this.context = context;
            this.inflater = LayoutInflater.from(context);

            // image cache for the thumbnails
            imageCache = ImageCache.getInstance(context);
        }

        // Return the size of the dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Count of entries in Gallery96299_photo_index_files, read once when the adapter is
            // built.
            return this.fileNames.length;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder, so the cast always holds.
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder != null && viewHolder.thumbnail != null) {
                // Same asset folder prefix as getAssetPath, but applied to the index file array
                // instead of the full photo array.
                final String FILE_PATH_PREFIX = "Gallery96299/gallery_640020_417767_96299/";

                // position indexes the same array whose length getItemCount reports, so it stays
                // within bounds.
                String filePath = FILE_PATH_PREFIX + fileNames[position];

                // get our target for use with the image cache...
                ThumbnailTarget target = new ThumbnailTarget(viewHolder.thumbnail, filePath);

                // we need to set our string name as the tag so that our target
                // knows if it is the most-recent or not
                viewHolder.thumbnail.setTag(filePath);

                // set the thumbnail
                BitmapDrawable bitmap = imageCache.getDrawable(filePath, target);

                // A cache hit returns the drawable at once. The tag is then cleared, so the view
                // no longer carries this path as a pending request.
                if (bitmap != null) {
                    viewHolder.thumbnail.setImageDrawable(bitmap);
                    viewHolder.thumbnail.setTag(null);
                }
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            // Created without attaching to the parent; the RecyclerView attaches it when laying
            // out.
            PhotoViewHolder vh = new PhotoViewHolder(itemLayoutView);
            return vh;
        }

        /* inner classes */
        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            /* fields */
            ImageView thumbnail = null;

            /**
             * thumbnailSize is read from the activity when the holder is created, so holders are
             * only valid after onCreate has computed it.
             */
            public PhotoViewHolder(View v) {
                super(v);

                // setup onClick
                v.setOnClickListener(this);

                // add context menu listener
                if (wallpaperEnabled || shareEnabled) {
                    // Long press does nothing unless at least one of the wallpaper and share
                    // actions is available.
                    v.setOnCreateContextMenuListener(this);
                }

                // get the thumbnail for caching support
                thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

                if (thumbnail != null) {
                    // Forces each thumbnail square at the size computed in onCreate, which assumes
                    // the entry layout's parent is a LinearLayout.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View v) {
                // May be NO_POSITION (-1) while the adapter is mid-update; the value is passed on
                // as it is.
                int position = getAdapterPosition();

                try {
                    // The detail class is resolved by name at runtime; if it cannot be found the
                    // tap is silently ignored.
                    final Class<?> contentActivity = Class.forName("com.meldetec.teloletpoharyanto.Gallery96299_Content");
                    final Intent intent = new Intent(Gallery96299.this, contentActivity);
                    // CLEAR_TOP reuses an existing detail activity in the back stack instead of
                    // stacking another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The detail activity reads this extra to start at the tapped image.
                    intent.putExtra("index_position", position);
                    Navigator.navigate(Gallery96299.this, intent);
                } catch (ClassNotFoundException e1) {

                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // get the item index
                int itemId = getAdapterPosition();

                // Header appears even when only one action is offered.
                menu.setHeaderTitle(R.string.photo_context_menu_title);

                if (wallpaperEnabled) {
                    // Group Menu.FIRST with the position as item id is decoded by
                    // onContextItemSelected into the wallpaper action.
                    menu.add(Menu.FIRST, itemId, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    // Group 3 marks the share action for onContextItemSelected.
                    menu.add(3, itemId, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        } // end of inner class PhotoViewHolder

        /**
         * Field initializers run before the constructor body, so fileNames is ready for
         * getItemCount and onBindViewHolder.
         */
        int arrayResId = R.array.Gallery96299_photo_index_files;
        Resources resources = getResources();
        /**
         * Read from the enclosing activity's resources, so the adapter must be created after the
         * activity has a context, as onCreate does.
         */
        String[] fileNames = resources.getStringArray(arrayResId);
    } // end of inner class PhotoAdapter

}
