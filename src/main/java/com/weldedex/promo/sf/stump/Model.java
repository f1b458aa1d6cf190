/*
 * Builds the list once in the constructor from the placement's data object. getDataList returns
 * that list itself, not a copy.
 */
package com.weldedex.promo.sf.stump;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The promo ads the server sends for one placement, from the "list" of its "datas".
 */
public class Model {
    public final String placementId;
    public final String logId;
    public final int sceneId;
    public final String sourceType;
    public final int adType;
    public final int count;
    private final List<Data> dataList = new ArrayList<>();

    public Model(String placementId, String logId, int sceneId, String sourceType, int adType, int count, JSONObject datas) {
        this.placementId = placementId;
        this.logId = logId;
        this.sceneId = sceneId;
        this.sourceType = sourceType;
        this.adType = adType;
        this.count = count;
        JSONArray list = datas.optJSONArray("list");
        // Reads at most count entries: with count 3 and five items, only the first three are
        // looked at. Items that are not objects, or that Data.parse rejects, are skipped, so the
        // list can hold fewer than count; a missing "list" leaves it empty.
        for (int i = 0; list != null && i < list.length() && i < count; i++) {
            JSONObject item = list.optJSONObject(i);
            Data data = item == null ? null : Data.parse(item);
            if (data != null) {
                dataList.add(data);
            }
        }
    }

    public Collection<Data> getDataList() {
        return dataList;
    }
}
