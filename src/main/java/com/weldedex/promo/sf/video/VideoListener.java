/*
 * Receives a promo video's load, error and click events, each naming the video.
 */
package com.weldedex.promo.sf.video;

import com.galvotor.CarpError;

public interface VideoListener {
    void onClicked(PromoVideo video);

    void onError(PromoVideo video, CarpError error);

    void onLoaded(PromoVideo video);
}
