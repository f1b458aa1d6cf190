/*
 * WeChat opens this activity with its response intent. The activity hands the intent to the shared
 * WXAPI instance, which calls back onResp here, and then finishes at once without showing
 * anything.
 */
package com.ralbevik.untierope.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.galvotor.proguard.WxLoginManager;
import com.jili.IWxLoginCallBack;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Where WeChat answers: the login's auth code, or its refusal, goes to the waiting login callback.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WxLoginManager.INSTANCE.wxApi.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        IWxLoginCallBack callBack = WxLoginManager.INSTANCE.loginCallBack;
        // Cleared before use, so a second response cannot reach the same callback; when none is
        // waiting, the response is dropped.
        WxLoginManager.INSTANCE.loginCallBack = null;
        if (callBack == null) {
            return;
        }
        // Only a successful SendAuth response carries a code; any other response type or error
        // code, cancelling included, is reported as a failure.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ERR_OK) {
            callBack.onSuccess(((SendAuth.Resp) resp).code);
        } else {
            callBack.onFail();
        }
    }
}
