package com.lordavia.shortvideoeditor.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.MediaController;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.core.service.Logger;
import com.lordavia.shortvideoeditor.audio2.AudioController;
import com.lordavia.shortvideoeditor.audio2.AudioSegment;
import com.lordavia.shortvideoeditor.player.state.PlayerState;
import com.lordavia.shortvideoeditor.player.impl.PlayerImpl;
import com.lordavia.shortvideoeditor.filter.PassthroughFilter;
import com.lordavia.shortvideoeditor.media.VideoEditorApi;
import com.lordavia.shortvideoeditor.media.VideoEditorCallback;
import com.lordavia.shortvideoeditor.media.VideoEditorPlayer;
import com.lordavia.shortvideoeditor.media.ProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.ag;
import jp.co.cyberagent.android.gpuimage.ah;
import jp.co.cyberagent.android.gpuimage.bn;
import jp.co.cyberagent.android.gpuimage.b.a_2;

/**
 * GLSurfaceView that draws the player's output through a filter group and exposes it as a
 * MediaPlayerControl. Two state fields are kept: currentState is what the player has reached, and
 * targetState is what the caller last asked for. A start() or seek issued before preparation is
 * therefore remembered and applied later.
 */
public class VideoEditorView extends GLSurfaceView implements MediaController.MediaPlayerControl
{
	private static final String TAG = "VideoEditorView";
	private int surfaceWidth;
	private int surfaceHeight;
	// 相关引用
	private Context                             context;
	private VideoEditorPlayer mediaPlayer       = null;
	private int                                 audioSessionId;
	// settable by the client
	private String                              dataSourcePath;
	// all possible internal states
	private static final int STATE_ERROR       = -1;
	private static final int STATE_IDLE        = 0;
	private static final int STATE_PREPARING   = 1;
	private static final int STATE_PREPARED    = 2;
	private static final int STATE_PLAYING     = 3;
	private static final int STATE_PAUSED      = 4;
	private static final int STATE_COMPLETED   = 5;
	private int                                 currentState   = STATE_IDLE;
	private int                                 targetState    = STATE_IDLE;
	// filter type
	private a_2.a_3                             currentFilterType = a_2.a_3.NORMAL;
	private boolean released = false;
	// VE
	private List<AudioSegment>                 tracks         = new ArrayList<AudioSegment>();
	private Map<AudioSegment, AudioController> trackPlayers   = new HashMap<AudioSegment, AudioController>();
	private int                                 duration       = -1;
	private boolean                             muted          = false;
	// 時間設定
	private int pendingSeekPosition;

	private static final int TIMEOUT_MS = 1000;

	public VideoEditorView(Context context)
	{
		this(context, null);
	}

	public VideoEditorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mediaPlayer = new VideoEditorPlayer();
		mediaPlayer.setPreparedListener(preparedListener);
		mediaPlayer.setVideoSizeListener(videoSizeListener);
		mediaPlayer.setCompletionListener(completionListener);
		mediaPlayer.setErrorListener(errorListener);
		mediaPlayer.setPositionListener(playPositionListener);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		currentState = STATE_IDLE;
		targetState = STATE_IDLE;


