/*
 * Static flag recording whether the video download cache was initialized.
 */
package com.galvotor.proguard;

public class DlVideoState {
   public static boolean dlVideoCached;

  public static boolean setDlVideoCached(boolean _dlVideoCached) {
    dlVideoCached = _dlVideoCached;
    return _dlVideoCached;
  }
}
