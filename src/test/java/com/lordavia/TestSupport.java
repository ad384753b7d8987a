/*
 * Helpers shared by the tests. writeMp4 builds a minimal MP4 holding only a file-type box and a
 * movie header. The two forget methods clear static state through reflection so a test starts as a
 * new process would. installMediaStore registers the media provider over a folder, and waitUntil
 * drives the main looper until a condition holds.
 */
package com.lordavia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.lordavia.common.service.AdSlotManager;
import com.lordavia.common.service.BannerAdManager;
import com.lordavia.common.service.InterstitialAdManager;
import com.lordavia.common.service.PageSwitchAdManager;
import com.lordavia.common.service.PopupAdManager;
import com.lordavia.common.service.SplashAdManager;
import com.lordavia.shortvideoeditor.ShortVideoApp;
import com.lordavia.stubs.MediaStoreStandIn;

import org.robolectric.Robolectric;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test support: small MP4 files (ftyp and a movie header with the duration), the MediaStore
 * stand-in over a folder of them, a fresh start for state that Robolectric's shared sandbox
 * keeps between tests, and waiting for the app's background work.
 */
public class TestSupport {

    /**
     * Creates missing parent folders and overwrites any file of the same name. Box sizes include
     * their 8-byte headers: ftyp is 16 bytes (size, type, major brand, minor version 0), mvhd is 8
     * + 100, and moov wraps it at 8 + 8 + 100 = 116 bytes.
     */
    public static File writeMp4(File dir, String name, long durationMs) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0);
            out.writeInt(8 + 8 + 100);
            out.writeBytes("moov");
            out.writeInt(8 + 100);
            out.writeBytes("mvhd");
            // The mvhd fields come in order: version and flags, creation and modification time,
            // then a timescale of 1000 units per second, so the duration is written directly in
            // milliseconds. The 80 zero bytes fill the rest of the 100-byte body. A duration above
            // Integer.MAX_VALUE keeps only its low 32 bits.
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt((int) durationMs);
            out.write(new byte[80]);
        }
        return file;
    }

    /**
     * androidx's FileProvider keeps its paths in a static cache, which outlives one test's
     * storage folders in Robolectric's shared sandbox.
     */
    public static void forgetFileProviderPaths() throws ReflectiveOperationException {
        // Clearing the map makes the next FileProvider lookup read its paths again, for the
        // current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * The app's singletons live in static fields, which Robolectric's shared sandbox keeps from
     * one test's Application to the next; a real process starts with none.
     */
    public static void forgetAppSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[]{AdSlotManager.class, BannerAdManager.class, InterstitialAdManager.class,
                PageSwitchAdManager.class, PopupAdManager.class, SplashAdManager.class, ShortVideoApp.class}) {
            // Each listed class must declare a static field named instance, or the lookup throws
            // NoSuchFieldException.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    public static void installMediaStore(File dir) {
        // The folder is set before the provider is created, and the provider is registered under
        // the media authority that MediaStore content URIs use.
        MediaStoreStandIn.mediaDir = dir;
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    /**
     * Runs the main looper until the condition holds; background work goes on meanwhile.
     */
    public static void waitUntil(BooleanSupplier condition) {
        // Sets a 20 second deadline, checked only between polls. The condition is tested first, so
        // one that already holds returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // Each round runs all due main-looper tasks, then sleeps 10 ms so background threads
            // can post more results.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
    }
}
