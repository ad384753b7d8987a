/*
 * Holds a player's state code along with a position, offset and source, and is the value passed to
 * SegmentListener. The copy constructor lets players hand out snapshots whose fields later
 * setState calls do not change. The codes are ordered, and PlayerImpl relies on PREPARED through
 * PAUSED being contiguous.
 */
package com.lordavia.shortvideoeditor.player.state;

import com.lordavia.shortvideoeditor.audio2.AudioController;

/**
 * 播放状态
 */

public class PlayerState {


    /**
     * 空播放
     */
    public static final int STATE_IDLE = 0;
    /**
     * 已初始化
     */
    public static final int INITIALIZED = 1;
    /**
     * 已准备就绪
     */
    public static final int PREPARED = 2;
    /**
     * 播放中
     */
    public static final int PLAYING = 3;
    /**
     * 暂停播放
     */
    public static final int PAUSED = 4;
    /**
     * 播放完成，播放结束
     */
    public static final int COMPLETED = 5;
    /**
     * 播放错误
     */
    public static final int ERROR = 6;
    /**
     * 播放停止
     */
    public static final int STOPPED = 7;

    /**
     * 播放器状态
     */
    private int state;
    /**
     * 当前播放位置时间
     */
    private long position;
    /**
     * 开始播放的偏移
     */
    private int offset;
    //当前处于播放状态的音源
    private AudioController source;

    /**
     * 默认构造方法
     */
    public PlayerState() {
        // Starts IDLE at position 0, with offset 0 and no source.
        this.state = STATE_IDLE;
        this.position = 0;
    }

    public PlayerState(PlayerState state) {
        this.state = state.state;
        this.position = state.position;
        this.offset = state.offset;
        // The source reference is shared with the original, not copied.
        this.source = state.source;

    }

    public PlayerState(int state, long position, int offset, AudioController source) {
        this.state = state;
        this.position = position;
        this.offset = offset;
        this.source = source;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public AudioController getSource() {
        return source;
    }

    public void setSource(AudioController source) {
        this.source = source;
    }
}
