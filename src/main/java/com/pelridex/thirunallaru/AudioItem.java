/*
 * A parcelable value for one track: title, description, uri, type and tags, plus a Stream flag
 * taken from the type. Callers compare items with isSameTrack rather than equals. The type string
 * decides asset handling and whether an item can be played, and the uri scheme decides whether it
 * can be shared.
 */
package com.pelridex.thirunallaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. The type is the track type string of the resource arrays: asset, file, url,
 * stream or m3u. An asset uri is a file name inside the playlist's assets folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Tells a live stream from a file that has an end.
     */
    public static class Stream {
        private final boolean live;

        Stream(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    /**
     * One shared instance with empty strings: type "" makes it neither asset nor stream, and its
     * empty uri makes it unplayable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    public String title;
    public String description;
    public String uri;
    public String type;
    public String artist;
    public String album;
    public String year;
    /**
     * Fixed from type in the constructor; later changes to the public type field do not update it.
     */
    public final Stream stream;

    public AudioItem(String title, String description, String uri, String type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        // Only type "stream" counts as live; url and file tracks have an end.
        this.stream = new Stream("stream".equals(type));
    }

    /**
     * The shared item that stands for no track. It is the same track as nothing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return "asset".equals(type);
    }

    /**
     * An m3u entry is a list still to be expanded, not audio.
     */
    public boolean isPlayable() {
        // Example: uri "a.mp3" with type "asset" is playable; the same uri with type "m3u" is not.
        return (uri != null) && (uri.length() > 0) && !"m3u".equals(type);
    }

    public boolean isShareable() {
        // Only http and https uris can be shared; asset names and file paths cannot.
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * The same track: the same uri under the same title. An item without a uri matches nothing.
     */
    public boolean isSameTrack(AudioItem other) {
        // Example: two items with uri "x" and both titles null are the same track; different
        // titles make them different even with one uri.
        return (other != null) && (uri != null) && (uri.length() > 0) && uri.equals(other.uri) &&
                ((title == null) ? (other.title == null) : title.equals(other.title));
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null first item gives false; a null second one gives false through isSameTrack.
        return (a != null) && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel. The stream flag is not written
        // because the constructor rebuilds it from type.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads return title, description,
            // uri and type in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
