package com.torsatec.virzhaofflinehits;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. A uri without a scheme names a file bundled in the playlist's assets
 * folder; an http(s) uri is a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** A file, bundled or remote, or a live stream, which has no end and cannot be saved. */
    public enum TrackType {
        FILE,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    // Tags shown beside the title when they are known.
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands for "no track": it matches no item of a playlist.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe isSameAs: two nulls are the same.
     */
    public static boolean areSame(AudioItem item, AudioItem other) {
        return item == null ? other == null : item.isSameAs(other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(type.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    TrackType.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
