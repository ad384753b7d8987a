/*
 * Sets out the player side of the editor: status, progress and error-code constants, playback
 * controls, and setters for nested listener interfaces. Most listener callbacks receive the editor
 * itself as their first argument. CompletionListener, used only by release, takes no arguments.
 */
package com.lordavia.shortvideoeditor.media;

import jp.co.cyberagent.android.gpuimage.bn;

public interface VideoEditorCallback extends bn.a_2 {
    /**
     * Fields in an interface are implicitly public static final, so these are constants even
     * without the modifiers.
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
     * 跳转到指定位置
     */
    public void seekTo(int msec);


    /**
     * Takes a StartListener, whose only method is onCompletion.
     */
    public void setCompletionListener(StartListener listener);

    public void setPositionListener(OnProgressListener listener);

    public void setErrorListener(ErrorListener listener);

    /**
     * Takes a StopListener, whose only method is onPrepared.
     */
    public void setPreparedListener(StopListener listener);

    /**
     * The listener's onCompletion takes no arguments, unlike StartListener's.
     */
    public void release(CompletionListener listener);

    public void setVideoSizeListener(InfoListener listener);

    /**
     * 原声音量
     */
    public void setVolume(float volume);

    public void setEndLimit(int limitMs);

    /**
     * 加载视频
     */
    public void loadSource(String path, ProgressListener listener) throws Exception;

    /**
     * 静音
     */
    public void setMute(boolean mute);

    /**
     * 准备
     */
    public void prepare();

    /**
     * 播放
     */
    public void play();

    /**
     * 暂停
     */
    public void pause();

    /**
     * 停止
     */
    public void stop();

    /**
     * 视频总时长
     */
    public int getDuration();
    /**
     * 视频播放进度
     */
    public int getCurrentPosition();

    /**
     * 视频宽度
     */
    public int getVideoWidth();

    /**
     * 视频高度
     */
    public int getVideoHeight();

    /**
     * 是否正在播放
     */
    public boolean isPlaying();

    /**
     * 是否已经停止
     */
    public boolean isStopped();

    public interface OnProgressListener {
        public void onProgress(VideoEditorCallback editor, int position);
    }

    public interface StartListener{
        void onCompletion(VideoEditorCallback editor);
    }

    public interface StopListener{
        void onPrepared(VideoEditorCallback editor);
    }

    public interface ErrorListener {
        /**
         * Returns a boolean, and errorCode can be one of the ERROR_ constants above.
         */
        public boolean onError(VideoEditorCallback editor, int errorType, int errorCode);
    }

    public interface CompletionListener {
        public void onCompletion();
    }

    public interface InfoListener {
        /**
         * 视频尺寸变化
         */
        public void onVideoSizeChanged(VideoEditorCallback editor, int width, int height);
    }
}
