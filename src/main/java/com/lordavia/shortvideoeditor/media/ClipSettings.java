/*
 * Holds the settings for one clip edit: a start and end time, an output width and height, source
 * and music paths, an audio track name, a mute flag, a playback speed and a filter type. Every
 * field is reached through a plain getter and setter pair. The copy constructor copies most fields
 * from another instance.
 */
package com.lordavia.shortvideoeditor.media;

public class ClipSettings {

    /**
     * Edit-kind codes, numbered from 0 to 5.
     */
    public static final int MODE_NONE = 0;//无效果
    public static final int MODE_CUT = 1;//裁剪
    public static final int MODE_REVERSE = 2;//倒放
    public static final int MODE_SPEED = 3;//加速
    public static final int MODE_FILTER = 4;//滤镜
    public static final int MODE_JOIN = 5;//合并视频

    /**
     * Default value of audioTrack in every new instance.
     */
    public static final String AUDIO_ORIGINAL = "ORIGINAL_AUDIO";
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;

    /**
     * Both times start at -1 until a setter runs. Nothing here checks that the start comes before
     * the end, or that either time is non-negative.
     */
    private int startTime = -1;
    private int endTime = -1;
    private int width, height;//制定宽高
    private String sourcePath,musicPath;
    private String audioTrack = AUDIO_ORIGINAL;
    private boolean muted;
    /**
     * Starts at 1, which is the value VideoProcessor.changeSpeed takes to mean no speed change.
     */
    private double speed = 1;
    private int filterType = 0;


    public ClipSettings(int mode) {
    }

    /**
     * Copies the listed fields one at a time. The String fields are shared by reference, which is
     * enough because Strings are immutable.
     */
    public ClipSettings(ClipSettings copy) {
        muted = copy.muted;
        startTime = copy.startTime;
        endTime = copy.endTime;
        sourcePath = copy.sourcePath;
        musicPath = copy.musicPath;
        width = copy.width;
        height = copy.height;
        speed = copy.speed;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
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

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public String getMusicPath() {
        return musicPath;
    }

    public void setMusicPath(String musicPath) {
        this.musicPath = musicPath;
    }

    public String getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(String audioTrack) {
        this.audioTrack = audioTrack;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }
}
