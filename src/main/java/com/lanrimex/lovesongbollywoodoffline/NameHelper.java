package com.lanrimex.lovesongbollywoodoffline;

import android.content.Context;

/**
 * The app's name, as the share text uses it.
 */
final class NameHelper {

    private NameHelper() {
    }

    /**
     * The string id of the application label, or R.string.app_name when the label is not a
     * resource.
     */
    static int getDefaultNameId(Context ctx) {
        int labelRes = ctx.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    static String getDefaultName(Context ctx, int nameId) {
        return ctx.getString(nameId);
    }
}
