/*
 * Opens connections with fixed connect and read limits and returns them unconnected, so callers
 * still choose the method and headers before connecting.
 */
package com.syrovia.wtonative.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the HTTP connections of the viewer's service clients.
 */
@Singleton
public class HttpUrlConnectionFactory {
    /**
     * Past these limits the connection throws a SocketTimeoutException: 15 seconds to connect,
     * then 30 seconds of waiting on each read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    @Inject
    public HttpUrlConnectionFactory() {
    }

    public HttpURLConnection createConnection(String url) throws IOException {
        // The cast needs an http or https URL, since another scheme yields a connection of another
        // type; a malformed string throws MalformedURLException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        return connection;
    }
}
