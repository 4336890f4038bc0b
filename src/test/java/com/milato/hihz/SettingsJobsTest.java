/*
 * Drives the app's settings tab under Robolectric the way a user would, against a DashCamera
 * server reached through StandIns, and checks both what the rows show and what the camera ends up
 * holding. Each test starts in startApp, which records six camera keys, sets four menu values to
 * known ones, prepares the cloud, consent, Wi-Fi and AppService binding, and launches MainActivity
 * until it reports a connection. closeApp waits for pending AsyncTasks, destroys the activity and
 * writes the recorded values back. A test must call openSettings before any row helper, because
 * clickSetting, shownValue and toggleShown all read the settingsList field it fills.
 */
package com.milato.hihz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.common.Config;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.ParkingMonitorDialog;
import com.milato.hihz.utils.SensitiveLevelDialog;
import com.milato.hihz.view.SSIDSettingDialog;
import com.milato.hihz.view.SdInformationDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.DashCamera;

/** The settings tab, run as a user runs it against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Prefix of the camera's menu keys; for example MENU + "GSensor" gives "Camera.Menu.GSensor".
     */
    private static final String MENU = "Camera.Menu.";
    private static final String SSID = "Net.WIFI_AP.SSID";
    private static final String KEY = "Net.WIFI_AP.CryptoKey";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Values read before startApp changes anything, kept in insertion order, so closeApp can put
     * back every key a test may alter, including the Wi-Fi name and key that the Wi-Fi tests
     * rewrite.
     */
    private final Map<String, String> cameraBefore = new LinkedHashMap<>();
    /**
     * StandIns.camera() returns one server per JVM, so its state carries from test to test unless
     * closeApp restores it.
     */
    private DashCamera camera;
    private ActivityController<MainActivity> controller;
    /**
     * Set by openSettings; until then it is null, and every row helper fails on
     * settingsList.getAdapter().
     */
    private ListView settingsList;

    @Before
    public void startApp() throws Exception {
        camera = StandIns.camera();
        for (String key : new String[]{MENU + "LoopingVideo", MENU + "GSensor", MENU + "ParkingMonitor",
                MENU + "VoiceSwitch", SSID, KEY}) {
            // Read before the sets below, so closeApp restores what the camera held, not these
            // test defaults.
            cameraBefore.put(key, camera.get(key));
        }
        // the camera's settings the tests start from
        camera.set(MENU + "LoopingVideo", "1MIN");
        camera.set(MENU + "GSensor", "LEVEL2");
        camera.set(MENU + "ParkingMonitor", "DISABLE");
        camera.set(MENU + "VoiceSwitch", "ON");
        StandIns.cloud();
        StandIns.agree();
        StandIns.connectWifi();
        StandIns.host();
        // The flag is static and a previous test may have left it true, which would let the wait
        // below pass at once.
        MainActivity.isConnected = false;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        StandIns.waitFor("the device tab to reach the camera", () -> MainActivity.isConnected);
    }

    @After
    public void closeApp() {
        // Waits for the AsyncTask pool to empty first, so a request still running is not cut off
        // by destroying the activity.
        StandIns.settle();
        controller.pause().stop().destroy();
        for (Map.Entry<String, String> entry : cameraBefore.entrySet()) {
            camera.set(entry.getKey(), entry.getValue());
        }
    }

    /** The settings tab shows the camera's menu values, its firmware and the app version. */
    @Test
    public void settingsShowTheCameraValuesAndVersions() {
        // Set before openSettings so the tab loads these values instead of the startApp defaults.
        camera.set(MENU + "LoopingVideo", "3MIN");
        camera.set(MENU + "GSensor", "LEVEL4");

        openSettings();

        assertEquals("3MIN", shownValue(R.string.menu_time_setting));
        // The row shows a word for the level, not the raw LEVEL4 code.
        assertEquals("高", shownValue(R.string.menu_gsensor));
        assertEquals("APP版本：V10.44", text(R.id.app_versionName));
    }

    /** The loop length chosen in the popup is sent; the camera then reports it. */
    @Test
    public void loopLengthChosenInThePopupReachesTheCamera() {
        openSettings();
        assertEquals("1MIN", shownValue(R.string.menu_time_setting));

        clickSetting(R.string.menu_time_setting);
        // The latest popup is the value list the row opened; its content view is cast to a
        // ListView.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView values = (ListView) popup.getContentView();
        // The popup's adapter holds plain String values, which indexOf compares directly.
        int current = indexOf(values.getAdapter(), "1MIN");
        int index = indexOf(values.getAdapter(), "2MIN");
        assertEquals("the current value is marked", View.VISIBLE,
                values.getAdapter().getView(current, null, values).findViewById(R.id.select_iv).getVisibility());
        assertEquals(View.INVISIBLE, values.getAdapter().getView(index, null, values).findViewById(R.id.select_iv).getVisibility());
        // A freshly built row view is passed instead of an on-screen child; the list's item click
        // listener still receives index as the position.
        values.performItemClick(values.getAdapter().getView(index, null, values), index, index);

        assertFalse(popup.isShowing());
        StandIns.waitFor("the camera to take the loop length",
                () -> "2MIN".equals(camera.get(MENU + "LoopingVideo")));
        StandIns.waitFor("the success toast", () -> app.getString(R.string.command_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        // Checked after the toast, so the row is read once the reply has been handled.
        assertEquals("2MIN", shownValue(R.string.menu_time_setting));
    }

    /** Formatting asks first; only the confirmation empties the card, behind the loading window. */
    @Test
    public void formatAsksFirstThenEmptiesTheCard() throws Exception {
        // A 1 KiB file in the camera's card folder; its disappearance is the sign that the format
        // reached the camera.
        File clip = new File(camera.getFolder(), "Normal/FILE0001.MOV");
        clip.getParentFile().mkdirs();
        Files.write(clip.toPath(), new byte[1024]);
        openSettings();

        clickSetting(R.string.menu_format);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals(app.getString(R.string.msg_format_sdcard),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // An always-true condition makes waitFor idle the main looper exactly once, so anything
        // the tap posted has run before the file is checked.
        StandIns.waitFor("nothing to happen", () -> true);
        assertTrue("asked only, nothing sent yet", clip.exists());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor("the confirmation to be handled", () -> !confirm.isShowing());
        // Fetched once the confirmation has closed; the assertion below tells it is the loading
        // window by its animation view.
        PopupWindow loading = shadowOf(app).getLatestPopupWindow();
        assertNotNull("the loading window was shown", loading.getContentView().findViewById(R.id.iv_loading_one_anim));
        StandIns.waitFor("the card to be formatted", () -> !clip.exists());
        StandIns.waitFor("the loading window to close", () -> !loading.isShowing());
    }

    /** The SD card dialog shows the four values the camera reports. */
    @Test
    public void sdCardDialogShowsTheCameraFigures() {
        openSettings();

        clickSetting(R.string.menu_memory_info);
        // Polled rather than read at once, since the dialog need not be showing when clickSetting
        // returns.
        StandIns.waitFor("the SD card dialog", () -> ShadowDialog.getLatestDialog() instanceof SdInformationDialog);

        // Every TextView text in the dialog, collected depth first in layout order.
        List<String> texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (String name : new String[]{"LifeTimeTotal", "RemainLifeTime", "RemainWrGBNum", "SizeOfDevSMART"}) {
            int at = texts.indexOf(name);
            assertTrue(name + " in " + texts, at >= 0);
            // Each figure must sit in the TextView right after its label; for example, the text
            // after "RemainLifeTime" must equal Camera.Menu.CardInfo.RemainLifeTime. A label that
            // comes last throws IndexOutOfBoundsException.
            assertEquals(name, camera.get(MENU + "CardInfo." + name), texts.get(at + 1));
        }
    }

    /** The Wi-Fi dialog loads the camera's name and key, refuses a short key and sends a good one. */
    @Test
    public void wifiDialogLoadsChecksAndSendsNameAndKey() {
        openSettings();

        clickSetting(R.string.menu_set_ssid);
        SSIDSettingDialog dialog = (SSIDSettingDialog) ShadowDialog.getLatestDialog();
        EditText ssid = dialog.findViewById(R.id.ssid);
        EditText key = dialog.findViewById(R.id.password);
        // The fields fill only after the camera's reply, so the name is polled; the key is then
        // checked directly.
        StandIns.waitFor("the camera's Wi-Fi name", () -> camera.get(SSID).equals(ssid.getText().toString()));
        assertEquals(camera.get(KEY), key.getText().toString());

        // Seven characters is too short, and the field shows the error as soon as the text
        // changes, without a click.
        key.setText("1234567");
        assertEquals(app.getString(R.string.error_key_too_short), key.getError().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        // The dialog staying open is how the refusal of the OK click shows.
        assertTrue("a short key is not sent", dialog.isShowing());

        ssid.setText("MyDashCam");
        key.setText("secret-key-1");
        assertNull(ssid.getError());
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
        // Both values must change on the camera before the wait passes.
        StandIns.waitFor("the camera to take the new name and key",
                () -> "MyDashCam".equals(camera.get(SSID)) && "secret-key-1".equals(camera.get(KEY)));
    }

    /** A camera whose Wi-Fi has no key reports the key line with nothing after "=". */
    @Test
    public void wifiDialogShowsAnEmptyCameraKeyAsEmpty() {
        // closeApp restores the real key from cameraBefore afterwards.
        camera.set(KEY, "");
        openSettings();

        clickSetting(R.string.menu_set_ssid);
        SSIDSettingDialog dialog = (SSIDSettingDialog) ShadowDialog.getLatestDialog();
        EditText ssid = dialog.findViewById(R.id.ssid);
        StandIns.waitFor("the camera's Wi-Fi name", () -> camera.get(SSID).equals(ssid.getText().toString()));
        assertEquals("", ((EditText) dialog.findViewById(R.id.password)).getText().toString());
    }

    /** The update entry offers a newer app; after its download, checking again can start it again. */
    @Test
    public void updateEntryCanStartTheDownloadAgainOnTheNextCheck() throws Exception {
        // The offered version code is one above the installed one, so the update entry treats it
        // as newer; the apk is 50 000 zero bytes.
        StandIns.cloud().offerApp(app.getPackageName(), Common.getAppVersionCode(app) + 1, "10.46", "Again",
                false, StandIns.tempFile("gact-10.46.apk", 50_000));
        AppJobsTest.forgetFileProviderRoots();
        try {
            openSettings();
            // Two rounds: the second shows the same offer can be started again after the first
            // download.
            for (int check = 0; check < 2; check++) {
                clickSetting(R.string.update_version);
                StandIns.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.tv_version_sure1) != null);
                View sure = ShadowDialog.getLatestDialog().findViewById(R.id.tv_version_sure1);
                assertTrue(sure.isEnabled());
                sure.performClick();
                // The dialog closing is taken as the sign that the download has begun.
                StandIns.waitFor("the download", () -> !ShadowDialog.getLatestDialog().isShowing());
            }
        } finally {
            // In finally, so the offer is cleared even when a check fails and does not reach later
            // tests.
            StandIns.cloud().clear();
        }
    }

    /** The FAQ entry opens the FAQ page in BaseWebActivity under its title. */
    @Test
    public void faqOpensTheHelpPage() {
        openSettings();

        clickSetting(R.string.faq);
        // getNextStartedActivity takes the intent off the queue; if nothing was started it returns
        // null and getComponent throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseWebActivity.class.getName(), started.getComponent().getClassName());
        // Started by hand from the captured intent, because the app's startActivity call only
        // records it under Robolectric.
        BaseWebActivity page = Robolectric.buildActivity(BaseWebActivity.class, started).setup().get();

        assertEquals(Config.FAQ_URL, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("常见问题", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
    }

    /** G-sensor: the level dialog sends the camera's level code and the row shows the level's word. */
    @Test
    public void gSensorLevelIsSentAsTheCameraCode() {
        openSettings();
        // LEVEL2, set in startApp, shows as 中.
        assertEquals("中", shownValue(R.string.menu_gsensor));

        clickSetting(R.string.menu_gsensor);
        SensitiveLevelDialog dialog = (SensitiveLevelDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_set_sensitive_level_low).performClick();

        assertFalse(dialog.isShowing());
        // The low choice is expected to reach the camera as the code LEVEL0.
        StandIns.waitFor("the camera to take level 0", () -> "LEVEL0".equals(camera.get(MENU + "GSensor")));
        StandIns.waitFor("the row to show 低", () -> "低".equals(shownValue(R.string.menu_gsensor)));
    }

    /**
     * Parking monitor: the camera only knows on/off, the level is kept by the app; the dialog marks
     * the row's current word (关 while off, then the chosen level) and a level switches the camera's
     * monitor on, 关 off.
     */
    @Test
    public void parkingLevelSwitchesTheMonitorOnAndIsShown() {
        openSettings();
        // DISABLE, set in startApp, shows as 关.
        assertEquals("关", shownValue(R.string.menu_parking_monitor));

        clickSetting(R.string.menu_parking_monitor);
        ParkingMonitorDialog dialog = (ParkingMonitorDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.tv_set_sensitive_level_close).isSelected());
        assertFalse(dialog.findViewById(R.id.tv_set_sensitive_level_high).isSelected());
        dialog.findViewById(R.id.tv_set_sensitive_level_high).performClick();

        StandIns.waitFor("the camera's parking monitor on", () -> "ENABLE".equals(camera.get(MENU + "ParkingMonitor")));
        StandIns.waitFor("the row to show 高", () -> "高".equals(shownValue(R.string.menu_parking_monitor)));

        // The dialog object from the first tap is checked again, so this relies on the second tap
        // showing that same ParkingMonitorDialog.
        clickSetting(R.string.menu_parking_monitor);
        assertTrue(dialog.findViewById(R.id.tv_set_sensitive_level_high).isSelected());
        dialog.findViewById(R.id.tv_set_sensitive_level_close).performClick();
        StandIns.waitFor("the camera's parking monitor off", () -> "DISABLE".equals(camera.get(MENU + "ParkingMonitor")));
        StandIns.waitFor("the row to show 关", () -> "关".equals(shownValue(R.string.menu_parking_monitor)));
    }

    /** Sound switch: a tap on the row flips the camera's voice switch and the row's toggle. */
    @Test
    public void soundRowFlipsTheCameraVoiceSwitch() {
        openSettings();
        assertTrue(toggleShown(R.string.menu_sound_switch));

        // Counted before the tap, so the wait below notices a new toast even when its text matches
        // one shown earlier.
        int toasts = ShadowToast.shownToastCount();
        clickSetting(R.string.menu_sound_switch);
        StandIns.waitFor("the camera's voice switch off", () -> "OFF".equals(camera.get(MENU + "VoiceSwitch")));
        StandIns.waitFor("the reply to be shown", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals(app.getString(R.string.command_succeeded), ShadowToast.getTextOfLatestToast());
        // Read from the row's item after the reply, so the flipped state must have reached the
        // adapter's data.
        assertFalse(toggleShown(R.string.menu_sound_switch));
    }

    // ---- what the user presses and sees ----

    /** Taps the settings tab and waits until the camera's values are shown. */
    private void openSettings() {
        TabLayout tabs = controller.get().findViewById(R.id.tablayout);
        // Four tabs are expected; the settings tab is the last one, index 3.
        assertEquals(4, tabs.getTabCount());
        tabs.getTabAt(3).view.performClick();
        // The fragment and its view appear only after the tab's transaction runs on the main
        // looper, hence the wait.
        StandIns.waitFor("the settings tab", () -> settingsFragment() != null && settingsFragment().getView() != null);
        settingsList = settingsFragment().getView().findViewById(R.id.settings_list_view);
        String firmware = camera.get(MENU + "FWversion");
        // endsWith rather than equals since the label carries text before the firmware; this wait
        // also shows the camera's values have reached the tab.
        StandIns.waitFor("the camera's firmware version", () -> text(R.id.dvr_versionName).endsWith(firmware));
    }

    private SettingsFragment settingsFragment() {
        // Searches the activity's fragments on each call; returns null until the settings fragment
        // has been added.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return (SettingsFragment) fragment;
            }
        }
        return null;
    }

    private int position(int nameRes) {
        return indexOf(settingsList.getAdapter(), app.getString(nameRes));
    }

    /**
     * SettingMenu items match by their name field and any other item is cast to String, so another
     * item type throws ClassCastException. No match throws AssertionError rather than returning
     * -1.
     */
    private static int indexOf(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String itemName = item instanceof SettingsFragment.SettingMenu ? ((SettingsFragment.SettingMenu) item).name : (String) item;
            if (name.equals(itemName)) {
                return i;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Taps the settings row with the given name. */
    private void clickSetting(int nameRes) {
        int position = position(nameRes);
        // Selection followed by a forced measure and layout makes the list build its children
        // around the row, so getChildAt below can find it.
        settingsList.setSelection(position);
        settingsList.measure(View.MeasureSpec.makeMeasureSpec(settingsList.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(settingsList.getHeight(), View.MeasureSpec.EXACTLY));
        settingsList.layout(settingsList.getLeft(), settingsList.getTop(), settingsList.getRight(), settingsList.getBottom());
        // Children are indexed from the first visible row; for example position 7 with first
        // visible position 5 is child 2.
        View row = settingsList.getChildAt(position - settingsList.getFirstVisiblePosition());
        assertNotNull("row " + app.getString(nameRes) + " on screen", row);
        settingsList.performItemClick(row, position, position);
        // Idles the main looper once so the click's posted work runs before the caller checks
        // anything.
        StandIns.waitFor("the tap to be handled", () -> true);
    }

    /** The value the settings row with the given name shows. */
    private String shownValue(int nameRes) {
        int position = position(nameRes);
        // Builds a fresh row from the adapter rather than reading the screen, so it reflects the
        // adapter's current data even for rows scrolled out of view.
        View row = settingsList.getAdapter().getView(position, null, settingsList);
        return ((TextView) row.findViewById(R.id.menu_value_tv)).getText().toString();
    }

    /** Whether the switch of the settings row with the given name is on (what the row hands its ToggleButton). */
    private boolean toggleShown(int nameRes) {
        View row = settingsList.getAdapter().getView(position(nameRes), null, settingsList);
        assertEquals(View.VISIBLE, row.findViewById(R.id.switch_button).getVisibility());
        // Returns the item's isCheck field, not the ToggleButton's state; the visibility check
        // above only confirms the row shows a switch.
        return ((SettingsFragment.SettingMenu) settingsList.getAdapter().getItem(position(nameRes))).isCheck;
    }

    private String text(int id) {
        return ((TextView) settingsFragment().getView().findViewById(id)).getText().toString();
    }

    /**
     * Recurses through every child group, so texts nested at any depth are collected in drawing
     * order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
