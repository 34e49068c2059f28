/*
 * A Parcelable value for one track: its uri, display texts and a Source that decides how it is
 * handled. Only ASSET is local, only REMOTE can be shared and downloaded, and only STREAM is live.
 * Identity rests on the uri alone, through isSameAs and areSame. The Parcel form writes the
 * strings in field order, followed by the source's enum name.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, or a URL.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named by the type words of the track arrays.
     */
    public enum Source {
        ASSET,
        REMOTE,
        STREAM,
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * "asset", "remote", "stream" or "playlist"; any other word is a bundled file.
         */
        public static Source fromType(String typeWord) {
            // A null word and surrounding spaces are tolerated and case is ignored, so " Stream "
            // gives STREAM, while "asset" and any unknown word fall through to ASSET.
            String word = typeWord == null ? "" : typeWord.trim();
            if ("remote".equalsIgnoreCase(word)) {
                return REMOTE;
            }
            if ("stream".equalsIgnoreCase(word)) {
                return STREAM;
            }
            if ("playlist".equalsIgnoreCase(word)) {
                return PLAYLIST;
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        // Every text is an empty string rather than null, so callers can read the fields without
        // null checks.
        AudioItem item = new AudioItem("", "", "", Source.ASSET);
        item.artist = "";
        item.album = "";
        item.year = "";
        return item;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    /**
     * Remote files only: a live stream can't be shared or downloaded.
     */
    public boolean isShareable() {
        return source == Source.REMOTE;
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    public boolean isSameAs(AudioItem o) {
        // A null argument, or a null uri on this side, always gives false.
        return o != null && uri != null && uri.equals(o.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Gives false when either side is null, even when both are.
        return a != null && a.isSameAs(b);
    }

    // Parcelable: kept in saved instance state and sent to SetRingtoneService.

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // createFromParcel must read in exactly this order: six strings, then the source name.
        dest.writeString(source == null ? null : source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right: uri, title, description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String sourceName = in.readString();
            // A null name leaves source null rather than defaulting to ASSET.
            item.source = sourceName == null ? null : Source.valueOf(sourceName);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
