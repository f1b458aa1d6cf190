/*
 * Base class for ad tip handlers that report ad show and click events. It holds a context, an
 * optional main-thread Handler and a toast slot. A static helper puts an id query parameter on
 * promotion URLs and routes Google Play links to the store details page.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.Set;

public abstract class BaseTipHandler implements Handler.Callback {

    // 展示过程接口回调
    public abstract void onAdShow(AdItem adItem, String pageId);

    // 点击过程接口回调
    public abstract void onAdClick(AdItem adItem, String pageId);

    public volatile boolean active;

    public String tag = "";

    public Context context;

    public Handler handler;

    public Toast toast;

    public BaseTipHandler(Context context) {
        this.context = context;
        // The Handler is created only when the object is constructed on the main thread; elsewhere
        // handler stays null.
        if(Looper.getMainLooper() == Looper.myLooper()){
            handler = new Handler(this);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves every message to the Handler's own handleMessage.
        return false;
    }

    // 对于推广类的Url,添加id参数
    public static Uri appendIdParam(String id, String url) {
        // 添加id参数
        Uri uri = Uri.parse(url);
        String qid = uri.getQueryParameter("id");
        int indexOfId = url.indexOf("id=");
        // 不包含以id命名的参数
        if (TextUtils.isEmpty(qid) && indexOfId <= 0) {
            // 通用写法
            StringBuilder sb = new StringBuilder(url);
            Set<String> queryParameterNames = uri.getQueryParameterNames();
            if (queryParameterNames.size() <= 0) { // 没有任何参数，添加参数符号?
                sb.append("?").append("id=").append(id);
            } else {
                if (url.endsWith("?")) {
                    sb.append("id=").append(id);
                } else {
                    // 以&结尾,不添元素
                    if (!url.endsWith("&")) {
                        sb.append("&");
                    }
                    sb.append("id=").append(id);
                }
            }
            uri = Uri.parse(sb.toString());
        } else if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(qid) && !qid.equals(id)) {
            // 已经包含id，检查id是否一致
            uri = Uri.parse(url.replaceAll("([?&])id=[^&]*", "$1id=" + id));
        }
        // 转存到google play
        String urlStr = uri.toString();
        if (urlStr.startsWith("http://play.google.com")
                || urlStr.startsWith("https://play.google.com")) {
            if (urlStr.contains("?")) {
                String[] split = urlStr.split("\\?");
                if (!split[0].endsWith("play.google.com/store/apps/details")) {
                    split[0] = "https://play.google.com/store/apps/details";
                    urlStr = split[0] + "?" + split[1];
                }
            } else {
                urlStr = StringUtils.concat("https://play.google.com/store/apps/details?id=", id);
            }
        }
        return Uri.parse(urlStr);
    }

}
