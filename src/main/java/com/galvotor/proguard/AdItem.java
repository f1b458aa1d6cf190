/*
 * Turns an ad payload of the form {"data": {...}} into a Data entity and wraps it in an AdItem
 * that copies selected fields into public fields. parse filters by channel and fills Data from
 * defaulted opt lookups. The JSONObject constructor chains through parse, so both entry points end
 * in the Data constructor's copy.
 */
package com.galvotor.proguard;

import com.galvotor.entity.Data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZC 广告数据类
 */
public class AdItem {

    public int sourceId;
    public String type;
    public boolean clicked;

    public Data data;

    public long id;
    public String pkgName;

    public int openType;
    public String playUrl;
    public String logId;
    public int timeToClick;

    /**
     * Copies from the given Data and also keeps the Data itself; sourceId comes from the int sid,
     * not from the string Data.sourceId, and clicked starts false.
     */
    public AdItem(Data _data) {
        sourceId = _data.sid;
        type = _data.sType;

        data = _data;

        id = _data.id;
        pkgName = _data.pkg;
        openType = _data.openType;
        playUrl = _data.playUrl;
        timeToClick = _data.ttc;
        logId = _data.logId;
    }

    /** The ad in AdItem.parse's form ({"data": {...}}), as Data.createAdJson makes it. */
    public AdItem(JSONObject extras) {
        this(dataOf(extras));
    }

    private static Data dataOf(JSONObject extras) {
        try {
            return parse(extras).data;
        } catch (JSONException e) {
            // Converts the checked JSONException to IllegalArgumentException, so the JSONObject
            // constructor declares no checked exception.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns null for null input or a rejected channel; a "data" entry that is missing or not an
     * object makes getJSONObject throw JSONException, while the other lookups are opt calls with
     * defaults.
     */
    public static AdItem parse(JSONObject extras) throws JSONException {
        if (extras == null) {
            return null;
        }
        // 解析Data子Json
        JSONObject dataJson = extras.getJSONObject("data");
        String iChannel = dataJson.optString("channel");
        // Accepted channels are "download", "facebook" and "facebook1"; for example, a data object
        // with channel "web", or with no channel, yields null.
        if (!"download".equals(iChannel)
                && !"facebook".equals(dataJson.opt("channel"))
                && !"facebook1".equals(dataJson.opt("channel"))) {//facebook
            return null;
        }

        // Absent keys take opt defaults: 0 for numbers, "" for strings, and NaN for pts and
        // rating, since optDouble returns NaN for a missing key.
        Data data = new Data();
        data.channel = dataJson.optString("channel");
        data.id = dataJson.optLong("id");
        data.name = dataJson.optString("name");
        data.pkg = dataJson.optString("pkg");
        data.desc = dataJson.optString("desc");
        data.shortDesc = dataJson.optString("sdesc");
        data.pos = dataJson.optInt("pos");
        data.openType = dataJson.optInt("opentype");
        data.urlSource = dataJson.optString("urlsource");
        data.icon = dataJson.optString("icon");
        data.playUrl = dataJson.optString("playurl");
        data.pts = (float) dataJson.optDouble("pts");
        data.points = dataJson.optInt("points");
        data.downloads = dataJson.optLong("down");
        data.rating = (float) dataJson.optDouble("rating");
        data.logId = dataJson.optString("logId");
        data.sourceId = dataJson.optString("sourceId");
        data.license = dataJson.optString("license");
        data.sid = dataJson.optInt("sid");
        data.sType = dataJson.optString("sType", "native");
        data.label = dataJson.optInt("label");
        data.ttc = dataJson.optInt("ttc");

        data.cate = dataJson.optString("cate");
        data.exg = dataJson.optString("exg");

        data.impUrls = Data.parseUrlList(dataJson.optJSONArray("impUrls"));
        data.clickUrls = Data.parseUrlList(dataJson.optJSONArray("cUrls"));
        data.pp = dataJson.optInt("pp", 0);
        data.brand = dataJson.optString("brand");

        // fb video url
        data.videoUrl = dataJson.optString("vUrl", null);

        // A missing tto gives -1, so it stays distinct from an explicit 0.
        data.tto = dataJson.optInt("tto", -1);
        data.rcp = dataJson.optInt("rcp", 0);
        data.parseType = dataJson.optInt("parseType", 0);
        data.lad = dataJson.optString("lad");
        data.tau = dataJson.optString("tau");
        // 构建实例
        AdItem adItem = new AdItem(data);
        return adItem;
    }
}
