/*
 * Stand-in for the dash camera vendor's cloud and for the Aliyun OSS object storage that the app
 * uploads camera logs to: a small HTTP server on loopback that the vendor's host names reach
 * through stubs/hosts (-Djdk.net.hosts.file). It keeps its state in a folder:
 *   files/firmware/<otaTypeModel>/<versionNo>/<file>   firmware offered with offerFirmware
 *   files/app/<packageName>/<versionCode>/<apk>          apps offered with offerApp
 *   apps/<packageName>/<versionCode>.properties          name, content, must and file of an app
 *   oss/<bucket>/<object key>                            objects stored by the OSS SDK
 * and answers:
 *   GET /anon/version/select_last_one.hz?otaType=2&otaTypeModel=M  newest firmware of model M
 *   GET /anon/app/select_last_one.hz?packageName=P                 newest app of package P
 *   GET /anon/osstoken/get.hz                                      new STS credentials
 *   GET /files/...                                                 the offered files
 *   PUT on an *.aliyuncs.com host                                  an object of a bucket (OSS V1
 *       signature with the issued credentials, Content-MD5 when sent; replies ETag and CRC64)
 * Run alone: java standin.VendorCloud <host> <port> <folder>
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VendorCloud {

    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final long[] CRC64_TABLE = new long[256];

    static {
        for (int i = 0; i < 256; i++) {
            long crc = i;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
            }
            CRC64_TABLE[i] = crc;
        }
    }

    private final File folder;
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    /** Issued STS credentials: access key id -> {secret, security token, expiry millis}. */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    private HttpServer server;

    public VendorCloud(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java standin.VendorCloud <host> <port> <folder>");
            System.exit(2);
        }
        new VendorCloud(new File(args[2])).start(args[0], Integer.parseInt(args[1]));
        System.out.println("vendor cloud stand-in on " + args[0] + ":" + args[1] + ", folder " + args[2]);
    }

    public synchronized void start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vendor-cloud");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Offers a firmware file for a camera model; the query answers with the newest version. */
    public void offerFirmware(String otaTypeModel, String versionNo, File file) throws IOException {
        File dest = inside(new File(folder, "files/firmware"), otaTypeModel + "/" + versionNo + "/" + file.getName());
        dest.getParentFile().mkdirs();
        Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Offers an app (APK file) for a package; the update query answers with the highest code. */
    public void offerApp(String packageName, int versionCode, String versionName, String content,
                         boolean must, File apk) throws IOException {
        File dest = inside(new File(folder, "files/app"), packageName + "/" + versionCode + "/" + apk.getName());
        dest.getParentFile().mkdirs();
        Files.copy(apk.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Properties p = new Properties();
        p.setProperty("name", versionName);
        p.setProperty("content", content);
        p.setProperty("must", String.valueOf(must));
        p.setProperty("file", apk.getName());
        File meta = inside(new File(folder, "apps"), packageName + "/" + versionCode + ".properties");
        meta.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(meta)) {
            p.store(out, null);
        }
    }

    /** Withdraws every offered firmware and app and deletes the stored objects. */
    public void clear() throws IOException {
        for (String sub : new String[]{"files", "apps", "oss"}) {
            File root = new File(folder, sub);
            if (root.exists()) {
                try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(root.toPath())) {
                    s.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    /** The bytes of a stored object, or null when the bucket holds no such key. */
    public byte[] readObject(String bucket, String key) throws IOException {
        File file = inside(new File(folder, "oss"), bucket + "/" + key);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** The keys of the objects stored in a bucket, sorted. */
    public List<String> objectKeys(String bucket) throws IOException {
        File root = inside(new File(folder, "oss"), bucket);
        List<String> keys = new ArrayList<>();
        if (root.isDirectory()) {
            try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(root.toPath())) {
                s.filter(Files::isRegularFile)
                        .forEach(p -> keys.add(root.toPath().relativize(p).toString().replace(File.separatorChar, '/')));
            }
        }
        Collections.sort(keys);
        return keys;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.toLowerCase();
            if (host.replaceFirst(":\\d+$", "").endsWith(".aliyuncs.com")) {
                handleStorage(ex, host.replaceFirst(":\\d+$", ""));
                return;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (!"GET".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "method not allowed");
            } else if (path.equals("/anon/version/select_last_one.hz")) {
                sendJson(ex, envelope(newestFirmware(query.get("otaType"), query.get("otaTypeModel"), host)));
            } else if (path.equals("/anon/app/select_last_one.hz")) {
                sendJson(ex, envelope(newestApp(query.get("packageName"), host)));
            } else if (path.equals("/anon/osstoken/get.hz")) {
                sendJson(ex, issueToken());
            } else if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> envelope(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("msg", data == null ? "no data" : "ok");
        m.put("data", data);
        return m;
    }

    /** Firmware is otaType 2; the newest version of the model, or null. */
    private Map<String, Object> newestFirmware(String otaType, String model, String host) throws IOException {
        if (!"2".equals(otaType) || model == null || model.isEmpty()) {
            return null;
        }
        File[] versions = inside(new File(folder, "files/firmware"), model).listFiles(File::isDirectory);
        File newest = null;
        if (versions != null) {
            for (File v : versions) {
                if (newest == null || compareVersions(v.getName(), newest.getName()) > 0) {
                    newest = v;
                }
            }
        }
        File[] files = newest == null ? null : newest.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("otaType", 2);
        m.put("otaTypeModel", model);
        m.put("versionNo", newest.getName());
        m.put("fileName", files[0].getName());
        m.put("fileUrl", fileUrl(host, "firmware", model, newest.getName(), files[0].getName()));
        return m;
    }

    private Map<String, Object> newestApp(String packageName, String host) throws IOException {
        if (packageName == null || packageName.isEmpty()) {
            return null;
        }
        File[] metas = inside(new File(folder, "apps"), packageName).listFiles((d, n) -> n.matches("\\d+\\.properties"));
        File newest = null;
        int newestCode = Integer.MIN_VALUE;
        if (metas != null) {
            for (File f : metas) {
                int code = Integer.parseInt(f.getName().substring(0, f.getName().indexOf('.')));
                if (code > newestCode) {
                    newestCode = code;
                    newest = f;
                }
            }
        }
        if (newest == null) {
            return null;
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(newest)) {
            p.load(in);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("packageName", packageName);
        m.put("code", newestCode);
        m.put("name", p.getProperty("name"));
        m.put("content", p.getProperty("content"));
        m.put("must", Boolean.parseBoolean(p.getProperty("must")));
        m.put("apkUrl", fileUrl(host, "app", packageName, String.valueOf(newestCode), p.getProperty("file")));
        return m;
    }

    /** A URL on the host name the client used, so that it resolves for the client as well. */
    private static String fileUrl(String host, String... segments) throws IOException {
        StringBuilder sb = new StringBuilder("http://").append(host).append("/files");
        for (String s : segments) {
            sb.append('/').append(URLEncoder.encode(s, "UTF-8").replace("+", "%20"));
        }
        return sb.toString();
    }

    /** Compares the runs of digits as numbers, then the whole text. */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("\\D+", " ").trim().split(" ");
        String[] y = b.replaceAll("\\D+", " ").trim().split(" ");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            if (x[i].isEmpty() || y[i].isEmpty()) {
                break;
            }
            int c = new java.math.BigInteger(x[i]).compareTo(new java.math.BigInteger(y[i]));
            if (c != 0) {
                return c;
            }
        }
        return x.length != y.length ? Integer.compare(x.length, y.length) : a.compareTo(b);
    }

    /** New temporary credentials in the form the OSS SDK's OSSAuthCredentialsProvider reads. */
    private Map<String, Object> issueToken() {
        String id = "STS." + hex(randomBytes(12));
        String secret = Base64.getEncoder().encodeToString(randomBytes(24));
        String token = Base64.getEncoder().encodeToString(randomBytes(48));
        long expiry = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        credentials.put(id, new String[]{secret, token, String.valueOf(expiry)});
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("StatusCode", 200);
        m.put("AccessKeyId", id);
        m.put("AccessKeySecret", secret);
        m.put("SecurityToken", token);
        m.put("Expiration", iso.format(new Date(expiry)));
        return m;
    }

    private void serveFile(HttpExchange ex, String rawPath) throws IOException {
        File file = inside(new File(folder, "files"), rawPath);
        if (!file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    // ---- object storage ----

    private void handleStorage(HttpExchange ex, String host) throws IOException {
        String requestId = hex(randomBytes(12)).toUpperCase();
        ex.getResponseHeaders().set("x-oss-request-id", requestId);
        String path = ex.getRequestURI().getPath();
        String bucket;
        String key;
        int dot = host.indexOf('.');
        if (host.startsWith("oss-")) { // path style: /bucket/key
            String p = path.startsWith("/") ? path.substring(1) : path;
            int slash = p.indexOf('/');
            bucket = slash < 0 ? p : p.substring(0, slash);
            key = slash < 0 ? "" : p.substring(slash + 1);
        } else {
            bucket = host.substring(0, dot);
            key = path.startsWith("/") ? path.substring(1) : path;
        }
        // Only PutObject is served: any other method gets a 405 MethodNotAllowed error here,
        // whereas real OSS also answers GET, HEAD, DELETE and the other object and bucket calls on
        // the same host.
        if (!"PUT".equals(ex.getRequestMethod())) {
            ossError(ex, 405, "MethodNotAllowed", "only PutObject is served", requestId);
            return;
        }
        if (bucket.isEmpty() || key.isEmpty()) {
            ossError(ex, 400, "InvalidObjectName", "bucket and object key are needed", requestId);
            return;
        }
        String denied = checkSignature(ex, "/" + bucket + "/" + key);
        if (denied != null) {
            ossError(ex, 403, denied.substring(0, denied.indexOf(':')), denied.substring(denied.indexOf(':') + 1), requestId);
            return;
        }
        // Any bucket name is accepted, and its folder is created on the first write. Real OSS
        // answers a request for a bucket that does not exist with NoSuchBucket.
        File dest = inside(new File(folder, "oss"), bucket + "/" + key);
        dest.getParentFile().mkdirs();
        File tmp = new File(dest.getParentFile(), "." + dest.getName() + "." + requestId + ".part");
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            throw new IOException(e);
        }
        long crc = ~0L;
        try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                md5.update(buf, 0, len);
                for (int i = 0; i < len; i++) {
                    crc = CRC64_TABLE[(int) ((crc ^ buf[i]) & 0xff)] ^ (crc >>> 8);
                }
            }
        }
        crc = ~crc;
        byte[] digest = md5.digest();
        String sentMd5 = ex.getRequestHeaders().getFirst("Content-MD5");
        if (sentMd5 != null && !sentMd5.equals(Base64.getEncoder().encodeToString(digest))) {
            tmp.delete();
            ossError(ex, 400, "InvalidDigest", "the Content-MD5 you specified did not match what was received", requestId);
            return;
        }
        // Only the body bytes are kept. The Content-Type and any x-oss-meta-* headers sent with
        // the PUT are not stored, unlike real OSS, which keeps them as object metadata.
        Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ex.getResponseHeaders().set("ETag", "\"" + hex(digest).toUpperCase() + "\"");
        ex.getResponseHeaders().set("x-oss-hash-crc64ecma", Long.toUnsignedString(crc));
        ex.sendResponseHeaders(200, -1);
    }

    /** Null when the request carries a valid OSS V1 signature of issued, unexpired credentials. */
    private String checkSignature(HttpExchange ex, String resource) {
        Headers h = ex.getRequestHeaders();
        String auth = h.getFirst("Authorization");
        // Only a signature in the Authorization header is accepted. Real OSS also accepts a
        // signature carried in the URL query (OSSAccessKeyId, Expires and Signature); here such a
        // request gets AccessDenied.
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            return "AccessDenied:the request is not signed";
        }
        String id = auth.substring(4, auth.lastIndexOf(':'));
        String signature = auth.substring(auth.lastIndexOf(':') + 1);
        String[] cred = credentials.get(id);
        if (cred == null) {
            return "InvalidAccessKeyId:the access key id was not issued here";
        }
        if (Long.parseLong(cred[2]) < System.currentTimeMillis()) {
            return "SecurityTokenExpired:the security token has expired";
        }
        if (!cred[1].equals(h.getFirst("x-oss-security-token"))) {
            return "InvalidSecurityToken:the security token does not belong to the access key id";
        }
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            String name = e.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, String.join(",", e.getValue()).trim());
            }
        }
        // The Date header is only signed, never compared with the clock, so a request of any age
        // passes. Real OSS refuses a request whose Date is too far from its own time with
        // RequestTimeTooSkewed.
        StringBuilder toSign = new StringBuilder();
        toSign.append(ex.getRequestMethod()).append('\n')
                .append(nonNull(h.getFirst("Content-MD5"))).append('\n')
                .append(nonNull(h.getFirst("Content-Type"))).append('\n')
                .append(nonNull(h.getFirst("Date"))).append('\n');
        for (Map.Entry<String, String> e : ossHeaders.entrySet()) {
            toSign.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        toSign.append(resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(cred[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(
                    mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
            if (!expected.equals(signature)) {
                return "SignatureDoesNotMatch:the request signature we calculated does not match the signature you provided";
            }
        } catch (Exception e) {
            return "AccessDenied:" + e;
        }
        return null;
    }

    private void ossError(HttpExchange ex, int status, String code, String message, String requestId) throws IOException {
        send(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n"
                + "  <Code>" + code + "</Code>\n  <Message>" + message + "</Message>\n"
                + "  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + ex.getRequestHeaders().getFirst("Host")
                + "</HostId>\n</Error>\n");
    }

    // ---- helpers ----

    private void sendJson(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json;charset=UTF-8", gson.toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The file at relative path under root; a path that leaves root is refused. */
    private static File inside(File root, String relative) throws IOException {
        File file = new File(root, relative).getCanonicalFile();
        String base = root.getCanonicalPath();
        if (!file.getPath().equals(base) && !file.getPath().startsWith(base + File.separator)) {
            throw new IllegalArgumentException("path outside the folder: " + relative);
        }
        return file;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                m.put(k, v);
            }
        }
        return m;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
