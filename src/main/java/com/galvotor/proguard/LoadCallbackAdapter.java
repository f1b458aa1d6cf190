/*
 * Download listener that keeps the owning AdDataLoader's downloading flag current and, when a
 * download completes, marks the matching data item as downloaded. Progress sets the flag, while
 * completion and a result both clear it.
 */
package com.galvotor.proguard;

import android.text.TextUtils;

import com.weldedex.promo.sf.stump.Data;

import java.util.Iterator;

public class LoadCallbackAdapter implements FileDownloader.DownloadListener {
  public final AdDataLoader owner;

  public LoadCallbackAdapter(AdDataLoader manager) {
    owner = manager;
  }

  @Override public void onProgress(String url, int progress) {
    AdDataLoader.setDownloading(owner, true);
  }

  @Override public void onComplete(String url, String cachePath, int total, boolean perfectHit) {
    AdDataLoader.setDownloading(owner, false);
    Data found = null;
    Iterator<Data> iterator = owner.items.iterator();
    while (true) {
      if (!iterator.hasNext()) {
        break;
      }
      Data data = iterator.next();
      // Matches on resource URL with TextUtils.equals, which is null-aware; only the first
      // matching item is marked.
      if (TextUtils.equals(data.resourceUrl, url)) {
        found = data;
        break;
      }
    }
    if (found != null) {
      found.downloaded = true;
    }
  }

  @Override public void onResult(Object result) {
    AdDataLoader.setDownloading(owner, false);
  }
}
