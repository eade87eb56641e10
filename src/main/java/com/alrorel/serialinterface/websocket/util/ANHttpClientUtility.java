/*
 * Wraps one shared pooled Apache HttpClient for GET, JSON POST and form POST calls, each returning
 * the response body as a UTF-8 string. A daemon thread sweeps the connection pool every minute,
 * closing connections past the expiry set by the keep-alive strategy or idle for five minutes. get
 * and the JSON post rethrow connect and socket-timeout exceptions so callers can react, and log
 * other failures and return an empty string. postForm turns every failure into an empty string.
 * destroy closes the static client and manager, and no code shown here rebuilds them.
 */
package com.alrorel.serialinterface.websocket.util;

import DrateFen.Tools.AppLogger;

import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Consts;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANHttpClientUtility {
    private static final Logger log = LoggerFactory.getLogger(ANHttpClientUtility.class);

    //a Connection Manager to keep connections
    private static final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();

    static {
        // Caps the pool at 10 connections in total and per host; an eleventh concurrent request
        // waits up to its connection-request timeout for a lease.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        // A daemon thread, so it does not keep the JVM alive; it is not stopped by destroy().
        Thread sweeper = new Thread(() -> {
            while (true) {
                try {
                    // Sleeps 60000 ms between sweeps; an interrupt is swallowed, so the loop
                    // carries on and sweeps early.
                    Thread.sleep(1000 * 60);
                } catch (InterruptedException e) {
                }
                removeIdleConnections();
            }
        }, "ANHttpClientUtility Daemon Thread");
        sweeper.setDaemon(true);
        sweeper.start();
    }

    // keepAlive中设置的定时时间，单位为毫秒
    static final ConnectionKeepAliveStrategy strategy = (response, context) -> {
        HeaderElementIterator it = new BasicHeaderElementIterator(
                response.headerIterator(HTTP.CONN_KEEP_ALIVE));

        while (it.hasNext()) {
            HeaderElement he = it.nextElement();
            String param = he.getName();
            String value = he.getValue();
            // For a header "Keep-Alive: timeout=5, max=100" this returns 5000 ms; "max" is ignored
            // and a non-numeric timeout is skipped.
            if (value != null && param.equalsIgnoreCase("timeout")) {
                try {
                    return Long.parseLong(value) * 1000;
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // With no usable timeout in the response, a pooled connection is kept for 30 seconds.
        return 30000L;
    };

    //make a instance from Connection Manager that we've made
    static final CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(cm).setKeepAliveStrategy(strategy).build();

    public static String post(String url, StringEntity params) throws HttpHostConnectException, SocketTimeoutException, ConnectTimeoutException {
        // Uses 60000 ms for the socket, connect and lease timeouts.
        return post(url, params, 60000);
    }

    /**
     * @param timeoutSecond 连接超时时间（秒）
     * @throws HttpHostConnectException 连接异常
     * @throws SocketTimeoutException   超时异常
     */
    public static String get(String url, int timeoutSecond) throws HttpHostConnectException, SocketTimeoutException {
        // Converts seconds to milliseconds, so 5 becomes 5000, used for all three timeouts below.
        int timeout = timeoutSecond * 1000;
        CloseableHttpResponse response = null;
        HttpContext httpContext = HttpClientContext.create();
        HttpGet request = new HttpGet(url);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).build();
        request.setHeader("Content-Type", "application/json");
        request.setConfig(requestConfig);
        try {
            response = httpClient.execute(request, httpContext);
            // The body is returned whatever the HTTP status, so an error page comes back as an
            // ordinary string.
            return EntityUtils.toString(response.getEntity(), Consts.UTF_8);
        } catch (HttpHostConnectException hostConnectException) {
            throw hostConnectException;
        } catch (SocketTimeoutException socketTimeoutException) {
            throw socketTimeoutException;
        } catch (Exception ex) {
            log.error("Request error, Url: " + url, ex);
            return "";
        } finally {
            // Closing the response hands its connection back to the pool; response is still null
            // if execute threw.
            HttpClientUtils.closeQuietly(response);
        }
    }


    /**
     * 调用post方法
     *
     * @param url     URL
     * @param params  请求参数
     * @param timeout 连接超时(单位毫秒)
     * @throws HttpHostConnectException 连接异常
     * @throws SocketTimeoutException   超时异常
     */
    public static String post(String url, StringEntity params, int timeout) throws HttpHostConnectException, SocketTimeoutException, ConnectTimeoutException {
        CloseableHttpResponse response = null;
        HttpContext httpContext = HttpClientContext.create();
        HttpPost request = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).build();
        request.setHeader("Content-Type", "application/json");
        if (params != null) request.setEntity(params);
        request.setConfig(requestConfig);
        try {
            response = httpClient.execute(request, httpContext);
            // The HTTP status is not checked; any body, including an error response, is returned.
            return EntityUtils.toString(response.getEntity(), Consts.UTF_8);
        } catch (HttpHostConnectException | ConnectTimeoutException hostConnectException) {
            throw hostConnectException;
        } catch (SocketTimeoutException socketTimeoutException) {
            throw socketTimeoutException;
        } catch (Exception ex) {
            log.error("Request error, Url: " + url, ex);
            return "";
        } finally {
            HttpClientUtils.closeQuietly(response);
        }
    }

    public static String postForm(String url, Map<String, String> headers, StringEntity params) {
        return postForm(url, headers, params, 60000);
    }

    /**
     * 调用post方法
     *
     * @param url     URL
     */
    public static String postForm(String url, Map<String, String> headers, StringEntity params, int timeout) {
        CloseableHttpResponse response = null;
        HttpContext httpContext = HttpClientContext.create();
        HttpPost request = new HttpPost(url);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(timeout).setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).build();
        // addHeader rather than setHeader, so a Content-Type in the headers map is sent as a
        // second header instead of replacing this one.
        request.addHeader("Content-type", "application/x-www-form-urlencoded");
        if (null != headers) headers.forEach((k, v) -> request.addHeader(k, v));
        if (params != null) request.setEntity(params);
        request.setConfig(requestConfig);
        try {
            response = httpClient.execute(request, httpContext);
            // A response with no entity, such as a 204, yields an empty string instead of an
            // exception.
            return response.getEntity() != null ? EntityUtils.toString(response.getEntity(), Consts.UTF_8) : "";
        } catch (Exception ex) {
            // Every exception, including connect and socket timeouts, is logged here and returned
            // as an empty string.
            AppLogger.error(url + ", connect FAILED!", ex);
            return "";
        } finally {
            HttpClientUtils.closeQuietly(response);
        }
    }

    public static void destroy() {
        log.info("destroy ANHttpClientUtils.httpClient");
        // Closes the client first and then the connection manager it was built on.
        HttpClientUtils.closeQuietly(httpClient);
        cm.close();
    }

    public static void removeIdleConnections() {
        if (cm != null) {
            // Drops connections whose keep-alive time from the strategy has passed, then those
            // unused for five minutes.
            cm.closeExpiredConnections();
            // Optionally, close connections
            cm.closeIdleConnections(5, TimeUnit.MINUTES);
        }
    }

}
