/*
 * Keeps one redirect client at a time for the home's web service: Start closes any earlier client,
 * then builds a new one for the source id and serial number, binds it to REDIRECT_PORT and
 * prepares it.
 */
package com.rentalio.mobile;

import com.rentalio.proxyRouter.Client.HttpProxyRedirect;

import java.io.IOException;

/**
 * Holds the redirect client that carries a cloud home's web service to 127.0.0.1:23398.
 */
public class ProxyManager {
    public static final int REDIRECT_PORT = 23398;
    public static final int DEVICE_PORT = 8080;
    public HttpProxyRedirect redirectClient;

    public HttpProxyRedirect getRedirectClient() {
        return redirectClient;
    }

    public void Start(String sourceId, String serialNumber) throws IOException {
        // Closing first means that calling Start again doesn't leave the earlier client open.
        close();
        redirectClient = new HttpProxyRedirect(sourceId, REDIRECT_PORT, serialNumber, DEVICE_PORT, true, 5000);
        redirectClient.bind(REDIRECT_PORT);
        redirectClient.prepair();
    }

    public void close() {
        if (redirectClient != null)
            redirectClient.close();
    }
}
