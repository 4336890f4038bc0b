/*
 * Robolectric tests that drive the app's activities by clicks and key events and read their views
 * by id. A started activity is not run on its own: each test reads the Intent from
 * shadowOf(activity).getNextStartedActivity() and passes it to launch() to go on. Work posted to
 * the main thread is run by idle(), and results that arrive later are polled with
 * StandIns.waitFor. Every controller made through launch() or startMain() goes into a static list
 * that tearDown closes after StandIns.settle().
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.DimenTool;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * First launch, the main screen, help, opening files, local files and the dimens command, each run
 * through the app's own screens as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /** The screens a test opened, closed after it so that none stays registered on the bus. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * The Robolectric application, used for the package manager, strings and SPUtils reads.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIns.camera();
        StandIns.cloud();
        app = RuntimeEnvironment.getApplication();
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the folders of the first test that used it; each test has its own. */
    static void forgetFileProviderRoots() throws Exception {
        // The private static field is reached by name. If FileProvider has no field called sCache,
        // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    // First launch in a Chinese locale records consent and goes on to the main screen.
    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstLaunchInChineseRecordsConsentAndOpensMainScreen() {
        // The launcher intent leads to GuideActivity. getNextStartedActivity removes the intent it
        // returns, so each later call gives the next one or null.
        Activity guide = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(GuideActivity.class.getName(), guide.getClass().getName());
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(DisclaimerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
        // With a default of false, this passes only if true was stored, here without any click.
        assertEquals(true, SPUtils.get(app, "isAgreeIn", false));

        Activity disclaimer = launch(next);
        assertEquals(MainActivity.class.getName(),
                shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(disclaimer.isFinishing());
    }

    // Other locales show the consent screen; agreeing needs the checkbox; consent is remembered.
    @Test
    public void otherLocalesAskForConsentWhichIsRemembered() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The guide is launched and what it started is launched in turn, which outside zh-rCN is
        // the consent screen.
        Activity disclaimer = launch(shadowOf(launch(launcher)).getNextStartedActivity());
        assertFalse(disclaimer.isFinishing());
        assertEquals(false, SPUtils.get(app, "isAgreeIn", false));

        Button agree = disclaimer.findViewById(R.id.agree);
        agree.performClick();
        // Agreeing without the checkbox shows this toast and starts nothing.
        assertEquals(app.getString(R.string.user_privacys), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(disclaimer).getNextStartedActivity());

        disclaimer.findViewById(R.id.checkbox).performClick();
        agree.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(disclaimer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(disclaimer.isFinishing());

        // The next launch goes through the consent screen straight on to the main screen.
        Activity again = launch(shadowOf(launch(launcher)).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    // Disagreeing stores the refusal and exits.
    @Test
    public void disagreeingExits() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity disclaimer = launch(shadowOf(launch(launcher)).getNextStartedActivity());
        SecurityManager previous = System.getSecurityManager();
        // Installed only around the click. The finally block puts the previous manager back, so no
        // later code runs with System.exit blocked.
        System.setSecurityManager(new NoExit());
        try {
            disclaimer.findViewById(R.id.disagree).performClick();
            fail("the app did not exit");
        } catch (ExitCalled e) {
            assertEquals(0, e.status);
        } finally {
            System.setSecurityManager(previous);
        }
        assertTrue(disclaimer.isFinishing());
        // The default here is true, so false can only come from a stored refusal.
        assertEquals(false, SPUtils.get(app, "isAgreeIn", true));
        assertNull(shadowOf(disclaimer).getNextStartedActivity());
    }

    // Four tabs with icons and titles; back twice leaves.
    @Test
    public void mainScreenHasFourTabsAndBackTwiceLeaves() {
        MainActivity main = launchMain();
        TabLayout tabs = mainTabBar(main);
        ViewPager pager = main.findViewById(R.id.viewpager);
        int[] titles = {R.string.menu_device, R.string.menu_browser, R.string.menu_local, R.string.menu_settings};
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(main.getString(titles[i]), ((TextView) tab.findViewById(R.id.tab_tv)).getText().toString());
            assertNotNull(((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable());
            tabs.getTabAt(i).select();
            // Lets the pager switch before its current item is checked.
            idle();
            assertEquals(i, pager.getCurrentItem());
        }

        // The first back press is consumed and only shows the toast. The second one finishes the
        // screen and kills the process, which ShadowProcess records without stopping the JVM.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(main.getString(R.string.confirm_exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // The main screen recreated (as on a rotation): the connection reaches the tabs that are shown.
    @Test
    public void recreatedMainScreenStillShowsTheCameraConnection() {
        StandIns.connectWifi();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Wi-Fi is connected before setup, so the first screen already sees it.
        startMain(controller);
        controller.recreate();
        // Looked up through controller.get() after recreate(), so this is the view of the new
        // instance.
        TextView state = controller.get().findViewById(R.id.connect_state);
        StandIns.waitFor("the device tab connected", () -> app.getString(R.string.connected).equals(state.getText().toString()));
        StandIns.settle();

        // With no active NetworkInfo, NetworkUtils reports neither Wi-Fi nor any network. The
        // broadcast tells the app to check again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StandIns.waitFor("the device tab disconnected", () -> app.getString(R.string.disconnected).equals(state.getText().toString()));
    }

    // The device tab's info icon -> tips with the app label -> support -> dialer.
    @Test
    public void helpPagesLeadToTheDialer() {
        MainActivity main = launchMain();
        main.findViewById(R.id.setting_info).performClick();
        Intent tipsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserTipsActivity.class.getName(), tipsIntent.getComponent().getClassName());

        Activity tips = launch(tipsIntent);
        String label = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        String android = ((TextView) tips.findViewById(R.id.tv_usertips_android)).getText().toString();
        // The message shows the whole text if the label is missing.
        assertTrue(android, android.contains("(" + label + ")"));
        tips.findViewById(R.id.usertips_tosupport).performClick();
        Intent supportIntent = shadowOf(tips).getNextStartedActivity();
        assertEquals(TecSupportActivity.class.getName(), supportIntent.getComponent().getClassName());

        Activity support = launch(supportIntent);
        TextView phone = support.findViewById(R.id.tv_teach_phone_1);
        phone.performClick();
        Intent dial = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The shown number is trimmed, so spaces around it are not part of the tel: URI.
        assertEquals("tel:" + phone.getText().toString().trim(), dial.getData().toString());
    }

    // A camera video plays in VLCPlayerActivity; a camera photo opens in ShowImgActivity.
    @Test
    public void cameraVideoPlaysAndPhotoOpens() throws Exception {
        // nanoTime in the names keeps them from matching files left in the camera folder by an
        // earlier test.
        String video = "JOB9_" + System.nanoTime() + ".MOV";
        String photo = "JOB9_" + System.nanoTime() + ".JPG";
        // Only the URL is checked, so the 4096 zero bytes need not be a real video.
        Files.write(cameraFile("Normal", video).toPath(), new byte[4096]);
        // With videos in Normal, the camera keeps its photos beside them and the photo page reads Normal.
        writeJpeg(cameraFile("Normal", photo));
        StandIns.connectWifi();
        MainActivity main = launchMain();

        // page() also looks into nested fragments, where the camera-file pages sit.
        RecyclerView videos = page(main, RemoteFileFragment.class).getView().findViewById(R.id.file_rv);
        int v = waitForRow(videos, video);
        clickRow(videos, v);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VLCPlayerActivity.class.getName(), play.getComponent().getClassName());
        String url = "http://" + StandIns.CAMERA_ADDRESS + "/SD/Normal/" + video;
        assertEquals(url, play.getStringExtra("url"));

        // setup() runs create, start and resume. The extra idle() runs what those steps posted.
        ActivityController<VLCPlayerActivity> player = Robolectric.buildActivity(VLCPlayerActivity.class, play).setup();
        idle();
        MediaPlayer mp = mediaPlayer(player.get());
        assertTrue(mp.isPlaying());
        assertEquals(url, mp.getMedia().getUri().toString());
        assertFalse(mp.getMedia().isHWDecoderEnabled()); // the settings' decoder choice: software by default
        assertTrue(mp.getVLCVout().areViewsAttached());
        // Closing the player must stop playback, detach the views and release the MediaPlayer,
        // which the three checks below confirm.
        player.pause().stop().destroy();
        assertFalse(mp.isPlaying());
        assertFalse(mp.getVLCVout().areViewsAttached());
        assertTrue(mp.isReleased());

        RecyclerView photos = page(main, PhotoFragment.class).getView().findViewById(R.id.file_rv);
        int p = waitForRow(photos, photo);
        clickRow(photos, p);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowImgActivity.class.getName(), show.getComponent().getClassName());
        // The viewer takes its address from the "fileurl" extra, while the player takes "url".
        assertEquals("http://" + StandIns.CAMERA_ADDRESS + "/SD/Normal/" + photo, show.getStringExtra("fileurl"));
        Activity viewer = launch(show);
        ImageView image = viewer.findViewById(R.id.iv_show_image);
        StandIns.waitFor("the photo", () -> image.getDrawable() != null);
    }

    // Local files are listed with their sizes, open, and in edit mode are shared and deleted.
    @Test
    public void localFilesOpenShareAndDelete() throws Exception {
        // The files are made before the main screen starts, so the local tab finds them when it
        // first lists the folder.
        File dir = Common.getLocalDir();
        File clip = new File(dir, "clip.MP4");
        File pic = new File(dir, "pic.JPG");
        Files.write(clip.toPath(), new byte[3000]);
        writeJpeg(pic);
        MainActivity main = launchMain();
        // Tab 2 is the local-files tab, as in the titles array of the tab test.
        mainTabBar(main).getTabAt(2).select();
        idle();
        Fragment local = page(main, LocalFilesFragment.class);
        ListView list = local.getView().findViewById(R.id.file_listview);
        assertEquals(2, list.getAdapter().getCount());
        int c = row(list, "clip.MP4");
        int p = row(list, "pic.JPG");
        // The expected text comes from the same FileUtil.getFileSize, so this checks that the row
        // uses it, not the format itself.
        assertEquals(FileUtil.getFileSize(3000), ((TextView) rowView(list, c).findViewById(R.id.file_size_tv)).getText().toString());

        // The row's position is passed as its id too.
        list.performItemClick(rowView(list, p), p, p);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowImgActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(pic.getAbsolutePath(), show.getStringExtra("fileurl"));
        ImageView shown = launch(show).findViewById(R.id.iv_show_image);
        StandIns.waitFor("the local photo", () -> shown.getDrawable() != null);
        list.performItemClick(rowView(list, c), c, c);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(VLCPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Uri.fromFile(clip).toString(), play.getStringExtra("url"));

        View root = local.getView();
        root.findViewById(R.id.edit_button).performClick();
        root.findViewById(R.id.all_button).performClick();
        // rowView builds fresh row views, so the checked state must come from the adapter's data,
        // not from views on screen.
        assertTrue(((CheckBox) rowView(list, 0).findViewById(R.id.checkbox)).isChecked());
        assertTrue(((CheckBox) rowView(list, 1).findViewById(R.id.checkbox)).isChecked());
        root.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> shared = new ArrayList<>();
        for (Uri uri : uris) {
            // The authority is the package name, the same one Common.installApk passes to
            // FileProvider.
            assertEquals(app.getPackageName(), uri.getAuthority());
            shared.add(uri.getLastPathSegment());
        }
        // Sorting in natural order makes the check independent of share order. "clip.MP4" comes
        // before "pic.JPG".
        shared.sort(null);
        assertEquals(List.of(clip.getName(), pic.getName()), shared);

        root.findViewById(R.id.iv_select).performClick();
        // The main tab bar is hidden at this point and must be visible again once the list is
        // empty.
        assertEquals(View.GONE, mainTabBar(main).getVisibility());
        root.findViewById(R.id.all_button).performClick();
        root.findViewById(R.id.del_button).performClick();
        assertFalse(clip.exists());
        assertFalse(pic.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, mainTabBar(main).getVisibility());
    }

    // The developer's command writes the scaled dimens of each screen width.
    @Test
    public void dimenToolWritesScaledDimens() throws Exception {
        File project = Files.createTempDirectory("dimens").toFile();
        File values = new File(project, "app/src/main/res/values");
        values.mkdirs();
        // One dp value and one sp value, so that both units can be checked after scaling.
        Files.write(new File(values, "dimens.xml").toPath(), ("<resources>\n"
                + "    <dimen name=\"thumb\">100dp</dimen>\n"
                + "    <dimen name=\"text\">20sp</dimen>\n"
                + "</resources>\n").getBytes(StandardCharsets.UTF_8));

        // Runs DimenTool's main in a separate JVM on the test class path, with the temporary
        // project as its working directory, so the tool's relative app/src/main/res paths land
        // inside it.
        java.lang.Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), DimenTool.class.getName())
                .directory(project).redirectErrorStream(true).start();
        // Output is drained before waiting so that a full pipe cannot block the child.
        // redirectErrorStream means one stream holds both outputs.
        run.getInputStream().readAllBytes();
        // waitFor returns false if the 60 seconds run out.
        assertTrue(run.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, run.exitValue());

        String sw360 = new String(Files.readAllBytes(new File(project,
                "app/src/main/res/values-sw360dp/dimens.xml").toPath()), StandardCharsets.UTF_8);
        // Values are scaled by width / 800 and printed with two decimals. At sw360 the factor is
        // 0.45, so 100dp becomes 45.00dp and 20sp becomes 9.00sp. At sw800 the factor is 1, so
        // 100dp stays 100.00dp.
        assertTrue(sw360, sw360.contains("<dimen name=\"thumb\">45.00dp</dimen>"));
        assertTrue(sw360, sw360.contains("<dimen name=\"text\">9.00sp</dimen>"));
        assertTrue(sw360, sw360.startsWith("<resources>"));
        String sw800 = new String(Files.readAllBytes(new File(project,
                "app/src/main/res/values-sw800dp/dimens.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(sw800, sw800.contains("<dimen name=\"thumb\">100.00dp</dimen>"));
        // The other widths are only checked for a file.
        for (String sw : new String[]{"240", "320", "330", "480", "600", "720"}) {
            assertTrue(sw, new File(project, "app/src/main/res/values-sw" + sw + "dp/dimens.xml").isFile());
        }
    }

    // ---- the host's part: launching, waiting, reading the screens

    private static Activity launch(Intent intent) {
        try {
            // The activity class is taken from the intent's component, so any screen the app
            // starts can be launched this way.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // The controller is recorded before setup(), so it is closed in tearDown even when
            // setup() throws.
            screens.add(controller);
            Activity activity = controller.setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    static MainActivity launchMain() {
        return startMain(Robolectric.buildActivity(MainActivity.class));
    }

    /** Starts the main screen with its bound service running, as the system runs it. */
    static MainActivity startMain(ActivityController<MainActivity> controller) {
        // Both are called before setup(), so they are in place when the screen's onCreate runs.
        StandIns.agree();
        StandIns.host();
        screens.add(controller);
        MainActivity main = controller.setup().get();
        idle();
        return main;
    }

    static void closeScreens() {
        // The app's requests end first, so that none reaches a closed screen in a later test.
        StandIns.settle();
        for (ActivityController<?> controller : screens) {
            controller.close();
        }
        // The list is static, so without clearing it later tests would close these controllers
        // again.
        screens.clear();
        // Runs the work that closing the screens posted, before the next test starts.
        idle();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The main screen's own tab bar (the file pages have one of their own). */
    static TabLayout mainTabBar(Activity main) {
        // Only the direct children of the layout's root are searched, which skips the file pages'
        // nested tab bar.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TabLayout) {
                return (TabLayout) root.getChildAt(i);
            }
        }
        throw new AssertionError("no tab bar");
    }

    /** The page fragment of the given type, among the tabs and the camera-file pages. */
    static <T extends Fragment> T page(FragmentActivity main, Class<T> type) {
        // A copy is taken because the loop appends each fragment's children to it. This walks the
        // fragments breadth-first and returns the first fragment of the type in that order.
        List<Fragment> all = new ArrayList<>(main.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                return type.cast(all.get(i));
            }
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static int waitForRow(RecyclerView list, String name) {
        // An array holds the result because the lambda can only capture effectively final
        // variables.
        int[] found = {-1};
        StandIns.waitFor(name + " in the list", () -> {
            // A RecyclerView makes child views only when it is laid out, so each poll measures and
            // lays it out at 1080 by 1920 to bind the rows the adapter holds by then.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView tv = list.getChildAt(i).findViewById(R.id.file_name_tv);
                if (tv != null && name.equals(tv.getText().toString())) {
                    // Children are only the rows on screen, so the adapter position is returned
                    // rather than the child index.
                    found[0] = list.getChildAdapterPosition(list.getChildAt(i));
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static void clickRow(RecyclerView list, int position) {
        // Meant for positions from waitForRow, whose layout made the view holder.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static View rowView(ListView list, int position) {
        // A null convertView makes the adapter build a new view on each call.
        return list.getAdapter().getView(position, null, list);
    }

    static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((TextView) rowView(list, i).findViewById(R.id.file_name_tv)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    static File cameraFile(String folder, String name) throws Exception {
        // The folder is created, but the returned file is not.
        File dir = new File(StandIns.camera().getFolder(), folder);
        dir.mkdirs();
        return new File(dir, name);
    }

    static void writeJpeg(File file) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // A real 64 by 48 JPEG with one red pixel, so the viewers have an image they can decode.
        image.setRGB(10, 10, 0xFF0000);
        // ImageIO.write returns false when it has no writer for the format.
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    private static MediaPlayer mediaPlayer(VLCPlayerActivity activity) throws Exception {
        // The field is reached by name, so renaming mMediaPlayer in VLCPlayerActivity breaks this
        // test with NoSuchFieldException.
        Field field = VLCPlayerActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(activity);
    }

    /** Turns System.exit into an exception, so that the app's exit can be seen. */
    private static final class NoExit extends SecurityManager {
        /**
         * Every other check is allowed, so installing this manager blocks nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new ExitCalled(status);
        }
    }

    private static final class ExitCalled extends SecurityException {
        /**
         * The exit status, checked by the test.
         */
        final int status;

        ExitCalled(int status) {
            super("exit " + status);
            this.status = status;
        }
    }
}
