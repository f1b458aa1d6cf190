/*
 * Drives one request through attempts: execute calls download, which checks cancellation, network
 * and the target file, connects, and passes the response to handleResponse, which routes by HTTP
 * code to saving, redirect, reset or failure. Steps return integer codes where 1 means carry on
 * and 7 asks for another attempt. download turns 7 into a RetryException and other non-1 codes
 * into an HttpStatusException; execute retries the former and reports the latter through
 * callback.onFinish. Progress lives in the inherited resumeOffset and in the cache, whose het,
 * hcl, rc and nf entries carry over between attempts. Cancelling sets the request's priority to 2
 * under its lock.
 */
package app.download;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.galvotor.proguard.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Downloads one request into its target file or into memory.
 */
public class DownloadTask extends BaseDownloadTask implements DownloadJob {

    public DownloadTask(Context c, DownloadRequest request, DownloadCallback callback) {
        super(c, request);
        this.callback = callback;
    }

    /**
     * Gets onStart before the body is read, onProgress after each written chunk, and onFinish on
     * success, failure or exhausted retries.
     */
    public final DownloadCallback callback;

    private boolean isCancelled() {
        synchronized (request) {
            // Reads under the same lock that cancel writes with; every finishing path in execute
            // and saveResponse also sets priority 2 through cancel().
            return request.priority == 2;
        }
    }

