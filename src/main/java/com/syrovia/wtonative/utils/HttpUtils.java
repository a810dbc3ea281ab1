/*
 * Fetches a URL through the injected connection factory and reads the whole body into memory as
 * UTF-8 text. getString checks the status before touching the body. Nested finally blocks close
 * the stream and disconnect on every exit, thrown exceptions included. readFully is the
 * byte-draining loop, also usable on its own.
 */
package com.syrovia.wtonative.utils;

import com.syrovia.wtonative.net.HttpUrlConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUtils {
    private final HttpUrlConnectionFactory _connectionFactory;

    @Inject
    public HttpUtils(HttpUrlConnectionFactory connectionFactory) {
        _connectionFactory = connectionFactory;
    }

    /**
     * GETs the URL and returns the body as UTF-8 text.
     *
     * @throws IOException on a connection failure or a status other than 2xx.
     */
    public String getString(String url) throws IOException {
        HttpURLConnection connection = _connectionFactory.createConnection(url);
        try {
            int status = connection.getResponseCode();
            // Only 200 to 299 reach the body; a 304 or a 404, for example, throws.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                return new String(readFully(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream. A read may fill only part of the buffer,
        // so only count bytes are written.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
