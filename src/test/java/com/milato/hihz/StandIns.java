package com.milato.hihz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.milato.hihz.http.AppService;
import com.milato.hihz.utils.SPUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.DashCamera;
import standin.VendorCloud;

/** The host's part in the tests: the stand-ins on loopback, the Wi-Fi network, and waiting. */
public final class StandIns {

    public static final String CAMERA_ADDRESS = "127.0.0.2";
    public static final String CLOUD_ADDRESS = "127.0.0.3";

    private static DashCamera camera;
    private static VendorCloud cloud;
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    private StandIns() {
    }

    /** The camera stand-in, started once per JVM on the camera's address. */
    public static synchronized DashCamera camera() throws Exception {
        if (camera == null) {
            DashCamera started = new DashCamera(Files.createTempDirectory("dashcam").toFile());
            started.start(CAMERA_ADDRESS, 80);
            camera = started;
        }
        return camera;
    }

    /** The cloud and object-storage stand-in, reached through stubs/hosts. */
    public static synchronized VendorCloud cloud() throws Exception {
        if (cloud == null) {
            VendorCloud started = new VendorCloud(Files.createTempDirectory("cloud").toFile());
            started.start(CLOUD_ADDRESS, 80);
            cloud = started;
        }
        return cloud;
    }

    /** Connects the Wi-Fi network of the camera: its gateway is the camera stand-in. */
    public static void connectWifi() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 2 << 24 | 127; // 127.0.0.2, stored low byte first as Android does
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setDhcpInfo(dhcp);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's part: grants the runtime permissions a user grants when asked, and lets
     * bindService reach the app's AppService (Robolectric binds no service by itself).
     */
    public static ServiceController<AppService> host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION");
        ServiceController<AppService> service = Robolectric.buildService(AppService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppService.class),
                service.get().onBind(new Intent(app, AppService.class)));
        return service;
    }

    /** Opens a screen as the system does, with AppService ready for it to bind. */
    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        services.add(host());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Closes what launch opened, once the app's requests are over. */
    public static void closeAll() {
        settle();
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        screens.clear();
        services.clear();
        MainActivity.isConnected = false;
    }

    /** Stores the consent, as agreeing on the consent screen does. */
    public static void agree() {
        Context context = RuntimeEnvironment.getApplication();
        SPUtils.put(context, "isAgreeIn", true);
        SPUtils.put(context, "isFirstIn", false);
    }

    /** Runs the main looper until {@code cond} holds; fails after 20 seconds. */
    public static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Waits until the app's requests (its AsyncTasks) are over, so that none is cut off by the
     * end of a test and holds up the serial AsyncTask queue of the next one.
     */
    public static void settle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the app's requests", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    /** A file of the given size in a new temporary folder. */
    public static File tempFile(String name, int size) throws Exception {
        File file = new File(Files.createTempDirectory("file").toFile(), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }
}
