package com.meldetec.teloletpoharyanto;

import android.os.Parcel;
import android.os.Parcelable;

/*
    One track of a playlist: where its sound is (an asset of the playlist's folder, a remote file or
    a live stream) and what is shown of it.
*/

public class AudioItem implements Parcelable {
    /* where the sound comes from */
    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    /**
     * With a null uri, matches() is false for EMPTY against any item, even itself; only areSame's
     * identity check pairs it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /* stands for "no track": it matches no real item */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identity comes first, so two nulls, or the same instance, count as the same.
        return a == b || (a != null && a.matches(b));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /* a remote file can be downloaded into the cache */
    public boolean isCacheable() {
        return source == Source.URL;
    }

    /* a remote file's address is worth showing with its title */
    public boolean showUri() {
        return source == Source.URL;
    }

    public boolean matches(AudioItem other) {
        // Items are equal by source and uri only, and title or tags do not matter. A null uri
        // never matches.
        return other != null && uri != null && source == other.source && uri.equals(other.uri);
    }

    /* Parcelable */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The source must be set before parceling, since its name is written.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Fields are read in write order; the sixth string is the description, and the source
            // follows it.
            AudioItem item = new AudioItem(uri, title, in.readString(), null);
            item.source = Source.valueOf(in.readString());
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
