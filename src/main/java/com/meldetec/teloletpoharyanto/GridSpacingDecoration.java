/*
 * Gives every cell the same inset on all four sides, sized from the screen density.
 */
package com.meldetec.teloletpoharyanto;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/*
    Leaves a thin gap around each cell of the photo grid.
*/

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public GridSpacingDecoration(Context context) {
        // This is about one dp in pixels and never below one: density 2.75 rounds to 3, and
        // density 0.75 rounds to 1.
        spacing = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