		// The GLES 2 context version must be set before setRenderer, and setRenderer may be called
		// only once per view. Later filter changes go through renderer, never through setRenderer.
		setEGLContextClientVersion(2);
		ah filterGroup = new ah();
		filterGroup.a(new PassthroughFilter());
		filterGroup.a(new ag());
		renderer = new bn(filterGroup);
		setRenderer(renderer);
	}

	public a_2.a_3 getCurrentFilterType()
	{
		return currentFilterType;
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		surfaceWidth = width;
		surfaceHeight = height;
		Logger.log(TAG, "surfaceChanged mSurfaceWidth:" + surfaceWidth + " mSurfaceHeight:" + surfaceHeight);
		// Playback starts here only if start() was already requested, the surface matches the
		// video size and isStopped() is false. The pending seek is applied first, so playback
		// begins at that position.
		boolean isValidState = (targetState == STATE_PLAYING);
		boolean hasValidSize = (videoWidth == width && videoHeight == height);
		if (mediaPlayer != null && isValidState && hasValidSize && !mediaPlayer.isStopped())
		{
			if (pendingSeekPosition != 0)
			{
				seekTo(pendingSeekPosition);
			}
			Logger.log(TAG, "surfaceChanged  start() MediaPlayer.isStop():" + mediaPlayer.isStopped());
			start();
		}
		super.surfaceChanged(holder, format, width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Logger.log(TAG, "surfaceCreated holder:" + holder);
		// openVideo
		openVideo();
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		super.surfaceDestroyed(holder);
		// Passing true clears targetState, so a new surface does not resume playback by itself.
		release(true, null);
	}

	public void setDataSource(final String path,ProgressListener listener) throws Exception
	{
		mediaPlayer.loadSource(path,listener);
		// The list is replaced and the original soundtrack segment is added first.
		// getOriginalTrack relies on it being at index 0.
		tracks = new ArrayList<AudioSegment>();
		dataSourcePath = path;
		// Build a segment for the original soundtrack of the video
		AudioSegment segment = new AudioSegment(AudioSegment.SegmentType.TYPE_VIDEO_ADUIO, dataSourcePath);
		segment.setTitle(MyApp.getAppContext().getResources().getString(R.string.video_audio_volume));
		tracks.add(segment);
	}

	public void openVideo()
	{
		// A seek queued for a previous source must not carry over to the new one.
		pendingSeekPosition = 0;
		Logger.log(TAG, "openVideo");
		if (dataSourcePath == null || renderer == null)
		{
			return;
		}
		// The open sequence runs only when release reports completion, or at once if there is no
		// player.
		release(false, new VideoEditorCallback.CompletionListener()
		{
			@Override
			public void onCompletion()
			{
				Logger.log(TAG, "openVideo OnReleaseListener onReleased");
				AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				try
				{
					// Only the renderer goes back to NORMAL. currentFilterType is kept, and the
					// size listener reapplies it once a non-zero size is known.
					if (currentFilterType != a_2.a_3.NORMAL)
					{
						// Put the renderer back on the normal filter
						ah filterGroup = new ah();
						ag gpuFilter = a_2.a(a_2.a_3.NORMAL);
						filterGroup.a(new PassthroughFilter());
						filterGroup.a(gpuFilter);
						renderer.a(filterGroup);
					}

					Logger.log(TAG, " mRenderer.setUpSurfaceTexture(mMediaPlayer) before");
					renderer.a(mediaPlayer);
					Logger.log(TAG, "mRenderer.setUpSurfaceTexture(mMediaPlayer) after");
					Logger.log("setUpSurfaceTexture");
					// PREPARING makes isStateValid() false, so seeks are queued until the prepared
					// listener moves the state to PREPARED.
					currentState = STATE_PREPARING;


				}

				catch (IllegalArgumentException ex)
				{
					Log.w(TAG, "Unable to open content: " + dataSourcePath, ex);
					// Both states go to ERROR, and the failure is reported as (1, 0) through
					// errorListener, which forwards it to errorCallback.
					currentState = STATE_ERROR;
					targetState = STATE_ERROR;
					errorListener.onError(mediaPlayer, 1, 0);
					return;
				}

				requestLayout();
				invalidate();
			}
		});
	}

	public void stop()
	{
		Logger.log(TAG, "stop");
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
		}
	}

	/**
	 * Returns the player object that this view is using.
	 */
	public VideoEditorApi getVideoEditor()
	{
		return mediaPlayer;
	}

	public VideoEditorCallback getVideoPlayer()
	{
		return mediaPlayer;
	}

	/**
	 * cleartargetstate is true only from surfaceDestroyed. openVideo and releasePlayer keep
	 * targetState, so a requested start survives a reopen. Audio focus is abandoned when the
	 * player signals completion.
	 */
	private void release(boolean cleartargetstate, final VideoEditorCallback.CompletionListener listener)
	{
		Logger.log(TAG, "release");
		if (mediaPlayer != null)
		{
			mediaPlayer.release(new VideoEditorCallback.CompletionListener()
			{
				@Override
				public void onCompletion()
				{
					currentState = STATE_IDLE;
					if (cleartargetstate)
					{
						targetState = STATE_IDLE;
					}
					AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
					am.abandonAudioFocus(null);
					if (listener != null)
					{
						listener.onCompletion();
					}
				}
			});
		}
		else if (listener != null)
		{
			listener.onCompletion();
		}
	}

	VideoEditorCallback.InfoListener videoSizeListener = new VideoEditorCallback.InfoListener()
	{
		@Override
		public void onVideoSizeChanged(VideoEditorCallback player, int width, int height)
		{
			Logger.log("OnVideoSizeChangedListener");
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			if (videoWidth != 0 && videoHeight != 0)
			{
				Logger.log(TAG, "OnVideoSizeChangedListener mVideoWidth:" + videoWidth + "  mVideoHeight:" + videoHeight);
				renderer.a(videoWidth, videoHeight);
				// Setting 0x0 first makes the following call always differ from the current fixed
				// size.
				getHolder().setFixedSize(0, 0);
				getHolder().setFixedSize(videoWidth, videoHeight);
				requestLayout();
				if (currentFilterType != a_2.a_3.NORMAL)
				{
					setFilter(currentFilterType);
				}
			}
		}
	};

	private VideoEditorCallback.StopListener preparedCallback;
	VideoEditorCallback.StopListener     preparedListener = new VideoEditorCallback.StopListener()
	{
		// Order matters here. The original soundtrack volume is set first, then the pending seek
		// and size are applied, then the duration is copied to the segments. The client callback
		// runs last, so it sees the final state.
		public void onPrepared(VideoEditorCallback player)
		{
			Logger.log(TAG, "onPrepared");
			currentState = STATE_PREPARED;
			for (AudioSegment track:tracks)
			{
				if (track.getType() == AudioSegment.SegmentType.TYPE_VIDEO_ADUIO)
				{
					// An original soundtrack with a playback path is played by its own track player, so the
					// video's own sound is set to 0 here, the same way muteTrack does it.
					if (track.isMuted() || track.getPlaybackPath() != null)
					{
						mediaPlayer.setVolume(0);
					}else {
						mediaPlayer.setVolume(track.getVolume());
					}
				}
			}
			videoWidth = player.getVideoWidth();
			videoHeight = player.getVideoHeight();
			int seekToPosition = pendingSeekPosition; // mSeekWhenPrepared may be changed after seekTo() call
			if (seekToPosition != 0)
			{
				seekTo(seekToPosition);
			}
			if (videoWidth != 0 && videoHeight != 0)
			{
				Logger.log(TAG, "video size: " + videoWidth + '/' + videoHeight);
				renderer.a(videoWidth, videoHeight);
				// Resize twice so that the new size is always applied to the surface
				getHolder().setFixedSize(videoWidth, videoHeight - 2);
				getHolder().setFixedSize(videoWidth, videoHeight);
				if (surfaceWidth == videoWidth && surfaceHeight == videoHeight)
				{
					if (targetState == STATE_PLAYING && !mediaPlayer.isStopped())
					{
						Logger.log(TAG, "prepare 1 start() MediaPlayer.isStop():" + mediaPlayer.isStopped());
						start();
					}
					else if (!isPlaying() && seekToPosition == 0)
					{
						getCurrentPosition();
					}
				}
			}
			else
			{
				Logger.log(TAG, "OnVideoSizeChangedListener 2 mVideoWidth:" + videoWidth + "  mVideoHeight:" + videoHeight);
				renderer.a(videoWidth, videoHeight);
				getHolder().setFixedSize(0, 0);
				getHolder().setFixedSize(videoWidth, videoHeight);
				if (targetState == STATE_PLAYING && !mediaPlayer.isStopped())
				{
					Logger.log(TAG, "prepare 2 start() MediaPlayer.isStop():" + mediaPlayer.isStopped());
					start();
				}
			}

			// duration stays -1 until the first prepare. getDuration returns it while the state is
			// invalid.
			duration = player.getDuration();
			for (AudioSegment track:tracks)
			{
				if (track.getType() == AudioSegment.SegmentType.TYPE_VIDEO_ADUIO)
				{
					track.setDuration(duration);
					track.setEndTime(duration);
				}
			}

			if (preparedCallback != null)
				preparedCallback.onPrepared(mediaPlayer);

			requestLayout();
			invalidate();
		}
	};
	private VideoEditorCallback.StartListener completionCallback;
	private VideoEditorCallback.StartListener completionListener = new VideoEditorCallback.StartListener()
	{
		@Override
		public void onCompletion(VideoEditorCallback player)
		{
			// stop "sub" tracks
			for (Iterator iterator = trackPlayers.values().iterator(); iterator.hasNext(); ((AudioController) iterator.next()).stop())
			{
			}
			currentState = STATE_COMPLETED;
			targetState = STATE_COMPLETED;
			if (completionCallback != null)
				completionCallback.onCompletion(mediaPlayer);
		}
	};

	private MediaPlayer.OnInfoListener infoCallback;
	private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener()
	{
		public boolean onInfo(MediaPlayer mp, int what, int extra)
		{
			if (infoCallback != null)
				infoCallback.onInfo(mp, what, extra);

			// Always reports the info as handled, whether or not a callback is set.
			return true;
		}
	};

	private VideoEditorCallback.ErrorListener errorCallback;
	private VideoEditorCallback.ErrorListener errorListener = new VideoEditorCallback.ErrorListener()
	{
		public boolean onError(VideoEditorCallback mp, int frameworkErr, int implErr)
		{
			Log.d(TAG, "Error: " + frameworkErr + "," + implErr);
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			// Always returns true, whatever errorCallback returns.
			if (errorCallback != null)
				if (errorCallback.onError(mediaPlayer, frameworkErr, implErr))
					return true;

			return true;
		}
	};

	//获得当前播放的位置
	private VideoEditorCallback.OnProgressListener playPositionCallback;
	private VideoEditorCallback.OnProgressListener playPositionListener = new VideoEditorCallback.OnProgressListener()
	{
		public void onProgress(VideoEditorCallback mp, int position)
		{
			Logger.log("currentPosition:" + position);
			if (playPositionCallback != null)
				playPositionCallback.onProgress(mp, position);
		}
	};

	/**
	 * Register a callback to be invoked when the media file
	 * is loaded and ready to go.
	 * @param l The callback that will be run
	 */
	public void setOnPreparedListener(VideoEditorCallback.StopListener l)
	{
		preparedCallback = l;
	}

	/**
	 * Register a callback to be invoked when the end of a media file
	 * has been reached during playback.
	 * @param l The callback that will be run
	 */
	public void setOnCompletionListener(VideoEditorCallback.StartListener l)
	{
		completionCallback = l;
	}

	/**
	 * Register a callback to be invoked when an error occurs
	 * during playback or setup.
	 * @param l The callback that will be run
	 */
	public void setOnErrorListener(VideoEditorCallback.ErrorListener l)
	{
		errorCallback = l;
	}

	private int videoWidth  = 0;
	private int videoHeight = 0;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		// Until a video size is known, the view falls back to getDefaultSize.
		if (videoWidth > 0 && videoHeight > 0)
		{

			int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

			width = widthSpecSize;
			height = heightSpecSize;

			// Example: specs 1080x1080 EXACTLY, video 1920x1080. Since 1920*1080 > 1080*1080,
			// height = 1080*1080/1920 = 607 after integer truncation, and the width stays 1080.
			if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY)
			{
				// for compatibility, we adjust size based on aspect ratio
				if (videoWidth * height < width * videoHeight)
				{
					width = height * videoWidth / videoHeight;
				}
				else if (videoWidth * height > width * videoHeight)
				{
					height = width * videoHeight / videoWidth;
				}
			}
			else if (widthSpecMode == MeasureSpec.EXACTLY)
			{
				// only the width is fixed, derive the height from the aspect ratio
				int scaledHeight = width * videoHeight / videoWidth;
				if (heightSpecMode != MeasureSpec.AT_MOST || scaledHeight <= height)
				{
					height = scaledHeight;
				}
			}
			else if (heightSpecMode == MeasureSpec.EXACTLY)
			{
				// only the height is fixed, derive the width from the aspect ratio
				int scaledWidth = height * videoWidth / videoHeight;
				if (widthSpecMode != MeasureSpec.AT_MOST || scaledWidth <= width)
				{
					width = scaledWidth;
				}
			}
			else
			{
				// neither is fixed, use the video size within the given limits
				int scaledWidth = videoWidth;
				if (heightSpecMode == MeasureSpec.AT_MOST && videoHeight > height)
				{
					scaledWidth = height * videoWidth / videoHeight;
				}
				else
				{
					height = videoHeight;
				}
				if (widthSpecMode == MeasureSpec.AT_MOST && scaledWidth > width)
				{
					height = width * videoHeight / videoWidth;
				}
				else
				{
					width = scaledWidth;
				}
			}

		}
		Logger.log("onMeasure width:" + width + "   height:" + height);
		setMeasuredDimension(width, height);
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l)
	{
		infoCallback = l;
	}

	@Override
	public void start()
	{
		Logger.log(TAG, "start() 方法中");
		if (isStateValid())
		{
			for (AudioSegment song:tracks)
			{
				// When not resuming from pause, each track whose window [position, position +
				// endTime - startTime) covers the current position is started.
				if (targetState != STATE_PAUSED)
				{
					Logger.log("MinionsPlayer restart");
					if (song.getPosition() <= getCurrentPosition() && song.getPosition() + (song.getEndTime() - song.getStartTime()) > getCurrentPosition())
					{
						playTrack(song, getCurrentPosition() - song.getPosition());
					}
				}
				else
				{
					// resume a track that was paused
					Logger.log("MinionsPlayer start");
					AudioController track = trackPlayers.get(song);
					if (track != null)
					{
						track.start();
					}
				}
			}
			mediaPlayer.play();
			currentState = STATE_PLAYING;
		}
		// Set even when the state is invalid, so surfaceChanged can start playback later.
		targetState = STATE_PLAYING;
	}

	@Override
	public void pause()
	{
		// Acts only while playing. Otherwise only the target is recorded.
		if (isStateValid() && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			for (AudioController player:trackPlayers.values())
			{
				player.pause();
			}
			currentState = STATE_PAUSED;
		}
		targetState = STATE_PAUSED;
	}

	/**
	 * Stop playback and release resources from this view.
	 */
	public void releasePlayer()
	{
		release(false, null);
	}

	@Override
	public int getDuration()
	{
		if (isStateValid())
		{
			return mediaPlayer.getDuration();
		}
		return duration;
	}

	@Override
	public int getCurrentPosition()
	{
		if (isStateValid())
		{
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public void seekTo(int msec)
	{
		// An applied seek clears any queued one. An invalid state queues msec instead.
		if (isStateValid())
		{
			mediaPlayer.seekTo(msec);
			pendingSeekPosition = 0;
		}
		else
		{
			pendingSeekPosition = msec;
		}
	}

	@Override
	public boolean isPlaying()
	{
		return isStateValid() && mediaPlayer.isPlaying();
	}

	private int bufferPercentage;

	@Override
	public int getBufferPercentage()
	{
		if (mediaPlayer != null)
		{
			return bufferPercentage;
		}
		return 0;
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
	public int getAudioSessionId()
	{
		// 0 means not fetched yet. The ID comes from a throwaway MediaPlayer that is released at
		// once, and the value is cached.
		if (audioSessionId == 0)
		{
			MediaPlayer probe = new MediaPlayer();
			audioSessionId = probe.getAudioSessionId();
			probe.release();
		}
		return audioSessionId;
	}

	bn renderer;

	public void setFilter(a_2.a_3 type)
	{
		// A null type keeps the current filter but still rebuilds the group. The type is handed to
		// the player, which export draws with, exactly as given.
		if(type!=null)
		currentFilterType = type;
		ag gpuFilter = a_2.a(currentFilterType);
		ah filterGroup = new ah();
		filterGroup.a(new PassthroughFilter());
		filterGroup.a(gpuFilter);
		renderer.a(filterGroup);
		mediaPlayer.setFilterType(type);
	}

	/**
	 * Releases the players of all added tracks.
	 */
	public void releaseTracks()
	{
		released = true;
		for (AudioController player:trackPlayers.values())
		{
			player.release();
		}
		trackPlayers.clear();
	}

	/**
	 * Set the play position callback
	 * @param playPositionCallback
	 */
	public void setPlayPositionListener(VideoEditorCallback.OnProgressListener playPositionCallback)
	{
		this.playPositionCallback = playPositionCallback;
	}

	/**
	 * Add a track.
	 * @param segment Segment built over the track to be added.
	 */
	public void addTrack(AudioSegment segment)
	{
		tracks.add(segment);
		trackPlayers.put(segment, createTrackPlayer(segment));

	}

	/**
	 * First volume of a new track: from now on it is prepared and follows its volume.
	 */
	public void prepareTrack(AudioSegment track)
	{
		track.setPrepared(true);
		updateTrack(track);
	}

	/**
	 * Plays the track at its current volume.
	 */
	public void updateTrack(AudioSegment track)
	{
		unmuteTrack(track);
	}

	/**
	 * Remove a track.
	 * @param song the track to be removed.
	 */
	public void removeTrack(AudioSegment song)
	{
		tracks.remove(song);
		AudioController player = trackPlayers.remove(song);
		if (player != null)
		{
			player.stop();
			player.release();
		}
	}

	/**
	 * Remove all added tracks from VideoEditorView.
	 */
	public void removeAllTracks()
	{
		// Only segments that own a player are removed. The original soundtrack stays at index 0
		// unless replaceTrackSource gave it a player.
		tracks.removeAll(trackPlayers.keySet());
		for (AudioController player:trackPlayers.values())
		{
			player.release();
		}
		trackPlayers.clear();
	}

	/**
	 * Mute a track.
	 * @param track the track to be muted.
	 */
	public void muteTrack(final AudioSegment track)
	{
		// An original soundtrack without a playback path has no track player and is muted through the main
		// player. Any other track must have an entry in trackPlayers.
		if (track.getType() == AudioSegment.SegmentType.TYPE_VIDEO_ADUIO && TextUtils.isEmpty(track.getPlaybackPath()))
		{
			mediaPlayer.setVolume(0);
			return;
		}

		final AudioController player = trackPlayers.get(track);
		player.setVolumes(0, 0);
	}

	/**
	 * Unmute a track.
	 * @param track the track to be unmuted.
	 */
	public void unmuteTrack(final AudioSegment track)
	{
		if (track.getType() == AudioSegment.SegmentType.TYPE_VIDEO_ADUIO && TextUtils.isEmpty(track.getPlaybackPath()))
		{
			mediaPlayer.setVolume(track.getVolume());
			return;
		}
		final AudioController player = trackPlayers.get(track);
		player.setVolumes(track.getVolume(), track.getVolume());
	}

	/**
	 * Toggles mute/unmute one track mute state.
	 * @param track
	 */
	public void toggleTrackMute(AudioSegment track)
	{
		// A muted track with volume 0 stays muted. An unmuted track whose volume is 0 becomes
		// muted. Otherwise the current volume is reapplied.
		if (track.isMuted())
		{
			if (track.getVolume() != 0)
			{
				track.setMuted(false);
				unmuteTrack(track);
			}
		}
		else
		{
			if (track.getVolume() == 0)
			{
				track.setMuted(true);
				muteTrack(track);
			}
			else
			{
				if (track.getType() == AudioSegment.SegmentType.TYPE_VIDEO_ADUIO && TextUtils.isEmpty(track.getPlaybackPath()))
					mediaPlayer.setVolume(track.getVolume());
				else
					trackPlayers.get(track).setVolumes(track.getVolume(), track.getVolume());
			}
		}
	}

	/**
	 * Acts on the first segment with this id. For the original soundtrack, the video's own sound
	 * is silenced, because the new player plays the playback path instead.
	 */
	public void replaceTrackSource(int id, String src)
	{
		for (AudioSegment seg:tracks)
		{
			if (seg.getId() == id)
			{
				AudioController player = trackPlayers.remove(seg);
				if (player != null)
					player.release();
				if (seg.getType() == AudioSegment.SegmentType.TYPE_VIDEO_ADUIO && mediaPlayer != null)
					mediaPlayer.setVolume(0);
				seg.setPlaybackPath(src);
				trackPlayers.put(seg, createTrackPlayer(seg));
				break;
			}
		}
	}

	/**
	 * Retrieve list of tracks.
	 */
	public List<AudioSegment> getAllTracks()
	{
		return tracks;
	}

	/**
	 * Retrieve the original soundtrack contained in the original video source.
	 */
	public AudioSegment getOriginalTrack()
	{
		// Requires setDataSource to have run. On an empty list, get(0) throws
		// IndexOutOfBoundsException.
		return tracks.get(0);
	}

	/**
	 * Mute or unmute the audio of the tracks started by the VideoEditorView.
	 * This will not edit the tracks' own volume or mute state, use
	 * muteTrack/unmuteTrack methods for that.
	 * @param mute
	 */
	public void setMute(boolean mute)
	{
		muted = mute;
	}

	/**
	 * The current VideoEditorView state is valid to perfom commands if:
	 * - {@link VideoEditorView#mediaPlayer} has been built
	 * - VideoEditorView is neither on ERROR, IDLE nor PREPARING state
	 */
	private boolean isStateValid()
	{
		return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE && currentState != STATE_PREPARING;
	}

	private void startTracksAt(int pMillis)
	{
		for (AudioSegment song:tracks)
			if (pMillis >= song.getPosition())
				playTrack(song, 0);
	}

	private void playTrack(AudioSegment track, int startAt)
	{
		// The view-wide mute overrides each track's own volume and mute state.
		if (track.getType() == AudioSegment.SegmentType.TYPE_VIDEO_ADUIO && TextUtils.isEmpty(track.getPlaybackPath()))
		{
			if (muted)
				mediaPlayer.setVolume(0);
			else
			{
				if (track.isMuted())
					mediaPlayer.setVolume(0);
				else
					mediaPlayer.setVolume(track.getVolume());
			}
			return;
		}

		AudioController player = trackPlayers.get(track);
		// Tracks without a player, or whose player reports isPlaying(), are skipped.
		if (player == null || player.isPlaying())
			return;

		player.start();
		player.seekTo(startAt + track.getStartTime());
		Logger.log("ILordaViaMediaPlayer player.start()");

		if (muted)
			player.setVolumes(0, 0);
		else
		{
			if (track.isMuted())
				player.setVolumes(0, 0);
			else
				player.setVolumes(track.getVolume(), track.getVolume());
		}


	}

	private AudioController createTrackPlayer(final AudioSegment track)
	{
		// Create track player
		AudioController player = new PlayerImpl();

		boolean isPcm = (track.getType() == AudioSegment.SegmentType.TYPE_PCM_AUDIO);
		// PCM segments always play their playback path. Other segments play it when it is
		// non-empty, and otherwise their path.
		if (track.getType() == AudioSegment.SegmentType.TYPE_PCM_AUDIO ? isPcm : !TextUtils.isEmpty(track.getPlaybackPath()))
			player.setDataSource(track.getPlaybackPath());
		else
			player.setDataSource(track.getPath());
		player.setVolumes(track.getVolume(), track.getVolume());
		player.setProgressListener(new AudioController.ProgressListener()
		{
			@Override
			public void onProgress(int progress)
			{
			}
		});

		// Set a listener which will get notified on each state change
		player.setStateListener(new AudioController.SegmentListener()
		{
			@Override
			public void onStateChanged(PlayerState state)
			{
				// Once prepared, the track's duration becomes the source's length and its end time is
				// clamped to duration. Example: length 9000 with duration 8000 gives duration 9000
				// and end 8000.
				if (state.getState() == PlayerState.PREPARED)
				{
					for (AudioSegment segment:tracks)
					{
						if (segment == track)
						{
							int endTime;
							segment.setDuration(endTime = state.getSource().getDuration());
							if (endTime > duration)
								endTime = duration;
							segment.setEndTime(endTime);
						}
					}
				}
			}
		});

		return player;
	}

	private void stopTrack(AudioSegment track)
	{
		trackPlayers.get(track).stop();
	}

	public void onTrackChanged(AudioSegment segment)
	{
	}

}
