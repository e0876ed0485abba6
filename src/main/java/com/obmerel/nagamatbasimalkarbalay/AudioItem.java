/*
 * Holds one track as public fields, with two notions of sameness. equals compares every field.
 * isSameTrack compares only normalised URLs, ignoring case, and is what playback uses to tell
 * whether the same track is meant. hashCode uses only the URL, which keeps it in line with equals.
 * The Parcelable code writes and reads the fields in one fixed order, with the source sent as its
 * enum name.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It is Parcelable so it can travel in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, named by the strings of the track types array.
     */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * An unknown or missing type is read as a remote file.
         */
        static Source fromType(String type) {
            // The match ignores case, so "ASSET" and "Asset" both give ASSET; null and any other
            // string fall through to REMOTE.
            if ("asset".equalsIgnoreCase(type))
                return ASSET;
            if ("live".equalsIgnoreCase(type))
                return LIVE;
            return REMOTE;
        }
    }

    /**
     * One shared instance of an asset track with empty url, title and description.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * Every call returns the same object, so a change to its public fields is seen by every
     * caller.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Remote files and live streams both come from the network.
     */
    public boolean isRemote() {
        // LIVE counts as remote here, so live streams are shareable too.
        return source == Source.REMOTE || source == Source.LIVE;
    }

    /**
     * Only a network address means something to the person the track is shared with.
     */
    public boolean isShareable() {
        return isRemote() && url != null && url.length() > 0;
    }

    /**
     * Trims the address and drops trailing slashes, so "http://a/b/" and " http://a/b" compare
     * equal. A null URL becomes "".
     */
    public static String normalizeUrl(String url) {
        if (url == null)
            return "";
        String result = url.trim();
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null URL on either side means "not the same", even when both are null.
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return EqualsHelper.equal(url, other.url) && EqualsHelper.equal(title, other.title)
                && EqualsHelper.equal(description, other.description) && source == other.source
                && EqualsHelper.equal(artist, other.artist) && EqualsHelper.equal(album, other.album)
                && EqualsHelper.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        // Only the URL is hashed. Items that are equal always share a URL, so they also share a
        // hash.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each field must be written in the exact order the CREATOR reads it back.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null source is written as null, which the reader turns back into null instead of
        // calling valueOf.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three reads fill url, title and description in the constructor's own
            // argument order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // valueOf throws on a name the enum does not have.
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
