/*
 * Looks up the app label's string resource id and turns an id into its text; the caller passes
 * that id back to getDefaultName.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Context;

/**
 * The app's name, as the share text uses it.
 */
final class NameHelper {

    private NameHelper() {
    }

    /**
     * The string id of the application label.
     */
    static int getDefaultNameId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    static String getDefaultName(Context ctx, int nameId) {
        return ctx.getString(nameId);
    }
}
