package com.meldetec.teloletpoharyanto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/*
    Base of every screen: sets the screen's layout, shows the toolbar with its title and the Up
    arrow, and hands the toolbar's colours to the screen once they are known.
*/

public abstract class AndromoActivity extends AppCompatActivity {
    /* constants */
    // the theme style of this app; Up navigation belongs to it
    private static final String THEME_STYLE = "material";

    /* inner classes */
    public static class ParentChecker {
        /*
            A parent is reachable in the given theme style when the activity names a parent
            class that is not the activity itself.
        */
        public boolean isReachable(Activity activity, String themeStyle) {
            // Up belongs only to the "material" theme style, and only an AndromoActivity can name
            // a parent.
            if (!THEME_STYLE.equals(themeStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // Only the first listed parent counts; a screen that lists itself first gets no Up
            // arrow.
            return parents != null && parents.length > 0 && !activity.getClass().getName().equals(parents[0]);
        }
    }

    /* hooks */
    protected abstract void setContentView();

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An empty array means no parent. onOptionsItemSelected reads element 0 only after
     * isParentReachable() is true.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A screen that returns true here must also name a parent in getParentClassNamesArray, because
     * Up reads its first entry.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /* methods */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        // There is no action bar when the theme has none; the toolbar and the Up arrow are then
        // left alone.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Called after the screen's own onCreate, so the views it colours are in place.
        if (isToolbarEnabled()) {
            int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // Without a toolbar_theme the foreground is -1, which as an ARGB int (0xFFFFFFFF) is
            // opaque white.
            int foregroundColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme)) : -1;
            onToolbarSwatchReady(backgroundColor, foregroundColor);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /*
        Finishes the options menu that the screen has inflated; the base adds no items of its own,
        so the flag that asks for them changes nothing.
    */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (Up) item is taken over, and only when a parent is reachable; anything
        // else gets the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            try {
                Intent intent = new Intent(this, Class.forName(getParentClassNamesArray()[0]));
                // CLEAR_TOP brings back an existing parent in the task and closes the screens
                // above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Navigator.navigate(this, intent);
                finish();
            } catch (ClassNotFoundException e) {
                // When the parent class cannot be found, only a stack trace is printed; the item
                // still counts as handled and the screen stays open.
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
