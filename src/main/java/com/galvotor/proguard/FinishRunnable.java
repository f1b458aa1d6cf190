/*
 * Closes the host activity held by the given HbActivity callback when run.
 */
package com.galvotor.proguard;

import com.jili.HbActivity;

public class FinishRunnable implements Runnable {
   public final HbActivity.Callback activity;

   public FinishRunnable(HbActivity.Callback owner) {
      this.activity = owner;
   }

   @Override
   public void run() {
      this.activity.hostActivity.finish();
   }
}
