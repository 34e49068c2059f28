/*
 * Plain mutable holder whose three fields start as empty strings.
 */
package com.lanrimex.lovesongbollywoodoffline;

/**
 * A track's artist, album and year.
 */
final class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
}
