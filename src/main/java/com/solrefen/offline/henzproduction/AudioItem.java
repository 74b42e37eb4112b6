/*
 * Holds one track's uri, texts and source and carries it between components as a Parcelable. Two
 * items count as the same track through sameAs, which compares source, uri, title and description
 * but not album, artist or year. writeToParcel and CREATOR must keep one field order: uri, title,
 * description, source name, then album, artist and year.
 */
package com.solrefen.offline.henzproduction;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}. The uri is a file name in the playlist's asset folder, a local
 * file path or an http address, as its source says.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the words of the track-type arrays name these in lower case. */
    public enum Source {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item with no uri, which is the same as no real track. */
    public static AudioItem empty() {
        // The source is set even here because writeToParcel needs a non-null source, so the empty
        // item can still be parceled.
        return new AudioItem("", "", "", Source.ASSET);
    }

    /** Either argument may be null; two nulls are the same. */
    public static boolean same(AudioItem a, AudioItem b) {
        // a == b covers two nulls and the same object; a null a with a non-null b is not the same.
        return (a == b) || (a != null && a.sameAs(b));
    }

    /**
     * For example, two items with the same uri and source but different titles are not the same.
     */
    public boolean sameAs(AudioItem other) {
        return other != null && source == other.source && equal(uri, other.uri)
                && equal(title, other.title) && equal(description, other.description);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    /**
     * A live stream counts as remote in isRemote but is never downloadable.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is written as its name, and CREATOR restores it with valueOf.
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor's parameter order (uri, title, description, source) matches the
            // write order, and Java evaluates arguments left to right, so each readString lands in
            // the right field.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
