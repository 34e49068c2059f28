// Stand-in for the obfuscated support-library name android.support.v4.view.g (no served artifact
// has it): shows and hides the refresh item's progress through MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class g {

    /** Shows the refresh progress in place of the item. */
    public static void b(MenuItem item) {
        MenuItemCompat.setActionView(item, com.lanrimex.lovesongbollywoodoffline.R.layout.refresh_progress);
    }

    /** Restores the item. */
    public static void a(MenuItem item) {
        MenuItemCompat.setActionView(item, (View) null);
    }
}
