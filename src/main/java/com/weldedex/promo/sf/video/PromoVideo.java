package com.weldedex.promo.sf.video;

import android.content.Context;

/**
 * The promo video ad that PromoVideoManager loads and hands back to its listener.
 */
public class PromoVideo {
    /**
     * Set once at construction; it is the context the video was created with.
     */
    public final Context context;

    public PromoVideo(Context context) {
        this.context = context;
    }
}
