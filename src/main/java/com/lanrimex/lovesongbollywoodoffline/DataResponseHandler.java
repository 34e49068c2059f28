/*
 * handleResponse strips the page down to its body text, splits it into seven comma-separated
 * fields and fills a TrackResult, then calls one of the callback's two methods. handleReadFailure
 * is the path for a page that never arrived. No state is kept apart from the callback, so one
 * handler can serve repeated polls.
 */
package com.lanrimex.lovesongbollywoodoffline;

import java.util.Locale;

/**
 * Reads a stream server's status page (7.html), whose body holds "current listeners,status,peak
 * listeners,max listeners,unique listeners,bitrate,song title", and hands the figures to its
 * callback, or an error with a negative code.
 */
final class DataResponseHandler {
    /** The body does not hold the seven fields. */
    static final int ERROR_MISSING_FIELDS = -1;
    /** The page could not be read; there is no html. */
    static final int ERROR_IO = -2;
    /** A field that should be a number is not one. */
    static final int ERROR_NOT_A_NUMBER = -3;

    interface ResultCallback {
        void onResult(TrackResult result);

        /**
         * @param html The page that could not be used, {@code null} when it could not be read.
         * @param code {@link #ERROR_MISSING_FIELDS}, {@link #ERROR_IO} or
         *            {@link #ERROR_NOT_A_NUMBER}.
         */
        void onError(String html, int code);
    }

    private final ResultCallback callback;

    DataResponseHandler(ResultCallback callback) {
        this.callback = callback;
    }

    /** Parses the page and calls onResult, or onError with -1 or -3. */
    void handleResponse(String html) {
        // The limit 7 keeps any commas inside the title in the last field: "5,1,9,100,7,128,A, B"
        // gives fields[6] = "A, B".
        String[] fields = stripTags(html).split(",", 7);
        // Fewer than six commas gives a shorter array, for example an empty body splits into one
        // empty field, and the result is ERROR_MISSING_FIELDS.
        if (fields.length < 7) {
            callback.onError(html, ERROR_MISSING_FIELDS);
            return;
        }
        // The result is created before the numbers are parsed, but it reaches onResult only if all
        // six of them parse.
        TrackResult result = new TrackResult(decodeEntities(fields[6]).trim());
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            // The status field is stored as online with no range check, so any integer passes.
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.totalListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            callback.onError(html, ERROR_NOT_A_NUMBER);
            return;
        }
        callback.onResult(result);
    }

    /** The page could not be read: onError(null, -2). */
    void handleReadFailure() {
        callback.onError(null, ERROR_IO);
    }

    /** The text of the page's body (the whole page when it has no body tag), without tags. */
    private static String stripTags(String html) {
        String text = html;
        // Only the lower-case copy is searched, so <BODY> and <body> both match; the positions
        // found are applied to the original html so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int bodyStart = lower.indexOf("<body");
        // A <body with no '>' after it leaves contentStart at -1, and the whole page is used.
        int contentStart = bodyStart >= 0 ? lower.indexOf('>', bodyStart) : -1;
        if (contentStart >= 0) {
            // Without a closing </body the text runs to the end of the page.
            int bodyEnd = lower.indexOf("</body", contentStart);
            text = html.substring(contentStart + 1, bodyEnd >= 0 ? bodyEnd : html.length());
        }
        // Every <...> span is removed, including tags inside the body; a stray '<' with no '>'
        // after it stays in the text.
        return text.replaceAll("<[^>]*>", "").trim();
    }

    /** Replaces the entities a server may use in a title. */
    private static String decodeEntities(String text) {
        // &amp; is replaced last, so "&amp;lt;" becomes the literal "&lt;" and not "<".
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
