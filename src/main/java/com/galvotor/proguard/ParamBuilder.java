/*
 * Builds the fixed list of name/value pairs sent with each SDK request: package, version code, SDK
 * version, OS level, locale, device id and then the caller's query, in that order.
 */
package com.galvotor.proguard;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ParamBuilder {

    /** The parameters every SDK request carries; the list is the caller's to extend. */
    public static List<KeyValuePair> buildCommonParams(Context context, String query) {
        List<KeyValuePair> list = new ArrayList<>();
        list.add(new KeyValuePair("pkg", context.getPackageName()));
        list.add(new KeyValuePair("vc", String.valueOf(CommonUtils.getVersionCode(context))));
        list.add(new KeyValuePair("sdk", SdkInfo.version));
        list.add(new KeyValuePair("os", String.valueOf(Build.VERSION.SDK_INT)));
        list.add(new KeyValuePair("lang", Locale.getDefault().toString()));
        list.add(new KeyValuePair("id", DeviceInfo.getInstance(context).getDeviceId()));
        // Added last and unchecked, so a null query stays null here; QueryEncoder.encode writes a
        // null value as empty.
        list.add(new KeyValuePair("q", query));
        return list;
    }
}
