/*
 * Downloads files into a DiskCache keyed by the MD5 hex of the URL and reports through a
 * DownloadListener. init picks a cache directory and opens the cache; until both succeed,
 * isNotReady is true and the public entry points return early. downloadAsync runs on a one-thread
 * executor, so its downloads run one at a time. It answers from the cache when the entry's file
 * exists, and otherwise calls downloadTo. downloadTo follows redirects, resumes with a Range
 * request after protocol errors, checks content type and size, then streams into cache entry index
 * 0 and commits.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileDownloader {
    /**
     * Shared instance; init must run on it before any download.
     */
    public static FileDownloader instance = new FileDownloader();


    public String cacheDirPath;
    public DiskCache diskCache;
    /**
     * Has one thread, so downloads queued by downloadAsync never run in parallel.
     */
    public ExecutorService executor = Executors.newFixedThreadPool(1);
    public static String userAgent;
    public DiskCache.CacheListener cacheListener = new DiskCache.CacheListener() {
        @Override
        public void onUpdate(int cachePercentage) {

        }
    };

    static {
        // Uses the system http.agent value when set, and otherwise a fixed agent string.
        String defaultAgent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(defaultAgent)) {
            userAgent = "fiosdxbs/3.2 (Linux; Android; Tapas OTA) " + "Mozilla/5.0 " + "(X11; U; Linux x86_64; en-US; "
                    + "rv:1.9.2.18) Gecko/20110628 Ubuntu/10.04 " + "(lucid) Firefox/3.6" + ".18";
        } else {
            userAgent = defaultAgent;
        }
    }

    /**
     * Prefers the external cache dir on API 19+ with mounted storage, and falls back to the
     * internal one when that is missing or not writable. cacheDirPath stays null if the folder
     * can't be created, which keeps isNotReady true.
     */
    public void init(Context context, final String folder) {
        File baseCacheDir = null;
        if (Build.VERSION.SDK_INT >= 19 && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                baseCacheDir = context.getExternalCacheDir();
            } catch (Exception e) {
                baseCacheDir = null;
            }
        }

        //如果baseCacheDir为空或不可写,则用内置路径
        if (baseCacheDir == null || !baseCacheDir.canWrite()) {
            baseCacheDir = context.getCacheDir();
        }

        File baseDir = new File(baseCacheDir, folder);

        if (baseDir.exists()) {
            cacheDirPath = baseDir.getAbsolutePath();
        } else {
            if (baseDir.mkdirs()) {
                cacheDirPath = baseDir.getAbsolutePath();
            }
        }
        try {
            // A failure here leaves diskCache null, so the downloader stays not ready.
            diskCache = DiskCache.open(baseDir, 1, 1, 209715200L);
            diskCache.listener = cacheListener;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isNotReady() {
        return TextUtils.isEmpty(cacheDirPath) || diskCache == null;
    }

    /**
     * onComplete receives the cache key, not a file path, as cachePath; perfectHit is true only
     * for a cache hit.
     */
    public void downloadAsync(final String url, final DownloadListener listener) {
        if (isNotReady()) {
            listener.onResult("base dir empty");
            return;
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String cachePath = isCached(url);
                    if (!TextUtils.isEmpty(cachePath)) {
                        // A hit needs both a cache entry and its file on disk; otherwise the file
                        // is downloaded again.
                        File file = getCachedFile(cachePath);
                        if (file.exists()) {
                            //缓存命中
                            listener.onComplete(url, cachePath, (int) file.length(), true);
                            return;
                        }
                    }
                    URL u = new URL(url);
                    String key = md5(u.toString());
                    // Requires at least 50000 bytes and a Content-Type that contains "video".
                    downloadTo(u, key, listener, 50000, "video");
                } catch (Exception e) {
                    // downloadTo wraps its failures in a RuntimeException, so each of them arrives
                    // here.
                    listener.onResult(e);
                }
            }
        });
    }

    /**
     * minSize and the 52428800-byte (50 MiB) cap are checked against the reported content length,
     * not against the bytes actually read. After aborting the cache edit, it throws
     * RuntimeException on any failure.
     */
    public final void downloadTo(URL uri, String key, DownloadListener listener, int minSize, String requiredContentType) {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection connection = null;

        DiskCache.CacheEditor ed = null;
        try {
            // A null editor ends the call with a message to the listener and no exception.
            ed = diskCache.edit(key, -1);
            if (ed == null) {
                listener.onResult("editor open fail, key is " + key);
                return;
            }
            // Writes to value index 0, the same index that getCachedFile reads.
            os = ed.newOutputStream(0);

            URL url = uri;
            boolean downloaded = false;
            int start = 0;
            int end = 0;
            int percent = 0;
            int redirectTimes = 0;
            int retryTimes = 0;
            // Each pass opens one connection; redirects and retries after a protocol error loop
            // again with an updated url or start.
            while (!downloaded) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setReadTimeout(10 * 60 * 1000);
                connection.setConnectTimeout(60 * 1000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", userAgent);
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("Pragma", "no-cache");
                if (end > 0) {
                    // resume an interrupted download
                    connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
                }

                int responseCode = connection.getResponseCode();
                String contentType = connection.getHeaderField("Content-Type");
                boolean hasBody = responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL;
                // An empty, text or JSON content type of a body is refused; redirects and errors
                // are handled below.
                if (hasBody && (TextUtils.isEmpty(contentType) || (contentType.contains("text") || contentType.contains("json")))) {
                    throw new RuntimeException("contentType is :" + contentType + ", obviously not a file, url is " + url);
                }
                // contentType is non-empty here, because the check above throws when it is empty.
                if (hasBody && !TextUtils.isEmpty(requiredContentType)) {
                    if (!contentType.toLowerCase().contains(requiredContentType)) {
                        throw new RuntimeException("contentType is :" + contentType + ", didn't include " + requiredContentType + ", url is " + url);
                    }
                }
                // A redirect replaces url and loops again; the tenth one throws, so at most nine
                // are followed. Other non-200/206 codes throw at once.
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_MOVED_PERM:
                        case HttpURLConnection.HTTP_MOVED_TEMP:
                        case HttpURLConnection.HTTP_SEE_OTHER:
                        case 307:
                            String location = connection.getHeaderField("Location");//302跳转
                            url = new URL(location);
                            redirectTimes++;
                            if (redirectTimes >= 10) {
                                throw new RuntimeException("too many http jumps! " + url);
                            }
                            continue;
                        default:
                            throw new RuntimeException("connect error, response code is " + responseCode);
                    }
                }

                try {
                    // A server that ignores the range sends the whole file, which is written anew.
                    if (responseCode == HttpURLConnection.HTTP_OK && start > 0) {
                        closeAll(os);
                        os = ed.newOutputStream(0);
                        start = 0;
                    }
                    // end is taken from the first response only, so on resume it keeps the full
                    // length. An unknown length gives -1, which then fails the minSize check.
                    if (end <= 0) {
                        end = connection.getContentLength();
                    }
                    if (end > 52428800L) {
                        throw new RuntimeException("file too large, size is :" + end + ", url is " + url);
                    }
                    if (minSize > end) {
                        throw new RuntimeException("file too small, size is :" + end + ", url is " + url);
                    }


                    is = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    // Counting starts from start, so a resumed transfer continues its percentage
                    // instead of restarting at 0.
                    int bufferedSize = start;
                    int p;
                    int count;
                    try {
                        while ((count = is.read(buffer)) > 0) {
                            os.write(buffer, 0, count);
                            bufferedSize += count;
                            // The long multiply avoids int overflow near the cap: 26214400 of
                            // 52428800 bytes gives 50.
                            p = (int) (bufferedSize * 100L / end);
                            // Reports only when the percentage rises by at least one point, which
                            // limits progress callbacks to about 100.
                            if (p - percent >= 1) {
                                percent = p;
                                if (listener != null) {
                                    listener.onProgress(url.toString(), percent);
                                    int mod = p % 10;
                                }
                            }
                        }
                    } catch (ProtocolException e) {
                        // retry from the bytes already written
                        connection.disconnect();
                        closeAll(is);
                        // The next pass asks for bytes=start-end from the current url.
                        start = bufferedSize;
                        retryTimes++;
                        // The fourth interruption throws, so at most three resumes are tried.
                        if (retryTimes >= 4) {
                            throw new RuntimeException("too many interruption, to many retries!");
                        }
                        continue;
                    }
                    os.flush();

                    ed.commit();
                    diskCache.flush();

                    if (listener != null) {
                        // onComplete follows only a successful commit and flush, and its cachePath
                        // argument is the cache key.
                        listener.onComplete(url.toString(), key, end, false);
                    }
                    downloaded = true;
                } catch (Exception e) {
                    ed.abort();
                    throw e;
                }
            }
        } catch (Exception e) {
            // Failures before the body (content type, status, redirects) leave the edit open too.
            if (ed != null) {
                ed.abort();
            }
            throw new RuntimeException("error in downloading :" + e.getClass().getName(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            // Either stream may be null here, which closeAll skips.
            closeAll(is, os);
        }
    }

    /**
     * A single try wraps the loop, so the first close that throws leaves the later ones unclosed.
     */
    public final void closeAll(Closeable... closeables) {
        try {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    closeable.close();
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Hex-encodes the digest as two lowercase digits per byte. Adding 0x100 forces three digits,
     * and substring(1) drops the leading 1: byte 0x0a gives "10a" and then "0a". Without MD5 it
     * falls back to the decimal hashCode of src.
     */
    public static String md5(String src) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(src.getBytes(Charset.forName("UTF-8")));
            byte[] results = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte r : results) {
                sb.append(Integer.toString((r & 0xFF) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(src.hashCode());//MD5不可用选择Hash
        }
    }

    /**
     * Returns the MD5 key when the cache holds an entry for url, and null otherwise; errors are
     * printed and also give null.
     */
    public String isCached(String url) {
        if (isNotReady()) {
            return null;
        }
        try {
            String key = md5(url);
            if (diskCache.get(key) != null) {
                return key;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the file at index 0 of the entry. It gives null when not ready, for an empty key,
     * when there is no entry, or on an error.
     */
    public File getCachedFile(String key) {
        if (isNotReady()) {
            return null;
        }
        try {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            DiskCache.CacheSnapshot s = diskCache.get(key);
            if (s != null) {
                return s.files[0];
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        return null;
    }

    public interface DownloadListener {

        void onResult(Object result);

        void onProgress(String url, int progress);

        void onComplete(String url, String cachePath, int total, boolean perfectHit);
    }
}
