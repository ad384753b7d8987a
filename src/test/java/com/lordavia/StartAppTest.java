/*
 * Starts the app through its launcher entry, checks the first screen, then renders the whole
 * window into a PNG. startLauncher resolves the single MAIN/LAUNCHER activity of the app's own
 * package and takes it through full startup. The test can point the media provider at a folder
 * named by the media.dir system property, then drives the main looper until the video lists settle
 * before drawing the decor view. The native graphics mode makes that drawing produce real pixels.
 */
package com.lordavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import androidx.recyclerview.widget.RecyclerView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as the launcher would: the Application and the launcher activity come from the
 * manifest. Also the README's start command, which writes a screenshot to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /**
     * Static and package-private, so no test instance is needed. It fails unless exactly one
     * activity in the package answers the launcher intent, so a second launcher entry in the
     * manifest breaks it.
     */
    static Activity startLauncher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        String name = launchers.get(0).activityInfo.name;
        // The resolved class is also set on the intent, so the activity's intent names the same
        // component it was built for.
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();
        // setup() runs creation through resume. Idling afterwards runs whatever those callbacks
        // posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The start command's folder of media (-Dmedia.dir), served by the MediaStore stand-in.
     */
    @Test
    public void startsOnTheLauncherWithBothTabsAndTheRecordView() throws Exception {
        // Without the property nothing is installed, and the test only needs the lists to settle,
        // empty or not.
        String mediaDir = System.getProperty("media.dir");
        if (mediaDir != null) {
            TestSupport.installMediaStore(new File(mediaDir));
        }
        Activity activity = startLauncher();

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.me_video), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.system_video), tabs.getTabAt(1).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.take_video).getVisibility());
        View emptyTip = activity.findViewById(R.id.empty_tip);
        RecyclerView videoList = activity.findViewById(R.id.videoList);
        // Either outcome counts as loaded: an empty list shows the tip, otherwise the adapter has
        // rows.
        TestSupport.waitUntil(() -> emptyTip.getVisibility() == View.VISIBLE || videoList.getAdapter().getItemCount() > 0);
        if (mediaDir != null) {
            // The folder's videos are under "all videos", as a user would look for them.
            tabs.getTabAt(1).select();
            // Fragment index 1 is taken as the page of the second tab, matching the tab order
            // checked above.
            View allVideos = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().get(1).getView();
            RecyclerView allList = allVideos.findViewById(R.id.videoList);
            TestSupport.waitUntil(() -> allVideos.findViewById(R.id.empty_tip).getVisibility() == View.VISIBLE
                    || allList.getAdapter().getItemCount() > 0);
            // Runs main-looper tasks due within the next second, so delayed work settles before
            // the picture is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and an earlier screenshot at that path is
        // overwritten.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        assertNotNull(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
