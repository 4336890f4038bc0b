/*
 * Stand-in for the Wi-Fi dash camera (a device, not rebuilt): a small HTTP server on loopback
 * that answers the camera's CGI protocol from its own state. It keeps its menu settings, record,
 * microphone, front/rear camera and mode state, its clock, its Wi-Fi name and key and the RTSP
 * stream type; it lists, serves and deletes the files of the folder it is given (the SD card:
 * sub-folders Normal, DCIM, Photo, Event), writes snapshots there and takes the firmware upload.
 *
 *   GET  /cgi-bin/Config.cgi?action=get&property=<key or prefix.*>[&property=...]
 *   GET  /cgi-bin/Config.cgi?action=set&property=<p>&value=<v>[&property=..&value=..]
 *   GET  /cgi-bin/Config.cgi?action=dir&property=<folder>&format=<all|ext>&count=<n>&from=<k>
 *   GET  /cgi-bin/Config.cgi?action=del&property=/SD/<folder>/<file>
 *   GET  /SD/<folder>/<file>            the file's bytes
 *   POST /action/upload                 multipart field "file": firmware
 * Replies are "0\nOK\n" plus "key=value" lines; a refused command is "709\n?".
 *
 * Start by itself: java standin.DashCamera <host> <port> <folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class DashCamera {

    private static final String OK = "0\nOK\n";
    private static final String FAIL = "709\n?";
    private static final String SD = "/SD/";
    private static final String TIMESTAMP = "Camera.Preview.MJPEG.TimeStamp.";
    private static final String STATUS = "Camera.Preview.MJPEG.status.";
    private static final String CAMID = "Camera.Preview.Source.1.Camid";
    private static final String MENU = "Camera.Menu.";
    private static final String SSID = "Net.WIFI_AP.SSID";
    private static final String KEY = "Net.WIFI_AP.CryptoKey";
    private static final String[] FOLDERS = {"Normal", "DCIM", "Photo", "Event"};
    /** Rated write cycles of the card, for its life-time figures. */
    private static final long WRITE_CYCLES = 1000;

    private final File folder;
    private final Map<String, String> state = new LinkedHashMap<>();
    /** Camera clock minus the host clock. */
    private long clockOffset;
    private String pendingSsid;
    private String pendingKey;
    /** Bytes written to the card, for its remaining life. */
    private long writtenBytes;
    private HttpServer server;
    private ExecutorService executor;

    public DashCamera(File folder) {
        this.folder = folder;
        state.put(MENU + "VideoRes", "1080P30");
        state.put(MENU + "FWversion", "GACT_20240101");
        state.put(MENU + "GSensor", "LEVEL2");
        state.put(MENU + "LoopingVideo", "1MIN");
        state.put(MENU + "ParkingMonitor", "DISABLE");
        state.put(MENU + "VoiceSwitch", "ON");
        state.put(MENU + "TVSystem", "NTSC");
        state.put(MENU + "MemoryType", "SDCARD");
        state.put(STATUS + "record", "Recording");
        state.put(STATUS + "MovieAudio", "ON");
        state.put(STATUS + "mode", "Videomode");
        state.put(CAMID, "front");
        // Only the stream type is kept and reported. No RTSP stream is served from any port,
        // unlike the camera, which streams its live picture.
        state.put("Camera.Preview.RTSP.av", "1");
        state.put(SSID, "GACT-DVR-0001");
        state.put(KEY, "12345678");
        // After power loss the camera's clock starts again from its reset time.
        Calendar reset = Calendar.getInstance();
        reset.clear();
        reset.set(2020, Calendar.JANUARY, 1, 0, 0, 0);
        clockOffset = reset.getTimeInMillis() - System.currentTimeMillis();
        writtenBytes = sizeOf(folder);
    }

    public void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/cgi-bin/Config.cgi", this::handleCgi);
        server.createContext("/action/upload", this::handleUpload);
        server.createContext("/", this::handleFile);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The folder that stands for the camera's SD card. */
    public File getFolder() {
        return folder;
    }

    /** A value as the camera reports it, e.g. get("Camera.Menu.LoopingVideo"); null if none. */
    public synchronized String get(String key) {
        return values().get(key);
    }

    /** Sets a value of the camera's state, e.g. set("Camera.Preview.RTSP.av", "3"). */
    public synchronized void set(String key, String value) {
        state.put(key, value);
    }

    /** The camera's clock. */
    public synchronized long clockMillis() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Sets the camera's clock, as a power loss or the user at the camera does. */
    public synchronized void setClock(long millis) {
        clockOffset = millis - System.currentTimeMillis();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java standin.DashCamera <host> <port> <folder>");
            System.exit(2);
        }
        File folder = new File(args[2]);
        folder.mkdirs();
        new DashCamera(folder).start(args[0], Integer.parseInt(args[1]));
        System.out.println("camera stand-in on http://" + args[0] + ":" + args[1] + " serving " + folder.getAbsolutePath());
    }

    // ---- CGI ----

    private void handleCgi(HttpExchange exchange) throws IOException {
        List<String[]> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String action = first(query, "action");
        String reply;
        synchronized (this) {
            if ("get".equals(action)) {
                reply = report(all(query, "property"));
            } else if ("set".equals(action)) {
                reply = apply(all(query, "property"), all(query, "value"));
            } else if ("dir".equals(action)) {
                reply = list(first(query, "property"), first(query, "format"),
                        parseInt(first(query, "count"), 0), parseInt(first(query, "from"), 0));
            } else if ("del".equals(action)) {
                reply = delete(first(query, "property"));
            } else {
                reply = FAIL;
            }
        }
        send(exchange, 200, "text/plain", reply.getBytes(StandardCharsets.UTF_8));
    }

    /** Everything the camera reports, its clock and card figures worked out now. */
    private Map<String, String> values() {
        Map<String, String> values = new LinkedHashMap<>();
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(clockMillis());
        values.put(TIMESTAMP + "year", "" + clock.get(Calendar.YEAR));
        values.put(TIMESTAMP + "month", "" + (clock.get(Calendar.MONTH) + 1));
        values.put(TIMESTAMP + "day", "" + clock.get(Calendar.DAY_OF_MONTH));
        values.put(TIMESTAMP + "hour", "" + clock.get(Calendar.HOUR_OF_DAY));
        values.put(TIMESTAMP + "minute", "" + clock.get(Calendar.MINUTE));
        values.put(TIMESTAMP + "second", "" + clock.get(Calendar.SECOND));
        values.putAll(state);
        // The card figures come from the total space of the volume that holds the folder and a
        // fixed 1000 write cycles, not from a card. For example, a 32 GiB volume gives sizeMB
        // 32768 and lifeGB 32 * 1000 = 32000. After 3 GiB written, remainGB is 31997 and
        // RemainLifeTime is 31997 * 100 / 32000 = 99.
        long sizeMB = folder.getTotalSpace() / (1024 * 1024);
        long lifeGB = sizeMB / 1024 * WRITE_CYCLES;
        long remainGB = Math.max(0, lifeGB - writtenBytes / (1024 * 1024 * 1024));
        values.put(MENU + "CardInfo.LifeTimeTotal", "" + lifeGB);
        values.put(MENU + "CardInfo.RemainLifeTime", "" + (lifeGB == 0 ? 0 : remainGB * 100 / lifeGB));
        values.put(MENU + "CardInfo.RemainWrGBNum", "" + remainGB);
        values.put(MENU + "CardInfo.SizeOfDevSMART", "" + sizeMB);
        return values;
    }

    /** The asked keys; a key ending in ".*" asks for every key under it. */
    private String report(List<String> properties) {
        Map<String, String> values = values();
        StringBuilder reply = new StringBuilder();
        for (String property : properties) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                boolean match = property.endsWith("*")
                        ? entry.getKey().startsWith(property.substring(0, property.length() - 1))
                        : entry.getKey().equals(property);
                if (match) {
                    reply.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
            }
        }
        return reply.length() == 0 ? FAIL : OK + reply;
    }

    private String apply(List<String> properties, List<String> values) {
        if (properties.isEmpty() || properties.size() != values.size()) {
            return FAIL;
        }
        for (int i = 0; i < properties.size(); i++) {
            if (!apply(properties.get(i), values.get(i))) {
                return FAIL;
            }
        }
        return OK;
    }

    private boolean apply(String property, String value) {
        boolean videoMode = "Videomode".equals(state.get(STATUS + "mode"));
        switch (property) {
            case "Video":
                if (!videoMode) {
                    return false;
                }
                if ("record".equals(value)) {
                    // Recording only flips this status. No video file is ever written to Normal or
                    // Event, so those folders hold only what is put there from outside.
                    state.put(STATUS + "record", "Recording".equals(state.get(STATUS + "record")) ? "Standby" : "Recording");
                    return true;
                }
                return "capture".equals(value) && capture();
            case "TimeSettings":
                try {
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    format.setLenient(false);
                    clockOffset = format.parse(value).getTime() - System.currentTimeMillis();
                    return true;
                } catch (ParseException e) {
                    return false;
                }
            case "MovieAudio":
                return putIfOneOf(STATUS + "MovieAudio", value, "ON", "OFF");
            case CAMID:
                return putIfOneOf(CAMID, value, "front", "rear");
            case "DvrMode":
                if ("live".equals(value) || "playback".equals(value)) {
                    state.put(STATUS + "mode", "live".equals(value) ? "Videomode" : "NotVideomode");
                    return true;
                }
                return false;
            case "SD0":
                if (!"format".equals(value)) {
                    return false;
                }
                // Formatting here deletes only the plain files directly inside the four folders.
                // Sub-folders, other files in the card folder and the written-bytes count stay,
                // whereas formatting a card erases all of it.
                for (String name : FOLDERS) {
                    File[] files = new File(folder, name).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            file.delete();
                        }
                    }
                }
                return true;
            case SSID:
                pendingSsid = value;
                return true;
            case KEY:
                pendingKey = value;
                return true;
            case "Net":
                if (!"reset".equals(value)) {
                    return false;
                }
                if (pendingSsid != null) {
                    state.put(SSID, pendingSsid);
                }
                if (pendingKey != null) {
                    state.put(KEY, pendingKey);
                }
                pendingSsid = null;
                pendingKey = null;
                return true;
            default:
                // A menu setting, named as in its Camera.Menu key (any case); the firmware version
                // only changes by an upload.
                for (String key : state.keySet()) {
                    if (key.equalsIgnoreCase(MENU + property) && !key.equals(MENU + "FWversion")) {
                        state.put(key, value);
                        return true;
                    }
                }
                return false;
        }
    }

    private boolean putIfOneOf(String key, String value, String... allowed) {
        if (!Arrays.asList(allowed).contains(value)) {
            return false;
        }
        state.put(key, value);
        return true;
    }

    /** Writes a picture of the current camera into Normal when files are kept there, else Photo. */
    private boolean capture() {
        File normal = new File(folder, "Normal");
        String[] inNormal = normal.list();
        File dir = inNormal != null && inNormal.length > 0 ? normal : new File(folder, "Photo");
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(clockMillis()))
                + ("front".equals(state.get(CAMID)) ? "_F" : "_R") + ".JPG";
        // The snapshot is a solid field, green for the front camera and blue for the rear, not a
        // frame from a lens as the camera would take.
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor("front".equals(state.get(CAMID)) ? new Color(0x2E7D32) : new Color(0x1565C0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        File file = new File(dir, name);
        try {
            if (!ImageIO.write(image, "jpg", file)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        writtenBytes += file.length();
        return true;
    }

    /** One page of a folder's files, newest first. */
    private String list(String directory, String format, int count, int from) {
        List<File> files = new ArrayList<>();
        File[] all = directory == null || !directory.equals(new File(directory).getName())
                ? null : new File(folder, directory).listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && formatMatches(format, extension(file))) {
                    files.add(file);
                }
            }
        }
        files.sort((a, b) -> a.lastModified() != b.lastModified()
                ? Long.compare(b.lastModified(), a.lastModified()) : b.getName().compareTo(a.getName()));
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DCIM>\n");
        int amount = 0;
        for (int i = from; i < files.size() && amount < count; i++, amount++) {
            File file = files.get(i);
            xml.append("<file><name>").append(escape(SD + directory + "/" + file.getName())).append("</name>")
                    .append("<format>").append(escape(extension(file))).append("</format>")
                    .append("<size>").append(file.length()).append("</size>")
                    .append("<time>").append(time.format(new Date(file.lastModified()))).append("</time></file>\n");
        }
        xml.append("<amount>").append(amount).append("</amount>\n</DCIM>\n");
        return xml.toString();
    }

    private static boolean formatMatches(String format, String extension) {
        if (format == null || "all".equals(format)) {
            return true;
        }
        boolean picture = "jpg".equals(format) || "jpeg".equals(format);
        return picture ? "jpg".equals(extension) || "jpeg".equals(extension) : format.equals(extension);
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String delete(String name) {
        File file = cardFile(name);
        return file != null && file.isFile() && file.delete() ? OK : FAIL;
    }

    /** The file under the card folder for a /SD/... path, or null when the path leaves it. */
    private File cardFile(String name) {
        if (name == null || !name.startsWith(SD)) {
            return null;
        }
        try {
            File file = new File(folder, name.substring(SD.length())).getCanonicalFile();
            return file.getPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    // ---- files and upload ----

    private void handleFile(HttpExchange exchange) throws IOException {
        File file = cardFile(URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8"));
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", FAIL.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = "jpg".equals(extension(file)) || "jpeg".equals(extension(file)) ? "image/jpeg" : "video/quicktime";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    /** Takes the firmware from the multipart field "file"; its name, less the extension, becomes FWversion. */
    private void handleUpload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || b < 0) {
            send(exchange, 400, "text/plain", FAIL.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int part = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (part >= 0) {
            int headersStart = part + boundary.length() + 4; // "--" boundary "\r\n"
            int dataStart = indexOf(body, headerEnd, headersStart);
            if (dataStart < 0) {
                break;
            }
            String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.UTF_8);
            dataStart += headerEnd.length;
            int dataEnd = indexOf(body, delimiter, dataStart);
            if (dataEnd < 0) {
                break;
            }
            String fileName = headerParam(headers, "filename");
            if ("file".equals(headerParam(headers, "name")) && fileName != null) {
                fileName = new File(fileName).getName();
                synchronized (this) {
                    // The firmware is only stored as a file in the card folder, and its name sets
                    // FWversion. Nothing is flashed and the camera does not restart, so every
                    // other setting is kept.
                    Files.write(new File(folder, fileName).toPath(), Arrays.copyOfRange(body, dataStart, dataEnd));
                    writtenBytes += dataEnd - dataStart;
                    int dot = fileName.lastIndexOf('.');
                    state.put(MENU + "FWversion", dot > 0 ? fileName.substring(0, dot) : fileName);
                }
                send(exchange, 200, "text/plain", OK.getBytes(StandardCharsets.UTF_8));
                return;
            }
            part = dataEnd + 2;
        }
        send(exchange, 400, "text/plain", FAIL.getBytes(StandardCharsets.UTF_8));
    }

    private static String headerParam(String headers, String param) {
        String marker = " " + param + "=\"";
        int start = headers.indexOf(marker);
        if (start < 0) {
            marker = ";" + param + "=\"";
            start = headers.indexOf(marker);
        }
        if (start < 0) {
            return null;
        }
        start += marker.length();
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- helpers ----

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static List<String[]> parseQuery(String rawQuery) throws IOException {
        List<String[]> pairs = new ArrayList<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                pairs.add(new String[]{URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
            }
        }
        return pairs;
    }

    private static String first(List<String[]> query, String key) {
        List<String> values = all(query, key);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> all(List<String[]> query, String key) {
        List<String> values = new ArrayList<>();
        for (String[] pair : query) {
            if (pair[0].equals(key)) {
                values.add(pair[1]);
            }
        }
        return values;
    }

    private static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
