package com.milato.hihz;

import static com.milato.hihz.CameraJobsTest.card;
import static com.milato.hihz.CameraJobsTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import standin.DashCamera;
import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

/** The camera protocol's rules the jobs rest on: reply maps, listings and their paging, refusals, no camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraProtocolTest {

    private static final String MODE = "Camera.Preview.MJPEG.status.mode";

    private Application app;
    private DashCamera camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        camera = CameraJobsTest.freshCamera();
    }

    @After
    public void tearDown() {
        StandIns.closeAll();
        // Restores video mode even when refusedCommandsAreShownAsFailures fails before switching
        // back.
        camera.set(MODE, "Videomode");
    }

    @Test
    public void repliesMapTheirKeyValueLinesAndARefusalMapsToNothing() throws Exception {
        camera.set("Camera.Menu.LoopingVideo", "3MIN");
        // The value itself holds '=' characters, so the parser must split each line at the first
        // '=' only.
        camera.set("Net.WIFI_AP.CryptoKey", "a=b=c123");
        HashMap<String, String> menu = DVRHelper.getMenuSettingValues(
                CameraCommand.sendRequest(CameraCommand.commandGetMenuSettingsValuesUrl()));
        assertEquals("3MIN", menu.get("Camera.Menu.LoopingVideo"));
        // The OK status line of a reply is not turned into a key.
        assertFalse(menu.containsKey("OK"));
        HashMap<String, String> wifi = DVRHelper.getMenuSettingValues(
                CameraCommand.sendRequest(CameraCommand.commandWifiInfoUrl()));
        assertEquals("a=b=c123", wifi.get(CameraCommand.PROPERTY_ENCRYPTION_KEY));

        String refused = CameraCommand.sendRequest(CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH,
                CameraCommand.ACTION_SET, CameraCommand.buildArgument("NoSuchSetting", "1")));
        // A refused setting comes back as the text "709\n?", which maps to no entries, as does a
        // null reply.
        assertEquals("709\n?", refused);
        assertTrue(DVRHelper.getMenuSettingValues(refused).isEmpty());
        assertTrue(DVRHelper.getMenuSettingValues(null).isEmpty());

        camera.set("Camera.Menu.FWversion", "GACT_20250101");
        String version = CameraCommand.sendRequest(new URL(CameraCommand.getVersion()));
        // normalParseResult returns the text after the prefix, or the given default "0.0" when the
        // reply lacks it.
        assertEquals("GACT_20250101", CameraCommand.normalParseResult(version, "FWversion=", "0.0"));
        assertEquals("0.0", CameraCommand.normalParseResult(refused, "FWversion=", "0.0"));
    }

    @Test
    public void anEmptyNormalFolderMakesThePagesListDcimPhotoAndEvent() throws Exception {
        card(new File(camera.getFolder(), "DCIM"), "20261203_080000_F.MOV", 400);
        card(new File(camera.getFolder(), "DCIM"), "20261203_080100_F.MP4", 400);
        card(new File(camera.getFolder(), "DCIM"), "20261203_080200_F.JPG", 400);
        card(new File(camera.getFolder(), "Photo"), "20261203_090000_F.JPG", 300);
        card(new File(camera.getFolder(), "Photo"), "20261203_090100_R.JPG", 300);
        card(new File(camera.getFolder(), "Event"), "20261203_100000_F.MOV", 500);
        // Normal is confirmed empty before launch, so the listings must come from DCIM, Photo and
        // Event, giving counts of 2, 2 and 1.
        assertTrue(CameraCommand.sendRequest(CameraCommand.fileTypeProperty()).contains("<amount>0</amount>"));

        NewFileBrowserFragment files = fragment(startApp().getSupportFragmentManager().getFragments(), NewFileBrowserFragment.class);
        RemoteFileFragment videos = fragment(files.getChildFragmentManager().getFragments(), RemoteFileFragment.class);
        PhotoFragment photos = fragment(files.getChildFragmentManager().getFragments(), PhotoFragment.class);
        RemoteJinJiFileFragment events = fragment(files.getChildFragmentManager().getFragments(), RemoteJinJiFileFragment.class);
        StandIns.waitFor("the listings", () -> videos.fileNum().equals("2") && photos.fileNum().equals("2")
                && events.fileNum().equals("1"));
    }

    @Test
    public void pagingGoesOnFromEachPageUntilAShortPage() throws Exception {
        File normal = new File(camera.getFolder(), "Normal");
        for (int i = 0; i < 32; i++) {
            card(normal, String.format("20261204_0800%02d_F.MOV", i), 100);
        }
        // A page size of 16 against 32 files means two full pages and then an empty one.
        FileBrowser browser = new FileBrowser(new URL("http://" + CameraCommand.getCameraIp() + Config.CGI_PATH), 16);
        List<FileNode> all = new ArrayList<>();
        // retrieveFileList returns the start index for the next call: 0 gives 16, then 32.
        int from = browser.retrieveFileList(0, "Normal", FileNode.Format.all, 0);
        assertEquals(16, from);
        assertFalse(browser.isCompleted());
        all.addAll(browser.getFileList());
        from = browser.retrieveFileList(0, "Normal", FileNode.Format.all, from);
        assertEquals(32, from);
        assertFalse(browser.isCompleted());
        all.addAll(browser.getFileList());
        // A page shorter than 16 files (here empty) leaves the index at 32 and marks the browser
        // completed.
        from = browser.retrieveFileList(0, "Normal", FileNode.Format.all, from);
        assertEquals(32, from);
        assertTrue(browser.isCompleted());
        assertTrue(browser.getFileList().isEmpty());

        // 32 distinct nodes show the two pages did not overlap.
        assertEquals(32, new HashSet<>(all).size());
        FileNode newest = all.get(0);
        // The listing is newest first and paths carry the card's /SD prefix, so the 08:00:31 clip
        // comes first.
        assertEquals("/SD/Normal/20261204_080031_F.MOV", newest.mName);
        assertEquals(FileNode.Format.mov, newest.mFormat);
        assertEquals(100, newest.mSize);
        assertEquals("2026-12-04 08:00:31", newest.mTime);
    }

    @Test
    public void refusedCommandsAreShownAsFailures() throws Exception {
        // Playback mode makes the camera refuse live commands, which the test waits to see in the
        // camera's mode key.
        DVRHelper.setPlaybackMode(true);
        StandIns.waitFor("playback mode", () -> "NotVideomode".equals(camera.get(MODE)));
        camera.set("Camera.Preview.MJPEG.status.record", "Recording");
        PreviewActivity preview = startPreview();
        StandIns.waitFor("the mode shown", () -> "Not At Video Mode".equals(ShadowToast.getTextOfLatestToast()));

        preview.findViewById(R.id.btn_snapshot).performClick();
        // A refused snapshot and a refused record each show their own failure message.
        waitForToast(R.string.command_failed_1);
        preview.findViewById(R.id.btn_record).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pause_video_cassette_sure).performClick();
        waitForToast(R.string.command_failed);
        assertEquals("Recording", camera.get("Camera.Preview.MJPEG.status.record"));
        // list() is null for a missing folder, so no snapshot was stored.
        assertNull(new File(camera.getFolder(), "Photo").list());

        DVRHelper.setPlaybackMode(false);
        StandIns.waitFor("live mode", () -> "Videomode".equals(camera.get(MODE)));
    }

    @Test
    public void aCameraThatDoesNotAnswerGivesNoReplyAndTheAppSaysDisconnected() throws Exception {
        try (ServerSocket silent = new ServerSocket()) {
            // A listener that accepts connections on port 80 but never writes, so a request
            // connects and then waits for its read timeout.
            silent.bind(new InetSocketAddress("127.0.0.4", 80));
            List<Socket> held = new ArrayList<>();
            // accept() throws once the socket is closed, which ends this loop and lets join()
            // return; join also makes the held list safe to read afterwards.
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        held.add(silent.accept());
                    }
                } catch (Exception e) {
                    // closed
                }
            });
            acceptor.start();
            gateway(4);
            long start = System.currentTimeMillis();
            assertNull(CameraCommand.sendRequest(CameraCommand.commandTimeStampUrl()));
            long took = System.currentTimeMillis() - start;
            // A connect succeeds at once here, so the time is about one read timeout: at least
            // READ_TIMEOUT - 100 ms, and under the two timeouts added together.
            assertTrue("took " + took, took >= Config.READ_TIMEOUT - 100 && took < Config.CONNECT_TIMEOUT + Config.READ_TIMEOUT);
            silent.close();
            acceptor.join();
            for (Socket socket : held) {
                socket.close();
            }
        }

        gateway(5); // nothing listens there
        FileBrowser browser = new FileBrowser(new URL("http://" + CameraCommand.getCameraIp() + Config.CGI_PATH), 16);
        // With no reply, the start index 7 comes back unchanged and the browser counts as
        // completed with no files.
        assertEquals(7, browser.retrieveFileList(0, "Normal", FileNode.Format.all, 7));
        assertTrue(browser.isCompleted());
        assertTrue(browser.getFileList().isEmpty());

        MainActivity main = startApp();
        Button preview = main.findViewById(R.id.setting_btn_preview);
        preview.performClick();
        // The button stays disabled while the connection attempt runs and is enabled again once
        // the disconnected message shows.
        assertFalse(preview.isEnabled());
        waitForToast(R.string.disconnected);
        assertTrue(preview.isEnabled());
        assertEquals(app.getString(R.string.disconnected), CameraJobsTest.text(main, R.id.connect_state));
        assertFalse(MainActivity.isConnected);
        // Drains every started intent and fails if any opened PreviewActivity.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(started.toString(), PreviewActivity.class.getName().equals(
                    started.getComponent() == null ? null : started.getComponent().getClassName()));
        }
    }

    // ---- helpers ----

    private MainActivity startApp() {
        return StandIns.launch(MainActivity.class, null);
    }

    private PreviewActivity startPreview() {
        return StandIns.launch(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("url", "rtsp://127.0.0.2/liveRTSP/av1"));
    }

    /** The Wi-Fi gateway, and so the camera's address, becomes 127.0.0.lastByte. */
    /** Points the Wi-Fi gateway, the camera's address, at 127.0.0.lastByte. */
    static void gateway(int lastByte) {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores the address with its first octet in the low byte, so gateway(5) gives 5
        // << 24 | 127 = 0x0500007F, which reads as 127.0.0.5.
        dhcp.gateway = lastByte << 24 | 127;
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    private void waitForToast(int text) {
        String expected = app.getString(text);
        // Compares against the most recent toast only, so an earlier toast with the same text does
        // not end the wait early.
        StandIns.waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