    private boolean isStorageAvailable() {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            if (DownloadConfig.ENABLE_DEBUG) DownloadLog.debug("no external storage");
            return false;
        }
        return true;
    }

    @Override
    public void cancel() {
        synchronized (request) {
            request.priority = 2;
        }
    }

    @Override
    public void execute() {
        // Resets the retry count for this run; getInt below defaults to 3, so a count that cannot
        // be read allows no retry.
        cache.putInt("nf", 0);
        while(true) {
            try {
                download(request, callback);
                break;
            } catch (BaseDownloadTask.RetryException exp) {
                final int totalRetries = cache.getInt("nf", 3);
                // Worked count: starting at nf 0, failures raise nf to 1, 2 and 3, and the fourth
                // failure finds 3, so download runs at most four times before status 497.
                if (totalRetries < 3) {
                    int retryDelay = exp.getRetryDelay();
                    cache.putInt("nf", totalRetries + 1);
                    if (DownloadConfig.ENABLE_LOG) DownloadLog.error("Retry Download " + totalRetries + " times", exp);
                    try {
                        Thread.sleep(retryDelay);
                        continue;
                    } catch (InterruptedException e) {
                        continue;
                    }
                } else {
                    // Out of retries, the request is marked stopped and finished with no data.
                    request.status = 497;
                    cancel();
                    callback.onFinish(context, request, null);
                }
            } catch (BaseDownloadTask.HttpStatusException e) {
                if (DownloadConfig.ENABLE_LOG) DownloadLog.error("Download Failed " + e.getErrorMessage(), e);
                request.status = e.getStatusCode();
                // Only 492 discards the partial file; other statuses leave it on disk for a later
                // run to resume from.
                if(request.status == 492 && request.file != null) {
                    request.file.delete();
                }
                cancel();
                callback.onFinish(context, request, null);
            }
            return;
        }
        
    }

    // Connect to server and write response contents into outter stream
    private void download(DownloadRequest request, DownloadCallback callback) throws BaseDownloadTask.HttpStatusException, BaseDownloadTask.RetryException {
        // Checking whether task canceled
        if (isCancelled()) {
            // A task cancelled before this attempt ends through the HttpStatusException path with
            // status 600.
            this.request.status = 600;
            throw new HttpStatusException(this.request.status, " task stop");
        }

        if (DownloadConfig.ENABLE_LOG) DownloadLog.debug("start download " + request.toString());

        if(!NetworkUtils.isNetworkAvailable()) {
            // No network is a final failure with status 195, not a retry.
            throw new HttpStatusException(195, "no allow network");
        }

        final int fileStatus = prepareFile(request);
        // prepareFile returns 10 when the file on disk already holds totalBytes bytes; execute
        // then finishes with status 200 and no data.
        if (fileStatus == 10) {
            throw new HttpStatusException(200, "Download already finished");
        }
        // Connect to url and read headers
        int tempStatus = fileStatus;
        if (fileStatus == 1) {
            HttpURLConnection conn = null;
            try {
                conn = openConnection(context, request, false);
                conn.connect();
                tempStatus = handleResponse(conn, request, callback);
            } catch (IOException e) {
                if (DownloadConfig.ENABLE_LOG) DownloadLog.error("HttpURLConnection connect failed", e);
                // I/O errors while connecting or reading the response code are retried. Any other
                // throwable becomes a final 491, such as the IllegalArgumentException from
                // getRootDirectory or a NumberFormatException from parsing hcl.
                throw new RetryException();
            } catch (Throwable e) {
                if (DownloadConfig.ENABLE_LOG) DownloadLog.error("HttpURLConnection connect failed", e);
                tempStatus = 491;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        // Turn a failed status into a retry or a failure
        if (tempStatus != 1) {
            // 7 covers a failed read, a 503, a redirect, a changed ETag and a reset file, so each
            // of these uses up one retry.
            if (tempStatus == 7) {
                throw new RetryException();
            } else {
                throw new HttpStatusException(tempStatus, "target file error");
            }
        }
    }

    private int saveResponse(HttpURLConnection conn, DownloadRequest request, DownloadCallback callback) {
        // Read input response header
        int statusCode = readHeaders(conn, request);
        // Header checks can end the attempt before any byte is written: a changed ETag gives 7,
        // and a body with neither a length nor chunked encoding gives 492.
        if (statusCode != 1) {
            return statusCode;
        }
        if (request.headerNames != null && request.headers != null) {
            copyHeaders(conn, request.headerNames, request.headers);
        }
        OutputStream outputStream;
        InputStream inputStream = null;
        // Check whether task canceled
        if (isCancelled()) {
            return 600;
        }

        // onStart gets the offset the body will be appended after, which is 0 for a fresh or
        // restarted file.
        callback.onStart(context, request, resumeOffset);
        // Open output stream of target file
        if (request.file != null) {
            try {
                // Opened in append mode when resuming, so the download continues after the
                // resumeOffset bytes already on disk.
                outputStream = new FileOutputStream(request.file, resumeOffset > 0);
            } catch (FileNotFoundException e) {
                if (DownloadConfig.ENABLE_DEBUG) e.printStackTrace();
                return 492;
            }
        } else {
            // With no target file, the body is buffered in memory and handed whole to onFinish.
            outputStream = new ByteArrayOutputStream();
        }
        // Open input stream for server response
        String transferEncoding = conn.getContentEncoding();
        int flowStatus;
        try {
            try {
                inputStream = conn.getInputStream();
            } catch (IOException e) {
                return 7;
            }
            if (inputStream == null) {
                return 7;
            }
            // Unwrap compressed content
            try {
                // Content-Encoding, read into transferEncoding, picks a gzip or deflate decoder;
                // any other value is read as is, and a decoder that fails to open is retried.
                if (null != transferEncoding && transferEncoding.contains("gzip")) {
                    inputStream = new GZIPInputStream(inputStream);
                } else if (null != transferEncoding && transferEncoding.contains("deflate")) {
                    inputStream = new InflaterInputStream(inputStream);
                }
            } catch (IOException e) {
                return 7;
            }
            flowStatus = copyStream(request, callback, inputStream, outputStream);
        } finally {
            // Both streams are closed on every path, including the early returns; the in-memory
            // buffer stays readable after close.
            IoUtils.closeQuietly(outputStream);
            IoUtils.closeQuietly(inputStream);
        }
        // Check wrtie status
        if (flowStatus == 1) {
            request.status = 200;
            cancel();
            if (request.file != null) {
                    callback.onFinish(context, request, null);
            } else {
                    callback.onFinish(context, request, ((ByteArrayOutputStream)outputStream).toByteArray());
            }
            // Success removes the cache entry stored under the normalized URL, along with its
            // ETag, length and counters.
            cache.removeUrl(UrlUtils.normalize(request.url));
        }
        return flowStatus;
    }

    private int handleResponse(HttpURLConnection conn, DownloadRequest request, DownloadCallback callback) throws IOException {
        // getResponseCode can throw IOException, which download turns into a retry.
        final int responseCode = conn.getResponseCode();
        if (DownloadConfig.ENABLE_LOG) {
            final int retries = cache.getInt("nf", 3);
            DownloadLog.debug("received response for " + conn.getURL() + " statusCode=" + responseCode + " retryTime=" + retries);
        }
        // Update the LastModified entry in the DB.
        cache.putLong("tln", conn.getLastModified());
        // tln has just been stored from the last-modified time for every code. The switch then
        // returns saveResponse's result for 200 or 206 and a routing code otherwise.
        switch (responseCode) {
            case 200:
                // A full body (the server ignored the range) replaces the partial file.
                resumeOffset = 0;
            // The 200 case falls through to here. Example: a download resuming at 4000 bytes that
            // gets a 200 has its offset reset, so the file is opened without append and rewritten
            // from byte 0.
            case 206:
                return saveResponse(conn, request, callback);
            case 301:
            case 302:
            case 303:
            case 307:
                // A redirect records the resolved URL and asks for another attempt, capped by the
                // rc count.
                return handleRedirect(conn, request);
            case 416:
                return resetFile(request);
            case 412:
                // A 412 resets the file only if an ETag is stored; otherwise it fails like any
                // unexpected code.
                if (!TextUtils.isEmpty(cache.getString("het"))) {
                    return resetFile(request);
                } else {
                    return failForResponseCode(responseCode);
                }
            case 503:
                return handleServiceUnavailable(conn);
            default:
                return failForResponseCode(responseCode);
        }
    }

    private int resetFile(DownloadRequest request) {
        // Deleting the partial file and clearing the stored ETag means the next attempt starts
        // from an empty file with no ETag to compare against.
        if(request.file != null) {
            boolean isRemoved = request.file.delete();
            if (DownloadConfig.ENABLE_DEBUG) {
                DownloadLog.debug("Obsoleted file deleted, start a new file, removed:" + isRemoved);
            }
        }
        cache.putString("het", "");
        return 7;
    }

    private int copyStream(DownloadRequest request, DownloadCallback callback, InputStream inputStream, OutputStream outputStream) {
        // resumeOffset counts every byte in the file, while byteTransferred counts only the bytes
        // read in this call.
        byte data[] = new byte[4096];
        long byteTransferred = 0;
        while (true) {
            // An offset past the expected size stops a file download with 492, e.g. 5200 bytes
            // written against 5000 expected.
            if ((request.totalBytes > 0) && (resumeOffset > request.totalBytes) && request.file != null) {
                if (DownloadConfig.ENABLE_DEBUG) DownloadLog.debug("File size exceeds");
                return 492;
            }
            int bytesRead = 0;
            try {
                bytesRead = inputStream.read(data);
            } catch (IOException e) {
                return 7;
            }
            if (bytesRead == -1) { // End of stream
                if (!isStreamComplete(request, byteTransferred)) {
                    return 492;
                } else {
                    callback.onProgress(context, request, this.request.totalBytes);
                    return 1;
                }
            }
            // Both counters grow before the write, so after a failed write resumeOffset includes
            // the lost chunk; prepareFile recomputes it from the file length on the next attempt.
            resumeOffset += bytesRead;
            byteTransferred += bytesRead;

            try{
                // write down the data
                outputStream.write(data, 0, bytesRead);
                outputStream.flush();
            }catch(IOException e) {
                //  a full target filesystem is a file error, anything else is retried
                if(this.request.file != null) {
                    // A full disk is detected by comparing free space on the file's filesystem
                    // with the chunk size; getRootDirectory throws for paths outside the download
                    // cache and external storage.
                    File rootDirectory = getRootDirectory(this.request.file.getAbsolutePath());
                    if(IoUtils.availableSpace(rootDirectory) < bytesRead) {
                        return 492;
                    }
                }
                return 7;
            }
            // notify download progress
            callback.onProgress(context, request, resumeOffset);
            // Check whether task canceled
            if (isCancelled()) {
                // Checked after each written chunk, so a cancel takes effect within one 4096-byte
                // read.
                return 600;
            }
        }

    }

    private File getRootDirectory(String pathname) {
        // Matches by path prefix, checking the system download cache first and then external
        // storage.
        File systemCacheDir = Environment.getDownloadCacheDirectory();
        if(pathname.startsWith(systemCacheDir.getPath())) {
            return systemCacheDir;
        }
        File externalStorageDir = Environment.getExternalStorageDirectory();
        if(pathname.startsWith(externalStorageDir.getPath())) {
            return externalStorageDir;
        }
        throw new IllegalArgumentException(StringUtils.concat("Cannot determine filesystem root for ", pathname));
    }


    private boolean isStreamComplete(DownloadRequest request, long byteTransferred) {
        // hcl holds the Content-Length saved by readHeaders; with chunked encoding it may still
        // hold a value from an earlier attempt.
        final String expectedLength = cache.getString("hcl");
        // parseLong throws on a non-numeric value.
        final boolean lengthMismatched = (!TextUtils.isEmpty(expectedLength)) && (byteTransferred != Long.parseLong(expectedLength));
        // Example: hcl 1000, 1000 bytes read now, totalBytes 5000 and resumeOffset 4000 + 1000 =
        // 5000, so both checks pass. In-memory downloads count as complete whatever the lengths.
        final boolean sizeMismatched = request.totalBytes > 0 && request.totalBytes != resumeOffset;
        final boolean streamIncomplete = lengthMismatched || sizeMismatched;
        if(DownloadConfig.ENABLE_DEBUG) {
            DownloadLog.debug("handle end of stream, excepted size:" + expectedLength + ", byte transferred this time:" + byteTransferred +
                    ", totalBytes:"  + request.totalBytes + ", bytesSoFar:" + resumeOffset + ", matches:" + (!streamIncomplete));
        }
        return !streamIncomplete || request.file == null;
    }

    private int handleRedirect(HttpURLConnection conn, DownloadRequest request) {
        // A count that cannot be read defaults to 5 and refuses the redirect. From rc 0, as addUrl
        // seeds it, five redirects are followed and the sixth returns 8; execute does not reset
        // rc.
        int redirectCount = this.cache.getInt("rc", 5);
        if (redirectCount >= 5) {
            return 8;
        }
        String location = conn.getHeaderField("Location");
        if (location == null) {
            return 7;
        }
        if (DownloadConfig.ENABLE_DEBUG) {
            DownloadLog.debug("Location :" + location);
        }
        try {
            // Resolving against the request url lets a relative Location such as /file.bin keep
            // the request's scheme and host.
            URI uri = new URI(this.request.url).resolve(new URI(location));
            request.redirectUrl = uri.toString();
        } catch (URISyntaxException e) {
            if (DownloadConfig.ENABLE_DEBUG) {
                DownloadLog.error("Couldn't resolve redirect URI " + location + " for " + this.request.url);
            }
            request.redirectUrl = null;
            // A Location that cannot be parsed is a final failure, not a retry.
            return 9;
        }
        this.cache.putInt("rc", redirectCount + 1);
        return 7;
    }

    private int readHeaders(HttpURLConnection conn, DownloadRequest request) {
        if (DownloadConfig.ENABLE_LOG) {
            DownloadLog.debug("readResponseHeaders");
        }
        String headerDisposition = conn.getHeaderField("Content-Disposition") == null ? "" : conn.getHeaderField("Content-Disposition");
        String headerLocation = conn.getHeaderField("Content-Location") == null ? "" : conn.getHeaderField("Content-Location");
        boolean streamContinuation = false;
        // Check whether the resource changed since the last attempt
        String etag = conn.getHeaderField("ETag") == null ? "" : conn.getHeaderField("ETag");

        // checkEtag runs before the length is read, so a changed resource ends the attempt without
        // touching hcl.
        int code = checkEtag(request, etag);
        if (code != 1) {
            return code;
        }
        // Check whether streaming download is available
        String headerTransferEncoding = conn.getHeaderField("Transfer-Encoding");
        // With Transfer-Encoding set, Content-Length is ignored and the stored hcl keeps its
        // previous value.
        if (headerTransferEncoding == null) {
            String fileSize = conn.getHeaderField("Content-Length") != null ? conn.getHeaderField("Content-Length") : "";
            // A missing Content-Length is stored as an empty string, which turns off the length
            // check in isStreamComplete.
            cache.putString("hcl", fileSize);
        } else {
            if (DownloadConfig.ENABLE_DEBUG) DownloadLog.debug("ignoring content-length because of xfer-encoding");
        }
        if (DownloadConfig.ENABLE_DEBUG) {
            DownloadLog.debug("Content-Disposition: " + headerDisposition);
            DownloadLog.debug("Content-Length: " + cache.getString("hcl"));
            DownloadLog.debug("Content-Location: " + headerLocation);
            DownloadLog.debug("Target File: " + request.file);
            DownloadLog.debug("ETag: " + cache.getString("het"));
            DownloadLog.debug("Transfer-Encoding: " + headerTransferEncoding);
        }
        // The body is accepted only with a known length or chunked encoding; a reply with neither
        // yields 492.
        streamContinuation = !TextUtils.isEmpty(cache.getString("hcl")) ||
                (headerTransferEncoding != null && headerTransferEncoding.equalsIgnoreCase("chunked"));

        if (!streamContinuation) {
            return 492;
        }
        return 1;
    }

    private int prepareFile(DownloadRequest request) {
        // Each attempt counts from zero, or from the partial file found below.
        resumeOffset = 0;
        if(request.file == null) {
            return 1;
        }
        // Ensure the target file can be used
        if (request.totalBytes <= 0) {
            // A file download without a positive totalBytes is refused, since that size drives the
            // finished-file and final-size checks.
            return 492;
        }

        if (!isPathUsable(request.file.getAbsolutePath())) {
            return 492;
        }
        // Resume from an existing partial file, or make sure its directory exists
        if (request.file.exists()) {
            long fileLength = request.file.length();
            if (fileLength == 0) {
                // An empty file has nothing to resume from
                if (DownloadConfig.ENABLE_DEBUG) DownloadLog.debug("Obsoleted file deleted");
                request.file.delete();
            } else {
                if (DownloadConfig.ENABLE_DEBUG) DownloadLog.debug("Download resumed from:" + fileLength);
                // Example: with totalBytes 5000, a 5000-byte file returns 10, while a 3000-byte
                // file sets resumeOffset to 3000 so the body is appended after it.
                if (fileLength == this.request.totalBytes) {
                    return 10;
                }
                resumeOffset = fileLength;
            }
        } else {
            File parent = request.file.getParentFile();
            // A file with no parent directory skips the directory check.
            if(parent != null && !IoUtils.ensureDirectory(parent)) {
                return 492;
            }
        }
        return 1;
    }

    private int failForResponseCode(int responseCode) {
        if (DownloadConfig.ENABLE_LOG) {
            DownloadLog.debug("Download failed for other responses:" + responseCode);
        }
        // Every unexpected HTTP code becomes 9, so execute reports status 9 and the HTTP code
        // itself only appears in the log.
        return 9;
    }

    private int handleServiceUnavailable(HttpURLConnection conn) {
        if (DownloadConfig.ENABLE_LOG) {
            DownloadLog.debug("Got HTTP response code 503");
        }
        // A 503 is retried like a failed read, using the same retry delay and counter.
        return 7;
    }

    private int checkEtag(DownloadRequest request, String etag) {
        final String oldEtag = cache.getString("het");
        // The new ETag is stored before comparing, so after a mismatch the next attempt compares
        // against the new value and goes ahead.
        cache.putString("het", etag);
        // Only two non-empty, different ETags count as a change; a missing old or new ETag never
        // blocks the download.
        boolean hasEtagChanged = !TextUtils.isEmpty(etag) && !TextUtils.isEmpty(oldEtag) && !oldEtag.equals(etag);
        if (hasEtagChanged) {
            if (DownloadConfig.ENABLE_LOG) {
                DownloadLog.debug("header=" + etag);
            }
            if (DownloadConfig.ENABLE_DEBUG) {
                DownloadLog.debug("Service resouce has changed, download cannot be resumed");
            }
            // Delete partial downloaded file
            if(request.file != null) {
                request.file.delete();
            }
            return 7;
        }
        return 1;
    }
}
