package com.milato.hihz.cgi;

import android.os.AsyncTask;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the camera's replies and runs the commands that take more than one request.
 */
public class DVRHelper {

    private static final String TAG = "DVRHelper";

    private static final String TIMESTAMP = "Camera.Preview.MJPEG.TimeStamp.";

    /** The camera's clock is set when it is this far from the phone's. */
    private static final long CLOCK_TOLERANCE_MILLIS = 2000;

    /**
     * The "key=value" lines of a reply, split at the first '='. Lines without '=' ("0", "OK",
     * "709", "?") are left out, so a refused command or a null reply gives an empty map.
     */
    public static HashMap<String, String> getMenuSettingValues(String reply) {
        HashMap<String, String> values = new HashMap<>();
        if (reply == null) {
            return values;
        }
        for (String line : reply.split("\n")) {
            int index = line.indexOf('=');
            if (index > 0) {
                values.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
            }
        }
        return values;
    }

    /**
     * Sets the camera's clock to the phone's when the clock in the timestamp reply differs from
     * it. A reply without a complete timestamp changes nothing.
     */
    public static void syncCameraTime(String timestampReply) {
        HashMap<String, String> values = getMenuSettingValues(timestampReply);
        Calendar camera = Calendar.getInstance();
        try {
            camera.set(Integer.parseInt(values.get(TIMESTAMP + "year")),
                    Integer.parseInt(values.get(TIMESTAMP + "month")) - 1,
                    Integer.parseInt(values.get(TIMESTAMP + "day")),
                    Integer.parseInt(values.get(TIMESTAMP + "hour")),
                    Integer.parseInt(values.get(TIMESTAMP + "minute")),
                    Integer.parseInt(values.get(TIMESTAMP + "second")));
            camera.set(Calendar.MILLISECOND, 0);
        } catch (NumberFormatException e) {
            Log.e(TAG, "no camera time in " + timestampReply);
            return;
        }
        Calendar phone = Calendar.getInstance();
        if (Math.abs(phone.getTimeInMillis() - camera.getTimeInMillis()) < CLOCK_TOLERANCE_MILLIS) {
            return;
        }
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(phone.getTime());
        URL url = CameraCommand.commandSetTimeStampUrl(time);
        if (url != null) {
            new CameraCommand.SendRequest().execute(url);
        }
    }

    /**
     * Starts (on) or stops the camera's recording. The record command toggles, so it is sent
     * only when the camera's status differs. With wait the call returns when done (callers off
     * the main thread); otherwise it runs in the background.
     */
    public static void setCameraRecord(final boolean on, boolean wait) {
        if (wait) {
            setCameraRecord(on);
        } else {
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    setCameraRecord(on);
                    return null;
                }
            }.execute();
        }
    }

    private static void setCameraRecord(boolean on) {
        URL url = CameraCommand.commandCameraStautsUrl();
        if (url == null) {
            return;
        }
        String status = CameraCommand.sendRequest(url);
        if (status == null) {
            return;
        }
        String record = getMenuSettingValues(status).get("Camera.Preview.MJPEG.status.record");
        if ("Recording".equals(record) != on) {
            url = CameraCommand.commandCameraRecordUrl();
            if (url != null) {
                CameraCommand.sendRequest(url);
            }
        }
    }

    /** Puts the camera into playback mode (on) or back into live mode. */
    public static void setPlaybackMode(boolean on) {
        String url = CameraCommand.sendDvrProtocol(on ? "playback" : "live");
        if (url == null) {
            return;
        }
        try {
            new CameraCommand.SendRequest().execute(new URL(url));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
