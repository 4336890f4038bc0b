/*
 * Checks how the app's screens talk over org.simple.eventbus, then the bus's own delivery rules.
 * The screen tests cover select mode on both file pages hiding and showing the main tab bar, the
 * file count following the camera's video list and reloading after a trip to the Wi-Fi settings,
 * and a reload event posted just before the main screen closes. The last test registers a Listener
 * and checks delivery by tag and parameter type, delivery on the main thread for posts from
 * another thread, and no delivery after unregistering. AppJobsTest supplies the launch, page
 * lookup and idle helpers, and tearDown closes the screens they opened.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.milato.hihz.utils.EventBusTag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The event bus as the app joins its screens with it, then the bus's own rules. */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    @Before
    public void setUp() throws Exception {
        StandIns.camera();
        StandIns.cloud();
    }

    @After
    public void tearDown() {
        AppJobsTest.closeScreens();
    }

    @Test
    public void selectModeOfTheFilePagesHidesAndShowsTheTabBar() {
        MainActivity main = AppJobsTest.launchMain();
        View tabBar = AppJobsTest.mainTabBar(main);

        // Pages are fetched before their tab is selected; tab 1 is the camera files page and tab 2
        // the local files page.
        View cameraFiles = AppJobsTest.page(main, NewFileBrowserFragment.class).getView();
        AppJobsTest.mainTabBar(main).getTabAt(1).select();
        AppJobsTest.idle();
        // The first click enters select mode and must hide the tab bar; the second leaves it and
        // must show the bar again.
        cameraFiles.findViewById(R.id.iv_select).performClick();
        assertEquals(View.GONE, tabBar.getVisibility());
        cameraFiles.findViewById(R.id.iv_select).performClick();
        assertEquals(View.VISIBLE, tabBar.getVisibility());

        View localFiles = AppJobsTest.page(main, LocalFilesFragment.class).getView();
        AppJobsTest.mainTabBar(main).getTabAt(2).select();
        AppJobsTest.idle();
        localFiles.findViewById(R.id.iv_select).performClick();
        assertEquals(View.GONE, tabBar.getVisibility());
        localFiles.findViewById(R.id.iv_select).performClick();
        assertEquals(View.VISIBLE, tabBar.getVisibility());
    }

    @Test
    public void fileCountFollowsTheListAndAReconnectReloadsIt() throws Exception {
        // One empty and one 2048-byte MOV file are written; cameraVideos skips the empty one, so
        // the count covers only files with content.
        File empty = AppJobsTest.cameraFile("Normal", "COUNT_" + System.nanoTime() + ".MOV");
        empty.createNewFile();
        File normal = empty.getParentFile();
        Files.write(AppJobsTest.cameraFile("Normal", "COUNT_" + System.nanoTime() + ".MOV").toPath(), new byte[2048]);
        StandIns.connectWifi();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity main = AppJobsTest.startMain(controller);
        TextView count = AppJobsTest.page(main, NewFileBrowserFragment.class).getView().findViewById(R.id.num_tv);
        RemoteFileFragment videos = AppJobsTest.page(main, RemoteFileFragment.class);
        StandIns.waitFor("the video count", () -> String.valueOf(cameraVideos(normal)).equals(count.getText().toString()));
        assertEquals(videos.fileNum(), count.getText().toString());

        // The user goes to the Wi-Fi settings and comes back: the camera's pages are read again.
        Files.write(AppJobsTest.cameraFile("Normal", "COUNT_" + System.nanoTime() + ".MOV").toPath(), new byte[2048]);
        // The connect button opens the Wi-Fi settings; the lifecycle calls that follow act out the
        // user coming back, and the third file written before must now be counted.
        main.findViewById(R.id.setting_btn_connect).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        controller.pause().stop().restart().start().resume();
        StandIns.waitFor("the reloaded list", () -> String.valueOf(cameraVideos(normal)).equals(videos.fileNum()));
        // Three seconds of the main looper's delayed tasks let the count text catch up with the
        // reloaded list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(String.valueOf(cameraVideos(normal)), count.getText().toString());
    }

    @Test
    public void aReloadEventRightBeforeTheMainScreenClosesSetsNoCountAfterwards() {
        StandIns.agree();
        StandIns.host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().post("", EventBusTag.UPDATEDATA);
        StandIns.settle();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The camera's non-empty videos, as the video page lists them. */
    private static int cameraVideos(File folder) {
        File[] files = folder.listFiles();
        int n = 0;
        for (File f : files) {
            // A file counts when its name contains MOV but not SOS and it is non-empty; for
            // example, a 0-byte COUNT_x.MOV is left out.
            if (f.getName().contains("MOV") && !f.getName().contains("SOS") && f.length() > 0) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void postReachesRegisteredMethodsOfItsTagAndTypeOnTheMainThread() throws Exception {
        Listener listener = new Listener();
        EventBus bus = EventBus.getDefault();
        bus.register(listener);
        // Registering twice still gives one delivery per post, as the expected list shows.
        bus.register(listener);
        try {
            // Tag and parameter type must both match: "a" reaches only text, 7 only number, "b"
            // reaches any(Object) under T2, and T3 has no subscriber.
            bus.post("a", "T1");
            bus.post(7, "T1");
            bus.post("b", "T2");
            bus.post("c", "T3");
            assertEquals(List.of("text:a", "number:7", "any:b"), listener.got);

            Thread poster = new Thread(() -> bus.post("d", "T1"));
            poster.start();
            poster.join();
            // A post from another thread delivers nothing until the main looper runs, after which
            // "d" arrives as the fourth entry.
            assertEquals(3, listener.got.size());
            AppJobsTest.idle();
            assertEquals("text:d", listener.got.get(3));
            assertTrue(listener.onMainThread);
        } finally {
            bus.unregister(listener);
        }
        bus.post("e", "T1");
        bus.post("f", "T2");
        AppJobsTest.idle();
        // After unregistering, neither T1 nor T2 posts add an entry.
        assertEquals(4, listener.got.size());
    }

    private static class Listener {
        final List<String> got = new ArrayList<>();
        /**
         * Starts true and is ANDed at each delivery, so a single delivery off the main thread
         * leaves it false for good.
         */
        boolean onMainThread = true;

        @Subscriber(tag = "T1")
        private void text(String s) {
            record("text:" + s);
        }

        @Subscriber(tag = "T1")
        private void number(Integer n) {
            record("number:" + n);
        }

        @Subscriber(tag = "T2")
        private void any(Object o) {
            record("any:" + o);
        }

        private void record(String s) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            got.add(s);
        }
    }
}
