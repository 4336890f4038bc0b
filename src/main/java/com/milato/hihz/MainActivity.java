/*
 * Hosts the app's four-tab screen, where a view pager and a tab bar stay in sync, and coordinates
 * app-wide work around it. Most setup runs only when the stored "isAgreeIn" flag is true: native
 * media libraries, storage permission requests, the update folder path, the app update check and
 * OTA version creation through the bound AppService. The update check fills a reusable dialog
 * whose confirm buttons download an APK and hand it to the install-permission flow. OTA download
 * progress arrives from a shared observable and is mirrored into a progress dialog. Connectivity
 * broadcasts are turned into connected or disconnected events for the registered fragments, and
 * two back presses within two seconds end the process.
 */
package com.milato.hihz;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.DvrVersionProgressDialog;
import com.milato.hihz.entiy.DownloadFileEntity;
import com.milato.hihz.http.AppCheckListener;
import com.milato.hihz.http.AppService;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.NetworkUtils;
import com.milato.hihz.observable.OTADownloadObservable;
import com.milato.hihz.update.AppBean;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.EventBusTag;
import com.milato.hihz.utils.PermissionUtils;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.vlc.VLCInstance;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.videolan.libvlc.LibVLC;

/**
 * Implements Observer to receive OTA download events from OTADownloadObservable, and
 * OnClickListener for the buttons of the update dialog.
 */
public class MainActivity extends AppCompatActivity implements Observer, View.OnClickListener {

    private static final String TAG = "HIHZ";
    private AppService mAppService = null;
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;
    private ServiceConnection mConnection = null;
    private DvrVersionProgressDialog downloadDialog = null;
    private DecimalFormat format = null;
    private Intent mIntent = null;
    /**
     * Chosen in onCreate from the application label, and it must be set before initViews, because
     * addTabs reads one icon per title.
     */
    private int[] TAB_ICONS = null;
    /**
     * The title, icon and fragment arrays are parallel: index i in each describes the same tab, in
     * the order device, browser, local, settings.
     */
    final int[] TAB_TITLES = new int[]{R.string.menu_device, R.string.menu_browser,
            R.string.menu_local, R.string.menu_settings};
    /**
     * Fresh instances are created with every activity instance; onCreate swaps in any fragments
     * the fragment manager restored.
     */
    final Fragment[] TAB_FRAGMENTS = new Fragment[]{new DeviceFragment(),
            new NewFileBrowserFragment(), new LocalFilesFragment(), new SettingsFragment()};

    /**
     * Set when an update dialog is queued, so later onStart checks on this instance don't show it
     * again.
     */
    private boolean isShowUpdate = false;
    /**
     * Filled by the update check and read when a confirm button starts the download.
     */
    private String downAPPUrl = null;
    /**
     * Set when the download succeeds, then read again after the permission result or the return
     * from settings to install the same file.
     */
    private String newApkPath = null;
    /**
     * Kept so the cancel button can abort a download that is still running.
     */
    private Call downAPPCall = null;
    private Dialog mDialog = null;
    private LayoutInflater mInflater = null;
    private LinearLayout ll_version_bottom1 = null;
    private LinearLayout ll_version_bottom2 = null;
    private TextView tv_version_context = null;
    private TextView tv_version_context1 = null;
    private TextView tv_version_context2 = null;
    private TextView tv_version_sure1 = null;
    private TextView tv_version_sure2 = null;
    private TextView tv_version_cancel = null;
    private ProgressBar pb_version_progress = null;
    /**
     * Starts at zero, so the first back press always gives a difference above 2000 ms and shows
     * the hint.
     */
    private long mExitTime;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private BroadcastReceiver mConnectReceiver;//网络变化监听
    private ConnectivityManager mConnectivityManager;
    private NetworkInfo netInfo;
    /**
     * Fragments to be told about connectivity changes, notified in the order they were registered.
     */
    private List<NetWorkStateChangeListener> netSateListener;
    /**
     * Static, so every instance of the activity shares it; the receiver clears it whenever it
     * reports a disconnection.
     */
    public static boolean isConnected = false;

