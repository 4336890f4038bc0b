/*
 * Shows the settings list for a camera reached over Wi-Fi and sends changes to it. onCreate builds
 * the SettingMenu list, the adapter and the dialogs. GetMenuSettingsValues fills each entry from
 * the camera when the page becomes visible, when the network reconnects, or after a successful
 * set. Item clicks lead through a dialog, a toggle, a confirmation or a dropdown to setProperty,
 * whose CameraSettingsSendRequest reports the outcome and starts that refresh. A separate path
 * checks for a newer app build, shows the update dialog built by initDialog and downloads the
 * package, keeping the call so it can be cancelled.
 */
package com.milato.hihz;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;
import com.milato.hihz.http.AppCheckListener;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.NetworkUtils;
import com.milato.hihz.update.AppBean;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.CustomDialog;
import com.milato.hihz.utils.ParkingMonitorDialog;
import com.milato.hihz.utils.PopWindowUtils;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.SensitiveLevelDialog;
import com.milato.hihz.view.SSIDSettingDialog;
import com.milato.hihz.view.SdInformationDialog;
import com.milato.hihz.view.SettingPopWindow;
import com.milato.hihz.view.ToggleButton;
import com.milato.hihz.vlc.VLCApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

/**
 * Acts as the activity's network listener through onChange and as the click listener for the
 * update dialog's buttons.
 */
public class SettingsFragment extends Fragment implements MainActivity.NetWorkStateChangeListener, View.OnClickListener {
    TextView mDVRVerTv;
    SettingMenuAdapter settingMenuAdapter;
    /**
     * Shared by the adapter, the item click handler and the refresh task. List order is display
     * order, and ListView positions index straight into it, so removing the MemoryType entry
     * shifts every later position.
     */
    List<SettingMenu> mList;
    LayoutInflater mInflater;
    ProgressDialog progressDialog;
    private SensitiveLevelDialog sensitiveLevelDialog = null;
    private ParkingMonitorDialog parkingMonitorDialog = null;
    /**
     * Property name of the G-sensor entry, also used during refresh to recognise that entry and
     * translate its level strings.
     */
    private String gSensorProperty = "GSensor";
    ListView listView;
    /**
     * Picks the branch in both the click handler and the refresh loop. In the click handler Time,
     * TVMode, Motion and Decoder have no case of their own and use the generic dropdown.
     */
    enum MenuType {
        GSensor,
        Time,
        Motion,
        Parking,
        Sound,
        TVMode,
        Format,
        Memory,
        Reset,
        SSID,
        Decoder,
        FAQ,
        UpdateVersion
    }
    /**
     * Camera-side level strings. The UI labels high, middle, low and off map to these when sending
     * and back when reading; only LEVEL0, LEVEL2 and LEVEL4 are produced here.
     */
    private static final String GSENSOR_LOW = "LEVEL0";
    private static final String GSENSOR_MIDDLE = "LEVEL2";
    private static final String GSENSOR_HIGH = "LEVEL4";
    private static final String GSENSOR_OFF = "OFF";
    /**
     * Set by updateAPPUtil from the server reply and read when a confirm button starts the
     * download; stays null until a newer version has been found.
     */
    private String downAPPUrl = null;
    private String newApkPath = null;
    /**
     * Kept so the cancel button and onDestroy can abort a download in progress.
     */
    private Call downAPPCall = null;
    /**
     * Update dialog built once in initDialog; the views below belong to its layout and are reused
     * each time it is shown.
     */
    private Dialog mDialog = null;
    private LinearLayout ll_version_bottom1 = null; //提示更新
    private LinearLayout ll_version_bottom2 = null; //强制更新
    private TextView tv_version_context = null; //新版本号显示
    private TextView tv_version_context1 = null; //更新内容显示
    private TextView tv_version_context2 = null; //更新失败提示修改方式
    private TextView tv_version_sure1 = null; //确定
    private TextView tv_version_sure2 = null; //确定

