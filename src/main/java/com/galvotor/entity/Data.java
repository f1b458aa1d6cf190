/*
 * Plain holder for one ad's fields, with static JSON helpers. createAdJson builds a minimal
 * download ad, parseUrlList turns a JSON array of tracking URLs into a list, and toJson writes the
 * fields under the short keys the parser reads.
 */
package com.galvotor.entity;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the ad server describes it; toJson writes the keys AdItem.parse reads.
 */
public class Data {
    /**
     * Several JSON keys differ from these names: shortDesc is "sdesc", downloads is "down",
     * videoUrl is "vUrl" and clickUrls is "cUrls".
     */
    public String channel, name, pkg, desc, shortDesc, urlSource, icon, playUrl, logId, sourceId,
            license, sType, cate, exg, brand, videoUrl, lad, tau, fbId;
    public long id, downloads;
    public int pos, openType, points, sid, label, ttc, pp, tto, rcp, parseType, flag;
    public float pts, rating;
    public List<String> impUrls, clickUrls;

    /** An ad record for a promoted app, in AdItem.parse's form: a download ad opening url. */
    public static JSONObject createAdJson(Context context, int sid, String pkg, String name, String url) {
        // The record sits under a "data" key, with opentype 1, the "download" channel and the host
        // package name as its logId.
        try {
            return new JSONObject().put("data", new JSONObject().put("channel", "download").put("sid", sid)
                    .put("pkg", pkg).put("name", name).put("playurl", url).put("opentype", 1)
                    .put("sType", "native").put("logId", context.getPackageName()));
        } catch (JSONException e) {
            // put fails only on null keys or non-finite numbers, and every key here is a literal
            // and every number an int, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static List<String> parseUrlList(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array yields an empty list, never null.
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public static JSONObject toJson(Data data) throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so unset String fields are left out. The flag
        // and fbId fields are not written.
        json.put("channel", data.channel).put("id", data.id).put("name", data.name).put("pkg", data.pkg)
                .put("desc", data.desc).put("sdesc", data.shortDesc).put("pos", data.pos)
                .put("opentype", data.openType).put("urlsource", data.urlSource).put("icon", data.icon)
                .put("playurl", data.playUrl).put("points", data.points).put("down", data.downloads)
                .put("logId", data.logId).put("sourceId", data.sourceId).put("license", data.license)
                .put("sid", data.sid).put("sType", data.sType).put("label", data.label).put("ttc", data.ttc)
                .put("cate", data.cate).put("exg", data.exg).put("pp", data.pp).put("brand", data.brand)
                .put("vUrl", data.videoUrl).put("tto", data.tto).put("rcp", data.rcp)
                .put("parseType", data.parseType).put("lad", data.lad).put("tau", data.tau);
        // JSONObject rejects NaN, so a NaN score or rating is left out instead of making the whole
        // call throw.
        if (!Float.isNaN(data.pts)) {
            json.put("pts", data.pts);
        }
        if (!Float.isNaN(data.rating)) {
            json.put("rating", data.rating);
        }
        if (data.impUrls != null) {
            json.put("impUrls", new JSONArray(data.impUrls));
        }
        if (data.clickUrls != null) {
            json.put("cUrls", new JSONArray(data.clickUrls));
        }
        return json;
    }
}
