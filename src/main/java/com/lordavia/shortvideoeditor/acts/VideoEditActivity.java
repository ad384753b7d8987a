/*
 * Runs a short-video editing screen. The source video named by the intent extra loads into a
 * VideoEditorView on a background thread. The user then opens either the effects menu or one panel
 * at a time, each a fragment placed in one of two bottom containers. currentPanel records the open
 * fragment, and the back key, play, save and close buttons all branch on it; opening a panel sets
 * it, and showMainMenu or hideOutPanel clears it. Speed, sound mixing, video insertion and export
 * run on an executor behind a non-cancelable progress dialog, then post back through mainHandler
 * to reopen the player and restore the menus.
 */
package com.lordavia.shortvideoeditor.acts;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.widget.AlertMessageDialog;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.task.EventRegistry;
import com.lordavia.core.service.util.MediaPublisher;
import com.lordavia.shortvideoeditor.audio.AudioConverter;
import com.lordavia.shortvideoeditor.audio2.AudioSegment;
import com.lordavia.shortvideoeditor.audio.AudioProcessException;
import com.lordavia.shortvideoeditor.fragments.AudioEditFragment;
import com.lordavia.shortvideoeditor.fragments.CompoundSelectFragment;
import com.lordavia.shortvideoeditor.fragments.FilterFragment;
import com.lordavia.shortvideoeditor.fragments.PasterPanel;
import com.lordavia.shortvideoeditor.fragments.SpeedPanel;
import com.lordavia.shortvideoeditor.fragments.TimelineController;
import com.lordavia.shortvideoeditor.fragments.VideoCutFragment;
import com.lordavia.shortvideoeditor.fragments.VideoTrimFragment;
import com.lordavia.shortvideoeditor.media.VideoEditorApi;
import com.lordavia.shortvideoeditor.media.VideoEditorCallback;
import com.lordavia.shortvideoeditor.widget.ExportDialog;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra key holding the source video path read by loadVideo; saveVideo passes the
     * exported path to the detail screen under the same literal key.
     */
    public static final String videoPathExtra="EXTRA_VIDEO_PATH";
    private ImageView playButton;
    private VideoEditorView videoView;
    private LoadingDialog progressDialog;
    /**
     * Set true in loadVideo before the background load starts; the success callback dismisses the
     * dialog only while this is true.
     */
    private boolean progressShowing=false;
    private VideoEditorApi videoEditor;
    private CompoundSelectFragment jointPanel;
    private  AudioEditFragment soundPanel;
    private  SpeedPanel speedPanel;
    /**
     * The panel fragment now shown, or null while the main edit menu is visible. Filter, speed,
     * sound and joint panels use the inner bottom layout and in_container. Clip, repeat and paster
     * panels use the outer layout and out_container. Identity comparisons against the panel fields
     * rely on each panel being created once in initPanels.
     */
    private Fragment currentPanel;
    private View outBottomLayout;
    private View inBottomLayout;
    private View editMenu;
    private  View effectsLayout;
    private  View saveButton;
    private  View inSaveButton;
    private View reverseButton;
    private ImageView pasterImage;
    private boolean playerReady=false;

    private static final int STATE_IDLE=1;
    private static final int STATE_PLAYING=2;
    private static final int STATE_PAUSED=3;
    private PasterPanel pasterPanel;
    private VideoTrimFragment clipPanel;
    private VideoCutFragment repeatPanel;
    private FilterFragment filterPanel;
    /**
     * Bound to the main looper so the background loads, saves and exports can post their view and
     * dialog work back to the UI thread.
     */
    private Handler mainHandler =new Handler(Looper.getMainLooper());
    private String pendingPath;
    private List<View> viewList = new ArrayList<View>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        initBase();
        // bindViews must run before initPanels because each panel is handed the videoView
        // reference found there.
        bindViews();
        initPanels();


        // Comes last because it needs videoView and sets videoEditor, which the click handlers
        // use.
        loadVideo();
    }
    @Override
    protected  void  onDestroy(){
        super.onDestroy();
        videoView.releaseTracks();
        // The temporary video and frame-thumbnail directories are deleted with the screen, so
        // nothing in them outlives an editing session.
        MediaPublisher.deleteDir(StorageDirs.getVideoTempDir(MyApp.getAppContext()));
        MediaPublisher.deleteDir(StorageDirs.getVideoFrameThumbDir( MyApp.getAppContext() ));
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always consumes the key. Clip, repeat and paster panels, in the outer layout, are
        // dismissed as their close button does. Filter, sound, speed and joint panels are
        // cancelled, which reverts joint and speed changes. With no panel open, an open effects
        // menu is closed first, and only then is exit confirmed.
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            if (currentPanel==clipPanel||currentPanel==repeatPanel||currentPanel==pasterPanel){
                dismissPanel();
            }else if(currentPanel==filterPanel||currentPanel==soundPanel||currentPanel==speedPanel||
                    currentPanel==jointPanel){
                 cancelPanel();
            }else {
                if (effectsLayout.getVisibility()== View.VISIBLE){
                    resetEffects();
                    return  true;
                }
                confirmExit();
            }
            return  true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Each panel is built once and given the shared editor view. The same instances are reused
     * every time a panel opens, which is what lets the currentPanel identity checks in onKeyDown,
     * onClick and cancelPanel work.
     */
    private  void  initPanels(){
        filterPanel=new FilterFragment();
        filterPanel.setEditorView(videoView);

        clipPanel= new VideoTrimFragment();
        clipPanel.setEditorView(videoView);

        repeatPanel=new VideoCutFragment();
        repeatPanel.setEditorView(videoView);

        speedPanel = new SpeedPanel();
        speedPanel.setEditorView(videoView);

        soundPanel=new AudioEditFragment();
        soundPanel.setEditorView(videoView);

        jointPanel=new CompoundSelectFragment();
        jointPanel.setEditorView(videoView);
        pasterPanel=new PasterPanel();
        pasterPanel.setEditorView(videoView);
    }

    @Override
    public void onClick(View view) {
        // Dispatches every registered button by view id; ids not listed here fall through and do
        // nothing.
        if (view.getId()==R.id.save) {
            saveVideo();
        }else if (view.getId() == R.id.cancel) {
            confirmExit();
        }else if (view.getId() == R.id.ivPlay) {
            // A panel implementing TimelineController is asked to play, so it controls playback.
            // Otherwise the whole preview starts. The tap-on-video handler follows the same rule.
            playButton.setVisibility(View.GONE);
            if (currentPanel instanceof TimelineController){
                ((TimelineController)currentPanel).play();
            }else {
                videoView.start();
            }
        }else if (view.getId() == R.id.clip) {
            // Each panel button hides the top save button except filter, which leaves it visible
            // while its panel is open.
            saveButton.setVisibility(View.GONE);
            showClipPanel();
        }else if (view.getId() == R.id.effects) {
            saveButton.setVisibility(View.GONE);
            showEffectsMenu();
        }else if (view.getId() == R.id.sound) {
            saveButton.setVisibility(View.GONE);
            showSoundPanel();
        }else if (view.getId() == R.id.filter) {
            saveButton.setVisibility(View.VISIBLE);
            showFilterPanel();
        } else if (view.getId() == R.id.joint) {
            saveButton.setVisibility(View.GONE);
            showJointPanel();
        }else if (view.getId()==R.id.paster){
            saveButton.setVisibility(View.GONE);
            showPasterPanel();
        }else if (view.getId() == R.id.in_close||view.getId() == R.id.in_back) {
               // Close and back in the inner layout both cancel, so joint and speed edits are
               // reverted and the main menu returns.
               cancelPanel();
        }else if (view.getId() == R.id.in_save) {

            // in_save is routed by the open panel; showFilterPanel hides in_save, so the filter
            // panel has no branch here.
            if (currentPanel == soundPanel) {
                saveSound();
            } else if (currentPanel == jointPanel) {
                saveJoint();
            } else if (currentPanel == speedPanel) {
                saveSpeed();
            }
        }else if (view.getId() == R.id.out_close) {
            dismissPanel();
        }else if (view.getId() == R.id.out_save) {
            if (currentPanel == clipPanel) {
                saveClip();
            } else if (currentPanel == repeatPanel) {
                // The repeat range is the panel seek bar's start and end, cast to int so any
                // fraction is dropped. The player then reopens and the outer layout closes.
                videoEditor.applyRepeat( (int)repeatPanel.seekBar.getStartTime(),(int)repeatPanel.seekBar.getEndTime());
                resetPlayer();
                hideOutPanel();
            } else if (currentPanel==pasterPanel){
                // The paster panel's save closes the outer layout but keeps the chosen sticker
                // shown.
                onJointDone();
            }
        }else if (view.getId() == R.id.effects_close) {
            resetEffects();

        }else if (view.getId() == R.id.effects_save) {
            // Saving effects clears the reverse selection, applies the reverse and reopens the preview
            // before the effects menu closes.
            reverseButton.setSelected(false);
            videoEditor.applyReverse();
            resetPlayer();
            hideEffectsMenu();

        } else if (view.getId() == R.id.reverse) {
            // Toggles the selection first, because applyReverse reads the new selected state to
            // set the editor's reverse flag.
            if (reverseButton.isSelected()){
                reverseButton.setSelected(false);
            }else {
                reverseButton.setSelected(true);
            }
            applyReverse();
        }else if (view.getId() == R.id.flashback) {
            // Reverse and its selection are cleared before the repeat panel opens.
            videoEditor.setReverse(false);
            reverseButton.setSelected(false);
            resetPlayer();
            showRepeatPanel();
        }else if (view.getId() == R.id.speedUp) {
            // Same reset as for repeat, before the speed panel opens.
            videoEditor.setReverse(false);
            reverseButton.setSelected(false);
            resetPlayer();
            showSpeedPanel();
        }
    }
    /**
     * Closing effects without saving also clears the reverse and reopens the preview.
     */
    private void resetEffects(){
        hideEffectsMenu();
        reverseButton.setSelected(false);
        videoEditor.setReverse(false);
        resetPlayer();

    }
    /**
     * Used by the back key and out_close for the outer-layout panels; nothing they changed is
     * reverted here.
     */
    private  void  dismissPanel(){
        hideOutPanel();
    }
    /**
     * Only joint and speed edits are reverted here. Joint changes are discarded. Speed returns to
     * 1.0 and the player reopens. The sound panel is reset inside showMainMenu. Filter changes are
     * not touched.
     */
    private  void cancelPanel(){
        if (currentPanel == jointPanel) {
            discardJoint();
        } else if (currentPanel == speedPanel) {
            videoEditor.setSpeed(1.0f);
            resetPlayer();
        }
        showMainMenu();
    }

    private void bindViews(){
        editMenu= findViewById(R.id.ll_edit_menu);
        inBottomLayout= findViewById(R.id.ll_in_bottom);
        outBottomLayout= findViewById(R.id.ll_out_bottom);
        effectsLayout= findViewById(R.id.ll_effects);
        inSaveButton= findViewById(R.id.in_save);
        pasterImage=findViewById(R.id.iv_paster);

        saveButton= findViewById(R.id.save);
        findViewById(R.id.cancel).setOnClickListener(this);

        saveButton.setOnClickListener(this);

        findViewById(R.id.in_close).setOnClickListener(this);
        findViewById(R.id.in_back).setOnClickListener(this);

        inSaveButton.setOnClickListener(this);

        findViewById(R.id.out_close).setOnClickListener(this);
        findViewById(R.id.out_save).setOnClickListener(this);
        findViewById(R.id.effects_close).setOnClickListener(this);
        findViewById(R.id.effects_save).setOnClickListener(this);

        videoView=findViewById(R.id.videoView);
        playButton=findViewById(R.id.ivPlay);
        playButton.setOnClickListener(this);
        playButton.setVisibility(View.VISIBLE);
        // Handles only ACTION_UP, toggling between pause and play and keeping the play button's
        // visibility in step. Returning true for every event consumes the whole gesture, so the
        // view does no other touch handling.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction()== MotionEvent.ACTION_UP){

                    if (videoView.isPlaying()){
                        videoView.pause();
                        playButton.setVisibility(View.VISIBLE);
                    }else {
                        playButton.setVisibility(View.GONE);
                        if (currentPanel instanceof TimelineController){
                            ((TimelineController)currentPanel).play();
                        }else {
                            videoView.start();
                        }

                    }
                }
                return true;
            }

        });
        // Once the player is prepared, playback starts at once and the play button hides, so each
        // reopen after an edit starts playing the preview.
        videoView.setOnPreparedListener(new VideoEditorCallback.StopListener(){

            @Override
            public void onPrepared(VideoEditorCallback mp) {
                Logger.d("onPrepared mp.isStop():"+mp.isStopped());
                videoView.start();
                playButton.setVisibility(View.GONE);

            }
        });
        // At the end of playback the play button returns, and a TimelineController panel is
        // switched into cut mode.
        videoView.setOnCompletionListener(new VideoEditorCallback.StartListener() {
            @Override
            public void onCompletion(VideoEditorCallback mp) {
                Logger.d("videoView onCompletion");
                playButton.setVisibility(View.VISIBLE);
                if (currentPanel instanceof TimelineController) {
                    ((TimelineController)currentPanel).enterCutMode();

                }
            }
        });


        // On each progress tick the position is forwarded to a TimelineController panel, and the
        // play button is shown or hidden from the player's actual playing state.
        videoView.setPlayPositionListener(new VideoEditorCallback.OnProgressListener() {
            @Override
            public void onProgress(VideoEditorCallback mp, int position) {
                if (currentPanel instanceof TimelineController){
                    ((TimelineController)currentPanel).updateProgress(position);
                }
                if (mp.isPlaying()){
                    playButton.setVisibility(View.GONE);
                }else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        });
        reverseButton=findViewById(R.id.reverse);

    }
    private void loadVideo(){
        // The dialog is created before the load so it exists when it is passed to setDataSource
        // below.
        showProgress();
        videoEditor=videoView.getVideoEditor();
        progressShowing=true;
        EventRegistry.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // Runs on the EventRegistry executor, off the main thread. Any exception from
                    // loading lands in the catch block below, which closes the screen.
                    videoView.setDataSource(getIntent().getStringExtra(videoPathExtra),progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the screen was already destroyed, nothing is opened or dismissed;
                            // onDestroy has by then released the tracks.
                            if (destroyed){
                                return;
                            }
                            Logger.d("VideoEditorView", "loadVideo()  videoView.openVideo()");

                            videoView.openVideo();
                            playerReady=true;
                            if (progressShowing) {
                                progressDialog.dismiss();
                            }

                        }
                    });
                } catch (Exception e) {
                    Logger.e("loadVideo", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (destroyed){
                                return;
                            }
                            // A failed load dismisses the dialog, finishes the screen and shows a
                            // failure toast.
                            progressDialog.dismiss();
                            finish();
                            Toast.makeText(VideoEditActivity.this, R.string.process_faild, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });


    }

    /**
     * The dialog is created lazily once and reused for every long task. It can't be cancelled or
     * dismissed by an outside touch, so the user waits for the task's own dismiss. Each show
     * restarts the progress at 0.
     */
    private void showProgress(){
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(getString(R.string.in_processing));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setProgress(0);
        progressDialog.show();
    }
    /**
     * Called after every applied or reverted edit. It rewinds the clip panel's seek position and
     * reopens the preview from the editor's current state, which leads back to the prepared
     * listener.
     */
    private void resetPlayer(){
        clipPanel.setSeekPosition(0);
        Logger.d("VideoEditorView", "initPlayer()  videoView.openVideo()");

        videoView.openVideo();
    }
    private void showFilterPanel(){
        editMenu.setVisibility(View.GONE);

        // The filter panel shows back instead of close and hides in_save, so leaving it goes
        // through cancelPanel with no separate save step.
        inSaveButton.setVisibility(View.GONE);
        inBottomLayout.setVisibility(View.VISIBLE);

        currentPanel=filterPanel;

        findViewById(R.id.in_back).setVisibility(View.VISIBLE);
        findViewById(R.id.in_close).setVisibility(View.INVISIBLE);
        replacePanel(R.id.in_container);
    }
    /**
     * Undoes the inner-layout setup of the show methods: back hidden, close shown, top save shown.
     * The sound panel's audio is reset before currentPanel is cleared, since the check depends on
     * it.
     */
    private  void  showMainMenu(){
        editMenu.setVisibility(View.VISIBLE);

        inBottomLayout.setVisibility(View.GONE);
       findViewById(R.id.in_back).setVisibility(View.GONE);
        findViewById(R.id.in_close).setVisibility(View.VISIBLE);
        if (currentPanel == soundPanel) {
            soundPanel.resetAudio();
        }
        saveButton.setVisibility(View.VISIBLE);
        currentPanel=null;
    }
    private  void showEffectsMenu(){
        editMenu.setVisibility(View.GONE);
        effectsLayout.setVisibility(View.VISIBLE);

    }
    /**
     * Returns from the effects menu to the main edit menu; the reverse flag is left to the caller.
     */
    private  void hideEffectsMenu(){
        editMenu.setVisibility(View.VISIBLE);
        effectsLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
    }
    private  void showClipPanel(){
        editMenu.setVisibility(View.GONE);
        outBottomLayout.setVisibility(View.VISIBLE);
        // Trimming starts paused, with the play button shown and the seek position at 0. The panel
        // loads the editor's current source path.
        videoView.pause();
        playButton.setVisibility(View.VISIBLE);
        clipPanel.setSeekPosition(0);
        clipPanel.setVideoPath(videoEditor.getSourcePath());
        currentPanel=clipPanel;
        replacePanel(R.id.out_container);

    }
    private  void showRepeatPanel(){
        editMenu.setVisibility(View.GONE);
        // The repeat and speed panels open from inside the effects menu, so that menu is hidden
        // along with the main one.
        effectsLayout.setVisibility(View.GONE);
        outBottomLayout.setVisibility(View.VISIBLE);
        videoView.seekTo(0);

        repeatPanel.setVideoPath(videoEditor.getSourcePath());


        currentPanel=repeatPanel;

        replacePanel(R.id.out_container);
    }
    private  void showSpeedPanel(){
        editMenu.setVisibility(View.GONE);
        effectsLayout.setVisibility(View.GONE);
        inBottomLayout.setVisibility(View.VISIBLE);
        videoView.seekTo(0);

        speedPanel.setVideoPath(videoEditor.getSourcePath());


        currentPanel=speedPanel;

        replacePanel(R.id.in_container);
    }
    private void showSoundPanel(){
        editMenu.setVisibility(View.GONE);

        inBottomLayout.setVisibility(View.VISIBLE);
        // Restores in_save, which showFilterPanel may have hidden. The video rewinds to 0 and
        // pauses before the panel appears; showJointPanel does the same.
        inSaveButton.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        videoView.pause();
        currentPanel=soundPanel;
        replacePanel(R.id.in_container);
    }
    private  void showJointPanel(){
        editMenu.setVisibility(View.GONE);
        inBottomLayout.setVisibility(View.VISIBLE);
        inSaveButton.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        videoView.pause();
        currentPanel=jointPanel;
        replacePanel(R.id.in_container);
    }
    private void showPasterPanel(){
        editMenu.setVisibility(View.GONE);
        outBottomLayout.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        videoView.pause();
        currentPanel=pasterPanel;
        replacePanel(R.id.out_container);
    }

    /**
     * Closes the paster panel and keeps the sticker over the video.
     */
    private void onJointDone(){
        // hideOutPanel always hides the sticker image, so its visibility is read first and put
        // back afterwards.
        int pasterVisibility = pasterImage.getVisibility();
        hideOutPanel();
        pasterImage.setVisibility(pasterVisibility);
    }
    /**
     * Commits joint changes. Unlike discardJoint, it does not reopen the player.
     */
    private  void saveJoint(){
        videoEditor.keepJoints();
        jointPanel.resetCovers();
        showMainMenu();
    }

    /**
     * Reverts joint changes and reopens the player so the preview reflects the reverted state.
     */
    private  void  discardJoint(){
        videoEditor.discardJoints();
        jointPanel.resetCovers();
        resetPlayer();
        showMainMenu();
    }
    private  void hideOutPanel(){
        editMenu.setVisibility(View.VISIBLE);

        outBottomLayout.setVisibility(View.GONE);
        pasterImage.setVisibility(View.GONE);

        saveButton.setVisibility(View.VISIBLE);

        // clipPanel holds a VideoTrimFragment and repeatPanel a VideoCutFragment, so these checks go
        // by class and must run before currentPanel is cleared below. Leaving the clip panel sets
        // the player end limit to -1, and leaving the repeat panel sets the editor repeat range to
        // -1,-1.
        if (currentPanel instanceof VideoTrimFragment){
            videoView.getVideoPlayer().setEndLimit(-1);
        }
        if (currentPanel instanceof VideoCutFragment){
            videoView.getVideoEditor().setRepeatRange(-1,-1);
        }
        currentPanel=null;
    }


    /**
     * Replaces whatever fragment sits in the given container with currentPanel. Callers must
     * therefore set currentPanel before calling.
     */
    private  void replacePanel(int containerId){
        FragmentTransaction transaction= getFragmentManager().beginTransaction();
        transaction.replace(containerId,currentPanel);
        transaction.commit();
    }



    private  void saveClip(){
        // Trim bounds come from the clip panel seek bar, cast to int so any fraction is dropped,
        // for example 1500.7 becomes 1500.
        videoEditor.clip((int) clipPanel.seekBar.getStartTime(), (int) clipPanel.seekBar.getEndTime());
        resetPlayer();
        hideOutPanel();
    }

    private void applyReverse(){
        videoEditor.setReverse(reverseButton.isSelected());
        resetPlayer();
    }

    /**
     * Applies the chosen speed on the executor, reporting to the progress dialog. On success the
     * player reopens and the main menu returns. On IOException only a failure toast appears and
     * the speed panel stays open.
     */
    public void saveSpeed(){
        showProgress();
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    videoEditor.applySpeed(progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            resetPlayer();
                            showMainMenu();
                        }
                    });
                } catch (IOException e) {
                    Logger.e("saveSpeed error!", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    private  void saveSound(){
        // Track 0 is the original audio and track 1 the added music. With at most one track there
        // is nothing to mix, so the panel just closes.
        if (videoView.getAllTracks().size()<=1){
            showMainMenu();
            return;
        }

        showProgress();
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    float vol;
                    String audioPath=null;
                    float audioVol;
                    vol=videoView.getOriginalTrack().getVolume();
                    if(videoView.getAllTracks().size()>1){
                        AudioSegment segment= videoView.getAllTracks().get(1);
                        audioVol=segment.getVolume();
                        audioPath=segment.getPath();
                    }else {
                        audioVol=0;
                    }
                    // Mixing happens only when the music volume is above zero, for example
                    // mixMusic(path, 0.5, 0.8) for an original at 0.5 and music at 0.8. After
                    // mixing, the original track's volume is set back to 1.0. With music at 0,
                    // nothing is mixed, but the panel still resets and the player reopens.
                    if(audioVol >0){
                        videoEditor.mixMusic(audioPath,vol,audioVol,progressDialog);
                        videoView.getOriginalTrack().setVolume(1.0f);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            soundPanel.resetAudio();
                            resetPlayer();
                            showMainMenu();
                        }
                    });
                } catch (IOException|AudioProcessException e) {
                    Logger.e("saveSound error!", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }


    /**
     * Playback is stopped before the video at path is appended to the editor. On success the joint
     * covers reset, the player reopens and the main menu returns.
     */
    public  void insertVideo(final  String path){
        showProgress();
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    videoView.stop();
                    videoEditor.appendVideo(path,progressDialog);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            jointPanel.resetCovers();
                            resetPlayer();
                            showMainMenu();
                        }
                    });
                } catch (Exception e) {
                    Logger.e("saveSound error!", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The exception message "unsuport video" picks a distinct toast; any
                            // other failure shows the generic save failure. Either way the covers
                            // reset and the joint panel stays open.
                            if ("unsuport video".equals(e.getMessage())){
                                Toast.makeText(VideoEditActivity.this, R.string.unsport_insert_video, Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                            }

                            progressDialog.dismiss();
                            jointPanel.resetCovers();
                        }
                    });
                }
            }
        });
    }
    private void saveVideo(){
        SimpleDateFormat formatter =new SimpleDateFormat ("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        // The output name is the current local time to the second in the yyyy-MM-dd-HH-mm-ss
        // pattern plus .mp4, placed in the app's videos directory.
        String fileName=formatter.format(new Date())+".mp4";

        final File outputFile = new File(StorageDirs.getVideosDir(MyApp.getAppContext()),fileName);

        // Nothing is exported until the dialog's save callback fires; cancelling does nothing.
        ExportDialog exportDialog=new ExportDialog(this, outputFile,false);
        exportDialog.setSaveListener(new ExportDialog.SaveListener() {
            @Override
            public void onSave( final File outputFile, AudioConverter.OutputFormat format, AudioConverter.BitRate bitRate) {
                showProgress();
                MyApp.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Export runs on the executor, reporting to the progress dialog. The
                            // file is then added to the media store with the view's duration and
                            // the video/avc mime type, under the app-name directory label.
                            final String outputPath = videoEditor.export(progressDialog,outputFile);
                            String saveDirName=MyApp.getAppContext().getResources().getText(R.string.app_name_common)+"";

                            MediaPublisher.addToMediaStore(outputFile, videoView.getDuration(), "video/avc", VideoEditActivity.this,saveDirName);
                            Logger.d("saveVideo path:" + outputPath + " videoView.getDuration:" + videoView.getDuration() + "  type:video/avc");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    // On success the detail screen opens with the exported path,
                                    // and this screen finishes.
                                    Intent intent = new Intent(VideoEditActivity.this, VideoDetailActivity.class);
                                    intent.putExtra("EXTRA_VIDEO_PATH", outputPath);
                                    intent.putExtra("EXTRA_IS_CAN_REMOVE_LOGO", true);
                                    startActivity(intent);
                                    finish();
                                    Toast.makeText(VideoEditActivity.this,
                                            outputPath + " " + getString(R.string.save_succeed),
                                            Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });
                        } catch (Exception e) {
                            // Any export or media-store failure dismisses the dialog and shows a
                            // failure toast, leaving the editor open.
                            Logger.e("saveVideo error!", e);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onCancel() {

            }

        });
        exportDialog.show();

    }
    /**
     * Shows the chosen sticker over the video. It stays visible only if the paster panel is closed
     * through onJointDone, since hideOutPanel otherwise hides it.
     */
    public  void  setPasterImage(Integer resid){
        pasterImage.setImageResource(resid);
        pasterImage.setVisibility(View.VISIBLE);
    }
    /**
     * Only the positive button finishes the screen; nothing else in this dialog is handled here.
     */
    private void confirmExit(){
        AlertMessageDialog confirmDialog = new AlertMessageDialog(this);
        confirmDialog.setTitle(R.string.exit);
        confirmDialog.setMessage(R.string.exitnofinish);
        confirmDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmDialog.show();
    }
}
