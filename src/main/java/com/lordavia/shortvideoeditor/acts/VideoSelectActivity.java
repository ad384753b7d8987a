/*
 * Shows two video-list tabs and offers two more ways to get a video: a system content picker from
 * the options menu and a camera capture from the take_video view. Picks and captures come back
 * through onActivityResult. In normal mode the resolved file path goes to VideoEditActivity as
 * EXTRA_VIDEO_PATH. In compound mode, set by EXTRA_IS_COMPOUND_SELECT_VIDEO, a pick is returned to
 * the caller as result data and the capture button is hidden. The capture target's Uri and file
 * path are held in fields between launching the camera and receiving its result, and are saved in
 * the instance state so they survive recreation in between.
 */
package com.lordavia.shortvideoeditor.acts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.util.MediaPublisher;
import com.lordavia.shortvideoeditor.fragments.VideoListFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VideoSelectActivity extends BaseMediaActivity{

    /**
     * Bundle keys under which the pending capture Uri and file path are saved and restored.
     */
    private static final String STATE_TAKE_VIDEO_URI = "SAVED_INSTANCE_TAKE_VIDEO_URI";
    private static final String STATE_TAKE_VIDEO_FILE = "SAVED_INSTANCE_TAKE_VIDEO_FILE";

    /**
     * Request codes that tell onActivityResult which flow is returning; the two pick codes differ
     * so a compound-mode pick is returned to the caller instead of opening the editor.
     */
    public static final int REQUEST_PICK_VIDEO = 1;
    private static final int REQUEST_TAKE_VIDEO = 2;
    public static final int REQUEST_PICK_VIDEO_COMPOUND = 3;
    /**
     * 是否是编辑合成视频的选择页面
     */
    public static final String EXTRA_IS_COMPOUND_SELECT_VIDEO = "EXTRA_IS_COMPOUND_SELECT_VIDEO";
    private VideoListFragment systemVideoFragment;
    private VideoListFragment meVideoFragment;
    /**
     * Uri passed to the camera as EXTRA_OUTPUT; set by applySearchQuery, used when the camera
     * result carries no data, and cleared once the capture has been handed on.
     */
    private Uri takeVideoUri;
    /**
     * Absolute path of the same output file; on N and above it is used when the content Uri cannot
     * be resolved to a path.
     */
    private String takeVideoPath;
    private boolean isCompoundSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.select_video);
        isCompoundSelect=getIntent().getBooleanExtra(EXTRA_IS_COMPOUND_SELECT_VIDEO,false);

        // The two pages are added in the same order as the two tabs below, me_video first and
        // system_video second.
        meVideoFragment = VideoListFragment.newInstance(true,true,true,false,isCompoundSelect);
        pagerAdapter.addTab(meVideoFragment, "TabOne");

        systemVideoFragment = VideoListFragment.newInstance(true, false,false,false,isCompoundSelect);
        pagerAdapter.addTab(systemVideoFragment, "TabTwo");

        viewPager.setAdapter(pagerAdapter);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.me_video));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.system_video));

        // Restores the pending capture target so a camera launched before the activity was
        // recreated can still be resolved in onActivityResult; a missing Uri leaves the field
        // null.
        if(savedInstanceState!=null){
            Parcelable uri = savedInstanceState.getParcelable(STATE_TAKE_VIDEO_URI);
            if (uri != null) {
                takeVideoUri = (Uri) uri;
            }
            takeVideoPath=  savedInstanceState.getString(STATE_TAKE_VIDEO_FILE);
        }
        findViewById(R.id.shadowLine).setVisibility(View.VISIBLE);
        View takeVideo = findViewById(R.id.take_video);
        takeVideo.setVisibility(View.VISIBLE);
        takeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Despite its name, applySearchQuery starts the camera capture.
                applySearchQuery();
            }
        });

        // In compound mode only picking is offered, so the capture button and its divider are
        // hidden again after being shown above.
        if (isCompoundSelect){
            takeVideo.setVisibility(View.GONE);
            findViewById(R.id.shadowLine).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are written even when null; onCreate treats a null Uri as absent.
        outState.putParcelable(STATE_TAKE_VIDEO_URI, takeVideoUri);
        outState.putString(STATE_TAKE_VIDEO_FILE,takeVideoPath);
        Logger.log("onSaveInstanceState mTakeVideoUri:"+takeVideoUri);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Hides the action_record item from the menu set up by the superclass.
        MenuItem item = menu.findItem(R.id.action_record);
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_other: {
                Intent intent = new Intent();
                intent.setType("video/*");//视频
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, isCompoundSelect?REQUEST_PICK_VIDEO_COMPOUND:REQUEST_PICK_VIDEO);
                return true;
            }
            // action_more is consumed here with no action of its own.
            case R.id.action_more:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed results are ignored and leave takeVideoUri and takeVideoPath as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_VIDEO) {
            // The resolved path is passed on as is, even if MediaPublisher could not resolve one.
            startActivity(new Intent(this,VideoEditActivity.class).putExtra("EXTRA_VIDEO_PATH", MediaPublisher.getPathFromUri(this,data.getData(), MediaPublisher.MediaType.Video)));
        }else if (requestCode == REQUEST_PICK_VIDEO_COMPOUND){
            String videoPath= MediaPublisher.getPathFromUri(this, data.getData(), MediaPublisher.MediaType.Video);
            // A pick with no file path behind it has nothing to hand back; the chooser stays.
            if (videoPath == null) return;
            Intent intent = new Intent();
            // The file path is wrapped as a Uri and set as the result data, so the caller reads
            // the path back from getData().
            intent.setData(Uri.parse(videoPath));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        else if (requestCode == REQUEST_TAKE_VIDEO) {

            Uri uri;
            // Some camera apps return the saved video's Uri in the result; otherwise the
            // EXTRA_OUTPUT Uri stored at launch is used.
            if(data!=null&&data.getData()!=null){
                uri = data.getData();
            }else{
                Logger.log("start onActivityResult uri:"+takeVideoUri);
                uri=takeVideoUri;
            }
            Logger.log("onActivityResult uri:"+uri);

            if (uri == null) return;
            String videoPath;
            String fullPath=takeVideoPath;

            // Below N the stored Uri comes from Uri.fromFile, so it is resolved directly with no
            // fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // the content uri may not resolve to a path; fall back to the output file
                videoPath = MediaPublisher.getPathFromUri(this,uri,MediaPublisher.MediaType.Video);
                if (videoPath==null)videoPath= fullPath;
            }else{
                videoPath = MediaPublisher.getPathFromUri(this,uri,MediaPublisher.MediaType.Video);
            }

            startActivity(new Intent(this,VideoEditActivity.class).putExtra("EXTRA_VIDEO_PATH",videoPath));
            // Clears the capture target so a later result or a saved state does not reuse it.
            takeVideoUri=null;
            takeVideoPath=null;
        }
    }
    super.onActivityResult(requestCode,resultCode,data);
    }

    /**
     * Builds a video-capture intent that writes into a new .mp4 in the app's videos directory. The
     * file is named from the current time down to the second, so two captures in the same second
     * get the same name.
     */
    private void applySearchQuery() {
        Intent videoCapture = new Intent();
        videoCapture.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
        videoCapture.addCategory(Intent.CATEGORY_DEFAULT);

        String fileName = new SimpleDateFormat(
                "yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(new Date()) + ".mp4";

        File videoFile = new File(StorageDirs.getVideosDir(MyApp.getAppContext()), fileName);
        // The path is recorded before launching so the result handler can fall back to it.
        takeVideoPath=videoFile.getAbsolutePath();
        // On N and above the camera gets a FileProvider content Uri, and the authority string must
        // match a FileProvider registered for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0 以上
            takeVideoUri = FileProvider.getUriForFile(this,
                    "com.lordavia.shortvideomaker.cn.minions.fileProvider", videoFile);
        } else {
            takeVideoUri = Uri.fromFile(videoFile);
        }

        videoCapture.putExtra(MediaStore.EXTRA_OUTPUT, takeVideoUri);
        Logger.log(" mTakeVideoUri:"+takeVideoUri);
        startActivityForResult(videoCapture, REQUEST_TAKE_VIDEO);
    }

}
