package com.weldedex.promo.sf.video;

/**
 * The promo video ad that PromoVideoManager loads and hands back to its listener.
 */
public class PromoVideo {
}