    private TextView tv_version_cancel = null; //cancel
    private ProgressBar pb_version_progress = null; //下载进度
    /**
     * Shown while the update check runs and dismissed in each of its outcomes.
     */
    private CustomDialog loadingDialog = null;
    /**
     * Popup, image and animation are created lazily by show_Loading_Window and reused afterwards.
     */
    protected PopWindowUtils windowUtils = null;
    protected ImageView iv_loading = null;
    private AnimationDrawable aDrawable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Replaces the inflater assigned in initDialog; the adapter inflates rows with whichever
        // one was assigned last.
        mInflater = inflater;
        View fragView = inflater.inflate(R.layout.settings_fragment, null);
        listView = (ListView) fragView.findViewById(R.id.settings_list_view);
        TextView appVerTv = (TextView) fragView.findViewById(R.id.app_versionName);
        appVerTv.setText(getString(R.string.app_version_name) + "V" + Common.getAppVersionName(getActivity()));
        mDVRVerTv = (TextView) fragView.findViewById(R.id.dvr_versionName);

        // settingMenuAdapter already exists here because the fragment lifecycle runs onCreate
        // before onCreateView.
        listView.setAdapter(settingMenuAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes mList directly. It matches the row only while the list and the
                // adapter agree, which is why each change to mList is followed by
                // notifyDataSetChanged.
                switch (mList.get(position).type) {
                    case Parking:
                        // The dialog receives the whole entry; its listener set in onCreate sends
                        // the result.
                        parkingMonitorDialog.setData(mList.get(position));
                        parkingMonitorDialog.show();

                        break;
                    case Sound:
                        // Flips the local state first, then sends valList[0] when checked and
                        // valList[1] otherwise; with values ON/OFF, switching on sends VoiceSwitch
                        // with ON. A later refresh overwrites isCheck with what the camera
                        // reports.
                        mList.get(position).isCheck = !mList.get(position).isCheck;

                        setProperty(mList.get(position).property,
                                mList.get(position).isCheck ? mList.get(position).valList.get(0) : mList.get(position).valList.get(1));
                        settingMenuAdapter.notifyDataSetChanged();
                        break;
                    case Format:
                        // Format and Reset ask for confirmation first and then send the entry's
                        // fixed property and value, such as SD0 with format.
                        confirmSetProperty(getString(R.string.msg_format_sdcard), mList.get(position).property, mList.get(position).value);
                        break;
                    case Reset:
                        confirmSetProperty(getString(R.string.msg_factory_reset), mList.get(position).property, mList.get(position).value);
                        break;
                    case GSensor:
                        sensitiveLevelDialog.setData(mList.get(position));
                        sensitiveLevelDialog.show();
                        break;
                    case Memory:
                        // Runs the SD card query off the main thread and shows its result in a
                        // dialog.
                        new GetSDCardInfoTask().execute();
                        break;
                    case SSID:
                        FragmentActivity context = getActivity();
                        // A fresh SSID dialog is created on every click.
                        SSIDSettingDialog dialog = new SSIDSettingDialog(context);
                        dialog.show();
                        break;
                    case FAQ:
                        startActivity(BaseWebActivity.initIntent(getContext(),getResources().getString(R.string.faq), Config.FAQ_URL));
                        break;
                    case UpdateVersion:
                        // Starts the app update check; the result is handled asynchronously.
                        updateAPPUtil();

                        break;
                    default:
                        context = getActivity();

                        SettingMenu settingMenu = mList.get(position);
                        // Generic path: a dropdown anchored below the tapped row offers the
                        // entry's values.
                        SettingPopWindow window = new SettingPopWindow(context, settingMenu);
                        window.showAsDropDown(view, 0, 0, Gravity.RIGHT);
                        window.setSettingItemClickListener(new SettingPopWindow.OnSettingItemClickListener() {
                            @Override
                            public void onClick(String value) {

                                // The chosen value is shown at once, before the camera answers;
                                // the refresh after a successful set replaces it with the camera's
                                // value.
                                mList.get(position).value = value;
                                settingMenuAdapter.notifyDataSetChanged();

                                // The decoder choice never reaches the camera. Only a local
                                // boolean is stored, true when the chosen label equals the
                                // hard-decode string.
                                if (mList.get(position).type == MenuType.Decoder) {
                                    SPUtils.put(getActivity(), "HWDecode", getResources().getString(R.string.decode_hard).equals(value));
                                } else if (mList.get(position).type == MenuType.GSensor) {
                                    // Maps the UI label back to a camera level, for example middle
                                    // becomes LEVEL2; a label outside the four gives an empty
                                    // string.
                                    String will = getString(R.string.high).equals(value) ? GSENSOR_HIGH :
                                            getString(R.string.middle).equals(value) ? GSENSOR_MIDDLE :
                                                    getString(R.string.low).equals(value) ? GSENSOR_LOW :
                                                            getString(R.string.off).equals(value) ? GSENSOR_OFF : "";
                                    setProperty(mList.get(position).property, will);
                                } else {
                                    // A VideoRes property is sent under the name Videores, and
                                    // 1080P or 720P get a 30 suffix, so 720P is sent as 720P30.
                                    // The refresh strips the suffix again.
                                    setProperty("VideoRes".equals(mList.get(position).property)? "Videores": mList.get(position).property,
                                            "1080P".equals(value) || "720P".equals(value) ? value + "30" : value);
                                }
                            }
                        });
                        break;
                }
            }
        });
        return fragView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the menu once per fragment instance; some entries depend on the app label or
        // package name.
        mList = new ArrayList<SettingMenu>();

        // The G-sensor entry's values are localized UI labels, not camera strings; the click paths
        // translate them.
        mList.add(new SettingMenu(getString(R.string.menu_gsensor), MenuType.GSensor, R.mipmap.icon_jslmd, gSensorProperty,
                new String[]{getString(R.string.high), getString(R.string.middle), getString(R.string.low),getString(R.string.off)}));

        mList.add(new SettingMenu(getString(R.string.menu_time_setting), MenuType.Time, R.mipmap.lv_item1, "LoopingVideo",
                new String[]{"1MIN", "2MIN", "3MIN"}));

        // The parking entry is left out for certain application labels, and the next one excludes
        // the sound entry for one of those labels.
        if (!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().endsWith("JL-A6") && !getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().startsWith("LCKT"))
            mList.add(new SettingMenu(getString(R.string.menu_parking_monitor), MenuType.Parking, R.mipmap.lv_item3, "ParkingMonitor",
                    new String[]{"ENABLE", "DISABLE"}));

        if (!getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString().startsWith("LCKT"))
            mList.add(new SettingMenu(getString(R.string.menu_sound_switch), MenuType.Sound, R.mipmap.voiceswitch, "VoiceSwitch",
                    new String[]{"ON", "OFF"}));

        mList.add(new SettingMenu(getString(R.string.menu_tv_mode), MenuType.TVMode, R.mipmap.lv_item4, "TVSystem",
                new String[]{"NTSC", "PAL"}));

        // Uses the property/value constructor, so valList stays null and the adapter hides the
        // value column; clicking sends SD0 with format after confirmation.
        mList.add(new SettingMenu(getString(R.string.menu_format), MenuType.Format, R.mipmap.lv_item5, "SD0", "format"));

        // No property, since a click runs the SD card query instead of a setting.
        mList.add(new SettingMenu(getString(R.string.menu_memory_info), MenuType.Memory, R.mipmap.lv_item7));

        if(!"com.gact.wificamera".equalsIgnoreCase(VLCApplication.getAppContext().getPackageName())){
            // Typed as TVMode, so it takes the generic dropdown and the default refresh path. The
            // refresh removes it when the camera does not report Camera.Menu.MemoryType.
            mList.add(new SettingMenu(getString(R.string.menu_memory_type), MenuType.TVMode, R.mipmap.lv_item8, "MemoryType",
                    new String[]{"SDCARD", "EMMC"}));
        }

        if (!"com.gact.wificamera".equals(VLCApplication.getAppContext().getPackageName()))
            mList.add(new SettingMenu(getString(R.string.video_decode), MenuType.Decoder, R.mipmap.lv_item6, "VideoDecodeMode",
                    new String[]{getString(R.string.decode_soft), getString(R.string.decode_hard)}));

        mList.add(new SettingMenu(getString(R.string.menu_set_ssid), MenuType.SSID, R.mipmap.setting_selected));
        mList.add(new SettingMenu(getString(R.string.faq), MenuType.FAQ, R.mipmap.icon_q));
        mList.add(new SettingMenu(getString(R.string.update_version), MenuType.UpdateVersion, R.mipmap.icon_v));

        // Adapter and dialogs are created here so they exist before onCreateView binds the list
        // and before any click.
        settingMenuAdapter = new SettingMenuAdapter();
        sensitiveLevelDialog = new SensitiveLevelDialog(getContext());
        sensitiveLevelDialog.setCanceledOnTouchOutside(true);
        // The sensitivity dialog closes first and then passes its property and value to
        // setProperty unchanged.
        sensitiveLevelDialog.setListener(new SensitiveLevelDialog.DialogListener() {
            @Override
            public void onClick(String property, String value) {
                sensitiveLevelDialog.dismiss();
                setProperty(property, value);
            }
        });
        parkingMonitorDialog = new ParkingMonitorDialog(getContext());
        parkingMonitorDialog.setCanceledOnTouchOutside(true);
        // The camera is only sent ENABLE or DISABLE, so the chosen level is kept locally under
        // parkingStatus. LEVEL4, LEVEL2 or LEVEL0 send ENABLE; anything else, such as OFF, sends
        // DISABLE. The refresh reads the stored level back to label the entry.
        parkingMonitorDialog.setListener(new ParkingMonitorDialog.DialogListener() {
            @Override
            public void onClick(String property, String value) {
                parkingMonitorDialog.dismiss();
                SPUtils.put(getContext(), "parkingStatus", value);
                if (value.equals(GSENSOR_HIGH) || value.equals(GSENSOR_MIDDLE) || value.equals(GSENSOR_LOW))
                    setProperty(property, "ENABLE");
                else
                    setProperty(property, "DISABLE");
            }
        });
        // Needs getContext, which is available during onCreate.
        initDialog();


    }


    /**
     * Creates the popup on first use and looks up its animation. The lookup is retried on each
     * call while either the image or the drawable is still null.
     */
    public void show_Loading_Window() {
        if (windowUtils == null) {
            windowUtils = new PopWindowUtils(getActivity(), R.layout.loading_one_layout);
        }
        if (iv_loading == null || aDrawable == null) {
            iv_loading = (ImageView) windowUtils.getContentView().findViewById(R.id.iv_loading_one_anim);
            Drawable background = iv_loading.getBackground();
            if (background != null) {
                aDrawable = (AnimationDrawable) background;
            }
        }
        windowUtils.showWindow();
        // Starts the animation only if it is not already running, so repeated calls do not restart
        // it.
        if (aDrawable != null && !aDrawable.isRunning()) {
            aDrawable.start();
        }
    }

    /*关闭正在等待弹出框*/
    public void hide_Loading_Window() {
        // Does nothing once the fragment is detached.
        if (isDetached()){
            return;}
        if (windowUtils != null) {
            windowUtils.hideWindow();
        }
        if (aDrawable != null && aDrawable.isRunning()) {
            aDrawable.stop();
        }
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            new GetMenuSettingsValues().execute();
        }

    }

    @Override
    public void onChange(NetworkInfo.State state) {
        // Acts only on CONNECTED while attached to an activity, and waits 800 ms before querying
        // the camera.
        if (state == NetworkInfo.State.CONNECTED && getActivity() != null) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new GetMenuSettingsValues().execute();
                }
            }, 800);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(sensitiveLevelDialog != null && sensitiveLevelDialog.isShowing()) sensitiveLevelDialog.dismiss();
        if(parkingMonitorDialog != null && parkingMonitorDialog.isShowing()) parkingMonitorDialog.dismiss();
        if(loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        if(downAPPCall != null) downAPPCall.cancel();
    }

    /**
     * Wraps one argument built from property and value into a set-action URL on the CGI path. A
     * null URL produces the failure toast and no request; otherwise CameraSettingsSendRequest
     * handles the reply.
     */
    private void setProperty(String property, String value) {
        String[] rangeValues = new String[1];
        rangeValues[0] = CameraCommand.buildArgument(property, value);
        URL url = CameraCommand.buildRequestUrl(CameraCommand.CGI_PATH, CameraCommand.ACTION_SET,
                CameraCommand.buildArgumentList(rangeValues));


        if (url != null)
            new CameraSettingsSendRequest().execute(url);
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a warning with cancel and confirm buttons; only confirm sends the setting.
     */
    private void confirmSetProperty(String message, final String property, final String value) {

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.tips_warning)
                .setMessage(message)
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is started before the loading window is shown. Its
                        // onPostExecute runs later on the main thread, so hide_Loading_Window
                        // cannot run before this show.
                        setProperty(property, value);

                        if ("format".equals(value) || "MemoryType".equals(property)) {
                                // A format or a memory-type change stores the format flag as true
                                // and waits in the loading window until the reply arrives.
                                SPUtils.put(getActivity(), "format", true);
                                show_Loading_Window();

                        }
                    }
                })
                .create()
                .show();
    }



    /**
     * Reuses the dialog if one exists, otherwise creates it. It is not cancelable, so it stays
     * until GetSDCardInfoTask dismisses it.
     */
    private void showProgressDialog() {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(getActivity());

        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field makes the next call build a new dialog.
                progressDialog = null;
            }
        });
    }

    /**
     * Treats any reply containing OK as success.
     */
    private class CameraSettingsSendRequest extends CameraCommand.SendRequest {
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Context context = VLCApplication.getAppContext();
            if (context != null) {

                // A successful set reloads all values so the list shows what the camera now holds.
                if (result != null && result.contains("OK")) {
                    Toast.makeText(context, getResources().getString(R.string.command_succeeded), Toast.LENGTH_SHORT).show();
                    new GetMenuSettingsValues().execute();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, getResources().getString(R.string.command_failed), Toast.LENGTH_SHORT).show();
            }
            // Runs in every outcome, ending the wait started by a confirmed format or memory-type
            // change.
            hide_Loading_Window();

        }


    }

    /**
     * Reads all menu values from the camera in the background and copies them into mList on the
     * main thread.
     */
    private class GetMenuSettingsValues extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            // Cancels before starting when not connected; a cancelled AsyncTask does not call
            // onPostExecute, so the list is left as it was.
            if (!MainActivity.isConnected)
                cancel(true);
        }

        @Override
        protected String doInBackground(URL... params) {
            // The passed URLs are ignored; the query URL is always built here.
            URL url = CameraCommand.commandGetMenuSettingsValuesUrl();
            return url != null ? CameraCommand.sendRequest(url) : null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null reply, an empty parse result or a detached fragment each leave the list
            // untouched.
            if (result == null)
                return;
            HashMap<String, String> settingsValues = DVRHelper.getMenuSettingValues(result);
            if (settingsValues.size() == 0)
                return;

            if (getActivity() == null) return;
            String ver = settingsValues.get("Camera.Menu.FWversion");
            mDVRVerTv.setText(getString(R.string.dvr_version_name) + ver);

            for (SettingMenu menu : mList) {
                switch (menu.type) {
                    case Parking:
                        // ENABLE from the camera shows the locally stored level, with LEVEL2
                        // (middle) as the default when none was stored; any other camera value
                        // shows off.
                        if (menu.valList.get(0).equals(settingsValues.get("Camera.Menu." + menu.property))) {
                            String parkingStatus = (String) SPUtils.get(getContext(), "parkingStatus", GSENSOR_MIDDLE);
                            if (GSENSOR_HIGH.equalsIgnoreCase(parkingStatus)) {
                                menu.value = getString(R.string.high);
                            } else if (GSENSOR_MIDDLE.equalsIgnoreCase(parkingStatus)) {
                                menu.value = getString(R.string.middle);
                            } else if (GSENSOR_LOW.equalsIgnoreCase(parkingStatus)) {
                                menu.value = getString(R.string.low);
                            } else if (GSENSOR_OFF.equalsIgnoreCase(parkingStatus)) {
                                menu.value = getString(R.string.off);
                            }
                        } else {
                            menu.value = getString(R.string.off);
                        }
                        break;
                    case Sound:
                        // The switch is on only when the camera value equals valList[0], for
                        // example ON.
                        menu.isCheck = menu.valList.get(0).equals(settingsValues.get("Camera.Menu." + menu.property));
                        break;
                    case Decoder:
                        // Taken from preferences, not the camera: true shows valList[1], the
                        // hard-decode label.
                        menu.value = (boolean) SPUtils.get(getActivity(), "HWDecode", false) ? menu.valList.get(1) : menu.valList.get(0);
                        break;
                    // Format and Reset keep their fixed values.
                    case Format:
                    case Reset:
                        break;
                    default:

                        // Reads the key Camera.Menu plus the property, for example
                        // Camera.Menu.LoopingVideo. A missing key yields null, and the adapter
                        // then leaves the row's text unchanged.
                        menu.value = settingsValues.get("Camera.Menu." + menu.property);
                        if ("1080P30".equals(menu.value) || "720P30".equals(menu.value)) {
                            // Drops the two-character frame-rate suffix, turning 1080P30 into
                            // 1080P to match the labels offered by the dropdown.
                            menu.value = menu.value.substring(0, menu.value.length() - 2);
                        } else if (gSensorProperty.equalsIgnoreCase(menu.property)) {
                            if (GSENSOR_HIGH.equalsIgnoreCase(menu.value)) {
                                menu.value = getString(R.string.high);
                            } else if (GSENSOR_MIDDLE.equalsIgnoreCase(menu.value)) {
                                menu.value = getString(R.string.middle);
                            } else if (GSENSOR_LOW.equalsIgnoreCase(menu.value)) {
                                menu.value = getString(R.string.low);
                            } else if (GSENSOR_OFF.equalsIgnoreCase(menu.value)) {
                                menu.value = getString(R.string.off);
                            }
                        }

                }
            }
            // Without a MemoryType key from the camera, the first entry with that property is
            // removed. The break ends the loop right after the removal, which avoids a
            // ConcurrentModificationException from the for-each iterator.
            if (!settingsValues.containsKey("Camera.Menu.MemoryType")) {
                for (SettingMenu menu : mList) {
                    if ("MemoryType".equals(menu.property)) {
                        mList.remove(menu);
                        break;
                    }
                }
            }
            settingMenuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a blocking spinner, fetches SD card information and presents it in a dialog.
     */
    private class GetSDCardInfoTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(String... params) {
            URL url = CameraCommand.commandGetSdInformationValuesUrl();
            return url != null ? CameraCommand.sendRequest(url) : null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before the result check, so the spinner closes on failure too.
            progressDialog.dismiss();
            if (result != null) {
                HashMap<String, String> sdInformationValues = DVRHelper.getMenuSettingValues(result);
                // The dialog is shown before updataView fills it; keys missing from the reply are
                // passed as null.
                SdInformationDialog dialog = new SdInformationDialog(getActivity());

                dialog.show();
                dialog.updataView(sdInformationValues.get("Camera.Menu.CardInfo.LifeTimeTotal"),
                        sdInformationValues.get("Camera.Menu.CardInfo.RemainLifeTime"),
                        sdInformationValues.get("Camera.Menu.CardInfo.RemainWrGBNum"),
                        sdInformationValues.get("Camera.Menu.CardInfo.SizeOfDevSMART"));
            }
        }


    }

    /**
     * One row of the settings list: what to show, which camera property to set and the allowed
     * values.
     */
    public static class SettingMenu {
        public MenuType type;
        public String name;
        /**
         * Package-private fields read by the adapter; isCheck is used only by the sound switch.
         */
        int resId;
        public String property;
        public String value;
        /**
         * Null unless the array constructor got an array; the adapter also uses it to decide
         * whether the value column is visible.
         */
        public List<String> valList;
        boolean isCheck;

        /**
         * Base constructor for entries without a camera property, such as the memory, SSID, FAQ
         * and update entries.
         */
        public SettingMenu(String name, MenuType type, int resId) {
            this.name = name;
            this.type = type;
            this.resId = resId;
            isCheck = false;
        }

        /**
         * Entry with one fixed value to send.
         */
        public SettingMenu(String name, MenuType type, int resId, String property, String value) {
            this(name, type, resId);
            this.property = property;
            this.value = value;
        }

        public SettingMenu(String name, MenuType type, int resId, String property, String[] values) {
            this(name, type, resId);

            this.property = property;
            // A null array leaves valList null, so the value column stays hidden.
            if (values != null) {
                valList = new ArrayList<>();
                for (String val : values) {
                    valList.add(val);
                }
            }

        }
    }

    /**
     * Binds mList to the rows, reading the list on every call, so changes show after
     * notifyDataSetChanged.
     */
    class SettingMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows reuse their Holder; new rows inflate the layout and store a Holder as
            // the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.settings_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);
            } else {
                holder = ((Holder) convertView.getTag());
            }
            holder.iconIv.setImageResource(mList.get(position).resId);
            holder.nameTv.setText(mList.get(position).name);
            // The sound entry shows a switch in place of the value text.
            if (mList.get(position).type == MenuType.Sound) {
                holder.switchBtn.setVisibility(View.VISIBLE);
                holder.valueTv.setVisibility(View.GONE);
                holder.switchBtn.setChecked(mList.get(position).isCheck);
            } else if (mList.get(position).type == MenuType.UpdateVersion) {
                holder.valueTv.setVisibility(View.VISIBLE);
                // The update entry always shows the installed app version, not a camera value.
                holder.valueTv.setText("V" + Common.getAppVersionName(getActivity()));
            } else {
                holder.switchBtn.setVisibility(View.GONE);
                // The value column appears only for entries with a value list; when value is null
                // the text is not touched.
                holder.valueTv.setVisibility(mList.get(position).valList != null ? View.VISIBLE : View.GONE);

                if (mList.get(position).value != null) {
                    holder.valueTv.setText(mList.get(position).value);
                }
            }
            return convertView;
        }

        /**
         * Caches the row's view lookups so getView does not search again for a recycled row.
         */
        class Holder {
            public ImageView iconIv;
            public TextView nameTv;
            public ToggleButton switchBtn;
            public TextView valueTv;

            public Holder(View root) {
                iconIv = (ImageView) root.findViewById(R.id.menu_icon);
                nameTv = (TextView) root.findViewById(R.id.menu_name_tv);
                switchBtn = (ToggleButton) root.findViewById(R.id.switch_button);
                valueTv = (TextView) root.findViewById(R.id.menu_value_tv);
            }
        }
    }

    /**
     * Builds the loading dialog and the update dialog once; later code only fills and shows them.
     */
    public void initDialog(){
        loadingDialog = new CustomDialog(getContext(),getContext().getResources().getString(R.string.loading));
        mInflater = LayoutInflater.from(getContext());
        mDialog = new Dialog(getContext(), R.style.DialogTheme);
        View view = mInflater.inflate(R.layout.update_version_dialog, null, false);
        mDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mDialog.setCanceledOnTouchOutside(false);
        // Every dismissal hides the progress bar and enables the confirm buttons again, so the
        // next show starts clean.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pb_version_progress.setVisibility(View.GONE);
                tv_version_sure1.setEnabled(true);
                tv_version_sure2.setEnabled(true);
            }
        });
        tv_version_context1 = (TextView)view.findViewById(R.id.tv_update_version_context1);
        tv_version_context = (TextView)view.findViewById(R.id.tv_update_version_context);
        tv_version_context2 = (TextView)view.findViewById(R.id.tv_update_version_context2);
        tv_version_context2.setOnClickListener(this);
        // Two alternative button bars, optional and mandatory update; updateAPPUtil shows exactly
        // one of them depending on the server's must flag.
        ll_version_bottom1 = (LinearLayout)view.findViewById(R.id.ll_update_version_not_must);
        ll_version_bottom2 = (LinearLayout)view.findViewById(R.id.ll_update_version_must);
        tv_version_sure1 = (TextView)view.findViewById(R.id.tv_version_sure1);
        tv_version_sure1.setOnClickListener(this);
        tv_version_sure2 = (TextView)view.findViewById(R.id.tv_version_sure2);
        tv_version_sure2.setOnClickListener(this);
        tv_version_cancel = (TextView)view.findViewById(R.id.tv_version_cancel);
        tv_version_cancel.setOnClickListener(this);
        pb_version_progress = (ProgressBar)view.findViewById(R.id.pb_update_version_progress);
    }

    @Override
    public void onClick(View v) {
        // Handles the update dialog's buttons.
        switch (v.getId()){
            case R.id.tv_update_version_context2:
                // Copies the download page address and also opens it in a viewer.
                copyToClipboard(getContext(),"http://appstore.example/app/apk.html");
                break;
            case R.id.tv_version_sure1:
            case R.id.tv_version_sure2:
                // Both confirm buttons start the same download. They are disabled so it cannot
                // start twice, and the dismiss listener or the cancel button enables them again.
                pb_version_progress.setVisibility(View.VISIBLE);
                tv_version_sure1.setEnabled(false);
                tv_version_sure2.setEnabled(false);
                // The package always goes to tmp.apk in the local directory, overwriting any
                // earlier download there.
                String path = Common.getLocalDir().getAbsolutePath() + "/tmp.apk";
                downloadAPP(downAPPUrl, path);


                break;
            case R.id.tv_version_cancel: //取消更新
                // Closes the dialog and aborts a running download call, if any.
                if(mDialog != null && mDialog.isShowing())mDialog.dismiss();
                if(downAPPCall != null) {

                    downAPPCall.cancel();

                }
                tv_version_sure1.setEnabled(true);
                tv_version_sure2.setEnabled(true);
                break;
        }
    }



    /**
     * 将指定内容复制到剪切板上
     */
    private void copyToClipboard(Context context, String text) {
        // After copying and the toast, the same text is parsed as a URI and opened with
        // ACTION_VIEW.
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("label", text));
        Toast.makeText(context, getResources().getString(R.string.Copied_clipboard), Toast.LENGTH_SHORT).show();
        Uri uri = Uri.parse(text);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }


    private void downloadAPP(String url, String path) {
        // The returned call is stored so cancel and onDestroy can stop it.
        downAPPCall = HttpUtils.download(url, path, new DownloadListener() {
            @Override
            public void onSuccess(final String absolutePath) {
                // Callbacks return early without an activity and post UI work to the main thread.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //下载成功
                        newApkPath = absolutePath;
                        // Hands the file to the install check and then resets the screen
                        // orientation to follow the user.
                        RequestPermission.installApkCheck(getActivity(), newApkPath);
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if(mDialog != null && mDialog.isShowing())mDialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgress(long progress, long total) {
                // Scales bytes to KB and then to MB while the total exceeds 1024, so the values
                // fit the int cast. For example 50,000,000 of 25,000,000 bytes becomes 48,828 of
                // 24,414 KB and then 47 of 23 MB.
                if (total > 1024) {
                    total = total / 1024;
                    progress = progress / 1024;
                }
                if (total > 1024) {
                    total = total / 1024;
                    progress = progress / 1024;
                }
                // Progress uses the same scale as the maximum, so the bar's ratio stays correct.
                pb_version_progress.setMax((int) total);
                pb_version_progress.setProgress((int) progress);

            }

            @Override
            public void onFailed() {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the orientation is reset and a toast is shown; the dialog
                        // stays open.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        Toast.makeText(getContext(), getResources().getString(R.string.down_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    /**
     * Shows the loading dialog, asks the server for the newest build of this package, and either
     * opens the update dialog or shows a toast.
     */
    public void updateAPPUtil() {
        if (loadingDialog != null && !loadingDialog.isShowing())
            loadingDialog.show();
        // Without network the request is skipped and only the check-network toast is shown.
        if (NetworkUtils.isNetworkAvailable()) {
            HttpUtils.checkAppUpdate(VLCApplication.getAppContext().getPackageName().toString(), new AppCheckListener() {
                @Override
                public void onSuccess(final AppBean result) {
                    // Dismisses the loading dialog from the callback; a null result ends here with
                    // nothing else shown.
                    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
                    if (result != null) {

                        // Only a strictly higher server version code counts as an update; an equal
                        // or lower code shows the latest-version toast.
                        if (result.getCode() > Common.getAppVersionCode(getContext())) {
                            // Kept for the confirm buttons, which pass it to downloadAPP.
                            downAPPUrl = result.getApkUrl();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    PackageManager pm = getContext().getPackageManager();
                                    try {
                                        pm.getPackageInfo(getContext().getPackageName(), 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();

                                    }

                                    // Clears progress left from an earlier download before the
                                    // dialog is shown again.
                                    pb_version_progress.setProgress(0);

                                    tv_version_context.setText(getResources().getString(R.string.new_version) + "V" + result.getName());
                                    tv_version_context1.setText(result.getContent());
                                    // A mandatory update shows only the second button bar, an
                                    // optional one only the first.
                                    if (result.getMust()) {
                                        ll_version_bottom2.setVisibility(View.VISIBLE);
                                        ll_version_bottom1.setVisibility(View.GONE);
                                    } else {
                                        ll_version_bottom2.setVisibility(View.GONE);
                                        ll_version_bottom1.setVisibility(View.VISIBLE);
                                    }
                                    mDialog.show();

                                }
                            });

                        } else {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.latest_version), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                }

                @Override
                public void onFailed() {
                    // A failed check dismisses the loading dialog and shows the check-network
                    // toast.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (loadingDialog != null && loadingDialog.isShowing())
                                loadingDialog.dismiss();
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                        }
                    });


                }

            });
        } else {
            // Same outcome as a failed check, posted to the main thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.check_network), Toast.LENGTH_SHORT).show();
                }
            });


        }


    }


}
