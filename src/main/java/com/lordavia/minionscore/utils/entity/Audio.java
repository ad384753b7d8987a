/*
 * Holds the details of one audio file (times, duration, path, size, content Uri, title, artist,
 * album, display name, tag and four flags) so it can pass between Android components as a
 * Parcelable or through Java serialization. The protected constructor, reached through CREATOR,
 * reads a Parcel back in exactly the order writeToParcel writes it, so the two must always change
 * together. Equality and hashCode both rest on the path alone, so the path should be set before an
 * instance is compared or placed in a hash-based collection.
 */
package com.lordavia.minionscore.utils.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Audio implements Parcelable, Serializable {
    public static final String ASSET_URI_PREFIX = "assents://";
    private int sourceType;
    private long addedTime;// 添加时间
    private long modifiedTime;// 修改时间
    private long duration;// 时长
    private String path;// 路径
    private long size;// 大小
    private transient Uri uri; // Uri is no Serializable: a serialized copy keeps the path alone
    private String title;// 标题
    private String artist;// 艺人
    private String displayName;
    private String album;
    private String tag;
    private boolean music;
    private boolean ringtone;
    private boolean selected;
    private boolean local;

    /**
     * Rebuilds an instance from a Parcel, reading each value with the same type and in the same
     * place as writeToParcel wrote it. For example, album is read before displayName because it is
     * written first, and swapping either side would give each field the other's text.
     */
    protected Audio(Parcel in) {
        sourceType = in.readInt();
        addedTime = in.readLong();
        modifiedTime = in.readLong();
        duration = in.readLong();
        path = in.readString();
        size = in.readLong();
        // The Uri is itself Parcelable, and Uri's class loader is passed so the parcel can resolve
        // its class while unmarshalling.
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        displayName = in.readString();
        // Each boolean arrives as one byte: writeToParcel writes 1 or 0, and any nonzero byte
        // reads back as true.
        selected = in.readByte() != 0;
        music = in.readByte() != 0;
        ringtone = in.readByte() != 0;
        local = in.readByte() != 0;
        tag = in.readString();
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getSourceType() {
        return sourceType;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the path decides equality, so two entries with different titles or Uris but the
        // same path count as equal; instanceof also yields false for a null argument.
        if (obj instanceof Audio) {
            return this.path.equals(((Audio) obj).path);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, and equal paths give equal hashes, which keeps this consistent
        // with equals.
        return path == null ? 0 : path.hashCode();
    }

    public long getAddedTime() {
        return addedTime;
    }

    public String getTag() {
        return tag;
    }

    /**
     * @return 音频时长。
     */
    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isRingtone() {
        return ringtone;
    }

    public boolean isMusic() {
        return music;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel, so no special content flags are
        // reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout the Parcel constructor depends on: the int, three longs,
        // path, size, Uri and four strings come first, then the four flag bytes, and tag comes
        // last.
        dest.writeInt(this.sourceType);
        dest.writeLong(this.addedTime);
        dest.writeLong(this.modifiedTime);
        dest.writeLong(this.duration);
        dest.writeString(this.path);
        dest.writeLong(this.size);
        // flags are handed on to the Uri's own parcel writing.
        dest.writeParcelable(this.uri, flags);
        dest.writeString(this.title);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.displayName);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (music ? 1 : 0));
        dest.writeByte((byte) (ringtone ? 1 : 0));
        dest.writeByte((byte) (local ? 1 : 0));
        dest.writeString(this.tag);
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public long getSize() {
        return size;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Android's Parcel machinery looks up this static field to rebuild Audio objects, and newArray
     * supplies typed arrays when lists of them are unparcelled.
     */
    public static final Parcelable.Creator<Audio> CREATOR = new Parcelable.Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel source) {
            return new Audio(source);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Every field keeps its Java default (0, false or null) until a setter fills it.
     */
    public Audio() {
    }
}
