/*
 * Describes one audio clip taken from a video's audio track, a raw PCM file or a playable audio
 * file. It holds the source path, a start, end and position, a volume, a mute flag and a separate
 * playback path. Each new instance draws its id from a static counter, and equals compares ids
 * only.
 */
package com.lordavia.shortvideoeditor.audio2;

import java.io.Serializable;

/**
 * 句段
 * 包了一个音频
 */
public class AudioSegment implements Serializable {

    public enum SegmentType {
        TYPE_VIDEO_ADUIO, // 视频中的音频
        TYPE_PCM_AUDIO, // 生的pcm音频文件
        TYPE_NORMAL_AUDIO // 普能可以播放的音频文件
    }
    private String title;
    /**
     * 句段的位置
     */
    private int startTime = 0;
    /**
     * Starts at -1 until setEndTime gives it a value.
     */
    private int endTime = -1;
    private int position = 0;

    /**
     * Static fields are not serialized, so the counter restarts at 10000 in each process, while
     * deserialized segments keep their stored ids; a newly built segment can therefore share an id
     * with one that was read back.
     */
    private static int nextId = 10000;
    private int id;
    /**
     * Set to 1f, full volume, by the constructor.
     */
    private float volume;
    private boolean muted = false;
    private SegmentType type;
    private String path;
    /**
     * Stays -1 when the two-argument constructor is used.
     */
    private int trackIndex = -1; // 视频音轨
    private int duration = 0;
    private String playbackPath;
    /**
     * Only changed through setPrepared; nothing in this class sets it otherwise.
     */
    private boolean prepared = false;

    public AudioSegment(SegmentType type, String path, int track) {
        this.volume = 1f;
        this.type = type;
        this.path = path;
        this.trackIndex= track;
        // The current counter value is taken and then advanced, so the first segment gets 10000
        // and the next one 10001.
        id = nextId++;
    }
    public AudioSegment(SegmentType type, String path) {
        this(type,path,-1);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public SegmentType getType() {
        return type;
    }

    public void setType(SegmentType type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        // Giving two segments the same id makes them equal under equals.
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AudioSegment) {
            // Only the id is compared; path, type, times and volume are all ignored.
            return this.id== ((AudioSegment) obj).id;
        }
        return false;
    }

    public String getPlaybackPath() {
        return playbackPath;
    }

    public void setPlaybackPath(String playbackPath) {
        this.playbackPath = playbackPath;
    }
}
