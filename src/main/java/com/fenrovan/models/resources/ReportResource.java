/*
 * Asks the report server, over plain HTTP, for the address text of a map point. Each call builds a
 * GET with the coordinates as query parameters. It then makes a fresh client with its own
 * single-connection manager, runs the request, reads the whole body as UTF-8 and closes both
 * client and response. Statuses of 300 and up, redirects included, become RESTException, and
 * anything below comes back as the body text. The only state shared between calls is the immutable
 * socket factory registry and the server URL.
 */
package com.fenrovan.models.resources;

import com.fenrovan.spot.models.Location;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The Spot server's report resource.
 */
public class ReportResource {
    /**
     * Socket (read) timeout of 15 seconds; a reply that stalls longer than this between packets
     * ends the call.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Android's framework holds old copies of some org.apache.http.conn.ssl classes, which break
     * HttpClient's default SSL socket factory; the client is given plain HTTP alone.
     */
    private static final Registry<ConnectionSocketFactory> SOCKET_FACTORIES = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();

    /**
     * The request path is appended straight to this base. It must use http, the only scheme the
     * registry has a socket factory for.
     */
    private final String serverUrl;

    public ReportResource(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The server's address for the location: its text, which is empty or "INVALID" where it knows
     * none. Throws RESTException on an error status, and the client's own exceptions
     * (HttpHostConnectException, SocketTimeoutException) when the server can't be reached.
     */
    public String getAddressForLocation(Location location) throws IOException, RESTException {
        // The coordinates go through Double.toString, so NaN is sent as the text "NaN" and the
        // server decides what to answer.
        HttpGet request = new HttpGet(serverUrl + "/reports/address?latitude=" + location.getLatitude()
                + "&longitude=" + location.getLongitude());
        // No connect timeout: HttpClient reports that with a ConnectTimeoutException constructor
        // that the framework's older copy of the class lacks. The system's own connect timeout
        // comes as HttpHostConnectException.
        request.setConfig(RequestConfig.custom().setSocketTimeout(TIMEOUT_MILLIS).build());

        // A new client and connection manager are made per call and both close on leaving the
        // block, so no connection is reused between lookups.
        try (CloseableHttpClient client = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(SOCKET_FACTORIES)).build();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that an error message carries it; a
            // reply with no entity reads as empty.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status >= 300) {
                throw new RESTException(status, body);
            }
            return body;
        }
    }
}
