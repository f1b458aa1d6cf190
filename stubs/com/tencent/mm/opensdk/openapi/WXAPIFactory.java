// Stand-in for WeChat OpenSDK. The served library answers only a WeChat app signed with WeChat's own
// key, which no machine here has, so this plays WeChat: an auth request is answered by starting the
// app's wxapi.WXEntryActivity with a response carrying a code, or a refusal when a test sets refuse.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public class WXAPIFactory {
    public static boolean installed = true;
    public static boolean refuse;
    private static int codes;

    /**
     * The appId and checkSignature are ignored here, while WeChat's factory checks WeChat's
     * signature when asked.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChat(context.getApplicationContext());
    }

    private static class WeChat implements IWXAPI {
        private final Context context;
        private String appId;

        WeChat(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String id) {
            appId = id;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            // Other requests get false, unlike WeChat, which also takes shares, payments and more.
            if (!(req instanceof SendAuth.Req) || appId == null) {
                return false;
            }
            SendAuth.Req auth = (SendAuth.Req) req;
            Intent intent = new Intent();
            intent.setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("_wxapi_errcode", refuse ? BaseResp.ERR_AUTH_DENIED : BaseResp.ERR_OK);
            intent.putExtra("_wxapi_code", refuse ? null : "wx-code-" + (++codes));
            intent.putExtra("_wxapi_state", auth.state);
            intent.putExtra("_wxapi_transaction", auth.transaction);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (!intent.hasExtra("_wxapi_errcode")) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("_wxapi_errcode", BaseResp.ERR_OK);
            resp.code = intent.getStringExtra("_wxapi_code");
            resp.state = intent.getStringExtra("_wxapi_state");
            resp.transaction = intent.getStringExtra("_wxapi_transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
