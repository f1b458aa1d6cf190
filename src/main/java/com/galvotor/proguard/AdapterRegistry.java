/*
 * Abstract handler-callback and controller base. It holds a static table of known adapter names,
 * and each name maps to itself.
 */
package com.galvotor.proguard;

import android.os.Handler;

import com.galvotor.IPkxController;

import java.util.HashMap;
import java.util.Map;

public abstract class AdapterRegistry implements Handler.Callback, IPkxController {

	public static final Map<String, String> KNOWN_ADAPTERS;

	static {
		KNOWN_ADAPTERS = new HashMap<>();

		KNOWN_ADAPTERS.put("bun", "bun");
		KNOWN_ADAPTERS.put("gdtn", "gdtn");
	}

}
