/*
 * Holds the details of one video (rotation, location, date added, duration, Uri, path, title,
 * album and size) so it can pass between Android components as a Parcelable or through Java
 * serialization. The parcel carries orientation, latitude, longitude, date added, duration, the
 * Uri as a string and size, and the private constructor reads them back in that order through
 * CREATOR. Path, title and album are not written, so a copy rebuilt from a parcel has them null.
 */
package com.lordavia.minionscore.utils.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Video implements Parcelable, Serializable {
    private int orientation;// 旋转角度。
    private double latitude;// 纬度
    private double longitude;// 经度
    private long dateAdded; // 媒体导入的时间
    private long duration; // 媒体持续时长
    private transient Uri uri;// 实际的文件地址。Uri is no Serializable: a serialized copy keeps the path alone
    private String path;// 实际的文件地址。
    private String title;// 标题
    private String album;
    private long size;// 文件大小。

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getOrientation() {
        return orientation;
    }

    public long getDuration() {
        return duration;
    }


    @Deprecated
    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public Uri getUri() {
        return uri;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.orientation);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeLong(this.dateAdded);
        dest.writeLong(this.duration);
        // The Uri travels as its string form and is rebuilt with Uri.parse, so uri must be set
        // before the object is parcelled.
        dest.writeString(this.uri.toString());
        dest.writeLong(this.size);
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    /**
     * @param duration 视频时长。
     */
    public void setDurationMs(long duration) {
        this.duration = duration;
    }

    /**
     * Reads back in the order of writeToParcel: one int, two doubles, two longs, a string and a
     * long. Path, title and album stay null here.
     */
    private Video(Parcel in) {
        this.orientation = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.dateAdded = in.readLong();
        this.duration = in.readLong();
        this.uri = Uri.parse(in.readString());
        this.size = in.readLong();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Every field keeps its Java default until a setter fills it.
     */
    public Video() {
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }
}
