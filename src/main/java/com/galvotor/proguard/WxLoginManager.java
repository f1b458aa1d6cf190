/*
 * Eagerly created singleton that builds a WeChat OpenSDK API object for the configured app id and
 * registers that app id with it. It also holds a login callback field for other code to set.
 */
package com.galvotor.proguard;

import com.jili.IWxLoginCallBack;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxLoginManager {

  public static WxLoginManager INSTANCE = new WxLoginManager();
  public IWxLoginCallBack loginCallBack;
  public IWXAPI wxApi;

  public WxLoginManager() {
    // Runs during class initialization, so CommonUtils.appContext and the app id in AdConfigHolder
    // must be set before this class is first used.
    String appId = AdConfigHolder.getInstance(CommonUtils.appContext).wxAppId;
    wxApi = WXAPIFactory.createWXAPI(CommonUtils.appContext, appId, true);
    wxApi.registerApp(appId);
  }
}
