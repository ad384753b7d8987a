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
    public void setSpeed2(float speed);

    /**
     * 静音
     * @param mute true:静音
     * */
    public void setMute(boolean mute);

    /**
     * 设置输出视频尺寸
     * */
    public void setOutputSize(int width, int height);

    /**
     * 从本地材料中选择某一段作为视频主体部分
     * @param inPoint 开始时间
     * @param outPoint 结束时间
     * */
    public void cutVideo(String path, float inPoint, float outPoint, ProgressListener progressListener) throws AudioProcessException, IOException;


    /**
     * 拼接视频或者音频
     * @param filePath 待拼接视频路径
     * */
    public void addMusic(String filePath, ProgressListener progressListener) throws Exception;


    /**
     * 设置视频帧尺寸
     *
     * @param width  视频帧宽
     * @param height 视频帧高
     */
    public void setSize(int width, int height);

    /**
     * 设置进度监听
     */
    public void setProgressListener(jp.co.cyberagent.android.gpuimage.b.a_2.a_3 listener);

    /**
     * 取消
     */
    public void cancel();

    /**
     * 导出, 得到输出文件路径
     *
     * @param listener 进度监听
     * @param outFile 导出输出路径
     */
    public String export(ProgressListener listener, File outFile) throws Exception;

    /**
     * 获取输入视频路径
     * */
    public String getInputPath();

    /**
     * 获取输出文件路径
     * */
    public String getOutputPath();

    /**
     * 获取视频帧
     * */
    public List<FrameChunk> getFrames();

    /**
     * 获取格式
     */
    public MediaFormat getFormat();

    /**
     * 设置裁剪位置
     */
    public void setCropArea(int centerX, int centerY);

    public void start3();

    public void stop2();

    /**
     * Declares only IOException, unlike addMusic and export, which may throw any Exception.
     */
    void applyFilter(ProgressListener progressListener) throws IOException;
}
