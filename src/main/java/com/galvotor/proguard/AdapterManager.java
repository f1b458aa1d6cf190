/*
 * Builds adapters by name and caches each one it builds. getAdapter checks the shared map under
 * LOCK and, on a miss, calls instantiateAdapter, which loads an adapter class by reflection and
 * calls its static startAdapter(String) factory. loadFromJson reads only the "name" field and
 * hands it to getAdapter.
 */
package com.galvotor.proguard;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AdapterManager {

	public static AdapterManager INSTANCE = new AdapterManager();
	public static final Object LOCK = new Object();
	public ConcurrentHashMap<String, AdapterBase> adapters = new ConcurrentHashMap<>();

	public AdapterBase loadFromJson(JSONObject j) {
		String name = j.optString("name");
		return getAdapter(name);
	}

	public final AdapterBase getAdapter(String name) {
		// LOCK is held across the check, the build and the put, so callers racing on one name
		// share a single adapter. A failed build returns null and is not stored, so the next call
		// tries again.
		synchronized (LOCK) {
			if (adapters.containsKey(name)) {
				return adapters.get(name);
			}
			AdapterBase adapter = instantiateAdapter(name);
			if (adapter == null) {
				return null;
			}
			adapters.put(name, adapter);
			return adapter;
		}
	}

	public final AdapterBase instantiateAdapter(String name) {
		// For "Foo_bar" the class looked up is FooAdapter and startAdapter receives "bar". Any
		// part after a second underscore is dropped.
		String formatName = (name.contains("_")) ? name.split("_")[0] : name;
		String classParam = name.contains("_") ? name.split("_")[1] : "";
		try {
			Class<?> cls = Class.forName("com.synovan.adapters."+formatName+"Adapter");
			Method startMethod = cls.getMethod("startAdapter", String.class);
			// startAdapter is static, so invoke ignores the receiver. A missing class, a missing
			// method or an exception thrown by the call all end in null.
			return (AdapterBase)startMethod.invoke(cls, classParam);
		} catch (Exception e) {
		}
        return null;
	}
}
