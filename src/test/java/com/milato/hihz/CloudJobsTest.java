/*
 * Drives the app's cloud work under Robolectric and checks the rules behind it: the app update
 * check and APK download, the firmware lookup and download into the version table, the upload of a
 * stored firmware to the camera, and the upload of log files. setUp saves the camera's firmware
 * version, empties the VendorCloud and clears OTAVersionDB's static instance, so each test opens
 * the current Application's database. tearDown settles pending work, removes every observer added
 * through observe() from both observables, destroys the screens and service, empties the cloud and
 * restores the saved firmware version. Tests start the app through startService and openMain, then
 * poll with StandIns.waitFor for dialogs, toasts, files or observer events.
 */
package com.milato.hihz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.milato.hihz.biz.OTAVersionDB;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.DvrVersionProgressDialog;
import com.milato.hihz.common.Type;
import com.milato.hihz.entiy.OTAVersionBean;
import com.milato.hihz.http.AppCheckListener;
import com.milato.hihz.http.AppService;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.observable.OTADownloadObservable;
import com.milato.hihz.observable.UploadObservable;
import com.milato.hihz.update.AppBean;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.OTAProgressDialog;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.TextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import standin.DashCamera;
import standin.VendorCloud;

/** App update, firmware download, firmware upload and log upload, with the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /**
     * Version-type string that keys both the cloud's firmware offer and the OTAVersionDB row
     * looked up in the firmware tests.
     */
    private static final String GACT = Type.DvrVersionType.GACT.getVal();

    private Application app;
    private VendorCloud cloud;
    private ServiceController<AppService> service;
    /**
     * Screens and observers are recorded as tests create them, so tearDown can release each one
     * even when an assertion fails midway.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private final List<Observer> observers = new ArrayList<>();
    /**
     * Saved in setUp because the upload test changes the camera's version, and tearDown writes it
     * back for later tests.
     */
    private String cameraFirmware;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cameraFirmware = StandIns.camera().get("Camera.Menu.FWversion");
        cloud = StandIns.cloud();
        // The cloud is emptied here as well as in tearDown, so no offer from an earlier test can
        // answer this one's checks.
        cloud.clear();
        StandIns.agree();
        // Each test has a new Application and database; the app's table singleton would keep the
        // previous test's database (in the app the process ends instead).
        Field instance = OTAVersionDB.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        StandIns.settle();
        for (Observer o : observers) {
            // Each observer is deleted from both observables; deleting an observer that was never
            // added to one of them has no effect.
            OTADownloadObservable.getInstance().deleteObserver(o);
            UploadObservable.getInstance().deleteObserver(o);
        }
        for (ActivityController<?> c : activities) {
            c.destroy();
        }
        // Null when a test never started the service, such as the version-rule test.
        if (service != null) {
            service.destroy();
        }
        cloud.clear();
        StandIns.camera().set("Camera.Menu.FWversion", cameraFirmware);
    }

    // ---- the jobs ----

    @Test
    public void newerAppShowsTheUpdateDialogAndItsApkDownloadsForInstall() throws Exception {
        // The 200,000 random bytes are seeded by their size, so any test asking for this size gets
        // the same content.
        byte[] apk = randomBytes(200_000);
        // A version code one above the installed one is what makes the offer newer.
        cloud.offerApp(app.getPackageName(), Common.getAppVersionCode(app) + 1, "10.45", "Faster pairing",
                false, file("gact-10.45.apk", apk));
        StandIns.connectWifi();
        startApp();

        Dialog dialog = waitForDialog("the update dialog", d -> d.findViewById(R.id.tv_version_sure1) != null);
        // The version line is the new_version string followed by "V" and the offered name, here
        // giving "V10.45" after it.
        assertEquals(app.getString(R.string.new_version) + "V10.45", text(dialog, R.id.tv_update_version_context));
        assertEquals("Faster pairing", text(dialog, R.id.tv_update_version_context1));
        dialog.findViewById(R.id.tv_version_sure1).performClick();

        // The finished download is handed to the installer as an ACTION_VIEW intent, and the bytes
        // in tmp.apk must equal the offered APK.
        Intent install = waitForStartedActivity("the install intent", Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(Common.getLocalDir(), "tmp.apk").toPath()));
        ProgressBar bar = dialog.findViewById(R.id.pb_update_version_progress);
        // A positive maximum rules out an empty bar that would trivially equal its progress of 0.
        assertTrue(bar.getMax() > 0);
        assertEquals(bar.getMax(), bar.getProgress());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void newerGactFirmwareIsStoredAndDownloadsWithTheProgressDialog() throws Exception {
        byte[] firmware = randomBytes(300_000);
        cloud.offerFirmware(GACT, "GACT_20250101", file("GACT_20250101.bin", firmware));
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // Added before the main screen's observer, so it is told after the main screen has passed
        // each event on to the dialog.
        final AtomicBoolean finished = new AtomicBoolean();
        // shownWhileLoading records a progress event that arrived while the dialog was showing;
        // barMax keeps the highest bar value seen at any event.
        final AtomicBoolean shownWhileLoading = new AtomicBoolean();
        final AtomicInteger barMax = new AtomicInteger();
        observe(OTADownloadObservable.getInstance(), (o, arg) -> {
            DvrVersionProgressDialog dialog = shown(DvrVersionProgressDialog.class);
            if (dialog != null) {
                barMax.set(Math.max(barMax.get(), ((ProgressBar) dialog.findViewById(R.id.pb_show_download_progress)).getProgress()));
                // Only a Type_Progress event counts, so a dialog that appeared only at the finish
                // would leave the flag false.
                if (OTADownloadObservable.Type_Progress.equals(arg) && dialog.isShowing()) {
                    shownWhileLoading.set(true);
                }
            }
            if (OTADownloadObservable.Type_AllFinish.equals(arg)) {
                finished.set(true);
            }
        });
        // In the app the main screen creates AppService by binding it, so it observes the download
        // from its start; here the service is created first, so the device type that makes it ask
        // the cloud is recorded only then, and the screen's connection starts the download.
        startService();
        SPUtils.put(app, "device_type", Type.DeviceType.GACT.getVal());
        openMain();

        // Waits for the finish event, a stored row that has the server's file length, and a local
        // file of the offered size, since these can arrive at different times.
        StandIns.waitFor("the firmware download", () -> {
            OTAVersionBean row = OTAVersionDB.getInstance().getEntityByType(GACT);
            return finished.get() && row != null && row.getServiceFileLen() != null
                    && new File(row.getLcoalPath()).length() == firmware.length;
        });
        OTAVersionBean row = OTAVersionDB.getInstance().getEntityByType(GACT);
        assertEquals("GACT_20250101", row.getVersionNo());
        // The local path is Config.VERSION_DOWNLOAD_PATH followed by the offered file name.
        assertEquals(Config.VERSION_DOWNLOAD_PATH + "GACT_20250101.bin", row.getLcoalPath());
        assertEquals(firmware.length, row.getServiceFileLen().longValue());
        assertArrayEquals(firmware, Files.readAllBytes(new File(row.getLcoalPath()).toPath()));
        DvrVersionProgressDialog dialog = shown(DvrVersionProgressDialog.class);
        assertTrue(shownWhileLoading.get());
        int bar = ((ProgressBar) dialog.findViewById(R.id.pb_show_download_progress)).getProgress();
        // 100 passes if the bar reached it at any observed event or holds it at the end, even if
        // it changed between them.
        assertEquals(100, Math.max(barMax.get(), bar));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storedNewerFirmwareIsOfferedInThePreviewAndUploadedToTheCamera() throws Exception {
        DashCamera camera = StandIns.camera();
        // The camera reports GACT_20240101, so the stored GACT_20250101 row counts as newer under
        // TextUtil.isNewVersion.
        camera.set("Camera.Menu.FWversion", "GACT_20240101");
        byte[] firmware = randomBytes(200_000);
        // The row is written directly with a local file, so the preview finds a downloaded
        // firmware without any cloud download.
        OTAVersionBean row = new OTAVersionBean();
        row.setDeviceType(GACT);
        row.setVersionNo("GACT_20250101");
        row.setDownloadName("GACT_20250101.bin");
        row.setLcoalPath(file("GACT_20250101.bin", firmware).getPath());
        OTAVersionDB.getInstance().addEntity(row);
        SPUtils.put(app, "device_type", Type.DeviceType.GACT.getVal());
        StandIns.connectWifi();
        // Only percents reported while the status is DOING are kept, so the list reflects the
        // upload's progress alone.
        final List<Integer> percents = Collections.synchronizedList(new ArrayList<>());
        observe(UploadObservable.getInstance(), (o, arg) -> {
            if (UploadObservable.getInstance().getStatus() == Type.UploadStatus.DOING) {
                percents.add(UploadObservable.getInstance().getPercent());
            }
        });
        startService();
        // The preview opens with an RTSP url on a loopback address, the kind of stream address the
        // screen is given.
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class,
                new Intent(app, PreviewActivity.class).putExtra("url", "rtsp://127.0.0.2/liveRTSP/av1")).setup();
        activities.add(preview);

        OTAProgressDialog offer = waitForDialog("the firmware offer", d -> d instanceof OTAProgressDialog);
        offer.findViewById(R.id.tv_upload_firware_sure).performClick();

        // The preview closing itself marks the end of the upload, after which the camera and the
        // stored settings are checked.
        StandIns.waitFor("the upload", () -> preview.get().isFinishing());
        assertEquals("GACT_20250101", camera.get("Camera.Menu.FWversion"));
        // "isAddOTATYPE" must hold the uploaded version after success.
        assertEquals("GACT_20250101", SPUtils.get(app, "isAddOTATYPE", ""));
        assertEquals(app.getString(R.string.device_success), ShadowToast.getTextOfLatestToast());
        // At least one value strictly between 0 and 100 shows progress was reported along the way,
        // not only at the end.
        assertTrue("progress between 0 and 100: " + percents, percents.stream().anyMatch(p -> p > 0 && p < 100));
        assertEquals(100, (int) percents.get(percents.size() - 1));
    }

    @Test
    public void logFileInTheLogFolderIsUploadedToStorageAndDeletedLocally() throws Exception {
        startApp();
        byte[] log = randomBytes(50_000);
        // The nanoTime in the name keeps each run's log file distinct from files left in the
        // folder.
        File file = new File(Config.PATH_DVR_LOG, "cam-" + System.nanoTime() + ".log");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), log);

        // The Wi-Fi connection comes after the app has started and the file exists, and the upload
        // must follow from it.
        StandIns.connectWifi();

        // The file disappearing locally marks the job done; the stored object under the log bucket
        // and getOssDvrLogPath plus the name must hold the same bytes.
        StandIns.waitFor("the local log to go", () -> !file.exists());
        assertArrayEquals(log, cloud.readObject(Config.BUCKET_LOG_NAME, FileUtil.getOssDvrLogPath() + file.getName()));
    }

    // ---- the rules they rest on ----

    @Test
    public void firmwareIsNewerOnlyForGactWithALargerNumber() {
        int gact = Type.DeviceType.GACT.getVal();
        // Only a GACT device type with two GACT-prefixed versions and a larger new number is
        // newer; equal, older, unknown type, another prefix (F6) and a bare "0.0" all give false.
        assertTrue(TextUtil.isNewVersion("GACT_20240101", "GACT_20250101", gact));
        assertFalse(TextUtil.isNewVersion("GACT_20250101", "GACT_20250101", gact));
        assertFalse(TextUtil.isNewVersion("GACT_20250101", "GACT_20240101", gact));
        assertFalse(TextUtil.isNewVersion("GACT_20240101", "GACT_20250101", Type.DeviceType.UNKNOW.getVal()));
        assertFalse(TextUtil.isNewVersion("GACT_20240101", "F6_20250101", gact));
        assertFalse(TextUtil.isNewVersion("0.0", "GACT_20250101", gact));
    }

    @Test
    public void appOfTheInstalledVersionIsReportedAsLatest() throws Exception {
        // The offered version code equals the installed one, so the check must report the latest
        // version instead of an update.
        cloud.offerApp(app.getPackageName(), Common.getAppVersionCode(app), "10.44", "-", false,
                file("gact-10.44.apk", randomBytes(1000)));
        StandIns.connectWifi();
        settings(startApp()).updateAPPUtil();

        waitForToast(R.string.latest_version);
        // No update dialog may be showing, only the toast.
        assertNull(shownWith(d -> d.findViewById(R.id.tv_version_sure1) != null && d.isShowing()));
    }

    @Test
    public void cloudWithoutDataGivesNoAppAndNoFailure() throws Exception {
        // The cloud was emptied in setUp, so the listener must get onSuccess with a null bean,
        // which concatenates to "success null", rather than onFailed.
        final AtomicReference<String> answer = new AtomicReference<>();
        HttpUtils.checkAppUpdate(app.getPackageName(), new AppCheckListener() {
            @Override
            public void onSuccess(AppBean appBean) {
                answer.set("success " + appBean);
            }

            @Override
            public void onFailed() {
                answer.set("failed");
            }
        });
        StandIns.waitFor("the update answer", () -> answer.get() != null);
        assertEquals("success null", answer.get());
    }

    @Test
    public void apkGoneFromTheCloudFailsTheDownloadAndLeavesNoFile() throws Exception {
        cloud.offerApp(app.getPackageName(), Common.getAppVersionCode(app) + 1, "10.45", "-", true,
                file("gact-10.45.apk", randomBytes(100_000)));
        StandIns.connectWifi();
        startApp();
        Dialog dialog = waitForDialog("the update dialog", d -> d.findViewById(R.id.tv_version_sure2) != null);
        // The offer is removed after the dialog appears and before the click, so only the APK
        // download finds nothing.
        cloud.clear();
        dialog.findViewById(R.id.tv_version_sure2).performClick();

        waitForToast(R.string.down_failed);
        // A failed download must leave no partial tmp.apk.
        assertFalse(new File(Common.getLocalDir(), "tmp.apk").exists());
    }

    @Test
    public void unreachableCloudTellsTheUserToCheckTheNetwork() throws Exception {
        StandIns.connectWifi();
        SettingsFragment settings = settings(startApp());
        // The cloud is stopped after the app has started, so only the later update check meets the
        // unreachable cloud.
        cloud.stop();
        try {
            settings.updateAPPUtil();
            waitForToast(R.string.check_network);
        } finally {
            // Restarted in finally on StandIns.CLOUD_ADDRESS port 80, so later tests reach the
            // cloud even if the toast never appears.
            cloud.start(StandIns.CLOUD_ADDRESS, 80);
        }
    }

    // ---- helpers ----

    private AppService startService() {
        // Kept in the field so tearDown destroys the service.
        service = StandIns.host();
        return service.get();
    }

    /** The main screen with its bound service. */
    private MainActivity startApp() {
        startService();
        return openMain();
    }

    /** The main screen, binding the service that is already started. */
    private MainActivity openMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activities.add(main);
        // The condition is already true, so this passes through the pending work StandIns.waitFor
        // runs before the screen is returned.
        StandIns.waitFor("the service connection", () -> true);
        return main.get();
    }

    /**
     * Returns the first attached SettingsFragment and fails the test with an AssertionError when
     * the main screen has none.
     */
    private static SettingsFragment settings(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }
        throw new AssertionError("no settings tab");
    }

    /**
     * Recording the observer before adding it lets tearDown remove it from both observables.
     */
    private void observe(java.util.Observable observable, Observer observer) {
        observers.add(observer);
        observable.addObserver(observer);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T waitForDialog(String what, Predicate<Dialog> which) {
        // The match is looked up again after the wait; the unchecked cast means a wrong T fails
        // only where the caller uses the result.
        StandIns.waitFor(what, () -> shownWith(d -> which.test(d) && d.isShowing()) != null);
        return (T) shownWith(d -> which.test(d) && d.isShowing());
    }

    /**
     * ShadowDialog's list keeps dismissed dialogs too, so callers add isShowing when they need a
     * visible one; shown() leaves it out and can find a dialog after it closed.
     */
    private static Dialog shownWith(Predicate<Dialog> which) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (which.test(d)) {
                return d;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T shown(Class<T> type) {
        return (T) shownWith(type::isInstance);
    }

    /**
     * Each poll drains every started intent and keeps the last one with the action; other intents
     * are consumed and lost to later checks.
     */
    private Intent waitForStartedActivity(String what, String action) {
        final AtomicReference<Intent> found = new AtomicReference<>();
        StandIns.waitFor(what, () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (action.equals(next.getAction())) {
                    found.set(next);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Only the latest toast is compared, so a newer toast with different text hides an earlier
     * match.
     */
    private void waitForToast(int text) {
        String expected = app.getString(text);
        StandIns.waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the content repeatable: the same size always gives the same
        // bytes.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private static File file(String name, byte[] content) throws Exception {
        // The file is created by StandIns.tempFile and then overwritten with the given content.
        File file = StandIns.tempFile(name, 0);
        Files.write(file.toPath(), content);
        return file;
    }
}
