/*
 * Holds the metadata of one audio item as a Parcelable value object, filled through setters and
 * passed between Android components. writeToParcel and the private Parcel constructor must use the
 * same field order, because a Parcel is read back by position. Only the ids, title, duration, uri,
 * album, artist, path, the three sound-kind flags and selected go through a Parcel, so music,
 * dateAdded and size come back as their defaults.
 */
package com.lordavia.shortvideoeditor.entiy;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 音频对象
 */
public class Audio implements Parcelable {
	private long audioId;
	private long albumId;
	private long artistId;
	private String title;
	private Uri uri;
	private long duration;
	private boolean selected;
	private String album;
	private String artist;                          //艺术家
	private String path;                            //路径

	private boolean ringtone;                       //是否是铃声
	private boolean notification;                   //是否是通知提示声
	private boolean alarm;                          //是否是闹钟提示声
	private boolean music;
	private long dateAdded;
	private long size;

	public Audio() {

	}

	public long getAudioId() {
		return audioId;
	}

	public void setAudioId(long audioId) {
		this.audioId = audioId;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public long getArtistId() {
		return artistId;
	}

	public void setArtistId(long artistId) {
		this.artistId = artistId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Sets the same field as setAudioId, with the int widened to long, so setId(7) and
	 * setAudioId(7L) leave the same audioId.
	 */
	public void setId(int id) {
		this.audioId = id;
	}

	public void setMusic(boolean music) {
		this.music = music;
	}

	public void setDateAdded(long dateAdded) {
		this.dateAdded = dateAdded;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isRingtone() {
		return ringtone;
	}

	public void setRingtone(boolean ringtone) {
		this.ringtone = ringtone;
	}

	public boolean isNotification() {
		return notification;
	}

	public void setNotification(boolean notification) {
		this.notification = notification;
	}

	public boolean isAlarm() {
		return alarm;
	}

	public void setAlarm(boolean alarm) {
		this.alarm = alarm;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// This sequence is the wire format that the private constructor reads back. A field added
		// or moved here must change there too, or every later value is read into the wrong field.
		parcel.writeLong(audioId);
		parcel.writeLong(albumId);
		parcel.writeLong(artistId);
		parcel.writeString(title);
		parcel.writeLong(duration);
		// The Uri travels as its string form and is rebuilt with Uri.parse when read.
		parcel.writeString(uri.toString());
		parcel.writeString(album);
		parcel.writeString(artist);
		parcel.writeString(path);

		// Booleans are written as the ints 1 or 0, and the reader counts only 1 as true.
		parcel.writeInt(ringtone ? 1 : 0);
		parcel.writeInt(notification ? 1 : 0);
		parcel.writeInt(alarm ? 1 : 0);

		parcel.writeInt(selected? 1 : 0);
	}

	/**
	 * Android looks up this static CREATOR field by name to rebuild Audio objects, or arrays of
	 * them, from a Parcel.
	 */
	public static final Parcelable.Creator<Audio> CREATOR = new Creator<Audio>() {
		@Override
		public Audio createFromParcel(Parcel parcel) {
			return new Audio(parcel);
		}

		@Override
		public Audio[] newArray(int size) {
			return new Audio[size];
		}
	};

	/**
	 * Only CREATOR calls this. Each read consumes the next value in the Parcel, so the order of
	 * these lines cannot change on its own.
	 */
	private Audio(Parcel parcel) {
		audioId = parcel.readLong();
		albumId = parcel.readLong();
		artistId = parcel.readLong();
		title = parcel.readString();
		duration = parcel.readLong();
		uri = Uri.parse(parcel.readString());
		album = parcel.readString();
		artist = parcel.readString();
		path = parcel.readString();
		ringtone = (parcel.readInt() == 1);
		notification = (parcel.readInt() == 1);
		alarm = (parcel.readInt() == 1);
		selected = (parcel.readInt() == 1);
	}
}
