package com.seltetra.radios.de.elsalvador;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file, a live stream, or a remote playlist (.pls, .m3u) that the
 * playlist manager expands into its streams. Files without a scheme are assets.
 */
public class AudioItem implements Parcelable {

    /** Track types, as the stations' track_types arrays name them. */
    public enum Type {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Played from the network as it arrives: a live stream, or a remote playlist of them. */
        public boolean isStream() {
            return this == LIVE_STREAM || this == PLAYLIST;
        }

        /** The type named by a track_types entry; an unknown or empty name is a file. */
        public static Type of(String name) {
            for (Type t : values()) {
                if (t.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return t;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    /** An asset of the app: a file name with no scheme. */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains(":");
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file that can be saved to the device; live streams have no end to save. */
    public boolean isDownloadable() {
        return isRemote() && type == Type.FILE;
    }

    /** Only an address on the network is worth sharing. */
    public boolean hasShareableUri() {
        return isRemote();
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
