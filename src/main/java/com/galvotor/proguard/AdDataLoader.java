/*
 * Loads the ad list for one slot and gets its first usable entry ready to show. It is the callback
 * for both the model request (onStart, onSuccess, onFailure) and the resource download
 * (onProgress, onComplete, onResult). Both paths share items, loading and downloading. A
 * successful load replaces items, drops entries whose package is installed, and then either
 * reports the ad as loaded or starts downloading the first entry's resource. After
 * listener.onLoaded, callers use getReadyData to pick the entry to show.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.text.TextUtils;

import com.galvotor.CarpError;
import com.weldedex.promo.sf.stump.Data;
import com.weldedex.promo.sf.stump.Model;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class AdDataLoader implements LoadCallback, FileDownloader.DownloadListener {

    public boolean loading;
    /**
     * Volatile because the download callbacks can run on a different thread from the load
     * callbacks that read this flag before starting a new download.
     */
    public volatile boolean downloading;
    /**
     * Synchronized wrapper, so single calls such as clear, addAll and remove are atomic; iterating
     * over it still walks the live list.
     */
    public List<Data> items = Collections.synchronizedList(new LinkedList<Data>());
    public Context context;
    public int slotId;
    public AdEventListener listener;

    public AdDataLoader(Context context, int slotId, AdEventListener listener) {
        this.context = context;
        this.slotId = slotId;
        this.listener = listener;
    }

    /**
     * Static setter that returns the value it set, so it can be used inside an expression.
     */
    public static boolean setDownloading(AdDataLoader loader, boolean downloading) {
        loader.downloading = downloading;
        return downloading;
    }

    @Override
    public void onStart() {
        loading = true;
    }

    @Override
    public void onSuccess(int id, Object model) {
        Model m = (Model) model;
        loading = false;

        // Replaces the whole list, so entries from an earlier load never mix with the new ones.
        items.clear();
        items.addAll(m.getDataList());

        // An empty result is reported and nothing is sent to the listener, so neither onLoaded nor
        // onError fires for it.
        if (items.isEmpty()) {
            EventReporter.reportDln(context, slotId);
        } else {
            // Removes entries whose package is already on the device, reporting each one, before
            // any entry is chosen.
            Iterator<Data> it = items.iterator();
            while (it.hasNext()) {
                Data item = it.next();
                if (CommonUtils.isPackageInstalled(context, item.packageName)) {
                    AdEventLogger.reportInstalled(context, item);
                    it.remove();
                }
            }

            // Only the first remaining entry decides what happens next. If every entry was removed
            // as installed, no listener call and no download happens.
            it = items.iterator();
            if (it.hasNext()) {
                Data item = it.next();
                if (!item.needsDownload) { // no resource to download so we are already ready to show ad
                    listener.onLoaded();
                } else if (!downloading) {
                    FileDownloader.instance.downloadAsync(item.resourceUrl, this);
                }
            }

        }
    }

    @Override
    public void onFailure(int id, String message) {
        loading = false;
        listener.onError(new CarpError(id, message));
    }

    /**
     * Walks entries in order and drops invalid ones. It stops at the first valid entry: that entry
     * is returned if its resource file is cached and exists, or if it needs no download and has
     * non-empty content. Otherwise null is returned and no later entry is checked. Example:
     * [invalid A, valid B not yet cached, valid C ready] removes A, checks B, returns null, and
     * never reaches C.
     */
    public Data getReadyData() {
        Iterator<Data> it = items.iterator();
        while (it.hasNext()) {
            Data item = it.next();
            if (!item.valid) {
                it.remove();
                continue;
            }

            if (item.needsDownload) {
                String localFilePath = FileDownloader.instance.isCached(item.resourceUrl);
                if (!TextUtils.isEmpty(localFilePath)) {
                    File f = FileDownloader.instance.getCachedFile(localFilePath);
                    if (f.exists()) {
                        return item;
                    }
                }
            } else if (!TextUtils.isEmpty(item.content)) {
                return item;
            }

            // Reached only for a valid entry that is not ready, so one pending entry blocks every
            // entry after it.
            break;
        }
        return null;
    }

    @Override
    public void onProgress(String key, int progress) {
        downloading = true;
    }

    @Override
    public void onComplete(String key, String filePath, int size, boolean hasErrorOccurred) {
        // Any finished download clears the flag, even one for a key that is not in items.
        downloading = false;
        Data found = null;
        Iterator<Data> iterator = items.iterator();
        while (iterator.hasNext()) {
            Data item = iterator.next();
            // TextUtils.equals treats two nulls as equal and a null against a value as unequal.
            // Only the first entry with a matching URL is marked.
            if (TextUtils.equals(item.resourceUrl, key)) {
                found = item;
                break;
            }
        }

        if (found != null) {
            found.downloaded = true;
        }
        // Called whether or not hasErrorOccurred is set and whether or not a matching entry was
        // found.
        listener.onLoaded();
    }

    @Override
    public void onResult(Object result) {
        // This callback is treated as a failed download; the flag is cleared so a later load can
        // start a new one.
        downloading = false;
        listener.onError(CarpError.INTERNAL_ZC_ERROR);
    }
}
