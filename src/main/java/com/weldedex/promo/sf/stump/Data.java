package com.weldedex.promo.sf.stump;

import org.json.JSONObject;

/**
 * One promo ad: the app it promotes and the resource it shows.
 */
public class Data {
    public String packageName;
    public String resourceUrl;
    public String content;
    public boolean needsDownload;
    public boolean valid;
    public boolean downloaded;

    public static Data parse(JSONObject json) {
        Data data = new Data();
        data.packageName = json.optString("pkg");
        data.resourceUrl = json.optString("vUrl");
        data.content = json.toString();
        data.needsDownload = data.resourceUrl.length() > 0;
        data.valid = data.packageName.length() > 0;
        return data;
    }
}
