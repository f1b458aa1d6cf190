/*
 * Runnable that initializes the FileDownloader cache under the relative path ".ducache/.dlVideo"
 * once. It then sets DlVideoState's flag, so later runs return without reinitializing.
 */
package com.galvotor.proguard;

import android.content.Context;

import java.io.File;

/**
 * Initializes the video download cache directory once.
 */
public final class CacheSetupTask implements Runnable {

  public final Context context;

  public CacheSetupTask(Context context) {
    this.context = context;
  }

    @Override
  public void run() {
    if (!DlVideoState.dlVideoCached) {
      FileDownloader.instance.init(context, StringUtils.newBuilder(".ducache")
              .append(File.separator)
              .append(".dlVideo").toString());
      DlVideoState.setDlVideoCached(true);
    }
  }
}
