/*
 * Runs the app's ad managers, ad services, ad-bearing screens and local broadcasts under
 * Robolectric, and checks which views they insert and which callbacks they make. Ad loads that
 * land on the main looper only happen when idle() runs, so the tests call it before asserting on
 * them. Recorder records each listener callback as a string in the order it comes, so a whole
 * sequence is checked with one toString comparison. The no-ad rules are driven through the same
 * preferences file the managers read.
 */
package com.lordavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lordavia.ad.service.PlaceholderAdView;
import com.lordavia.ad.service.xiaomi.MimoInterstitialAdService;
import com.lordavia.ad.service.xiaomi.MimoRewardVideoAdService;
import com.lordavia.ad.service.xiaomi.MimoStimulateAdService;
import com.lordavia.common.BroadcastHelper;
import com.lordavia.common.adapter.BaseRecyclerAdapter;
import com.lordavia.common.dialog.ExitDialogFragment;
import com.lordavia.common.service.AdSlotManager;
import com.lordavia.common.service.BannerAdManager;
import com.lordavia.common.service.InterstitialAdManager;
import com.lordavia.common.service.PageSwitchAdManager;
import com.lordavia.common.service.PopupAdManager;
import com.lordavia.common.service.SplashAdManager;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.core.service.AdFormat;
import com.lordavia.core.service.ILordaViaBannerAdView;
import com.lordavia.core.service.InterstitialAd;
import com.lordavia.core.service.InterstitialAdService;
import com.lordavia.core.service.NativeAdService;
import com.lordavia.core.service.PopupAdService;
import com.lordavia.core.service.RewardAdService;
import com.lordavia.core.service.SplashAdListener;
import com.lordavia.shortvideoeditor.acts.VideoSelectActivity;
import com.lordavia.shortvideoeditor.entiy.Video;
import com.lordavia.shortvideoeditor.fragments.VideoListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads as the app wires them in AdConfigurator, over the ad SDK stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Runs before every test, because the getInstance() managers used below live on between tests
     * in the same JVM.
     */
    @Before
    public void freshProcess() throws Exception {
        TestSupport.forgetAppSingletons();
    }

    /**
     * Runs every task queued on the main looper, which Robolectric holds back until it is idled.
     * Without this, posted ad callbacks would not have happened by the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The preferences file that holds KEY_IS_BUY_REMOVE_AD, KEY_NO_AD_EXPIRE and
     * KEY_SHOW_PAGE_SWITCH_AD.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE);
    }

    /**
     * One listener for every ad interface. Callbacks from different interfaces can log the same
     * string, such as "loaded", so a test tells them apart only by which service it drives.
     */
    private static class Recorder implements NativeAdService.AdViewCallback, SplashAdListener, PopupAdService.Listener,
            RewardAdService.Listener, InterstitialAdService.AdListener {
        final List<String> events = new ArrayList<>();
        final List<View> views = new ArrayList<>();

        @Override public boolean onAdViewLoaded(View view) { views.add(view); events.add("loaded"); return true; }
        @Override public void onAdViewsLoaded(View... loaded) { for (View v : loaded) views.add(v); events.add("loaded " + loaded.length); }
        @Override public void onAdFailed() { events.add("failed"); }
        @Override public void onAdShown() { events.add("shown"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdDismissed() { events.add("dismissed"); }
        @Override public void onAdFailed(String reason) { events.add("failed " + reason); }
        @Override public void onAdLoaded() { events.add("loaded"); }
        @Override public void onShowFailed(String reason) { events.add("show failed"); }
        @Override public void onRewarded() { events.add("rewarded"); }
        @Override public void onLoadStateChanged(boolean ready) { events.add("ready " + ready); }
        @Override public void onAdClosed() { events.add("closed"); }
    }

    /**
     * Twelve videos give thirteen items: ten videos, an ad row at position 10, then the last two.
     * Tab 1 holds the list of all videos, which is fragment 1.
     */
    @Test
    public void aLongVideoListShowsAnAdRowAfterEachPage() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        for (int i = 0; i < 12; i++) {
            TestSupport.writeMp4(dir, String.format("clip%02d.mp4", i), 2000);
        }
        TestSupport.installMediaStore(dir);
        VideoSelectActivity activity = Robolectric.buildActivity(VideoSelectActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        VideoListFragment all = (VideoListFragment) activity.getSupportFragmentManager().getFragments().get(1);
        RecyclerView list = all.getView().findViewById(R.id.videoList);

        TestSupport.waitUntil(() -> list.getAdapter().getItemCount() == 13);
        // scroll always returns false, so each check that finds no holder scrolls toward position
        // 10 and the wait keeps going until that row is laid out.
        TestSupport.waitUntil(() -> list.findViewHolderForAdapterPosition(10) != null || scroll(list, 10));
        ViewGroup adRow = (ViewGroup) list.findViewHolderForAdapterPosition(10).itemView;
        assertTrue(adRow.getChildAt(0) instanceof PlaceholderAdView);

        // Two loads of the list before the first one's ads arrive: only the latest gets ad rows.
        @SuppressWarnings("unchecked")
        BaseRecyclerAdapter<Video> adapter = (BaseRecyclerAdapter<Video>) list.getAdapter();
        // The ad row comes back from getItem as null. Skipping nulls leaves the twelve videos to
        // load again.
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null) videos.add(adapter.getItem(i));
        }
        adapter.setData(videos);
        adapter.setData(videos);
        idle();
        // Thirteen, not fourteen, shows that the two quick loads together added only one ad row.
        assertEquals(13, adapter.getItemCount());
    }

    private static boolean scroll(RecyclerView list, int position) {
        list.scrollToPosition(position);
        return false;
    }

    /**
     * Uses the platform FragmentManager. executePendingTransactions makes show take effect right
     * away, and idle lets the ad arrive in the dialog.
     */
    @Test
    public void theExitDialogShowsItsAdOnTheMiChannelAndExits() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ExitDialogFragment().show(activity.getFragmentManager(), "exit");
        activity.getFragmentManager().executePendingTransactions();
        idle();

        // The dialog's root is reached through the ad list, since that list is what this test
        // looks for.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.lvAds).getRootView();
        LinearLayout ads = dialog.findViewById(R.id.lvAds);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof PlaceholderAdView);
        // In this build the confirm button and the rating prompt are hidden, and the cancel button
        // takes the exit label. Clicking it finishes the activity.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_sure).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_prompt_layout).getVisibility());
        Button exit = dialog.findViewById(R.id.btn_cancel);
        assertEquals(activity.getString(R.string.sure_exit_app), exit.getText().toString());

        exit.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The first request returns null and loads in the background, and the view arrives through the
     * callback. The second request is served from the cache.
     */
    @Test
    public void aNativeAdIsHandedOutAgainOnlyAfterLeavingItsOldParent() {
        Recorder recorder = new Recorder();
        assertNull(AdSlotManager.getInstance().getAdView(AdSlotManager.bigPicSlotB, recorder));
        idle();
        assertEquals(1, recorder.views.size());
        FrameLayout oldParent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Puts the view into a parent so the test can check that the manager takes it out again. A
        // View with a parent cannot be added to another one.
        oldParent.addView(recorder.views.get(0));

        View cached = AdSlotManager.getInstance().getAdView(AdSlotManager.bigPicSlotB, new Recorder());
        assertNotNull(cached);
        assertNull(cached.getParent());
        assertEquals(0, oldParent.getChildCount());
    }

    /**
     * Two loads on the same slot with different counts. Each callback gets exactly the number it
     * asked for, and only once, so one request's ads do not end up with the other.
     */
    @Test
    public void eachListAskingForAdsGetsItsOwn() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        AdSlotManager.getInstance().loadAdView(AdSlotManager.smallPicSlot, first, 2);
        idle();
        AdSlotManager.getInstance().loadAdView(AdSlotManager.smallPicSlot, second, 1);
        idle();
        assertEquals("[loaded 2]", first.events.toString());
        assertEquals("[loaded 1]", second.events.toString());
    }

    @Test
    public void theBannerHoldsTheAd() {
        ILordaViaBannerAdView banner = BannerAdManager.getInstance().getBannerAdView(RuntimeEnvironment.getApplication(),
                AdFormat.BannerSize.BANNER, "banner-slot");
        idle();
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof PlaceholderAdView);
    }

    /**
     * Shown is reported during showSplashAd, before any idle. The click goes to the ad view the
     * manager put in the container.
     */
    @Test
    public void theSplashListenerHearsTheAd() {
        FrameLayout container = new FrameLayout(RuntimeEnvironment.getApplication());
        Recorder recorder = new Recorder();
        SplashAdManager.getInstance().showSplashAd(container, recorder);
        assertEquals("[shown]", recorder.events.toString());
        container.getChildAt(0).performClick();
        assertEquals("[shown, clicked]", recorder.events.toString());
    }

    /**
     * The ad is added as the last child of the activity's content frame, above the container, and
     * shown is reported at once.
     */
    @Test
    public void thePopupAdCoversTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        Recorder recorder = new Recorder();
        PopupAdManager.getInstance().showPopupAd(container, recorder);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof PlaceholderAdView);
        assertEquals("[shown]", recorder.events.toString());
    }

    /**
     * Readiness is reported as soon as the load is asked for. Showing reports closed and uses up
     * the ad, and preload makes it ready again.
     */
    @Test
    public void anInterstitialLoadsWithItsListenerAndShowsWhenAsked() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Recorder recorder = new Recorder();
        PageSwitchAdManager.getInstance().loadAdWithListener(activity, recorder);
        assertEquals("[ready true]", recorder.events.toString());
        assertTrue(InterstitialAdManager.getInstance().isReady());

        PageSwitchAdManager.getInstance().showInterstitial(activity);
        assertEquals("[ready true, closed]", recorder.events.toString());
        assertFalse(InterstitialAdManager.getInstance().isReady());
        InterstitialAdManager.getInstance().preload(false);
        assertTrue(InterstitialAdManager.getInstance().isReady());
    }

    /**
     * Twice the interval would reach the page-switch threshold at least twice. No event beyond the
     * first readiness, and no flag written, means page switches show nothing here.
     */
    @Test
    public void pageSwitchesShowNoAdOnTheMiChannel() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Recorder recorder = new Recorder();
        PageSwitchAdManager.getInstance().loadAdWithListener(activity, recorder);
        for (int i = 0; i < 2 * PageSwitchAdManager.pageSwitchInterval; i++) {
            PageSwitchAdManager.getInstance().onPageSwitch(activity);
        }
        assertEquals("[ready true]", recorder.events.toString());
        assertFalse(prefs().contains("KEY_SHOW_PAGE_SWITCH_AD"));
    }

    /**
     * The first pair of events is the load being reported ready, then used up by the show. The ad
     * view ends up as the top child of the window's decor view.
     */
    @Test
    public void theMimoInterstitialShowsOnceItIsReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MimoInterstitialAdService service = new MimoInterstitialAdService(activity, "interstitial-slot");
        Recorder recorder = new Recorder();
        service.initAd(activity);
        service.setListener(activity, recorder);
        service.showAdWhenReady(activity);
        idle();
        assertEquals("[ready true, ready false]", recorder.events.toString());
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof PlaceholderAdView);

        // The worker still holds an ad: the next request shows it without another load.
        service.showAdWhenReady(activity);
        idle();
        assertEquals("[ready true, ready false, ready true, ready false]", recorder.events.toString());
    }

    /**
     * The slot comes from the adPosition attribute, as it would from a layout file. The load
     * starts in the constructor and finishes at idle.
     */
    @Test
    public void aBannerFromALayoutLoadsAtItsPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(com.lordavia.ad.service.xiaomi.R.attr.adPosition, "banner-slot").build();
        com.lordavia.ad.service.xiaomi.view.BannerAdView banner = new com.lordavia.ad.service.xiaomi.view.BannerAdView(activity, attrs);
        idle();
        assertTrue(banner.getChildAt(0) instanceof PlaceholderAdView);
    }

    /**
     * The first request ends in two not-ready reports. After the second request only the count,
     * four, is checked, not what the events are.
     */
    @Test
    public void aFailedInterstitialIsRetriedOnceThenLoadsAgainLater() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MimoInterstitialAdService service = new MimoInterstitialAdService(activity, "");
        Recorder recorder = new Recorder();
        service.initAd(activity);
        service.setListener(activity, recorder);
        service.showAdWhenReady(activity);
        idle();
        assertEquals("[ready false, ready false]", recorder.events.toString());

        service.showAdWhenReady(activity);
        idle();
        assertEquals(4, recorder.events.size());
    }

    /**
     * Rewarded comes straight after loaded, during showAd, with no idle needed.
     */
    @Test
    public void aRewardedVideoGrantsTheRewardWhenItCompletes() {
        MimoRewardVideoAdService service = new MimoRewardVideoAdService(RuntimeEnvironment.getApplication(), "reward-slot");
        Recorder recorder = new Recorder();
        service.loadAd(recorder);
        idle();
        service.showAd();
        assertEquals("[loaded, rewarded]", recorder.events.toString());
    }

    /**
     * The ad is shown in a dialog. Clicking its view logs clicked, then rewarded, and closes the
     * dialog.
     */
    @Test
    public void aStimulateAdRewardsFromItsDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MimoStimulateAdService service = new MimoStimulateAdService(activity, "stimulate-slot", android.R.style.Theme_Dialog);
        Recorder recorder = new Recorder();
        service.loadAd(recorder);
        idle();
        service.showAd(activity);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup slot = dialog.findViewById(com.lordavia.ad.service.xiaomi.R.id.adView1);
        slot.getChildAt(0).performClick();
        assertEquals("[loaded, clicked, rewarded]", recorder.events.toString());
        assertFalse(dialog.isShowing());
    }

    /**
     * Three phases: bought removal, then an unexpired no-ad period, then an expired one. In the
     * first two, views come back null and the interstitial adds no event. The readiness event
     * comes from the load made before any flag was set.
     */
    @Test
    public void removedAdsAndTheNoAdPeriodSilenceTheAdManagers() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        Recorder recorder = new Recorder();
        PageSwitchAdManager.getInstance().loadAdWithListener(activity, recorder);

        prefs().edit().putBoolean("KEY_IS_BUY_REMOVE_AD", true).commit();
        assertNull(AdSlotManager.getInstance().getAdView(AdSlotManager.smallPicSlot, recorder));
        assertNull(BannerAdManager.getInstance().getBannerAdView(activity, AdFormat.BannerSize.BANNER, "banner-slot"));
        PageSwitchAdManager.getInstance().showInterstitial(activity);
        idle();
        assertEquals("[ready true]", recorder.events.toString());

        prefs().edit().putBoolean("KEY_IS_BUY_REMOVE_AD", false)
                .putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() + 60_000).commit();
        assertNull(AdSlotManager.getInstance().getAdView(AdSlotManager.smallPicSlot, recorder));
        assertNull(BannerAdManager.getInstance().getBannerAdView(activity, AdFormat.BannerSize.BANNER, "banner-slot"));
        PageSwitchAdManager.getInstance().showInterstitial(activity);
        // The exempt slot still loads during the no-ad period. exemptSlot is static, so it is set
        // back to null so that it does not reach other tests.
        AdSlotManager.exemptSlot = AdSlotManager.bigPicSlot;
        AdSlotManager.getInstance().getAdView(AdSlotManager.bigPicSlot, recorder);
        idle();
        assertEquals("[ready true, loaded]", recorder.events.toString());
        AdSlotManager.exemptSlot = null;

        // An expiry one millisecond in the past counts as over, and banners come back.
        prefs().edit().putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() - 1).commit();
        assertNotNull(BannerAdManager.getInstance().getBannerAdView(activity, AdFormat.BannerSize.BANNER, "banner-slot"));
    }

    @Test
    public void localBroadcastsReachTheirReceiversUntilUnregistered() {
        List<String> heard = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        };
        // One receiver for two actions. The commented broadcast has no receiver, so two of the
        // three sends are heard.
        BroadcastHelper.registerDeleteVideoReceiver(receiver);
        BroadcastHelper.registerRemoveAdReceiver(receiver);
        BroadcastHelper.sendDeleteVideoBroadcast();
        BroadcastHelper.sendRemoveAdBroadcast();
        BroadcastHelper.sendCommentedBroadcast();
        idle();
        assertEquals(2, heard.size());
        // assertSame checks object identity: the action string the receiver gets is the constant
        // itself, not just an equal copy.
        assertSame(BroadcastHelper.deleteVideoAction, heard.get(0));

        BroadcastHelper.unregisterReceiver(receiver);
        BroadcastHelper.sendDeleteVideoBroadcast();
        idle();
        // After unregistering nothing more is heard. The two recorded actions are different
        // objects, the delete action then the remove-ad one.
        assertEquals(2, heard.size());
        assertNotSame(heard.get(0), heard.get(1));
    }
}
