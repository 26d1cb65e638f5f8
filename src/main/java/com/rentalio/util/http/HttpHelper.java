/*
 * Sends HTTP POST and GET requests through HttpURLConnection and returns the response body as
 * bytes, hands the raw stream to a callback, or decodes it as JSON with Gson. The JSON helpers
 * serialize the payload, call one of the byte-level post or get methods, decode the UTF-8 body
 * into the requested type, and report the outcome through a ResponseListener. The async variants
 * run those same synchronous calls on a new thread or through ThreadUtils. Every byte-level
 * request asks for gzip and UTF-8, sends a fixed browser-style User-Agent, bypasses caches and
 * does not follow redirects, then applies caller headers. Only status 200 counts as success; any
 * other status becomes an HttpStatusException carrying the code and URL.
 */
package com.rentalio.util.http;

import com.rentalio.thread.ParameterRunnable;
import com.rentalio.utils.HttpStatusException;
import com.rentalio.thread.ThreadUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Holds only static methods and nested interfaces, with no fields, so calls share no state and
 * each one builds its own Gson instance and connection.
 */
public class HttpHelper {

    /**
     * Starts a new unpooled thread for each call and discards the return value of postJSON, so
     * results reach the caller only through the listener, whose callbacks then run on that
     * background thread.
     */
    public static <T> void postJSONAsync(final String url, final T data, final HashMap<String, String> headers, final Type responseType, final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                postJSON(url, data, headers, responseType, listener);
            }
        }).start();
    }

    /**
     * Does the same work as the five-argument postJSON, but passes the caller's connect and read
     * timeouts (in milliseconds) through to the matching byte-level post overload.
     */
    public static <T> Object postJSON(String url, T data, HashMap<String, String> headers, Type responseType, ResponseListener listener, int connectionTimeOut,
            int readTimeOut) {
        Gson gson = new GsonBuilder().create();

        // Strings are sent verbatim so they are not JSON-quoted a second time: the text {"a":1}
        // goes out unchanged, while gson.toJson would wrap it in quotes and escape the inner ones.
        // A null payload goes through Gson and is sent as the four characters null.
        String dataString = null;
        if (!(data instanceof String)) {
            dataString = gson.toJson(data);
        } else {
            dataString = data.toString();
        }

        // Filled by post only on a 200 response, so for a failing status the listener receives
        // this map empty.
        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
        // Set just before onResponse, so if the listener itself throws, the generic catch does not
        // also report onError for a request that already succeeded.
        boolean responded = false;
        try {
            byte[] dataArray = HttpHelper.post(url, dataString, headers, responseHeaders, connectionTimeOut, readTimeOut);

            if (dataArray != null) {
                // The body is always decoded as UTF-8, whatever charset the server declares.
                String receivedData = new String(dataArray, "utf-8");

                Object object;
                // String.class is compared by identity, so raw text is returned without parsing.
                // Any other type goes through Gson, and a malformed body ends in the generic catch
                // as onError(-1, null).
                if (responseType == String.class) {
                    object = receivedData;
                } else {
                    object = gson.fromJson(receivedData, responseType);
                }

                if (listener != null) {
                    responded = true;
                    listener.onResponse(object, responseHeaders);
                }

                return object;
            } else {
                if (listener != null) {
                    responded = true;
                    listener.onResponse(null, responseHeaders);
                }
            }
        } catch (HttpStatusException e) {
            if (listener != null) {
                listener.onError(e.getStatusCode(), responseHeaders);
            }
        } catch (Exception e) {
            // -1 marks a failure that has no HTTP status, such as a timeout, a connection error or
            // a JSON parse error, and no headers are passed with it.
            if (listener != null && !responded) {
                listener.onError(-1, null);
            }
        }

        // Reached on every failure path, so a null return means either failure or a null body.
        return null;
    }

    /**
     * Follows the same serialize, post, decode and notify flow as the timed overload, but the
     * byte-level post it calls uses fixed 10000 ms connect and read timeouts.
     */
    public static <T> Object postJSON(String url, T data, HashMap<String, String> headers, Type responseType, ResponseListener listener) {
        Gson gson = new GsonBuilder().create();

        String dataString = null;
        if (!(data instanceof String)) {
            dataString = gson.toJson(data);
        } else {
            dataString = data.toString();
        }

        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
        boolean responded = false;
        try {
            byte[] dataArray = HttpHelper.post(url, dataString, headers, responseHeaders);

            if (dataArray != null) {
                String receivedData = new String(dataArray, "utf-8");

                Object object;
                if (responseType == String.class) {
                    object = receivedData;
                } else {
                    object = gson.fromJson(receivedData, responseType);
                }

                if (listener != null) {
                    responded = true;
                    listener.onResponse(object, responseHeaders);
                }

                return object;
            } else {
                if (listener != null) {
                    responded = true;
                    listener.onResponse(null, responseHeaders);
                }
            }
        } catch (HttpStatusException e) {
            if (listener != null) {
                listener.onError(e.getStatusCode(), responseHeaders);
            }
        } catch (Exception e) {
            if (listener != null && !responded) {
                listener.onError(-1, null);
            }
        }

        return null;
    }

    /**
     * Streams the response instead of decoding it. The result is 200 when the callback has run,
     * the server's status code for a non-200 reply, or -1 for any other failure, including an
     * exception thrown from inside onStream.
     */
    public static <T> int postJSON(String url, T data, HashMap<String, String> headers, HttpStreamCallback callback) {
        Gson gson = new GsonBuilder().create();

        String dataString = null;
        if (!(data instanceof String)) {
            dataString = gson.toJson(data);
        } else {
            dataString = data.toString();
        }

        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
        try {
            HttpHelper.post(url, dataString, headers, responseHeaders, callback);

            // The byte-level post returns normally only after a 200 status, so the constant
            // matches the real response code.
            return 200;
        } catch (HttpStatusException e) {
            return e.getStatusCode();
        } catch (Exception e) {
        }

        return -1;
    }

    /**
     * Runs getJSON on a new thread for each call, so the decoded object reaches the caller only
     * through the listener's callbacks on that thread.
     */
    public static <T> void getJSONAsync(final String url, final HashMap<String, String> headers, final Class<T> responseType, final int connectionTimeOut,
            final int receiveTimeOut, final ResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getJSON(url, headers, responseType, connectionTimeOut, receiveTimeOut, listener);
            }
        }).start();
    }

    /**
     * Works like postJSON, but without a request body. Because the byte-level get fills the header
     * map on error statuses too, onError here receives the server's headers for a non-200 reply.
     */
    public static <T> T getJSON(String url, HashMap<String, String> headers, Class<T> responseType, int connectionTimeOut, int receiveTimeOut, ResponseListener<T> listener) {
        Gson gson = new GsonBuilder().create();

        HashMap<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
        boolean responded = false;
        try {
            byte[] dataArray = HttpHelper.get(url, headers, responseHeaders, connectionTimeOut, receiveTimeOut);

            if (dataArray != null) {
                String receivedData = new String(dataArray, "utf-8");

                T object;
                if (responseType == String.class) {
                    // When T is String the raw text is returned through an unchecked cast, and
                    // Gson is skipped.
                    object = (T) receivedData;
                } else {
                    object = gson.fromJson(receivedData, responseType);
                }

                if (listener != null) {
                    responded = true;
                    listener.onResponse(object, responseHeaders);
                }

                return object;
            } else {
                if (listener != null) {
                    responded = true;
                    listener.onResponse(null, responseHeaders);
                }
            }
        } catch (HttpStatusException e) {
            if (listener != null) {
                listener.onError(e.getStatusCode(), responseHeaders);
            }
        } catch (Exception e) {
            if (listener != null && !responded) {
                listener.onError(-1, null);
            }
        }

        return null;
    }

    /**
     * Uses fixed 10000 ms timeouts and passes null for the header map, so response headers are not
     * captured.
     */
    public static byte[] post(String url, String data, HashMap<String, String> headers) throws IOException {
        return post(url, data, headers, null);
    }

    public static byte[] post(String url, String data, HashMap<String, String> headers, Map<String, List<String>> receivedHeaders, HttpStreamCallback callback)
            throws IOException {
        // 10000 ms gives 10 seconds each for connecting and for waiting on reads.
        return post(url, data, 10000, 10000, headers, receivedHeaders, callback);
    }

    public static byte[] post(String url, String data, int connectTimeout, int readTimeout, HashMap<String, String> headers, Map<String, List<String>> receivedHeaders,
            HttpStreamCallback callback) throws IOException {
        // The cast requires an http or https URL. Other schemes return a different URLConnection
        // type and fail with ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoOutput(true);
        // Redirects are not followed, so a 301 or 302 reply is not 200 and ends as an
        // HttpStatusException.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");

        // Caller headers are applied after the defaults, and setRequestProperty replaces values,
        // so a caller can override Accept-Encoding or User-Agent.
        if (headers != null) {
            for (String s : headers.keySet()) {
                connection.setRequestProperty(s, headers.get(s));
            }
        }

        DataOutputStream outputStream;
        // With a null body no output stream is opened and no Content-Length is set.
        if (data != null) {
            // Content-Length counts UTF-8 bytes, not characters. For example, the single character
            // é encodes to 2 bytes and produces the header value 2.
            byte[] dataArray = data.getBytes(Charset.forName("utf-8"));

            connection.setRequestProperty("Content-Length", "" + dataArray.length);
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(dataArray);
            outputStream.flush();
            outputStream.close();
        }

        // getResponseCode sends the request and reads the status line. Any status other than 200,
        // including 201 or 204, takes the error branch.
        if (connection.getResponseCode() == 200) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = connection.getInputStream();
                // Decompression happens only when the header value exactly equals gzip, with case
                // and extra tokens both mattering.
                if (connection.getHeaderField("Content-Encoding") != null && connection.getHeaderField("Content-Encoding").equals("gzip")) {
                    inputStream = new GZIPInputStream(connection.getInputStream());
                }

                // Response headers are copied only on this success path. The map HttpURLConnection
                // returns includes a null key that holds the status line.
                if (receivedHeaders != null) {
                    for (String s : connection.getHeaderFields().keySet()) {
                        receivedHeaders.put(s, connection.getHeaderFields().get(s));
                    }
                }

                // The body is handed to the callback; the returned array stays empty
                if (callback != null) {
                    callback.onStream(inputStream);
                }

                // The connection is dropped once onStream returns, so the callback must finish
                // reading the stream inside that call.
                connection.disconnect();

                byte[] receivedData = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                return receivedData;
            } catch (HttpStatusException e) {
                connection.disconnect();
                throw e;
            } catch (SocketTimeoutException e) {
                connection.disconnect();
                throw e;
            } catch (Exception e) {
                connection.disconnect();
                throw e;
            }
        } else {
            // The HttpStatusException thrown below carries the status and URL, which the postJSON
            // helpers unpack into onError.
            connection.disconnect();

            throw new HttpStatusException(connection.getResponseCode(), url);
        }
    }

    /**
     * Buffers the whole response body in memory, using the caller's connect and read timeouts in
     * milliseconds.
     */
    public static byte[] post(String url, String data, HashMap<String, String> headers, Map<String, List<String>> receivedHeaders, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");

        if (headers != null) {
            for (String s : headers.keySet()) {
                connection.setRequestProperty(s, headers.get(s));
            }
        }

        DataOutputStream outputStream;
        if (data != null) {
            byte[] dataArray = data.getBytes(Charset.forName("utf-8"));

            connection.setRequestProperty("Content-Length", "" + dataArray.length);
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(dataArray);
            outputStream.flush();
            outputStream.close();
        }

        if (connection.getResponseCode() == 200) {
            try {
                // The body is read in 2048-byte chunks. A 5000-byte body arrives as 2048, 2048 and
                // 904 bytes, and the next read returns -1 to end the loop.
                byte[] buffer = new byte[2048];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = connection.getInputStream();
                if (connection.getHeaderField("Content-Encoding") != null && connection.getHeaderField("Content-Encoding").equals("gzip")) {
                    inputStream = new GZIPInputStream(connection.getInputStream());
                }

                while (true) {
                    int count = inputStream.read(buffer, 0, buffer.length);

                    // A read with a non-zero length blocks until it gets at least one byte or
                    // reaches the end, so a count of zero or less means the body is finished.
                    if (count > 0) {
                        byteArrayOutputStream.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }

                // Headers are copied only after the body has been fully read and only on a 200
                // status.
                if (receivedHeaders != null) {
                    for (String s : connection.getHeaderFields().keySet()) {
                        receivedHeaders.put(s, connection.getHeaderFields().get(s));
                    }
                }

                connection.disconnect();

                byte[] receivedData = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                return receivedData;
            } catch (HttpStatusException e) {
                connection.disconnect();
                throw e;
            } catch (SocketTimeoutException e) {
                connection.disconnect();
                throw e;
            } catch (Exception e) {
                connection.disconnect();
                throw e;
            }
        } else {
            connection.disconnect();

            throw new HttpStatusException(connection.getResponseCode(), url);
        }
    }

    /**
     * Buffers the response like the timed overload, but with both timeouts fixed at 10000 ms.
     */
    public static byte[] post(String url, String data, HashMap<String, String> headers, Map<String, List<String>> receivedHeaders) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setRequestMethod("POST");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setDoOutput(true);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");

        if (headers != null) {
            for (String s : headers.keySet()) {
                connection.setRequestProperty(s, headers.get(s));
            }
        }

        DataOutputStream outputStream;
        if (data != null) {
            byte[] dataArray = data.getBytes(Charset.forName("utf-8"));

            connection.setRequestProperty("Content-Length", "" + dataArray.length);
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.write(dataArray);
            outputStream.flush();
            outputStream.close();
        }

        if (connection.getResponseCode() == 200) {
            try {
                byte[] buffer = new byte[2048];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = connection.getInputStream();
                if (connection.getHeaderField("Content-Encoding") != null && connection.getHeaderField("Content-Encoding").equals("gzip")) {
                    inputStream = new GZIPInputStream(connection.getInputStream());
                }

                while (true) {
                    int count = inputStream.read(buffer, 0, buffer.length);

                    if (count > 0) {
                        byteArrayOutputStream.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }

                if (receivedHeaders != null) {
                    for (String s : connection.getHeaderFields().keySet()) {
                        receivedHeaders.put(s, connection.getHeaderFields().get(s));
                    }
                }

                connection.disconnect();

                byte[] receivedData = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                return receivedData;
            } catch (HttpStatusException e) {
                connection.disconnect();
                throw e;
            } catch (SocketTimeoutException e) {
                connection.disconnect();
                throw e;
            } catch (Exception e) {
                connection.disconnect();
                throw e;
            }
        } else {
            connection.disconnect();

            throw new HttpStatusException(connection.getResponseCode(), url);
        }
    }

    /**
     * A buffered GET that also gives a listener the chance to react to a 401 challenge before the
     * request fails.
     */
    public static byte[] get(String url, HashMap<String, String> headers, Map<String, List<String>> receivedHeaders, DigestAuthenticationListener listener,
            int connectionTimeOut, int readTimeOut) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) connection;

        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(false);
        httpURLConnection.setConnectTimeout(connectionTimeOut);
        httpURLConnection.setReadTimeout(readTimeOut);
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");

        if (headers != null) {
            for (String s : headers.keySet()) {
                httpURLConnection.setRequestProperty(s, headers.get(s));
            }
        }

        if (httpURLConnection.getResponseCode() == 200) {
            try {
                byte[] buffer = new byte[2048];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = httpURLConnection.getInputStream();
                // The encoding check uses getContentEncoding, which reads the same
                // Content-Encoding header that the POST methods look up by name.
                if ("gzip".equals(httpURLConnection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(httpURLConnection.getInputStream());
                }

                while (true) {
                    int count = inputStream.read(buffer, 0, buffer.length);

                    if (count > 0) {
                        byteArrayOutputStream.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }

                if (receivedHeaders != null) {
                    for (String s : httpURLConnection.getHeaderFields().keySet()) {
                        receivedHeaders.put(s, httpURLConnection.getHeaderFields().get(s));
                    }
                }

                httpURLConnection.disconnect();

                byte[] data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                return data;
            } catch (HttpStatusException e) {
                httpURLConnection.disconnect();
                throw e;
            } catch (SocketTimeoutException e) {
                httpURLConnection.disconnect();
                throw e;
            } catch (Exception e) {
                httpURLConnection.disconnect();
                throw e;
            }
        } else if (httpURLConnection.getResponseCode() == 401 && listener != null) {
            listener.onAuthorize(httpURLConnection);
        }

        // On any non-200 status, 401 included, the response headers are still collected. Errors
        // while collecting them or disconnecting are ignored, so the status exception below is
        // what propagates.
        try {
            if (receivedHeaders != null) {
                for (String s : httpURLConnection.getHeaderFields().keySet()) {
                    receivedHeaders.put(s, httpURLConnection.getHeaderFields().get(s));
                }
            }

            httpURLConnection.disconnect();
        } catch (Exception e) {

        }

        // The exception is thrown for every status other than 200, whether or not the 401 listener
        // ran.
        throw new HttpStatusException(httpURLConnection.getResponseCode(), url);
    }

    /**
     * Passes null for the header map, so this overload captures no response headers.
     */
    public static byte[] get(String url, HashMap<String, String> headers, int connectionTimeOut, int readTimeOut) throws IOException {
        return get(url, headers, null, connectionTimeOut, readTimeOut);
    }

    /**
     * A buffered GET that, unlike the POST methods, also fills the received-headers map on error
     * statuses.
     */
    public static byte[] get(String url, HashMap<String, String> headers, Map<String, List<String>> receivedHeaders, int connectionTimeOut, int readTimeOut) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) connection;

        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(false);
        httpURLConnection.setConnectTimeout(connectionTimeOut);
        httpURLConnection.setReadTimeout(readTimeOut);
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Accept-Charset", "UTF-8");
        httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");

        if (headers != null) {
            for (String s : headers.keySet()) {
                httpURLConnection.setRequestProperty(s, headers.get(s));
            }
        }

        if (httpURLConnection.getResponseCode() == 200) {
            try {
                byte[] buffer = new byte[2048];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = httpURLConnection.getInputStream();
                if ("gzip".equals(httpURLConnection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(httpURLConnection.getInputStream());
                }

                while (true) {
                    int count = inputStream.read(buffer, 0, buffer.length);

                    if (count > 0) {
                        byteArrayOutputStream.write(buffer, 0, count);
                    } else {
                        break;
                    }
                }

                if (receivedHeaders != null) {
                    for (String s : httpURLConnection.getHeaderFields().keySet()) {
                        receivedHeaders.put(s, httpURLConnection.getHeaderFields().get(s));
                    }
                }

                httpURLConnection.disconnect();

                byte[] data = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
                return data;
            } catch (Exception e) {
                throw e;
            } finally {
                try {
                    httpURLConnection.disconnect();
                } catch (Exception e) {
                }
            }
        } else {
            // Headers are gathered even for a failing status so callers such as getJSON can pass
            // them to onError. Errors while reading them are dropped, and the finally block always
            // disconnects.
            try {
                if (receivedHeaders != null) {
                    for (String s : httpURLConnection.getHeaderFields().keySet()) {
                        receivedHeaders.put(s, httpURLConnection.getHeaderFields().get(s));
                    }
                }
            } catch (Exception e) {
            } finally {
                httpURLConnection.disconnect();
            }
        }

        throw new HttpStatusException(httpURLConnection.getResponseCode(), url);
    }

    /**
     * Sends an empty header map, so only the default request headers are used.
     */
    public static void get(String url, int connectionTimeOut, int readTimeOut, HttpStreamCallback callback) throws IOException {
        get(url, new HashMap<String, String>(), connectionTimeOut, readTimeOut, callback);
    }

    /**
     * Hands the request to ThreadUtils.asyncInvoke. IOException failures inside the task are
     * discarded, and the callback is only invoked when the status is 200.
     */
    public static void getAsync(final String url, final HashMap<String, String> headers, final int connectionTimeOut, final int readTimeOut, final HttpStreamCallback callback)
            throws IOException {
        ThreadUtils.asyncInvoke(new ParameterRunnable() {
            @Override
            public void run() {
                try {
                    HttpHelper.get(url, headers, connectionTimeOut, readTimeOut, callback);
                } catch (IOException e) {
                }
            }
        });
    }

    /**
     * A streaming GET in which an exception thrown by the callback is printed and swallowed, so a
     * failing consumer still lets the method complete normally.
     */
    public static void get(String url, HashMap<String, String> headers, int connectionTimeOut, int readTimeOut, HttpStreamCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

        connection.setRequestMethod("GET");
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(false);
        connection.setConnectTimeout(connectionTimeOut);
        connection.setReadTimeout(readTimeOut);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/31.0.1650.63 Chrome/31.0.1650.63 Safari/537.36");

        if (headers != null) {
            for (String s : headers.keySet()) {
                connection.setRequestProperty(s, headers.get(s));
            }
        }

        if (connection.getResponseCode() == 200) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                InputStream inputStream = connection.getInputStream();
                if ("gzip".equals(connection.getContentEncoding())) {
                    inputStream = new GZIPInputStream(connection.getInputStream());
                }

                // Unlike the streaming post, errors from onStream do not propagate to the caller
                // of this method.
                if (callback != null) {
                    try {
                        callback.onStream(inputStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The disconnect comes after onStream returns, so the stream stays readable only
                // for the duration of the callback.
                connection.disconnect();

                byteArrayOutputStream.close();
            } catch (HttpStatusException e) {
                connection.disconnect();
                throw e;
            } catch (SocketTimeoutException e) {
                connection.disconnect();
                throw e;
            } catch (Exception e) {
                connection.disconnect();
                throw e;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // The connection is disconnected on this path before the exception is thrown.
            connection.disconnect();

            throw new HttpStatusException(connection.getResponseCode(), url);
        }
    }

    /**
     * Invoked only by the get overload that takes it, and only on a 401 status, before that
     * connection is disconnected.
     */
    public static interface DigestAuthenticationListener {
        public void onAuthorize(HttpURLConnection connection);
    }

    /**
     * The stream may be gzip-decoding, and it is valid only while onStream runs, because the
     * connection is disconnected once the callback returns.
     */
    public static interface HttpStreamCallback {
        public void onStream(InputStream inputStream);
    }

    /**
     * onResponse receives the decoded object, or null. onError receives either an HTTP status code
     * with a header map or -1 with null headers.
     */
    public static interface ResponseListener<T> {
        public void onResponse(T object, HashMap<String, List<String>> headers);

        /**
         * For POST requests the header map is empty, because response headers are captured only on
         * success. For getJSON it holds the error response's headers.
         */
        public void onError(int statusCode, HashMap<String, List<String>> headers);
    }
}
