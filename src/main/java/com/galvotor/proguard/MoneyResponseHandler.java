/*
 * Reads a JSON response into the MoneyAdsManager and persistent settings: the isNew flag, the uid
 * and the total amount. Malformed JSON is only printed, leaving all state unchanged.
 */
package com.galvotor.proguard;

import android.text.TextUtils;

import com.jili.MoneyAdsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MoneyResponseHandler implements AdCallback {
    public final MoneyAdsManager adsManager;

    public MoneyResponseHandler(MoneyAdsManager adsManager) {
        this.adsManager = adsManager;
    }

    @Override
    public void onSuccess(String response) {
        try {
            JSONObject responseJson = new JSONObject(response);

            // isNew defaults to 1, so rewardRequesting becomes true only when the reply carries
            // isNew 0.
            MoneyAdsManager.setRewardRequesting(adsManager, responseJson.optInt("isNew", 1) == 0);

            StringUtils.newBuilder("=====isNew : ").append(adsManager.rewardRequesting).toString();
            adsManager.uid = responseJson.optString("uid");
            StringUtils.newBuilder("=====mUid : ").append(adsManager.uid).toString();
            // An absent or empty uid leaves the stored "hb_uid" untouched, though adsManager.uid
            // is still overwritten with "".
            if (!TextUtils.isEmpty(adsManager.uid)) {
                SettingsStore.getInstance(CommonUtils.appContext).putStringPref("hb_uid",
                        adsManager.uid);
            }
            double gotMoney = responseJson.optDouble("tcs", 0d);
            StringUtils.newBuilder("=====mGotMoney : ").append(gotMoney).toString();
            // A tcs that is 0, negative or missing does not overwrite the stored total.
            if (gotMoney > 0d) {
                SettingsStore.getInstance(CommonUtils.appContext).setTotal(gotMoney);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(int code) {
        StringUtils.formatPair("error code : ", code);
    }
}
