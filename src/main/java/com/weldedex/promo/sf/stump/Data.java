package com.weldedex.promo.sf.stump;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvotor.proguard.AdItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One promo ad: the app it promotes (adInfo, an ad record as AdItem.parse reads it), its images
 * and the resource it shows. It travels to the promo screen in an Intent.
 */
public class Data implements Parcelable {
    public String packageName;
    public String resourceUrl;
    public String content;
    public String imageUrl;
    public String actionImageUrl;
    public com.galvotor.entity.Data adInfo;
    public boolean needsDownload;
    public boolean valid;
    public boolean downloaded;

    public Data() {
    }

    /** From the ad server's item, or null when it is not an ad record. */
    public static Data parse(JSONObject json) {
        Data data = new Data();
        // optString gives "" for a missing key, so the string fields are never null after parse.
        data.packageName = json.optString("pkg");
        data.resourceUrl = json.optString("vUrl");
        data.imageUrl = json.optString("image");
        data.actionImageUrl = json.optString("actionImage");
        data.content = json.toString();
        // A non-empty vUrl marks the ad as needing a download, and a non-empty pkg marks it valid.
        data.needsDownload = data.resourceUrl.length() > 0;
        data.valid = data.packageName.length() > 0;
        try {
            // Only a JSONException makes parse return null. A null AdItem result still returns the
            // Data, with adInfo null.
            AdItem item = AdItem.parse(new JSONObject().put("data", json));
            data.adInfo = item == null ? null : item.data;
        } catch (JSONException e) {
            return null;
        }
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the raw JSON and the downloaded flag are parcelled. The other fields are rebuilt by
        // parse when read.
        out.writeString(content);
        out.writeInt(downloaded ? 1 : 0);
    }

    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            // Reads must follow the write order: content first, then the flag.
            String content = in.readString();
            boolean downloaded = in.readInt() == 1;
            try {
                Data data = parse(new JSONObject(content));
                data.downloaded = downloaded;
                return data;
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };
}
