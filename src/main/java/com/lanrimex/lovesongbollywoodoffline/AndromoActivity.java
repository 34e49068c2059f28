/*
 * Gives every screen the same start-up. onCreate lets the subclass set its layout, then installs
 * the layout's toolbar view as the support action bar. onPostCreate, which runs after the
 * subclass's own onCreate, reads the theme colours and passes them to onToolbarSwatchReady.
 * Subclasses steer this by overriding flags such as isToolbarEnabled and isParentReachable, and
 * name their parent screens in getParentClassNamesArray. Both the Up handler and NavigationHelper
 * read that array through getParentClassName.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the content view hook, the toolbar with its Up button and the
 * toolbar colours handed to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called in onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set its layout before the findViewById below, or the toolbar lookup
        // finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without an R.id.toolbar view is allowed; no support action bar is installed
            // then.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // The Up arrow is shown only when the subclass reports a reachable parent, which
                // is false by default.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Here rather than in onCreate: the screens inflate their controls after super.onCreate.
        if (isToolbarEnabled()) {
            int swatchColor = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
            int textColor = ThemeUtils.NO_COLOR;
            int toolbarTheme = ThemeUtils.resolveAttrResId(this, R.attr.toolbar_theme);
            // A zero id is taken to mean there is no toolbar theme, and the text colour stays
            // NO_COLOR.
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
            onToolbarSwatchReady(swatchColor, textColor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first parent with FLAG_ACTIVITY_CLEAR_TOP, so an instance of it already in
        // the task is brought forward and the activities above it close. This screen finishes even
        // when no parent is named, so Up then acts like Back.
        if (item.getItemId() == android.R.id.home) {
            String parent = getParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent();
                // setClassName with this context resolves the parent class inside this app's own
                // package.
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The menu is already inflated by the caller; the flag is not used.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    protected void setToolbarTitle(int resId) {
        // The support action bar follows the activity title.
        setTitle(resId);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Class names of the parent screens; the first one is the Up target.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        // The default analytics type is the runtime subclass's simple name, not AndromoActivity.
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Called from onPostCreate with the theme's colorPrimary and the toolbar theme's primary
     * text colour (-1 when there is no toolbar theme).
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * Class name of the first parent screen, or null when none is named.
     */
    static String getParentClassName(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        // Only index 0 is examined, so { "", "Main" } still yields null, the same as a null or
        // empty array.
        if (names == null || names.length == 0 || TextUtils.isEmpty(names[0])) {
            return null;
        }
        return names[0];
    }

    public static class NavigationHelper {

        /**
         * True when the activity names a parent class other than itself. The style is not used.
         */
        public boolean canReachParent(AndromoActivity activity, String style) {
            String parent = getParentClassName(activity);
            // An activity that lists its own class as parent counts as having no reachable parent.
            return parent != null && !parent.equals(activity.getClass().getName());
        }
    }
}
