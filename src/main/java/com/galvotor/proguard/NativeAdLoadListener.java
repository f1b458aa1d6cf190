/*
 * Receives the result of a native express ad load for ExpressAdLoader and updates the loader's
 * state. Either outcome clears isLoading. A non-empty list stores and renders the first ad. An
 * error or an empty list reports the failure with the elapsed time, tells the loader's listener,
 * and notifies adOptions with "buc" and the loader's errorEnabled flag.
 */
package com.galvotor.proguard;

import android.os.SystemClock;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.galvotor.CarpError;

import java.util.List;

public class NativeAdLoadListener implements TTAdNative.NativeExpressAdListener
{
    public final ExpressAdLoader owner;

    public NativeAdLoadListener(ExpressAdLoader adLoader) {
        this.owner = adLoader;
    }

    @Override
    public void onError(int code, String message) {
        ExpressAdLoader loader = this.owner;
        loader.isLoading = false;
        StatsReporter.reportAdLoadResult(ExpressAdLoader.getContext(loader), this.owner.adType, code, SystemClock.elapsedRealtime() - this.owner.loadStartTime);
        this.owner.loadListener.onLoadFailed(code, message);
        if(loader.adOptions != null) {
            this.owner.adOptions.onAdAdded("buc", loader.errorEnabled);
        }
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> listAdList) {
        this.owner.isLoading = false;
        if(listAdList != null && listAdList.size() != 0) {
            // Only the first ad is used; any others in the list are ignored.
            TTNativeExpressAd ad = listAdList.get(0);
            ExpressAdLoader.setExpressAd(this.owner, ad);
            // Rendering starts here; its outcome arrives through callbacks this class does not
            // handle.
            ad.render();
        } else {

            StringUtils.newBuilder("拉取buc广告数据失败!, mSID = ").append(ExpressAdLoader.getSid(this.owner))
                    .append(", message: onNativeExpressAdLoad, ad size : ").append(listAdList == null ? 0 : listAdList.size()).toString();

            // A null or empty list counts as no fill and is reported with code 1001.
            int code = 1001;
            StatsReporter.reportAdLoadResult(this.owner.context, this.owner.adType, 1001, SystemClock.elapsedRealtime() - this.owner.loadStartTime);
            this.owner.loadListener.onLoadFailed(code, CarpError.NO_FILL.getErrorMessage());
            ExpressAdLoader loader = this.owner;
            if(loader.adOptions != null) {
                this.owner.adOptions.onAdAdded("buc", loader.errorEnabled);
            }

        }
    }
}
