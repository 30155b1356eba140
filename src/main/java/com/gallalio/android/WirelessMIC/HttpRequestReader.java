/*
 * Parses one HTTP request head from a socket stream, or notes a policy-file request instead.
 * parseRequest reads the request line, then header lines until an empty one, and stores headers
 * under lowercased names so getHeader matches them case-insensitively. Method, path and
 * policyRequest are left in public fields for the caller to read after parsing.
 */
package com.gallalio.android.WirelessMIC;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public final class HttpRequestReader extends DataInputStream {
    private HashMap headers = new HashMap();
    public String method = "";
    public String path = "";
    public boolean policyRequest = false;

    public HttpRequestReader(InputStream inputStream) {
        // Buffered so that the byte-at-a-time reads in readHeaderLine do not each go to the
        // socket.
        super(new BufferedInputStream(inputStream, 4096));
    }

    // Reads one line, ending at '\n' or a NUL byte; '\r' is dropped
    private String readHeaderLine() {
        String line = "";
        while (true) {
            try {
                int c = readUnsignedByte();
                if (c == '\n' || c == 0) {
                    return line;
                }
                if (c != '\r') {
                    line = line + ((char) c);
                }
            } catch (IOException ignored) {
                // At end of stream the partial line is returned, so an empty result there also
                // ends the header loop.
                return line;
            }
        }
    }

    public final String getHeader(String name) {
        return (String) this.headers.get(name.toLowerCase());
    }

    public final void parseRequest() {
        String requestLine = readHeaderLine();
        // Flash socket policy request instead of an HTTP request
        if (requestLine.equalsIgnoreCase("<policy-file-request/>")) {
            this.policyRequest = true;
            return;
        }
        String[] split = requestLine.split(" ");
        // A request line with fewer than two words leaves method, path and any earlier headers
        // untouched.
        if (split.length >= 2) {
            this.method = split[0].toUpperCase();
            this.path = split[1];
            this.headers.clear();
            String headerLine = readHeaderLine();
            while (headerLine.length() > 0) {
                String[] nameValue = headerLine.split(":", 2);
                if (nameValue.length == 2) {
                    // For example, "Content-Type: audio/mpeg" is stored under "content-type"; the
                    // split limit of 2 keeps later colons in the value, as in "Host: a:8080".
                    this.headers.put(nameValue[0].trim().toLowerCase(), nameValue[1].trim());
                }
                headerLine = readHeaderLine();
                if (headerLine.equalsIgnoreCase("\r\n")) {
                    return;
                }
            }
        }
    }
}
