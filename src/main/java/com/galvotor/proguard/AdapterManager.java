package com.galvotor.proguard;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AdapterManager {

	public static AdapterManager INSTANCE = new AdapterManager();
	public static final Object LOCK = new Object();
	public ConcurrentHashMap<String, MediationAdapter> adapters = new ConcurrentHashMap();

	public MediationAdapter loadFromJson(JSONObject j) {
		String name = j.optString("name");
		return getAdapter(name);
	}

	public final MediationAdapter getAdapter(String name) {
		synchronized (LOCK) {
			if (adapters.containsKey(name)) {
				return adapters.get(name);
			}
			MediationAdapter adapter = instantiateAdapter(name);
			if (adapter == null) {
				return null;
			}
			adapters.put(name, adapter);
			return adapter;
		}
	}

	public final MediationAdapter instantiateAdapter(String name) {
		String formatName = (name.contains("_")) ? name.split("_")[0] : name;
		String classParam = name.contains("_") ? name.split("_")[1] : "";
		try {
			Class<?> cls = Class.forName("com.synovan.adapters."+formatName+"Adapter");
			Method startMethod = cls.getMethod("startAdapter", String.class);
			return (MediationAdapter)startMethod.invoke(cls, classParam);
		} catch (Exception e) {
			String message = e.getMessage();
		}
        return null;
	}
}
