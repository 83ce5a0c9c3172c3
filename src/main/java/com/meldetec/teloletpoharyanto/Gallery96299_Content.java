/*
 * Reads the start position, looks up that file name in the gallery's photo array and decodes the
 * matching asset into the photo view. The parent screen is declared as the gallery list, and its
 * reachability is checked through a shared static checker.
 */
package com.meldetec.teloletpoharyanto;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/*
    Shows one photo of the gallery in full, the one at the "index_position" it was opened with.
*/

public class Gallery96299_Content extends AndromoActivity {
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery96299_activity_title);

        int position = AppUtils.getStartPosition(this);
        String[] photos = getResources().getStringArray(R.array.Gallery96299_photo_files);
        // A missing or out-of-range position leaves the view empty instead of throwing; with 5
        // photos, position 5 is skipped.
        if (position != AdapterView.INVALID_POSITION && position < photos.length) {
            try {
                // The file name is appended to a fixed asset folder, and a failure to open it is
                // only logged.
                InputStream in = getAssets().open("Gallery96299/gallery_640020_417767_96299/" + photos[position]);
                ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] { Gallery96299.class.getName() };
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
