/*
 * Callers set everything up front, then call execute once, then read the result. addParam grows
 * the URL string in place. addHeader fills an ordered map. execute opens the connection, applies
 * method, cache flag and headers, checks the status and reads the whole body. getResponse only
 * returns what the last successful execute stored.
 */
package com.syrevio.karaoke.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection. Parameters go into the query string; the body of a
 * 2xx answer is kept for getResponse.
 */
public class HttpRequest {

    /**
     * Only GET exists; execute passes its name() to setRequestMethod.
     */
    public enum HttpMethod {
        GET
    }

    private String url;
    /**
     * A LinkedHashMap sends headers in the order they were added, and adding the same name again
     * replaces its value.
     */
    private Map<String, String> headers = new LinkedHashMap<String, String>();
    /**
     * This is null until a call succeeds; a later call that fails leaves the earlier body in
     * place.
     */
    private String response;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void addParam(String name, String value) throws IOException {
        url += (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, "UTF-8") + "="
                + URLEncoder.encode(value, "UTF-8");
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Any answer outside 2xx fails with an IOException.
     */
    public void execute(HttpMethod method, boolean useCaches) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setUseCaches(useCaches);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            // This call sends the request and reads the status, so the method, cache flag and
            // headers above must be set first; they can't change once the connection is made.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " from " + url);
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // Decoding once, after all chunks are gathered, keeps a multi-byte character whole
                // even when it is split across two reads.
                response = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    public String getResponse() {
        return response;
    }
}
