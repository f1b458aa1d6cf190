/*
 * Converts an object into a JSONObject by reflecting over its public fields and writing only the
 * non-null fields that carry a ValueMap or KeyName annotation. A ValueMap field holding a Map is
 * flattened, so its entries become top-level keys. A KeyName field is written under the
 * annotation's value, and nested objects and object lists are converted by recursive calls. List
 * fields go through mergeArray, so fields that share a key end up in one array. The result is null
 * when the object is null or all of its public fields are null.
 */
package com.galvotor.config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonSerializer {

    static JSONObject toJson(Object obj) {
        if (obj == null) {
            return null;
        }
        JSONObject jsonObject = null;
        Class clz = obj.getClass();
        Field[] fields = clz.getFields();
        try {
            for (Field field : fields) {
                Object values = field.get(obj);
                if (values == null) {
                    continue;
                }
                if (jsonObject == null) {
                    jsonObject = new JSONObject();
                }
                ValueMap valueMap = field.getAnnotation(ValueMap.class);
                // Map entries go straight into the parent, so a later entry or field with the same
                // key replaces an earlier one. List values become a JSONArray; anything else is
                // stored as it is.
                if (valueMap != null && (values instanceof Map)) {
                    for (Map.Entry<String, Object> entry : ((Map<String, Object>) values).entrySet()) {
                        if (entry.getValue() instanceof List) {
                            jsonObject.put(entry.getKey(), new JSONArray((List) entry.getValue()));
                        } else {
                            jsonObject.put(entry.getKey(), entry.getValue());
                        }
                    }
                } else {
                    // Fields with neither annotation are left out, and so is a ValueMap on a
                    // non-Map value that has no KeyName.
                    KeyName keyName = field.getAnnotation(KeyName.class);
                    if (keyName != null) {
                        String key = keyName.value();
                        // A boxed value never reports isPrimitive, so String, Boolean and any
                        // Number are written as they are; other objects go through toJson.
                        if (values.getClass().isPrimitive() || (values instanceof String) || (values instanceof Boolean) || (values instanceof Number)) {
                            jsonObject.put(key, values);
                        } else if (values instanceof List) {
                            List<Object> list = (List<Object>) values;
                            // The first element decides the whole list: if it is a String, Number
                            // or Boolean, the list is copied as is; otherwise each element is
                            // passed through toJson, and null elements stay null.
                            if (!list.isEmpty() && (list.get(0) instanceof String || list.get(0) instanceof Number || list.get(0) instanceof Boolean)) {
                                JSONArray array = new JSONArray(list);
                                mergeArray(jsonObject, key, array);
                            } else {
                                JSONArray array = new JSONArray();
                                for (Object object : list) {
                                    array.put(toJson(object));
                                }
                                mergeArray(jsonObject, key, array);
                            }
                        } else {
                            // A nested object whose public fields are all null gives null here,
                            // and org.json's put with a null value removes the key instead of
                            // storing it.
                            JSONObject inner = toJson(values);
                            jsonObject.put(key, inner);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection or JSON failure ends the loop early; the fields written before it are
            // still returned.
            e.printStackTrace();
        }
        return jsonObject;

    }

    /**
     * If the key is absent, the array is stored. If the key already holds a JSONArray, the new
     * elements are appended, e.g. existing [a] plus [b, c] gives [a, b, c]. If it holds something
     * else, the new array is dropped.
     */
    private static void mergeArray(JSONObject parent, String key, JSONArray array) throws JSONException {
        if (!parent.has(key)) {
            parent.put(key, array);
        } else {
            JSONArray values = parent.optJSONArray(key);
            if (values != null) {
                for (int i = 0; i < array.length(); i++) {
                    values.put(array.get(i));
                }
                parent.put(key, values);
            }
        }

    }
}
