package com.lordavia.shortvideoeditor.media;

import jp.co.cyberagent.android.gpuimage.bn;

/**
 * Fields declared in an interface are implicitly public static final. The error codes are all
 * negative, so they never equal the positive status or progress values.
 */
public interface VideoEditorCallback extends bn.a_2 {
    /**
     * STATUS_FINISHED is 200 while PROGRESS_DONE is 100, so a status value must not be compared
     * against a progress percent.
     */
    public int STATUS_FINISHED = 200;
    public int STATUS_STARTED = 1;

    /** 输出完成 */
    public int PROGRESS_DONE = 100;

    /** IO错误 */
    public static final int ERROR_IO = -1004;
    /** 视频文件解析错误 */
    public static final int ERROR_MALFORMED = -1007;
    /** 不支持该文件类型 */
    public static final int ERROR_UNSUPPORTED = -1010;
    /** 操作超时 */
    public static final int ERROR_TIMEOUT = -110;
    /** 未知错误 */
    public static final int ERROR_UNKNOWN = Integer.MIN_VALUE;


    /**
     * 视频输出质量
     */
    public void setQuality(int quality);


    public void setStartListener(StartListener listener);

    public void setProgressListener(OnProgressListener listener);

    public void setErrorListener(ErrorListener listener);

    public void setStopListener(StopListener listener);

    public void setCompletionListener(CompletionListener listener);

    public void setInfoListener(InfoListener listener);

    /**
     * 倍速播放
     */
    public void setSpeed(float speed);

    public void setRotation(int degree);

    /**
     * 加载视频
     */
    public void loadSource(String path, ProgressListener listener) throws Exception;

    /**
     * 设置播放循环与否
     */
    public void setLooping(boolean loop);

    /**
     * 暂停
     */
    public void pause2();

    /**
     * 播放
     */
    public void play();

    /**
     * 重置
     */
    public void reset();

    /**
     * 释放
     */
    public void release2();

    /**
     * 视频宽度
     */
    public int getWidth();
    /**
     * 视频高度
     */
    public int getHeight();

    /**
     * 视频总时长
     */
    public int getDuration();

    /**
     * 视频播放进度
     */
    public int getProgress();

    /**
     * 是否正在播放
     */
    public boolean isPlaying();

    /**
     * 是否已经准备好了
     */
    public boolean isPrepared();

    /**
     * Interfaces nested in an interface are implicitly public and static, so they can be
     * implemented without an editor instance.
     */
    public interface OnProgressListener {
        public void onProgress(VideoEditorCallback editor, int percent);
    }

    public interface StartListener{
        void onStart(VideoEditorCallback editor);
    }

    public interface StopListener{
        void onStop(VideoEditorCallback editor);
    }

    public interface ErrorListener {
        public boolean onError(VideoEditorCallback editor, int errorType, int errorCode);
    }

    public interface CompletionListener {
        public void onCompletion();
    }

    public interface InfoListener {
        /**
         * 辅助信息接口
         */
        public void onInfo(VideoEditorCallback editor, int what, int extra);
    }
}