    public interface NetWorkStateChangeListener {
        /**
         * 网络连接状态改变的回调
         * @param currentState 为最新的网络状态
         */
        void onChange(NetworkInfo.State currentState);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Without the stored consent flag, no permission request, media library loading or update
        // path setup happens, and Config.SDCARD_ROOT keeps whatever value it had.
        if ((boolean) SPUtils.get(this, "isAgreeIn", false)) {
            verifyStoragePermissions(this);
            LibVLC.loadLibraries();
            VLCInstance.get();// Initialize LibVLC
            // Above Android 10 the app-specific external directory is used; older versions use the
            // shared storage root. Both paths end in /log/update/.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Config.SDCARD_ROOT = getExternalFilesDir(null).getAbsolutePath() + "/log/update/";
            } else {
                Config.SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath() + "/log/update/";
            }
        }
        // Registration is needed for the VISIBLEBOT subscriber below; onDestroy undoes it.
        EventBus.getDefault().register(this);//注册eventbus

        String label = getApplicationInfo().loadLabel(getPackageManager()).toString();
        // A label with the fixed prefix picks the alternative icon set. Both sets have four
        // entries, one for each title.
        if (!label.startsWith("GACT")) {
            TAB_ICONS = new int[]{R.drawable.tab_device, R.drawable.tab_browser,
                    R.drawable.tab_local, R.drawable.tab_user};
        } else {
            TAB_ICONS = new int[]{R.drawable.tab_devices, R.drawable.tab_browsers,
                    R.drawable.tab_locals, R.drawable.tab_users};
        }
        // After a recreation the fragment manager has restored the pages; those are the ones shown.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            // Fragments are matched by class. For example, after a rotation the restored
            // DeviceFragment replaces TAB_FRAGMENTS[0], so the adapter and the network listeners
            // use the instance that is actually attached rather than an unattached new one.
            for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
                if (TAB_FRAGMENTS[i].getClass() == restored.getClass()) TAB_FRAGMENTS[i] = restored;
            }
        }
        // Must run after TAB_ICONS and TAB_FRAGMENTS are final, since tabs and pages are built
        // from them.
        initViews();
        // The list must exist before the registrations below; onNetworkStateChange also skips
        // notifying while it is null.
        netSateListener = new ArrayList<>();
        // The casts require the device, browser and settings fragments to implement
        // NetWorkStateChangeListener, or they throw ClassCastException. The local files fragment
        // (index 2) is not registered.
        registerNetWorkStateChangeListener((NetWorkStateChangeListener) TAB_FRAGMENTS[0]);
        registerNetWorkStateChangeListener((NetWorkStateChangeListener) TAB_FRAGMENTS[1]);
        registerNetWorkStateChangeListener((NetWorkStateChangeListener) TAB_FRAGMENTS[3]);
        registerConnectReceiver();//注册监听 在监听关系建立完成后才开始接收广播，否则接收广播时监听者无法及时响应
        Log.d("HiZH", "CONFIGURATION:" + getResources().getConfiguration().toString());
        // BIND_AUTO_CREATE starts the service if it is not running. mAppService stays null until
        // onServiceConnected runs.
        mIntent = new Intent(this, AppService.class);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                AppService.MyBinder myBinder = (AppService.MyBinder) iBinder;
                mAppService = myBinder.getService();
                // OTA version creation needs both consent and the storage permission result;
                // onRestart applies the same two checks.
                if ((boolean) SPUtils.get(VLCApplication.getAppContext(), "isAgreeIn", false)) {
                    if (mAppService != null && PermissionUtils.getInstance((Application) VLCApplication.getAppContext()).getStoragePermissionResult()) {
                        mAppService.createOTAVersion();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {

            }
        };
        bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        // The pattern gives one decimal and at least one integer digit: 3.456 becomes "3.5" and
        // 0.04 becomes "0.0".
        format = new DecimalFormat("#0.0");
        downloadDialog = new DvrVersionProgressDialog(this);
        // From here on, update() receives the OTA type codes; onDestroy removes the observer.
        OTADownloadObservable.getInstance().addObserver(this);
        // Runs last, but still before onStart, so the dialog views exist by the time the update
        // check callback fills them.
        initDialog();
    }

    /**
     * Builds the update dialog once and caches its views in fields. onStart reuses them for every
     * show, and onClick reads them.
     */
    public void initDialog() {
        mInflater = LayoutInflater.from(this);
        mDialog = new Dialog(this, R.style.DialogTheme);
        View v = mInflater.inflate(R.layout.update_version_dialog, null, false);
        mDialog.setContentView(v, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Only the cancel button or code can close the dialog.
        mDialog.setCanceledOnTouchOutside(false);
        // Whatever closes the dialog, this hides the progress bar and re-enables both confirm
        // buttons, so the next show starts clean.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pb_version_progress.setVisibility(View.GONE);
                tv_version_sure1.setEnabled(true);
                tv_version_sure2.setEnabled(true);
            }
        });
        tv_version_context = (TextView) v.findViewById(R.id.tv_update_version_context);
        tv_version_context1 = (TextView) v.findViewById(R.id.tv_update_version_context1);
        tv_version_context2 = (TextView) v.findViewById(R.id.tv_update_version_context2);
        tv_version_context2.setOnClickListener(this);
        // Two button bars, one for an optional update and one for a mandatory one; onStart shows
        // exactly one of them.
        ll_version_bottom1 = (LinearLayout) v.findViewById(R.id.ll_update_version_not_must);
        ll_version_bottom2 = (LinearLayout) v.findViewById(R.id.ll_update_version_must);
        // The confirm button of each bar runs the same download branch in onClick.
        tv_version_sure1 = (TextView) v.findViewById(R.id.tv_version_sure1);
        tv_version_sure1.setOnClickListener(this);
        tv_version_sure2 = (TextView) v.findViewById(R.id.tv_version_sure2);
        tv_version_sure2.setOnClickListener(this);
        tv_version_cancel = (TextView) v.findViewById(R.id.tv_version_cancel);
        tv_version_cancel.setOnClickListener(this);
        pb_version_progress = (ProgressBar) v.findViewById(R.id.pb_update_version_progress);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Copies a fixed download page address, then opens it (see copyToClipboard).
            case R.id.tv_update_version_context2:
                //复制下载连接
                copyToClipboard(getApplicationContext(), "http://downloads.example/app/apk.html");
                break;
            case R.id.tv_version_sure1:
            case R.id.tv_version_sure2:
                // Both confirm buttons are disabled so a second tap cannot start a parallel
                // download. The dismiss listener or cancel enables them again.
                pb_version_progress.setVisibility(View.VISIBLE);
                tv_version_sure1.setEnabled(false);
                tv_version_sure2.setEnabled(false);
                downloadAPP(downAPPUrl, Common.getLocalDir().getAbsolutePath() + "/tmp.apk");
                break;
            // Cancel closes the dialog, aborts any running download call and releases the
            // orientation lock set by downloadAPP.
            case R.id.tv_version_cancel:
                if (null != mDialog && mDialog.isShowing()) mDialog.dismiss();
                if (downAPPCall != null) downAPPCall.cancel();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                tv_version_sure1.setEnabled(true);
                tv_version_sure2.setEnabled(true);
                break;
        }

    }

    /**
     * Puts the text on the system clipboard, shows a toast, then parses the same text as a URI and
     * starts an ACTION_VIEW activity for it.
     */
    private void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里。
        cm.setPrimaryClip(ClipData.newPlainText("label", text));
        Toast.makeText(context, getResources().getString(R.string.Copied_clipboard), Toast.LENGTH_SHORT).show();
        Uri uri = Uri.parse(text);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        startActivity(intent);
    }

    //下载APP
    private void downloadAPP(String appUrl, String outPath) {
        // Locking the orientation keeps a rotation from recreating the activity mid-download.
        // Success, failure and cancel each set it back to SCREEN_ORIENTATION_USER.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        downAPPCall = HttpUtils.download(appUrl, outPath, new DownloadListener() {
            @Override
            public void onSuccess(String path) {
                // Success is handled on the UI thread because it changes orientation and the
                // dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        newApkPath = path;
                        // The path is stored first, because installApkCheck may lead to
                        // onRequestPermissionsResult or onActivityResult, and both install from
                        // newApkPath.
                        RequestPermission.installApkCheck(MainActivity.this, newApkPath);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (null != mDialog && mDialog.isShowing()) mDialog.dismiss();
                    }
                });
            }

            @Override
            public void onProgress(long downProgress, long fileSize) {
                // Both values are divided by 1024 up to twice, so byte counts fit the int
                // ProgressBar while keeping their ratio. For example, 52,428,800 total and
                // 10,485,760 done become 51,200 and 10,240, then 50 and 10, and the bar shows 10
                // of 50. Sizes of 1024 bytes or less stay in bytes.
                if (fileSize > 1024) {
                    fileSize = fileSize / 1024;
                    downProgress = downProgress / 1024;
                }
                if (fileSize > 1024) {
                    fileSize = fileSize / 1024;
                    downProgress = downProgress / 1024;
                }
                pb_version_progress.setMax((int) fileSize);
                pb_version_progress.setProgress((int) downProgress);
            }

            @Override
            public void onFailed() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        Toast.makeText(MainActivity.this, getResources().getString(R.string.down_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs only when Wi-Fi is connected and the stored "standby" flag is set. The flag is
        // cleared right after the DVRHelper call, so each setting of the flag causes one call.
        if (NetworkUtils.isWifiConnect()) {
            if ((boolean) SPUtils.get(this, "standby", false)) {
                DVRHelper.setCameraRecord(true, false);
                SPUtils.put(this, "standby", false);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not just the first; isShowUpdate keeps a second dialog from
        // appearing on the same instance.
        if ((boolean) SPUtils.get(this, "isAgreeIn", false)) {
            if (NetworkUtils.isNetworkAvailable()) {
                //检测是否有新版本
                final String pk = VLCApplication.getAppContext().getPackageName();//获取包名
                HttpUtils.checkAppUpdate(pk, new AppCheckListener() {
                    @Override
                    public void onSuccess(AppBean appBean) {
                        // The dialog appears only when the server's version code is strictly
                        // greater than the installed one. For example, server 25 against installed
                        // 24 shows it, while 24 against 24 does nothing. The URL and flag are set
                        // before the UI work is posted.
                        if (appBean != null && appBean.getCode() > Common.getAppVersionCode(MainActivity.this) && isShowUpdate == false) {
                            downAPPUrl = appBean.getApkUrl();
                            isShowUpdate = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 获取packagemanager的实例
                                    PackageManager packageManager = getPackageManager();
                                    // getPackageName()是你当前类的包名，0代表是获取版本信息
                                    try {
                                        // The returned package info is not used; the lookup only
                                        // logs NameNotFoundException.
                                        packageManager.getPackageInfo(getPackageName(), 0);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // The progress bar is reset because the same dialog and bar
                                    // are reused across shows.
                                    pb_version_progress.setProgress(0);
                                    tv_version_context.setText(getResources().getString(R.string.new_version) + "V" + appBean.getName());
                                    tv_version_context1.setText(appBean.getContent());
                                    // A mandatory update shows only the mandatory bar, which has
                                    // no cancel button; an optional one shows the bar with cancel.
                                    if (appBean.getMust()) {
                                        ll_version_bottom2.setVisibility(View.VISIBLE);
                                        ll_version_bottom1.setVisibility(View.GONE);
                                    } else {
                                        ll_version_bottom2.setVisibility(View.GONE);
                                        ll_version_bottom1.setVisibility(View.VISIBLE);
                                    }
                                    mDialog.show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed() {
                        // A failure is only logged; isShowUpdate stays false, so the next onStart
                        // tries again.
                        Log.d("Check", "app check update fail !");
                    }
                });
            }
            //请求读、写权限。
            RequestPermission.requestReadAndWrite(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Tries OTA version creation again on return, under the same checks as onServiceConnected.
        // It is skipped while mAppService is still null because the service is not yet connected.
        if ((boolean) SPUtils.get(VLCApplication.getAppContext(), "isAgreeIn", false)) {
            if (mAppService != null && PermissionUtils.getInstance((Application) VLCApplication.getAppContext()).getStoragePermissionResult())
                mAppService.createOTAVersion();
        }
        // Subscribers tagged ONRESTART get an empty string as the payload.
        EventBus.getDefault().post("", EventBusTag.ONRESTART);
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after onCreate has registered it, which the null check covers.
        if (mConnectReceiver!=null) {
            unregisterReceiver(mConnectReceiver);
        }
        super.onDestroy();
        if (mConnection != null) {
            unbindService(mConnection);
        }
        // The update dialog is dismissed so its window does not outlive the activity.
        if (null != mDialog && mDialog.isShowing()) mDialog.dismiss();
        EventBus.getDefault().unregister(this);
        // The observable is a shared singleton, so removing the observer stops it from keeping
        // this destroyed activity and calling it.
        OTADownloadObservable.getInstance().deleteObserver(this);
    }

    private void initViews() {
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        addTabs(mTabLayout, getLayoutInflater(), TAB_TITLES, TAB_ICONS);
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // There are only four pages, so a limit of 4 keeps every fragment alive while switching
        // tabs, and none is torn down and rebuilt.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(adapter);
        // The two listeners keep pager swipes and tab taps in sync both ways.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // When the browser tab (position 1) is selected and the stored "format" flag is
                // set, UPDATEDATA is posted once and the flag is cleared.
                if (tab.getPosition() == 1) {
                    if ((boolean) SPUtils.get(MainActivity.this, "format", false)) {
                        EventBus.getDefault().post("", EventBusTag.UPDATEDATA);
                        SPUtils.put(MainActivity.this, "format", false);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private void addTabs(TabLayout tabLayout, LayoutInflater inflater, int[] tabTitles, int[] tabIcons) {
        // Loops over the titles and reads the icon at the same index, so an icon array shorter
        // than the title array throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View view = inflater.inflate(R.layout.tab_item, null);
            tab.setCustomView(view);
            ((TextView) view.findViewById(R.id.tab_tv)).setText(tabTitles[i]);
            ((ImageView) view.findViewById(R.id.tab_icon)).setImageResource(tabIcons[i]);
            tabLayout.addTab(tab);
        }
    }

    /**
     * Returns the shared TAB_FRAGMENTS instances instead of creating new ones.
     * FragmentPagerAdapter only calls getItem when no fragment for that position is already
     * attached, which is why onCreate swaps in the restored ones.
     */
    private class MyViewPagerAdapter extends FragmentPagerAdapter {
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TAB_FRAGMENTS[position];
        }

        @Override
        public int getCount() {
            return TAB_FRAGMENTS.length;
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Events from other observables and arguments that are not Integer are ignored.
        if (o instanceof OTADownloadObservable) {
            if (arg instanceof Integer) {
                int type = (int) arg;
                if (type == OTADownloadObservable.Type_Start) {
                    // A start resets the dialog to placeholders only when it is not already
                    // visible, so a repeated start leaves a running display alone.
                    if (downloadDialog != null && !downloadDialog.isShowing()) {
                        downloadDialog.setFileName("-");
                        downloadDialog.sendPercent(0, "0/0MB");
                        downloadDialog.show();
                    }
                } else if (type == OTADownloadObservable.Type_Progress) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        // Progress clears any earlier error state, so a download that recovers
                        // after Type_Failed shows as normal again.
                        downloadDialog.onError(false);
                        DownloadFileEntity downloadFileEntity = OTADownloadObservable.getInstance().getEntity();
                        if (downloadFileEntity != null) {
                            if (!TextUtils.isEmpty(downloadFileEntity.getFilename()))
                                downloadDialog.setFileName(downloadFileEntity.getFilename());
                            else
                                downloadDialog.setFileName("-");
                            // Bytes are shown as megabytes with one decimal, and the percent comes
                            // from the entity rather than being computed here. For example, a
                            // length of 5,242,880 with 1,572,864 done shows "1.5/5.0MB".
                            if (downloadFileEntity.getFilelen() > 0) {
                                double Total = downloadFileEntity.getFilelen();
                                double Current = downloadFileEntity.getCrtlen();
                                int percent = downloadFileEntity.getPercent();
                                double currentSize = Current * 1.0 / 1024.0 / 1024.0;
                                double AllSize = Total * 1.0 / 1024.0 / 1024.0;
                                downloadDialog.sendPercent(percent, format.format(currentSize) + "/" + format.format(AllSize) + "MB");
                            } else {
                                // With an unknown or zero length, only the entity's percent is
                                // shown, next to the placeholder sizes.
                                downloadDialog.sendPercent(downloadFileEntity.getPercent(), "0/0MB");
                            }
                        } else {
                            downloadDialog.sendPercent(0, "0/0MB");
                        }
                    }
                } else if (type == OTADownloadObservable.Type_Failed) {
                    // A failure marks the dialog as an error but leaves it open; only
                    // Type_AllFinish dismisses it.
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.onError(true);
                    }
                } else if (type == OTADownloadObservable.Type_AllFinish) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                    }
                }
            }
        }
    }

    /**
     *  注册网络监听
     */
    private void registerConnectReceiver() {
        // 网络变化监听
        mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The active network is queried again on each broadcast rather than read from the
                // intent.
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    mConnectivityManager = (ConnectivityManager)
                            MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {

                        // A connected Wi-Fi network reports CONNECTED, and connected mobile data
                        // reports DISCONNECTED. Any other connected type, such as ethernet, sends
                        // no event and leaves isConnected as it is.
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            onNetworkStateChange(NetworkInfo.State.CONNECTED);
                        } else if (netInfo.getType() != ConnectivityManager.TYPE_ETHERNET
                                && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            isConnected = false;
                            onNetworkStateChange(NetworkInfo.State.DISCONNECTED);
                        }

                    } else {
                        // No active network, or one that is not yet connected, counts as
                        // disconnected.
                        isConnected = false;
                        onNetworkStateChange(NetworkInfo.State.DISCONNECTED);
                    }
                }
            }
        };
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectReceiver, mIntentFilter);
    }

    /**
     * 注册网络状态改变的监听
     * @param listener 监听
     */
    public void registerNetWorkStateChangeListener(NetWorkStateChangeListener listener) {
        // There is no duplicate check; a listener added twice is notified twice for each change.
        netSateListener.add(listener);
    }

    /**
     * 通知所有注册的组件网络状态有变化
     */
    private void onNetworkStateChange(NetworkInfo.State currentState) {
        // Each listener is notified after a 200 ms pause. With the three fragments from onCreate,
        // that is about 600 ms of sleeping on the thread that runs onReceive. An interruption is
        // only printed, and the listener is still called.
        if (null != netSateListener) {
            for (NetWorkStateChangeListener listener : netSateListener) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                listener.onChange(currentState);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without consent, permission results are passed only to the superclass.
        if ((boolean) SPUtils.get(this, "isAgreeIn", false)) {
            // If the install permission is granted, the stored APK is installed. If not, the
            // unknown-sources settings screen opens, and on return onActivityResult installs it.
            if (requestCode == RequestPermission.INSTALL_REQUEST_CODE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Common.installApk(newApkPath);
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
                            RequestPermission.UNKNOWN_APP_SOURCES_REQUEST_CODE);
                }
            } else if (requestCode == RequestPermission.READ_AND_WRITE_REQUEST_CODE) {
                // A storage denial is only logged; nothing is retried here.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.e(TAG, " GRANT READ_AND_WRITE_REQUEST_CODE FAIL ! ");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install runs on return whatever the resultCode is, and uses the path from the last
        // successful download.
        if (requestCode == RequestPermission.UNKNOWN_APP_SOURCES_REQUEST_CODE) {
            //REQUEST_CODE == 10001  ==> 前往设置界面允许安装应用
            Common.installApk(newApkPath);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first BACK event is handled, and it is consumed, so holding the key does not
        // trigger exit again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();// 退出提示
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 退出程序
    public void exit() {
        // Two presses within 2000 ms exit. For example, a press at 10,000 ms shows the hint and
        // stores the time; a press at 11,500 ms gives 1,500, so the app exits; a press at 12,500
        // ms would give 2,500 and just show the hint again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(MainActivity.this, getString(R.string.confirm_exit_app), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            // 销毁LibVLC实例
            VLCInstance.get().release();
            // Ends the whole app process, not only this activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * "android.permission.WRITE_EXTERNAL_STORAGE"的权限申请
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Static and consent-gated. It checks only the write permission but requests both storage
        // permissions. Request code 1 matches neither branch of onRequestPermissionsResult, so
        // that result only reaches the superclass.
        if ((boolean) SPUtils.get(activity, "isAgreeIn", false)) {
            try {//检查是否有写的权限
                if (ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {//不具有写的权限就去申请
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                }
            } catch (Exception e) {//如果获取过程中发生异常，打印异常信息
                e.printStackTrace();
            }
        }
    }

    /**
     * Case-sensitive: "GONE" hides the tab bar, "Visible" shows it, and any other string is
     * ignored.
     */
    @Subscriber(tag = EventBusTag.VISIBLEBOT)
    private void receiveBoxCommand(String result) {
        if (result.equals("GONE")) {
            mTabLayout.setVisibility(View.GONE);
        } else if (result.equals("Visible")) {
            mTabLayout.setVisibility(View.VISIBLE);
        }
    }

}
