/*
 * Base for runnable HTTP tasks. The constructor ties each task to a store keyed by a hash of the
 * request URL. run() wraps the subclass's execute() in an optional wake lock and a traffic-stats
 * thread tag, and openConnection() builds the configured HttpURLConnection that subclasses then
 * drive. The store carries values between attempts, such as the ETag, last-modified time and
 * redirect and retry counters, and configureConnection turns them into conditional request
 * headers. The two nested throwables signal a retryable failure, with a delay taken from an
 * optional Retry-After value, and a final failure that carries a status code.
 */
package app.download;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class BaseDownloadTask implements Runnable {
    public static final String HEADER_USER_AGENT = "User-Agent";
    public static final String HEADER_CHARSET = "Charset";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HEADER_CONTENT_TYPE = "Content-type";
    public static final String HEADER_ETAG = "ETag";
    public static final String HEADER_RETRY_AFTER = "Retry-After";
    public static final String HEADER_TRANSFER_ENCODING = "Transfer-Encoding";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    public static final String HEADER_CONTENT_LOCATION = "Content-Location";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_IF_MATCH = "If-Match";
    public static final String HEADER_RANGE = "Range";
    public static final String HEADER_CONNECTION = "Connection";
    public static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String HEADER_LOCATION = "Location";
    public static final String HEADER_ACCEPT = "accept";

    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";

    /**
     * Seeded from uptime and used here only for the jitter that RetryException adds to a parsed
     * Retry-After delay.
     */
    public final Random random = new Random(SystemClock.uptimeMillis());

    public final Context context;
    public final DownloadRequest request;
    /**
     * Byte offset to resume from. When it is positive and the request has a file, it becomes a
     * Range header; for example, 1024 gives "bytes=1024-".
     */
    public long resumeOffset = 0;
    /**
     * Per-URL key/value record; values one attempt writes here, such as counters and the ETag, are
     * read back by later attempts.
     */
    public final DownloadCache cache;

    /**
     * Key names used with cache's get and put calls for the ETag, last-modified time and redirect
     * and retry counters.
     */
    public static class Keys {
        public static final String KEY_URL = "url";
        public static final String KEY_ETAG = "het";
        public static final String KEY_CACHE_LENGTH = "hcl";
        public static final String KEY_LAST_MODIFIED = "tln";
        public static final String KEY_REDIRECT_COUNT = "rc";
        public static final String KEY_RETRY_COUNT = "nf";
    }

    public BaseDownloadTask(Context context, DownloadRequest request) {
        this.context = context;
        this.request = request;
        // The hash of the original URL, never of a redirect target, names the store entry, so
        // redirects stay tracked under the first URL.
        String hashUrl = UrlUtils.hash(request.url);
        cache = new DownloadStore(context, "download_table", hashUrl);
        // Registers the hash; PostTask removes it again only after a response body has been read
        // successfully.
        cache.addUrl(hashUrl);
    }

    /**
     * Returns whether a path string starts with the download cache, external storage or data
     * directory path; null or empty input gives false.
     */
    public boolean isLocalFile(String uriText) {
        if (TextUtils.isEmpty(uriText)) {
            return false;
        }
        // Only the first run of slashes is collapsed, so "//data/x" becomes "/data/x" before the
        // prefix checks.
        uriText = uriText.replaceFirst("/+", "/");
        if (uriText.startsWith(android.os.Environment.getDownloadCacheDirectory().toString())) {
            return true;
        }
        if (uriText.startsWith(android.os.Environment.getExternalStorageDirectory().toString())) {
            return true;
        }
        if (uriText.startsWith(android.os.Environment.getDataDirectory().toString())) {
            return true;
        }
        return false;
    }

    /**
     * Fills headers with the response values for only the names in headerNames, keyed by the
     * requested name. The map is cleared first so values from an earlier response never remain,
     * and names with no values are left out.
     */
    public void copyHeaders(HttpURLConnection conn, List<String> headerNames,
                            Map<String, List<String>> headers) {
        headers.clear();
        Map<String, List<String>> headerFields = conn.getHeaderFields();
        if (headerFields == null) {
            return;
        }

        for (String headerName : headerNames) {
            // 小于 11 时跳过为空的字段名
            if (android.os.Build.VERSION.SDK_INT < 11 && headerName == null) {
                continue;
            }
            List<String> headerList = headerFields.get(headerName);
            // When the server sent no ETag, a "Custom-ETag" header is used instead but stored
            // under "ETag", so callers read a single key.
            if (HEADER_ETAG.equals(headerName) && (headerList == null || headerList.isEmpty())) {
                headerList = headerFields.get("Custom-ETag");
                if (DownloadConfig.VERBOSE) {
                    DownloadLog.debug("null ETag, then get Custom-ETag");
                }
            }

            if (headerList != null && !headerList.isEmpty()) {
                headers.put(headerName, headerList);
            }
        }
    }

    /**
     * A partial wake lock is held only if the app has WAKE_LOCK permission; otherwise execute()
     * runs without one. The finally block clears the traffic tag and releases the lock even when
     * execute() throws.
     */
    @Override
    public void run() {
        PowerManager.WakeLock wakeLock = null;
        boolean hasWakeLock = false;
        try {
            if (context.checkCallingOrSelfPermission(permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
                hasWakeLock = true;
                PowerManager pm = (PowerManager) context
                        .getSystemService(Context.POWER_SERVICE);
                // The lock name includes request.flags, so each caller's flags value appears in
                // it.
                wakeLock = pm
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BNetwork_task_"
                                + request.flags);
                wakeLock.acquire();
            }
            // Attributes this thread's network traffic to request.flags until the tag is cleared
            // in finally.
            TrafficStatsHelper.setThreadTag(request.flags);
            execute();
        } finally {
            TrafficStatsHelper.clearThreadTag();
            if (hasWakeLock && wakeLock != null) {
                wakeLock.release();
            }
        }
    }

    /**
     * Subclasses perform the whole request here, retries included, on the thread that called
     * run().
     */
    public abstract void execute();

    /**
     * Uses redirectUrl once a redirect has been recorded, otherwise the original url. writeOutput
     * set to true makes the request a POST; false makes it a GET.
     */
    public HttpURLConnection openConnection(Context context, DownloadRequest request,
                                     boolean writeOutput) throws IOException {
        String destUrl = request.redirectUrl != null ? request.redirectUrl : request.url;
        HttpURLConnection conn = configureConnection(openUrlConnection(context, destUrl), request,
                writeOutput);
        return conn;
    }

    private HttpURLConnection openUrlConnection(Context context, String urlString)
            throws IOException {
        URL url = new URL(urlString);
        // Parsing can accept a URL that has no host, so such a URL is rejected here with
        // MalformedURLException.
        if (TextUtils.isEmpty(url.getHost())) {
            throw new MalformedURLException("Malformed URL: " + urlString.toString());
        }

        if (NetworkUtils.shouldUseProxy()) {
            String proxyHost = Proxy.getDefaultHost();
            int proxyPort = Proxy.getDefaultPort();
            // The system default proxy is used only when NetworkUtils asks for it and both a host
            // and a port are set; a port of -1 means none is set.
            if (proxyHost != null && proxyPort != -1) {
                try {
                    return (HttpURLConnection) url.openConnection(new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new InetSocketAddress(proxyHost, proxyPort)));
                } catch (IllegalArgumentException e) {
                    // port范围错误,直接使用默认值
                    if (DownloadConfig.DEBUG) {
                        DownloadLog.error("Unexpected exception: ", e);
                    }
                }
            }
        }

        // Reached when no proxy applies, or when building the proxy address threw
        // IllegalArgumentException.
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * Every request header must be set before the connection connects; the caller writes the body
     * or reads the response only after this returns.
     */
    private HttpURLConnection configureConnection(HttpURLConnection conn, DownloadRequest request,
                                                  boolean isOutput) throws IOException {
        conn.setConnectTimeout(20 * 1000);
        conn.setReadTimeout(20 * 1000);
        conn.setDoInput(true);
        // 禁用 conn 的缓存
        conn.setUseCaches(false);
        if (!TextUtils.isEmpty(request.contentType)) {
            // request.contentType holds what callers pass as the user agent, and it is sent in the
            // User-Agent header.
            conn.setRequestProperty(HEADER_USER_AGENT, request.contentType);
        }
        // 强制所有request都为此格式
        conn.setRequestProperty(HEADER_ACCEPT, "*/*");
        conn.setRequestProperty(HEADER_CONNECTION, "Keep-Alive");
        // 设置编码
        conn.setRequestProperty(HEADER_CHARSET, "utf-8");
        conn.setRequestProperty(HEADER_ACCEPT_ENCODING, "gzip,deflate");

        // Conditional and resume headers are added only for requests that have a target file,
        // using values an earlier response stored in cache.
        if (request.file != null) {
            String eTag = cache.getString(Keys.KEY_ETAG);
            long lastModified = cache.getLong(Keys.KEY_LAST_MODIFIED, -1);
            if (!TextUtils.isEmpty(eTag)) {
                conn.setRequestProperty(HEADER_IF_MATCH, eTag);
            }
            if (resumeOffset > 0) {
                conn.setRequestProperty(HEADER_RANGE, "bytes=" + resumeOffset + "-");
            }
            // handleResponse stores last-modified in milliseconds; 0 or the -1 default means
            // nothing was recorded, so no If-Modified-Since header is sent.
            if (lastModified > 0) {
                conn.setRequestProperty(HEADER_IF_MODIFIED_SINCE, formatHttpDate(lastModified));
            }
        }

        Map<String, String> headers = request.params;
        if (headers != null) {
            // addRequestProperty appends, so a caller entry with the same name as one of the
            // defaults above adds a second value rather than replacing it.
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                conn.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (isOutput) {
            conn.setDoOutput(true);
            conn.setRequestMethod(METHOD_POST);
            // A POST follows redirects automatically only when request.resumable is set; a GET
            // keeps the connection's default.
            conn.setInstanceFollowRedirects(request.resumable);
        } else {
            conn.setRequestMethod(METHOD_GET);
        }
        return conn;
    }

    private String formatHttpDate(long millis) {
        return DateUtils.formatHttpDate(new Date(millis));
    }

    /**
     * An inner class rather than a static one, so getRetryDelay can use the enclosing task's
     * random.
     */
    public class RetryException extends Throwable {

        public static final long serialVersionUID = 1L;
        public String message = null;

        public RetryException() {

        }

        public RetryException(String message) {
            this.message = message;
        }

        /**
         * Returns milliseconds. With no message, or one that does not parse, the delay is 3000. A
         * parsed value counts as seconds: a negative value gives 0; otherwise the value is clamped
         * to 30..86400, gets 0 to 30 seconds of jitter and is scaled to milliseconds. For example,
         * "10" becomes 30 plus jitter, which gives 30000 to 60000.
         */
        public int getRetryDelay() {
            int retryDefaultDelay = 3000;
            if (message != null) {
                try {
                    if (DownloadConfig.VERBOSE) {
                        DownloadLog.debug("Retry-After :" + message);
                    }
                    retryDefaultDelay = Integer.parseInt(message);
                    if (retryDefaultDelay < 0) {
                        retryDefaultDelay = 0;
                    } else {
                        if (retryDefaultDelay < 30) {
                            retryDefaultDelay = 30;
                        } else if (retryDefaultDelay > (24 * 60 * 60)) {
                            retryDefaultDelay = 24 * 60 * 60;
                        }
                        retryDefaultDelay += random.nextInt(31);
                        retryDefaultDelay *= 1000;
                    }
                } catch (NumberFormatException e) {
                    if (DownloadConfig.DEBUG) {
                        DownloadLog.error(e.getMessage(), e);
                    }
                }
            }
            return retryDefaultDelay;
        }
    }

    /**
     * Carries the final status code that PostTask copies into request.status; the optional msg is
     * also folded into the Throwable's own message.
     */
    public static class HttpStatusException extends Throwable {

        public static final long serialVersionUID = 1L;
        public int statusCode;
        public String message;

        public HttpStatusException(int statusCode) {
            super("Http status exception-" + statusCode);
            this.statusCode = statusCode;
        }

        public HttpStatusException(int statusCode, String msg) {
            super("Http status exception-" + statusCode + " msg=" + msg);
            this.statusCode = statusCode;
            this.message = msg;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getErrorMessage() {
            if (message == null) {
                return null;
            } else {
                return message;
            }
        }
    }
}
