package com.lordavia.shortvideoeditor.media;

import android.media.MediaFormat;

import com.lordavia.shortvideoeditor.audio.AudioProcessException;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 视频剪辑Api
 * */
public interface VideoEditorApi {
    /**
     * 设置速度
     * */
    public void setSpeed(float speed);

    /**
     * 倒放
     * @param reverse true:倒放
     * */
    public void setReverse(boolean reverse);

    /**
     * 设置预览中重复播放的区间
     * */
    public void setRepeatRange(int startTimeMs, int endTimeMs);

    /**
     * 混入音乐
     * @param sourceVolume 原声音量
     * @param musicVolume 音乐音量
     * */
    public void mixMusic(String path, float sourceVolume, float musicVolume, ProgressListener progressListener) throws AudioProcessException, IOException;


    /**
     * 拼接视频
     * @param filePath 待拼接视频路径
     * */
    public void appendVideo(String filePath, ProgressListener progressListener) throws Exception;


    /**
     * 剪辑
     *
     * @param startTimeMs 开始时间
     * @param endTimeMs   结束时间
     */
    public void clip(int startTimeMs, int endTimeMs);

    /**
     * 设置滤镜
     */
    public void setFilterType(jp.co.cyberagent.android.gpuimage.b.a_2.a_3 type);

    /**
     * 应用倒放
     */
    public void applyReverse();

    /**
     * 导出, 得到输出文件路径
     *
     * @param listener 进度监听
     * @param outFile 导出输出路径
     */
    public String export(ProgressListener listener, File outFile) throws Exception;

    /**
     * 获取视频帧文件路径
     * */
    public String getVideoPath();

    /**
     * 获取源视频路径
     * */
    public String getSourcePath();

    /**
     * 获取视频帧
     * */
    public List<FrameChunk> getFrames();

    /**
     * 获取格式
     */
    public MediaFormat getFormat();

    /**
     * 应用重复
     */
    public void applyRepeat(int startTimeMs, int endTimeMs);

    /**
     * 放弃拼接
     */
    public void discardJoints();

    /**
     * 保留拼接
     */
    public void keepJoints();

    /**
     * Declares only IOException, unlike appendVideo and export, which may throw any Exception.
     */
    void applySpeed(ProgressListener progressListener) throws IOException;
}
