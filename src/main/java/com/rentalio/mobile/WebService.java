/*
 * Lazily created singleton client for a home panel's web service. setHost gives the base URL that
 * each path is appended to, login captures the session cookie, and the get and post helpers attach
 * it as a Cookie header. setHost must be called before any request, since host + url would
 * otherwise begin with the text null.
 */
package com.rentalio.mobile;

import com.rentalio.utils.HttpHelper;

import java.util.HashMap;
import java.util.List;

/**
 * The home panel's web service. login keeps the session cookie the panel sets, and every later
 * request sends it back.
 */
public class WebService {
    static final int TIMEOUT = 10000;
    static WebService instance;
    String host;
    volatile String session;

    public static synchronized WebService getInstance() {
        if (instance == null)
            instance = new WebService();
        return instance;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void login(String url, final HttpHelper.ResponseListener<String> listener) {
        // Cleared first so requests sent while login is pending go out without an old cookie.
        session = null;
        HttpHelper.getJSON(host + url, null, String.class, TIMEOUT, TIMEOUT, new HttpHelper.ResponseListener<String>() {
            @Override
            public void onResponse(String result, HashMap<String, List<String>> headers) {
                // Header names are matched ignoring case; the first Set-Cookie value is cut at its
                // first ';', so "SID=ab12; Path=/" is kept as "SID=ab12".
                for (String key : headers.keySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(key))
                        session = headers.get(key).get(0).split(";")[0];
                }
                // The caller's listener runs only after the cookie is stored, so requests it sends
                // already carry the session.
                listener.onResponse(result, headers);
            }

            @Override
            public void onError(int status, HashMap<String, List<String>> headers) {
                listener.onError(status, headers);
            }
        });
    }

    /**
     * Built fresh for each request so it reads the session current at call time.
     */
    private HashMap<String, String> headers() {
        HashMap<String, String> headers = new HashMap<String, String>();
        if (session != null)
            headers.put("Cookie", session);
        return headers;
    }

    public void getRequest(String url, HttpHelper.ResponseListener<String> listener) {
        HttpHelper.getJSON(host + url, headers(), String.class, TIMEOUT, TIMEOUT, listener);
    }

    public void getRequestAsync(String url, HttpHelper.ResponseListener<String> listener) {
        HttpHelper.getJSONAsync(host + url, headers(), String.class, TIMEOUT, TIMEOUT, listener);
    }

    public void postRequest(String url, String json, HttpHelper.ResponseListener<String> listener) {
        HttpHelper.postJSON(host + url, json, headers(), String.class, listener);
    }

    public void postRequestAsync(String url, String json, HttpHelper.ResponseListener<String> listener) {
        HttpHelper.postJSONAsync(host + url, json, headers(), String.class, listener);
    }
}
