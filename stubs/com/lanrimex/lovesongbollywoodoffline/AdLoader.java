// Stand-in for the ad service, which is not rebuilt: it shows no ad and lets the screens run.
package com.lanrimex.lovesongbollywoodoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Leaves the ad layout empty and hidden.
     */
    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
