package com.evronor.manele2015;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry: a track in the app's assets, a remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source an entry plays from.
     */
    public enum SourceType {
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        } // isLiveStream()
    } // enum SourceType

    public String title;
    /** The asset file name (in the playlist's folder) or the http URL. */
    public String uri;
    public String description;
    /**
     * Tags the screens put in a shared track's text; nothing fills them (null), so they are not
     * saved or parcelled.
     */
    public String album;
    public String artist;
    public String year;
    public SourceType type;

    public AudioItem(String title, String uri, String description, SourceType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    } // AudioItem()


    /**
     * An item with no title, no location and the asset kind, for "no track".
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", SourceType.ASSET);
    } // empty()


    public boolean isAsset() {
        return type == SourceType.ASSET;
    } // isAsset()


    /**
     * Only a remote file can be downloaded into the cache; assets are local and streams never end.
     */
    public boolean isDownloadable() {
        return type == SourceType.REMOTE;
    } // isDownloadable()


    /**
     * Whether the location is a URL someone else can open, so that sharing may include it.
     */
    public boolean isRemote() {
        return type == SourceType.REMOTE || type == SourceType.STREAM;
    } // isRemote()


    /**
     * The same track: same location and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    } // isSameAs()


    /**
     * Two nulls are the same; otherwise see isSameAs.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    } // areSame()


    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    } // equal()


    @Override
    public int describeContents() {
        return 0;
    } // describeContents()


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type.name());
    } // writeToParcel()

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    SourceType.valueOf(in.readString()));
        } // createFromParcel()


        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        } // newArray()
    }; // CREATOR

    /**
     * Share-text tags that some screens show in place of album or year (Radio75974 and Radio86385:
     * comments; Radio75975: format, channels and frequency); null when the item has none.
     */
    public String comments;
    public String format;
    public String channels;
    public String frequency;

    /**
     * The station line Radio76290 puts after album and artist in a shared track's text; null when
     * none.
     */
    public String shoutcast;

    /** The second artist Radio75979 puts after artist in a shared track's text; null when none. */
    public String actualArtist;
} // class AudioItem
