package com.gallalio.android.WirelessMIC;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

/** A plain HTTP GET against the app's server, for tests. */
final class HttpResult {
    int status;
    String contentType;
    byte[] body;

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
}
