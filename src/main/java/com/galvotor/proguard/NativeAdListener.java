/*
 * Abstract callbacks an ad loader reports through: load success, load failure with a CarpError,
 * clicks, impressions, and delivery of the loaded Native object.
 */
package com.galvotor.proguard;

import com.galvotor.CarpError;
import com.galvotor.entity.strategy.Native;

public abstract class NativeAdListener {

    public NativeAdListener() {
    }

    /**
     *  广告加载成功回调
     */
    public abstract void onAdLoaded(AdLoader adLoader);

    /**
     *  广告加载失败回调
     */
    public abstract void onAdFailed(AdLoader adLoader, CarpError carpError);

    /**
     *  点击事件
     */
    public abstract void onAdClicked(AdLoader adLoader);

    /**
     *  展示事件
     */
    public abstract void onAdShown(AdLoader adLoader);

    /**
     * 返回数据
     */
    public abstract void onNativeLoaded(Native nativeAd);
}
