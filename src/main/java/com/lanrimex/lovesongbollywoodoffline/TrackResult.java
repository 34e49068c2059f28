/*
 * Value object whose title is fixed at construction, while the figures are public ints that stay 0
 * until a task sets them.
 */
package com.lanrimex.lovesongbollywoodoffline;

/**
 * What a track info task found: a stream server's figures and the song title, or a file's own
 * title and bitrate. {@link #none()} stands for "nothing found".
 */
final class TrackResult {
    /**
     * Title "" and every figure 0; since it is shared, a write to its fields would show in every
     * none() result.
     */
    private static final TrackResult NONE = new TrackResult("");

    /** Non-zero when the stream's source is connected. */
    public int online;
    public int currentListeners;
    /** Unique listeners. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;

    private final String title;

    TrackResult(String title) {
        // So getTitle never returns null.
        this.title = title != null ? title : "";
    }

    /** The song or file title, "" when there is none. */
    String getTitle() {
        return title;
    }

    /** The one shared "no info" result: compare with ==. */
    static TrackResult none() {
        return NONE;
    }
}
