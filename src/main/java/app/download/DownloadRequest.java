/*
 * Holds the mutable state of one download, shared between the caller and the downloader: source
 * URL, optional target file, expected size, status and header settings. toString prints the status
 * and URL only when debug is on.
 */
package app.download;

import com.galvotor.proguard.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownloadRequest {
    // original request
    public String url;
    public File file;
    public String contentType;
    public int priority = 1;
    public int flags;
    public int status;
    public long totalBytes;
    public Map<String, String> params;
    public Map<String, List<String>> headers;
    public List<String> headerNames;
    public String redirectUrl;
    public boolean resumable = true;

    public DownloadRequest(String url) {
        this.url = url;
    }

    /**
     * The File is built from fileName alone, so a relative name resolves against the process
     * working directory.
     */
    public DownloadRequest(String url, String fileName) {
        this.url = url;
        this.file = new File(fileName);
    }

    @Override
    public String toString() {
        String rel;
        if(DownloadConfig.ENABLE_DEBUG) {
            rel = StringUtils.newBuilder("Status=").append(status).append("\n")
                    .append("mUrl=").append(this.url).toString();
        } else {
            rel = super.toString();
        }
        return rel;
    }
}
