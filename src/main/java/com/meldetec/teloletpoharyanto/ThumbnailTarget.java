package com.meldetec.teloletpoharyanto;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/*
    Receives a thumbnail from the ImageCache. A recycled view has been given another path as its
    tag by then, so the image is set only while the tag still names this target's path.
*/

public class ThumbnailTarget {
    private final ImageView imageView;
    private final String assetPath;

    public ThumbnailTarget(ImageView imageView, String assetPath) {
        this.imageView = imageView;
        this.assetPath = assetPath;
    }

    public void onLoaded(BitmapDrawable drawable) {
        // equals is called on the path, so a view whose tag is null or another path gets no image.
        if (assetPath.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
