package com.milato.hihz.cgi;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.milato.hihz.common.Config;
import com.milato.hihz.utils.DeviceTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The camera's CGI protocol. Every request is
 * http://&lt;camera&gt;/cgi-bin/Config.cgi?action=...&amp;property=...&amp;value=..., and the camera
 * answers with text lines: "0", "OK", then one "key=value" line per value asked for. A refused
 * command is answered with "709\n?". The camera is the Wi-Fi access point, so its address is the
 * Wi-Fi gateway.
 */
public class CameraCommand {

    private static final String TAG = "CameraCommand";

    public static final String CGI_PATH = Config.CGI_PATH;

    private static final String ACTION_GET = "get";
    public static final String ACTION_SET = "set";
    private static final String ACTION_DIR = "dir";
    private static final String ACTION_DEL = "del";

    public static final String PROPERTY_SSID = "Net.WIFI_AP.SSID";
    public static final String PROPERTY_ENCRYPTION_KEY = "Net.WIFI_AP.CryptoKey";

    private static final String PROPERTY_TIMESTAMP = "Camera.Preview.MJPEG.TimeStamp.*";
    private static final String PROPERTY_STATUS = "Camera.Preview.MJPEG.status.*";
    private static final String PROPERTY_MODE = "Camera.Preview.MJPEG.status.mode";
    private static final String PROPERTY_RTSP_AV = "Camera.Preview.RTSP.av";
    private static final String PROPERTY_CAMID = "Camera.Preview.Source.1.Camid";
    private static final String PROPERTY_MENU = "Camera.Menu.*";
    private static final String PROPERTY_CARD_INFO = "Camera.Menu.CardInfo.*";
    private static final String PROPERTY_FW_VERSION = "Camera.Menu.FWversion";

    /** The camera's address: the gateway of the Wi-Fi network the phone has joined. */
    public static String getCameraIp() {
        return DeviceTools.getWifiGateWay();
    }

