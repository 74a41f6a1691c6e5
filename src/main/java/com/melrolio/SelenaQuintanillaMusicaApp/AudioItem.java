package com.melrolio.SelenaQuintanillaMusicaApp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. An asset track's uri is a path under its playlist's folder; a remote
 * file's and a live stream's uri is its URL. Artist, album and year are the track's tags where
 * they are known.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track that a section's track-types array names: "asset", "file" or "stream". */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        /** The type a track-types entry names; an entry that names none is an asset. */
        public static TrackType fromName(String name) {
            if ("stream".equals(name)) {
                return LIVE_STREAM;
            }
            return "file".equals(name) ? REMOTE_FILE : ASSET;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that stands for no track: no real item is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** Whether the other item is this track: the same uri, title, description and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title) && Objects.equals(description, other.description);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Whether the uri is a network address, worth sharing with the track. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** Whether a copy of the track can be kept offline: only a remote file can. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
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
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
