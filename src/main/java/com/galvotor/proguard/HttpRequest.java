/*
 * Sends one HTTP or HTTPS request and reads the whole response into memory. Callers set the public
 * fields (body, cancelled, followRedirects, timeouts) before calling execute. execute opens the
 * connection, applies redirects, timeouts and headers, writes a POST payload, records the status
 * code, content length and headers, then reads the body (gunzipped if marked gzip). It returns the
 * result as an HttpResponse.
 */
package com.galvotor.proguard;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
    public URL url;

    public Map<String, List<String>> headers;

    public Map<String, List<String>> responseHeaders;

    public byte[] body;

    public String method = HttpMethod.GET.name();

    /**
     * Stays -1 until execute has received a status line.
     */
    public int responseCode = -1;

    /**
     * Stays -1 until execute runs; getContentLength also gives -1 when the server sends no length.
     */
    public long contentLength = -1;

    /**
     * Checked between 4096-byte reads in execute, so setting it from another thread stops reading
     * early and returns the partial body.
     */
    public boolean cancelled = false;

    public boolean followRedirects = true;

    public int connectTimeout;
    public int readTimeout;

    public HttpRequest(String url,
                       String method, Map<String, List<String>> headers) throws MalformedURLException {
        this.url = new URL(url);
        this.method = method;
        this.headers = headers;
        // Both timeouts default to 30 000 ms (30 s).
        this.connectTimeout = 30000;
        this.readTimeout    = 30000;
    }

    public HttpResponse execute() throws IOException, IllegalStateException {
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();

        HttpURLConnection connection = null;
        if (url.toString().startsWith("https://")) {
            connection = (HttpsURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        connection.setInstanceFollowRedirects(followRedirects);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        connection.setRequestMethod(method);
        if (headers != null && headers.size() > 0) {

            for (String headerKey : headers.keySet()) {
                List<String> values = headers.get(headerKey);
                // setRequestProperty replaces an earlier value for the same key, so with several
                // values only the last is sent. Example: {"Accept": ["a", "b"]} sends Accept: b.
                for (String value : values) {
                    connection.setRequestProperty(headerKey, value);
                }
            }
        }

        connection.setDoInput(true);
        // Set after the caller's headers, so it overrides any Content-Type given in headers.
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

        if (method.equals(HttpMethod.POST.name())) {
            connection.setDoOutput(true);

            OutputStream out;
            PrintWriter writer = null;
            try {
            	out = connection.getOutputStream();
                // A POST with no body sends the URL's query string as the payload instead.
                if (body == null) { // pass url params if there is no payload
                    writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"), true);
                    writer.print(url != null ? url.getQuery() : null);
                    writer.flush();
                } else {
                    out.write(body);
                    out.flush();
                }
            } finally {
                if (writer != null) {
                	writer.close();
                }
            }
        }

        // Asking for the status code sends the request and waits for the reply, which completes
        // any pending output.
        responseCode = connection.getResponseCode();
        contentLength = connection.getContentLength();

        // keep response headers
        if (connection.getHeaderFields() != null) {
            // Header names are case-insensitive, as Android's own connection hands them over.
            responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key; it is skipped so
                // only named headers are kept.
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue());
                }
            }
        }

        // open the response stream, falling back to the error stream
        InputStream responseStream;
        // getInputStream throws IOException for error statuses such as 404, so the error stream is
        // read instead. If there is none, a RuntimeException carrying the original message is
        // thrown. Only the normal stream is gunzipped.
        try {
            String contentEncoding = connection.getContentEncoding();

            // If content is gzipped, create GZipInputStream
            if (contentEncoding != null && contentEncoding.contains("gzip")) {
                responseStream = new GZIPInputStream(connection.getInputStream());
            } else {
                responseStream = connection.getInputStream();
            }
        } catch (IOException e) {
            responseStream  = connection.getErrorStream();
            if (responseStream == null) {
                throw new RuntimeException(StringUtils.newBuilder("Can't open error stream: ").append(e.getMessage()).toString());
            }
        }

        BufferedInputStream bufferedInputStream = new BufferedInputStream(responseStream);

        // process response
        byte[] buff = new byte[4096];
        int bytesRead = 0;
        // bytesRead starts at 0, so at least one read happens. The loop ends when read returns -1
        // or cancelled becomes true.
        while (!cancelled) {
            if (bytesRead == -1) {
                break;
            }
            bytesRead = bufferedInputStream.read(buff);
            if (bytesRead > 0) {
                outputBuffer.write(buff, 0, bytesRead);
            }
        }

        // Disconnects only after the body has been fully read or reading was cancelled.
        connection.disconnect();
        outputBuffer.flush();

        return new HttpResponse(responseCode, outputBuffer.toByteArray(), responseHeaders);
    }
    public enum HttpMethod {
        POST, GET, HEAD
    }
}
