/*
 * Stand-in for the update server, for tests, the example and trying the library by hand; it is
 * not the real server. It answers the library's update check (POST /opendvlp/get_version.php,
 * body encrypted with the library's CryptoUtils) by comparing the version code in the request
 * header with the version it was started with, and serves that package under /files/<name> with
 * Content-Length, an ETag and Range support. The library reaches it through the JVM's
 * http.proxyHost/http.proxyPort pointed at 127.0.0.1, so the code's URL stays as it is.
 *
 * Alone (after `mvn compile`), with org.json from the android-all jar:
 *   java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar \
 *     stubs/UpdateServer.java PORT PACKAGE_FILE VERSION_CODE VERSION_NAME UPDATE_TYPE UPDATE_INFO UPDATE_DETAIL
 */
package stubs;

import com.iflytek.autoupdate.check.UpdateKeys;
import com.iflytek.autoupdate.util.CryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class UpdateServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File pkg;
    private final int versionCode;
    private final String versionName;
    private final String updateType;
    private final String updateInfo;
    private final String updateDetail;
    private final String md5;
    /** The header of the last update check, as the library sent it. */
    public volatile JSONObject lastHeader;
    /** Pause between 8 KB chunks of a file, so that a download can be watched or stopped. */
    public volatile int chunkDelayMillis;

    public UpdateServer(int port, File pkg, int versionCode, String versionName, String updateType,
            String updateInfo, String updateDetail) throws Exception {
        this.pkg = pkg;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.updateType = updateType;
        this.updateInfo = updateInfo;
        this.updateDetail = updateDetail;
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pkg.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        this.md5 = hex.toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/opendvlp/get_version.php", this::check);
        server.createContext("/files/", this::serveFile);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void check(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            JSONObject header = new JSONObject(new String(CryptoUtils.decrypt(body), "utf-8")).getJSONObject("header");
            lastHeader = header;
            JSONObject reply = new JSONObject();
            if (Integer.parseInt(header.getString(UpdateKeys.VERSION_CODE)) >= versionCode) {
                reply.put(UpdateKeys.UPDATE_TYPE, "0");
            } else {
                reply.put(UpdateKeys.UPDATE_TYPE, updateType);
                reply.put(UpdateKeys.UPDATE_INFO, updateInfo);
                reply.put(UpdateKeys.UPDATE_DETAIL, updateDetail);
                reply.put(UpdateKeys.UPDATE_VERSION, versionName);
                reply.put(UpdateKeys.UPDATE_VERSION_CODE, String.valueOf(versionCode));
                reply.put(UpdateKeys.DOWNLOAD_URL, "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + pkg.getName());
                reply.put(UpdateKeys.FILE_MD5, md5);
            }
            byte[] out = CryptoUtils.encrypt(reply.toString().getBytes("utf-8"));
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
        }
        ex.close();
    }

    private void serveFile(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/files/" + pkg.getName())) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long length = pkg.length();
        String eTag = "\"" + md5 + "\"";
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        long start = 0;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-") && (ifRange == null || ifRange.equals(eTag))) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= length) {
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
        }
        ex.getResponseHeaders().set("ETag", eTag);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if (start > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(start > 0 ? 206 : 200, length - start);
        try (RandomAccessFile in = new RandomAccessFile(pkg, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
        ex.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 7) {
            System.err.println("usage: UpdateServer PORT PACKAGE_FILE VERSION_CODE VERSION_NAME UPDATE_TYPE UPDATE_INFO UPDATE_DETAIL");
            System.exit(2);
        }
        UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]),
                args[3], args[4], args[5], args[6]);
        System.out.println("update server stand-in on 127.0.0.1:" + s.getPort() + ", serving " + args[1]);
    }
}
