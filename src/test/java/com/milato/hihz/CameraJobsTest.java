package com.milato.hihz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.common.Type;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import standin.DashCamera;

/** The device tab, the live preview and its controls, the camera's files. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {

    static final String CAMID = "Camera.Preview.Source.1.Camid";
    static final String RECORD = "Camera.Preview.MJPEG.status.record";

    private Application app;
    private DashCamera camera;
    /**
     * Set by startApp; row() passes display frames of this activity while it waits for list rows.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        camera = freshCamera();
    }

    /** The camera with an empty card in video mode, its Wi-Fi connected, consent given. */
    static DashCamera freshCamera() throws Exception {
        // The card is emptied before the mode is set, so listings in each test see only the files
        // that test writes.
        DashCamera camera = StandIns.camera();
        clearCard(camera);
        camera.set("Camera.Preview.MJPEG.status.mode", "Videomode");
        StandIns.cloud();
        StandIns.agree();
        StandIns.connectWifi();
        return camera;
    }

    @After
    public void tearDown() {
        StandIns.closeAll();
    }

    @Test
    public void deviceTabShowsConnectedAndSetsTheCameraClock() throws Exception {
        // The camera clock starts far from now, so a clock within 3 s of the current time can only
        // come from the app setting it.
        camera.setClock(time(2020, 1, 1, 0, 0, 0));
        // Stores a device type before launch; the test then expects the app to overwrite it with
        // the GACT value once it is connected.
        SPUtils.put(app, "device_type", Type.DeviceType.UNKNOW.getVal());
        MainActivity main = startApp();

        waitForConnected(main);
        StandIns.waitFor("the camera clock set", () -> Math.abs(camera.clockMillis() - System.currentTimeMillis()) < 3000);
        assertEquals(Type.DeviceType.GACT.getVal(), (int) SPUtils.get(app, "device_type", -1));
        assertEquals(app.getString(R.string.camera_previews), text(main, R.id.setting_btn_previews));

        // The connect button opens the system Wi-Fi settings; getNextStartedActivity removes each
        // intent it returns, so the poll looks at each started activity once.
        main.findViewById(R.id.setting_btn_connect).performClick();
        StandIns.waitFor("the Wi-Fi settings", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && Settings.ACTION_WIFI_SETTINGS.equals(next.getAction());
        });
    }

    @Test
    public void previewPlaysTheStreamTheCameraServesAndShowsItsClockAndResolution() throws Exception {
        // With the camera reporting av "3", the preview URL the test expects ends in av2.
        camera.set("Camera.Preview.RTSP.av", "3");
        camera.set("Camera.Menu.VideoRes", "720P30");
        camera.setClock(time(2020, 1, 1, 0, 0, 0));
        MainActivity main = startApp();
        waitForConnected(main);
        // the device tab's probes are over once they have set the clock
        StandIns.waitFor("the camera clock set", () -> Math.abs(camera.clockMillis() - System.currentTimeMillis()) < 3000);
        // The clock is moved only after the first sync has settled, so a later sync does not
        // overwrite the 2025 time before the preview reads it.
        StandIns.settle();
        camera.setClock(time(2025, 6, 1, 12, 34, 0));

        main.findViewById(R.id.setting_btn_previews).performClick();
        Intent started = waitForStartedActivity(PreviewActivity.class);
        assertEquals("rtsp://127.0.0.2/liveRTSP/av2", started.getStringExtra("url"));

        PreviewActivity preview = startPreview(started);
        // The pattern accepts 12:34 or 12:35, in case the minute rolls over while the test waits.
        StandIns.waitFor("the camera clock shown", () -> text(preview, R.id.time_label).matches("12:3[45]:\\d\\d"));
        assertEquals("720P", text(preview, R.id.textView1));
        // The player is read by reflection to check the URI it plays and that it is playing.
        MediaPlayer player = field(preview, "mMediaPlayer");
        assertEquals("rtsp://127.0.0.2/liveRTSP/av2", player.getMedia().getUri().toString());
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, preview.findViewById(R.id.progressBarView).getVisibility());
    }

    @Test
    public void previewControlsRecordSnapshotMicAndCamera() throws Exception {
        camera.set(RECORD, "Recording");
        camera.set("Camera.Preview.MJPEG.status.MovieAudio", "ON");
        camera.set(CAMID, "front");
        PreviewActivity preview = startPreview(new Intent(app, PreviewActivity.class).putExtra("url", "rtsp://127.0.0.2/liveRTSP/av1"));
        ImageView record = preview.findViewById(R.id.btn_record);
        // A camera that reports Recording shows the record_off icon, which proves the status was
        // read before the button is pressed.
        StandIns.waitFor("the record status", () -> icon(record) == R.mipmap.record_off);

        record.performClick();
        // Clicking record only opens a confirm dialog, so the camera still records until the
        // dialog's confirm view is clicked.
        assertEquals("Recording", camera.get(RECORD));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.tv_pause_video_cassette_sure).performClick();
        StandIns.waitFor("the record icon", () -> icon(record) == R.mipmap.record_on);
        assertEquals("Standby", camera.get(RECORD));

        ImageView mic = preview.findViewById(R.id.btn_mic);
        mic.performClick();
        // With MovieAudio ON, one mic click turns it OFF on the camera and shows the guanbi icon.
        StandIns.waitFor("the mic icon", () -> icon(mic) == R.mipmap.guanbi);
        assertEquals("OFF", camera.get("Camera.Preview.MJPEG.status.MovieAudio"));

        preview.findViewById(R.id.btn_snapshot).performClick();
        // A snapshot adds exactly one JPG on a card that had none, counted in Normal and Photo.
        StandIns.waitFor("the snapshot", () -> picturesOnCard(camera) == 1);

        // The camera id starts as front, and one switch click must make it rear.
        switchCameraButton(preview).performClick();
        StandIns.waitFor("the rear camera", () -> "rear".equals(camera.get(CAMID)));
    }

    @Test
    public void aCameraSwitchWhoseCameraIdGoesUnansweredPlaysTheStreamAgain() throws Exception {
        PreviewActivity preview = startPreview(new Intent(app, PreviewActivity.class).putExtra("url", "rtsp://127.0.0.2/liveRTSP/av1"));
        MediaPlayer player = field(preview, "mMediaPlayer");
        View spinner = preview.findViewById(R.id.progressBarView);
        // The spinner must be gone as well as the player playing, so the first stream is fully up
        // before the switch.
        StandIns.waitFor("the stream", () -> player.isPlaying() && spinner.getVisibility() == View.GONE);

        CameraProtocolTest.gateway(5); // nothing answers the camera id request there
        switchCameraButton(preview).performClick();
        // The switch stops the stream at once, before any reply, and the test then waits for it to
        // play again without a camera id answer.
        assertFalse(player.isPlaying());
        StandIns.waitFor("the stream again", () -> player.isPlaying() && spinner.getVisibility() == View.GONE);
    }

    @Test
    public void filePagesListTheCamerasVideosPhotosAndEventsWithCounts() throws Exception {
        // Normal holds 20 _F.MOV clips, 2 _SOS.MOV clips and 3 JPGs; the pages are expected to
        // count 20 videos, 2 events and 3 photos.
        File normal = new File(camera.getFolder(), "Normal");
        for (int i = 0; i < 20; i++) {
            card(normal, String.format("20261201_1000%02d_F.MOV", i), 500 + i);
        }
        card(normal, "20261201_110000_SOS.MOV", 700);
        card(normal, "20261201_110100_SOS.MOV", 700);
        for (int i = 0; i < 3; i++) {
            card(normal, "20261201_12000" + i + "_F.JPG", 300);
        }
        MainActivity main = startApp();
        NewFileBrowserFragment files = fragment(main.getSupportFragmentManager().getFragments(), NewFileBrowserFragment.class);

        RemoteFileFragment videos = fragment(files.getChildFragmentManager().getFragments(), RemoteFileFragment.class);
        PhotoFragment photos = fragment(files.getChildFragmentManager().getFragments(), PhotoFragment.class);
        RemoteJinJiFileFragment events = fragment(files.getChildFragmentManager().getFragments(), RemoteJinJiFileFragment.class);
        // All three pages are child fragments of the file browser, and they list at the same time,
        // before any tab is shown.
        StandIns.waitFor("the listings", () -> videos.fileNum().equals("20") && photos.fileNum().equals("3")
                && events.fileNum().equals("2"));
        // num_tv shows the count of the visible page, which starts as the video page.
        assertEquals("20", text(main, R.id.num_tv));

        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        TabLayout pages = files.getView().findViewById(R.id.tablayout);
        pages.getTabAt(1).select();
        // Each frame() call lets the tab change lay out before num_tv is read again.
        StandIns.waitFor("the photo count", () -> frame(main) && text(main, R.id.num_tv).equals("3"));
        pages.getTabAt(2).select();
        StandIns.waitFor("the event count", () -> frame(main) && text(main, R.id.num_tv).equals("2"));
    }

    @Test
    public void photoListingCutOffByLeavingTheScreenGoesOnWhenItComesBack() throws Exception {
        File normal = new File(camera.getFolder(), "Normal");
        for (int i = 0; i < 40; i++) {
            card(normal, String.format("20261203_1200%02d_F.JPG", i), 300);
        }
        StandIns.host();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PhotoFragment photos = AppJobsTest.page(controller.get(), PhotoFragment.class);
        // Waiting only for a nonzero count stops the listing part way through 40 photos before the
        // pause.
        StandIns.waitFor("the first page of photos", () -> !photos.fileNum().equals("0"));
        controller.pause();
        controller.resume();
        // After pause and resume the count must reach all 40, so the listing cut off by the pause
        // has to go on.
        StandIns.waitFor("every photo", () -> photos.fileNum().equals("40"));
        StandIns.settle();
        // This test builds its own controller instead of StandIns.launch, so it walks the activity
        // down to destroy itself.
        controller.pause().stop().destroy();
    }

    @Test
    public void twoSelectedFilesDownloadIntoTheLocalFolder() throws Exception {
        File normal = new File(camera.getFolder(), "Normal");
        // The sizes differ so each download can be matched by length to its source bytes.
        byte[] first = card(normal, "20261202_080000_F.MOV", 150_000);
        byte[] second = card(normal, "20261202_090000_F.MOV", 90_000);
        card(normal, "20261202_100000_F.MOV", 1000);
        // Leftover local copies from other runs are removed, so file lengths and existence below
        // reflect only this download.
        for (String name : new String[]{"20261202_080000_F.MOV", "20261202_090000_F.MOV", "20261202_100000_F.MOV"}) {
            new File(Common.getLocalDir(), name).delete();
        }
        MainActivity main = startApp();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        NewFileBrowserFragment files = fragment(main.getSupportFragmentManager().getFragments(), NewFileBrowserFragment.class);
        RemoteFileFragment videos = fragment(files.getChildFragmentManager().getFragments(), RemoteFileFragment.class);
        StandIns.waitFor("the listing", () -> videos.fileNum().equals("3"));

        // iv_select turns on selection mode; row clicks then select rows rather than open them.
        files.getView().findViewById(R.id.iv_select).performClick();
        RecyclerView list = videos.getView().findViewById(R.id.file_rv);
        // newest first: rows 1 and 2 are the 09:00 and 08:00 clips
        row(list, 1).performClick();
        row(list, 2).performClick();
        files.getView().findViewById(R.id.down_button).performClick();
        // Starting the download shows a ProgressDialog, and the wait below ends only once it is
        // dismissed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        File local1 = new File(Common.getLocalDir(), "20261202_080000_F.MOV");
        File local2 = new File(Common.getLocalDir(), "20261202_090000_F.MOV");
        StandIns.waitFor("both downloads", () -> local1.length() == first.length && local2.length() == second.length
                && !ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(first, Files.readAllBytes(local1.toPath()));
        assertArrayEquals(second, Files.readAllBytes(local2.toPath()));
        // Row 0, the 10:00 clip, was not selected, so it must not appear locally.
        assertFalse(new File(Common.getLocalDir(), "20261202_100000_F.MOV").exists());
    }

    // ---- helpers ----

    private MainActivity startApp() {
        // Saved in the field because row() needs the activity to pass frames.
        main = StandIns.launch(MainActivity.class, null);
        return main;
    }

    private PreviewActivity startPreview(Intent intent) {
        return StandIns.launch(PreviewActivity.class, intent);
    }

    private void waitForConnected(MainActivity main) {
        String connected = app.getString(R.string.connected);
        StandIns.waitFor("the device tab connected", () -> connected.equals(text(main, R.id.connect_state)));
    }

    private Intent waitForStartedActivity(Class<?> activity) {
        // A one-element array lets the lambda hand the matching intent back; intents for other
        // activities are taken from the queue and dropped.
        Intent[] found = new Intent[1];
        StandIns.waitFor(activity.getSimpleName() + " started", () -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Returns the first fragment of the type, or fails the test with an AssertionError when none
     * is attached.
     */
    static <T> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not found.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row at position, once the list has laid out its rows again. */
    private View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition stays null until the list lays out that position, so
        // each poll passes a frame first.
        StandIns.waitFor("row " + position, () -> frame(main) && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets a display frame of the activity pass (layout, drawing, scrolling); true. */
    private static boolean frame(android.app.Activity activity) {
        // Runs main-looper work due in the next 20 ms of fake time, then draws the window so
        // layout and draw callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so a window not yet measured still
        // gets a 1×1 bitmap.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        // Always true, so it can sit first in an && inside a waitFor condition.
        return true;
    }

    private static int icon(ImageView view) {
        // The id of the resource the current drawable was created from, as recorded by
        // Robolectric's drawable shadow, so icons compare by resource id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static View switchCameraButton(PreviewActivity preview) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its label text, and get(0) throws if no view carries that text.
        preview.getWindow().getDecorView().findViewsWithText(found, "前/后镜头", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static long time(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes milliseconds and every other field, so the result depends only on the
        // arguments, e.g. time(2020, 1, 1, 0, 0, 0) is local midnight on 1 January 2020.
        calendar.clear();
        // Calendar months count from 0, hence month - 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    /** A file of random bytes on the camera's card, modified at the time its name gives. */
    static byte[] card(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        byte[] bytes = new byte[size];
        // Seeding with the name's hash gives the same bytes for the same name on every run.
        new Random(name.hashCode()).nextBytes(bytes);
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        // The name must start with yyyyMMdd_HHmmss: for 20261201_100005_F.MOV the substrings give
        // 2026, 12, 01, then 10, 00, 05 after the underscore at index 8. Other names throw.
        file.setLastModified(time(Integer.parseInt(name.substring(0, 4)), Integer.parseInt(name.substring(4, 6)),
                Integer.parseInt(name.substring(6, 8)), Integer.parseInt(name.substring(9, 11)),
                Integer.parseInt(name.substring(11, 13)), Integer.parseInt(name.substring(13, 15))));
        return bytes;
    }

    static void clearCard(DashCamera camera) {
        // listFiles returns null when the card folder does not exist, which is treated as an empty
        // card.
        File[] dirs = camera.getFolder().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                // File.delete removes only empty directories, so each folder is emptied first;
                // files are cleared one level down only.
                dir.delete();
            }
        }
    }

    private static int picturesOnCard(DashCamera camera) {
        int count = 0;
        // Snapshots may land in either folder, so both are counted; the match on .JPG is
        // case-sensitive.
        for (String dir : new String[]{"Normal", "Photo"}) {
            String[] names = new File(camera.getFolder(), dir).list();
            if (names != null) {
                for (String name : names) {
                    if (name.endsWith(".JPG")) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
