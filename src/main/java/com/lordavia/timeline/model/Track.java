/*
 * Describes one track on a timeline through its media type, names, timing, layer, rotation, mute
 * state, speed and a free tag. Each new track takes its id from a static counter that starts at
 * 10000, and equality and hash code use that id alone, so two tracks match exactly when their ids
 * match.
 */
package com.lordavia.timeline.model;

import java.io.Serializable;

/**
 * 音频轨道
 */
public class Track implements Serializable{
    private MediaType type;
    private String name;
    /**
     * 显示的文字
     */
    private String label;
    private int startOffset = 0;
    private int endOffset = -1;
    private int trimStart = 0;

    /**
     * Tracks built through the two-argument constructor get -1 here.
     */
    private int layer = -1; //层级
    private int rotation = 0; //角度
    /**
     * This static counter is shared by all tracks and is not part of the serialized form, so
     * deserialized tracks keep their ids without advancing it.
     */
    private static int nextId = 10000;
    private int id;
    private boolean muted = false;//是否静音
    private String tag;

    private float speed = 1f;

    public Track(MediaType type,String name,int layer){
        this.type = type;
        this.name = name;
        this.layer = layer;
        // Example: the first track built gets id 10000 and the next gets 10001.
        id = nextId++;
    }

    public Track(MediaType type,String name){
        this(type,name,-1);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MediaType getType() {
        return type;
    }

    public void setType(MediaType type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    public int getTrimStart() {
        return trimStart;
    }

    public void setTrimStart(int trimStart) {
        this.trimStart = trimStart;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public int getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so a track must not be re-identified while it
     * is held in a hash-based set or map.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Track){
            // Type, name and timing are ignored, so a copy with the same id counts as the same
            // track.
            return id == ((Track) obj).id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * 自定义的标识
     */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public enum MediaType {
        TYPE_VIDEO_ADUIO,
        TYPE_PCM_AUDIO,
        TYPE_NORMAL_AUDIO
    }
}