    /**
     * Sends one request and returns the reply text, or null when the camera cannot be reached or
     * does not answer within Config.CONNECT_TIMEOUT and Config.READ_TIMEOUT.
     */
    public static String sendRequest(URL url) {
        HttpURLConnection conn = null;
        try {
            Log.d(TAG, "request " + url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Config.CONNECT_TIMEOUT);
            conn.setReadTimeout(Config.READ_TIMEOUT);
            conn.setUseCaches(false);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "no reply from " + url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** "property=..&value=..", both URL-encoded. */
    public static String buildArgument(String property, String value) {
        return "property=" + encode(property) + "&value=" + encode(value);
    }

    /** Only the property, for get requests. */
    public static String buildArgument(String property) {
        return "property=" + encode(property);
    }

    public static String buildArgumentList(String[] arguments) {
        return TextUtils.join("&", arguments);
    }

    /** Null when the camera's address is unknown. */
    public static URL buildRequestUrl(String path, String action, String argumentList) {
        String ip = getCameraIp();
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        try {
            return new URL("http://" + ip + path + "?action=" + action
                    + (TextUtils.isEmpty(argumentList) ? "" : "&" + argumentList));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    private static URL get(String... properties) {
        String[] arguments = new String[properties.length];
        for (int i = 0; i < properties.length; i++) {
            arguments[i] = buildArgument(properties[i]);
        }
        return buildRequestUrl(CGI_PATH, ACTION_GET, buildArgumentList(arguments));
    }

    private static URL set(String property, String value) {
        return buildRequestUrl(CGI_PATH, ACTION_SET, buildArgument(property, value));
    }

    /** The camera clock (year .. second) and its mode. */
    public static URL commandTimeStampUrl() {
        return get(PROPERTY_TIMESTAMP, PROPERTY_MODE);
    }

    /** Sets the camera clock; the value is yyyyMMddHHmmss. */
    public static URL commandSetTimeStampUrl(String time) {
        return set("TimeSettings", time);
    }

    /** Which RTSP stream the camera serves: Camera.Preview.RTSP.av=1..4. */
    public static URL commandQueryAV1Url() {
        return get(PROPERTY_RTSP_AV);
    }

    /** Record state, microphone and mode. */
    public static URL commandCameraStautsUrl() {
        return get(PROPERTY_STATUS);
    }

    /** Starts recording when stopped, stops it when recording. */
    public static URL commandCameraRecordUrl() {
        return set("Video", "record");
    }

    public static URL commandCameraSnapshotUrl() {
        return set("Video", "capture");
    }

    /** mode is "on" or "off". */
    public static URL commandVoiceModeUrl(String mode) {
        return set("MovieAudio", mode.toUpperCase());
    }

    public static URL commandCameraGetcamidUrl() {
        return get(PROPERTY_CAMID);
    }

    public static URL commandCameraSwitchtoRearUrl() {
        return set(PROPERTY_CAMID, "rear");
    }

    public static URL commandCameraSwitchtoFrontUrl() {
        return set(PROPERTY_CAMID, "front");
    }

    public static URL commandGetMenuSettingsValuesUrl() {
        return get(PROPERTY_MENU);
    }

    public static URL commandGetSdInformationValuesUrl() {
        return get(PROPERTY_CARD_INFO);
    }

    public static URL commandWifiInfoUrl() {
        return get(PROPERTY_SSID, PROPERTY_ENCRYPTION_KEY);
    }

    /** Stores a new Wi-Fi name and key; they take effect on commandReactivateUrl. */
    public static URL commandUpdateUrl(String ssid, String encryptionKey) {
        return buildRequestUrl(CGI_PATH, ACTION_SET, buildArgumentList(new String[]{
                buildArgument(PROPERTY_SSID, ssid), buildArgument(PROPERTY_ENCRYPTION_KEY, encryptionKey)}));
    }

    /** Restarts the camera's Wi-Fi with the stored name and key. */
    public static URL commandReactivateUrl() {
        return set("Net", "reset");
    }

    /** name is the path the listing gives, e.g. /SD/Normal/clip.MOV. */
    public static URL commandSetdeletesinglefileUrl(String name) {
        return buildRequestUrl(CGI_PATH, ACTION_DEL, buildArgument(name));
    }

    /**
     * A one-entry listing of the Normal folder; only its &lt;amount&gt; is read: 0 means the
     * camera keeps its files in separate folders (DCIM, Photo, Event).
     */
    public static URL fileTypeProperty() {
        return buildRequestUrl(CGI_PATH, ACTION_DIR,
                buildArgumentList(new String[]{buildArgument("Normal"), "format=all", "count=1", "from=0"}));
    }

    /** The firmware version request, as a URL string for ShortTimeTask. */
    public static String getVersion() {
        URL url = get(PROPERTY_FW_VERSION);
        return url != null ? url.toString() : null;
    }

    /**
     * Tells the camera which mode the app is in ("live" for the preview, "playback" while it
     * plays the camera's files), as a URL string for ShortTimeTask.
     */
    public static String sendDvrProtocol(String params) {
        URL url = set("DvrMode", params);
        return url != null ? url.toString() : null;
    }

    /**
     * The rest of the line after key, e.g. "1.2" for key "FWversion=" in
     * "Camera.Menu.FWversion=1.2"; defaultValue when text is null or has no such key.
     */
    public static String normalParseResult(String text, String key, String defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        int start = text.indexOf(key);
        if (start < 0) {
            return defaultValue;
        }
        start += key.length();
        int end = text.indexOf('\n', start);
        return (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
    }

    /** Sends the first URL in the background; subclasses read the reply in onPostExecute. */
    public static class SendRequest extends AsyncTask<URL, Integer, String> {

        @Override
        protected String doInBackground(URL... params) {
            return sendRequest(params[0]);
        }
    }
}
