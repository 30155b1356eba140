package com.gallalio.android.WirelessMIC;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** A plain HTTP GET against the app's server, for tests. */
public final class HttpResult {
    int status;
    String contentType;
    byte[] body;
    Socket socket;

    String text() {
        return new String(body);
    }

    static HttpResult get(String url, String user, String password, String accept, String agent) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (user != null) {
            conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
        }
        if (accept != null) conn.setRequestProperty("Accept", accept);
        if (agent != null) conn.setRequestProperty("User-Agent", agent);
        HttpResult result = new HttpResult();
        result.status = conn.getResponseCode();
        result.contentType = conn.getContentType();
        InputStream in = result.status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) in.transferTo(out);
        result.body = out.toByteArray();
        return result;
    }

    /** Sends raw bytes to the server (127.0.0.1:8081) and returns all it answers until it closes. */
    static String raw(byte[] request) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Socket s = new Socket("127.0.0.1", 8081)) {
            s.getOutputStream().write(request);
            s.getInputStream().transferTo(out);
        } catch (java.net.SocketException reset) {
            // a refused request may be reset
        }
        return out.toString("ISO-8859-1");
    }

    /** GET path as admin/admin over a plain socket with extra header lines; reads the head, keeps the socket open. */
    static HttpResult stream(String path, String headers) throws Exception {
        HttpResult result = new HttpResult();
        result.socket = new Socket("127.0.0.1", 8081);
        result.socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nAuthorization: Basic YWRtaW46YWRtaW4=\r\n"
                + headers + "\r\n").getBytes());
        StringBuilder head = new StringBuilder();
        InputStream in = result.socket.getInputStream();
        while (head.indexOf("\r\n\r\n") < 0) head.append((char) in.read());
        result.status = Integer.parseInt(head.substring(9, 12));
        for (String line : head.toString().split("\r\n")) {
            if (line.toLowerCase().startsWith("content-type:")) result.contentType = line.substring(13).trim();
        }
        return result;
    }

    /** Reads n bytes of an open stream; drain() skips what has arrived. */
    byte[] read(int n) throws Exception {
        return socket.getInputStream().readNBytes(n);
    }

    void drain() throws Exception {
        socket.getInputStream().skip(socket.getInputStream().available());
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
