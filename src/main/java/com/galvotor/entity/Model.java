/*
 * Builds one slot's page of ads from the server's "datas" object. Each entry of its "list" is
 * parsed into a Data, and entries the parser returns null for are dropped.
 */
package com.galvotor.entity;

import android.content.Context;

import com.galvotor.proguard.AdItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of ads for a slot: the "list" of the server's "datas", each parsed as AdItem.parse does.
 */
public class Model {
    public final String placementId;
    public final int slotId;
    public final String slotType;
    public final String logId;
    public final long timestamp;
    public final List<Data> dataList = new ArrayList<>();

    public Model(Context context, String placementId, int slotId, String slotType, JSONObject datas, long timestamp)
            throws JSONException {
        this.placementId = placementId;
        this.slotId = slotId;
        this.slotType = slotType;
        this.timestamp = timestamp;
        this.logId = datas.optString("logId");
        JSONArray list = datas.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            // The parser reads the ad under a "data" key, so each entry is wrapped first. A
            // non-object entry throws and aborts the constructor.
            AdItem ad = AdItem.parse(new JSONObject().put("data", item));
            if (ad != null) {
                // flag is read from the raw entry after parsing and overwrites whatever the parsed
                // Data held.
                ad.data.flag = item.optInt("flag");
                dataList.add(ad.data);
            }
        }
    }
}
