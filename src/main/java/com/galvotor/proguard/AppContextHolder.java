/*
 * Holds an Android Context in a final field so it can be handed around as a ContextAware.
 */
package com.galvotor.proguard;

import android.content.Context;

public final class AppContextHolder implements ContextAware {
  public final Context context;

  public AppContextHolder(Context c) {
    context = c;
  }
}
