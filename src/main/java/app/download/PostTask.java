/*
 * POST task that sends a byte body and delivers the decoded response to a DownloadCallback.
 * execute() runs an attempt loop. postRequest opens the connection, writes the body and maps the
 * response through handleResponse to an internal code: 1 means done, 7 means try again, and any
 * other value is a final failure. Retryable outcomes become RetryException and final ones
 * HttpStatusException. Each ending path calls onComplete with request.status set, and the retry
 * and redirect counters live in cache between attempts.
 */
package app.download;

import android.content.Context;
import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class PostTask extends BaseDownloadTask {
    public final DownloadCallback callback;
    public final byte[] body;

    public PostTask(Context context, byte[] body, DownloadRequest request,
                    DownloadCallback callback) {
        super(context, request);
        this.request.totalBytes = body.length;
        this.callback = callback;
        this.body = body;
    }

    @Override
    public void execute() {
        // 初始化重试次数表
        cache.putInt(Keys.KEY_RETRY_COUNT, 0);

        while (true) {
            try {
                postRequest(request, body, callback);
                
                return;
            } catch (RetryException e) {
                // A missing count reads as 3, which ends retrying.
                int retryCount = cache.getInt(Keys.KEY_RETRY_COUNT, 3);
                if (retryCount < 3) {
                    // postRequest always builds RetryException without a message, so this delay is
                    // the 3000 ms default.
                    int delay = e.getRetryDelay();

                    // 增加重试次数
                    cache.putInt(Keys.KEY_RETRY_COUNT, retryCount + 1);

                    if (DownloadConfig.DEBUG) {
                        DownloadLog.error("Retry post " + retryCount + " times", e);
                    }

                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e1) {
                        // 被中断后直接进行下一次重试
                    }
                } else {
                    // 重试超过
                    request.status = 497;
                    callback.onComplete(context, request, null);
                    return;
                }
            } catch (HttpStatusException e) {
            	if (DownloadConfig.DEBUG) {
                    DownloadLog.error("post Failed " + e.getErrorMessage() , e);
                }
            	// The code can be a real HTTP status or an internal one, such as 195 (network not
            	// allowed), 9 (write or other failure) or 8 (too many redirects).
            	request.status = e.getStatusCode() ;
                callback.onComplete(context, request, null);
                return;
            }
        }
    }

    private void postRequest(DownloadRequest request, byte[] body, DownloadCallback callback)
            throws HttpStatusException, RetryException {
        if (DownloadConfig.DEBUG) {
            DownloadLog.debug("start post " + request.url);
        }
        // Checked before any connection is made, so a disallowed network fails at once with 195
        // and is never retried.
        if (!NetworkUtils.isNetworkAllowed()) {
            throw new HttpStatusException(195 , "no allow network");
        }
        HttpURLConnection conn = null;
        int result;
        try {
            conn = openConnection(context, request, true);
            writeBody(conn, body);
            result = handleResponse(conn, request, callback);
            // RetryException is a Throwable, not an IOException, so it passes the catch below;
            // finally still disconnects.
            if (result == 7) {
                throw new RetryException();
            }
        } catch (IOException e) {
            if (DownloadConfig.DEBUG) {
                DownloadLog.error("HttpURLConnection connect failed", e);
            }
            // An IOException from openConnection or while reading the response is treated as
            // retryable.
            throw new RetryException();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Any code other than 1 and 7 ends the request with that code; for example, 8 after too
        // many redirects or 9 for an unhandled status.
        if (result != 1) {
            throw new HttpStatusException(result, "post error");
        }
    }

    /**
     * Any Throwable here, including a failed connect triggered by getOutputStream, becomes code 9
     * and is not retried, unlike IOExceptions from openConnection or handleResponse.
     */
    private void writeBody(HttpURLConnection conn, byte[] body) throws IOException,
            HttpStatusException {
        DataOutputStream os = null;

        try {
            os = new DataOutputStream(conn.getOutputStream());
            os.write(body);
            os.flush();
        } catch (Throwable e) {
            if (DownloadConfig.DEBUG) {
                DownloadLog.error("HttpURLConnection sendPost failed", e);
            }
            throw new HttpStatusException(9, "sendPost error");
        } finally {
            IoUtils.closeQuietly(os);
        }
    }

    /**
     * Copies in to os in 4096-byte chunks and flushes after each; returns 7 if a read or write
     * throws, or 1 at end of stream.
     */
    private int pipeStream(DownloadRequest request, DownloadCallback callback,
                           InputStream in, OutputStream os) {
        int bytesRead = -1;
        byte[] buf = new byte[4096];

        try {
            while ((bytesRead = in.read(buf)) != -1) {
                os.write(buf, 0, bytesRead);
                os.flush();
            }
        } catch (IOException e) {
            return 7;
        }

        return 1;
    }

    private int readResponse(HttpURLConnection conn, DownloadRequest request,
                             DownloadCallback callback) {
        byte[] responseBody = null;
        List<String> headerNames = request.headerNames;
        if (headerNames != null && request.headers != null) {
            // Headers are copied before the body is read, so request.headers reflects this
            // response even when reading the body fails.
            copyHeaders(conn, headerNames, request.headers);
        }
        String contentEncoding = conn.getContentEncoding();
        
        InputStream in = null;
        try {
            in = conn.getInputStream();
            if (in != null) { 
                // The Content-Encoding value picks the wrapper, and a value containing "gzip" wins
                // over "deflate".
                if ( contentEncoding != null && contentEncoding.contains("gzip") ) {
                    in = new GZIPInputStream(in);  
                } else if ( contentEncoding != null && contentEncoding.contains("deflate") ) {
                    in = new InflaterInputStream(in);  
                }
                
                responseBody = IoUtils.readFully(in);
            } else {
                return 7;
            }
        } catch (IOException e) {
            return 7;
        } finally {
            IoUtils.closeQuietly(in);
        }
        
        // A 206 response also reports status 200 to the callback.
        request.status = 200;
        callback.onComplete(context, request, responseBody);

        // Only a response read in full removes this URL's entry from the store.
        cache.removeUrl(UrlUtils.hash(request.url));
        return 1;
    }

    private int handleRedirect(HttpURLConnection conn, DownloadRequest request) {
        int redirectCount = cache.getInt(Keys.KEY_REDIRECT_COUNT, 5);
        // Once 5 or more redirects are recorded, the request ends with 8.
        if (redirectCount >= 5) {
            return 8;
        }
        String location = conn.getHeaderField(HEADER_LOCATION);
        if (location == null) {
            return 7;
        }

        if (DownloadConfig.VERBOSE) {
            DownloadLog.debug("Location :" + location);
        }

        try {
            // Location is resolved against the original url, not an earlier redirect target, and
            // stored in redirectUrl, which openConnection uses on the next attempt.
            URI current = new URI(this.request.url);
            URI updated = current.resolve(new URI(location)); 
            request.redirectUrl = updated.toString();
        } catch (URISyntaxException e) {
            if (DownloadConfig.VERBOSE) {
                DownloadLog.error("Couldn't resolve redirect URI " + location + " for " + this.request.url);
            }
            request.redirectUrl = null;
            return 9;
        }

        // Returning 7 makes the retry loop reconnect to redirectUrl, so each redirect also uses up
        // one retry.
        cache.putInt(Keys.KEY_REDIRECT_COUNT, ++redirectCount);
        return 7;
    }

    private int clearEtag(DownloadRequest request) {
        // An empty ETag stops configureConnection from sending If-Match on the next attempt.
        cache.putString(Keys.KEY_ETAG, "");
        return 7;
    }

    private int handleHttpError(int statusCode) {
        if (DownloadConfig.DEBUG) {
            DownloadLog.debug("Download failed for other responses:" + statusCode);
        }

        return 9;
    }

    private int handleServiceUnavailable(HttpURLConnection conn) {
        if (DownloadConfig.DEBUG) {
            DownloadLog.debug("Got HTTP response code 503");
        }
        // Retry-After is not read, so a 503 is retried after the default delay.
        return 7;
    }

    private int handleResponse(HttpURLConnection conn, DownloadRequest request,
                               DownloadCallback callback) throws IOException {
        int statusCode = conn.getResponseCode();
        if (DownloadConfig.DEBUG) {
            int retryCount = cache.getInt(Keys.KEY_RETRY_COUNT, 3);
            DownloadLog.debug("received response for " + conn.getURL() + " statusCode=" + statusCode
                    + " retryTime=" + retryCount);
        }
        // Stored before the status is examined, so failed and redirected responses also update the
        // value later sent as If-Modified-Since.
        cache.putLong(Keys.KEY_LAST_MODIFIED, conn.getLastModified());
        switch (statusCode) {
            case 200:
            case 206:
                return readResponse(conn, request, callback);
                
            case 503:
                return handleServiceUnavailable(conn);

            case 302:
            case 301:
            case 307:
            case 303:
                return handleRedirect(conn, request);

            case 412:
            case 416:
                // A 416 always clears the ETag and retries. A 412 does so only when an ETag is
                // stored; otherwise it falls through to default and fails with 9.
                if (statusCode == 416 || !TextUtils.isEmpty(cache.getString(Keys.KEY_ETAG))) {
                    return clearEtag(request);
                }
            default:
                return handleHttpError(statusCode);
        }
    }
}
