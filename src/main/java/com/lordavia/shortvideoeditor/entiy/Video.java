/*
 * Carries one video's metadata as a Parcelable value object, filled through setters. Several
 * setters share a field: setName and setDisplayName both set displayName, setDurationMs and
 * setDuration both set duration, and setDateTaken writes dateAdded. writeToParcel and the private
 * constructor use one field order. id is not part of that order, so a parceled Video comes back
 * with id 0.
 */
package com.lordavia.shortvideoeditor.entiy;

import android.os.Parcel;
import android.os.Parcelable;

public class Video implements Parcelable{

    private long duration;
    private int rotation;
    private double latitude;
    private double longitude;
    private long dateAdded;
    private long size;
    private String displayName;
    private String path;
    private int id;

    public Video() {

    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDisplayName(String displayName) {this.displayName = displayName;}

    /**
     * Writes the same field as setDisplayName, so whichever of the two runs last wins.
     */
    public void setName(String name) {this.displayName = name;}

    /**
     * id is kept only in memory, because writeToParcel does not write it.
     */
    public void setId(int id) {this.id = id;}

    /**
     * The date the lists show, in milliseconds: when it was taken, else when it was added.
     */
    public void setDateTaken(long dateTaken) {this.dateAdded = dateTaken;}

    public void setSize(long size) {
        this.size = size;
    }

    public int getRotation() {
        return rotation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Writes the same field as setDuration, so the later of the two calls sets the duration.
     */
    public void setDurationMs(long durationMs){
        duration = durationMs;
    }

    public String getDisplayName() {return displayName;}

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order is the wire format that the private constructor reads. Changing one side
        // without the other puts every later value into the wrong field. For example, a double
        // would be read where an int was written.
        parcel.writeInt(rotation);
        parcel.writeDouble(latitude);
        parcel.writeDouble(longitude);
        parcel.writeLong(dateAdded);
        parcel.writeLong(duration);
        parcel.writeString(displayName);
        parcel.writeLong(size);
        parcel.writeString(path);
    }

    /**
     * Android finds this static CREATOR by name to unparcel Video objects and arrays.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel parcel) {
            return new Video(parcel);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    /**
     * Reads back in writeToParcel's order: rotation, latitude, longitude, dateAdded, duration,
     * displayName, size, path.
     */
    private Video(Parcel parcel) {
        rotation = parcel.readInt();
        latitude = parcel.readDouble();
        longitude = parcel.readDouble();
        dateAdded= parcel.readLong();
        duration = parcel.readLong();
        displayName = parcel.readString();
        size = parcel.readLong();
        path = parcel.readString();
    }
}
