/*
 * HashMap-backed store guarded by the instance lock. Nothing is evicted, and put replaces any
 * entry with the same key.
 */
package com.mirafen.network.http.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps entries in memory for the life of the process.
 */
public class MemoryCache implements ICache {

	private final Map<String, Entry> entries = new HashMap<String, Entry>();

	@Override
	public synchronized Entry get(String key) {
		return entries.get(key);
	}

	@Override
	public synchronized void put(String key, Entry entry) {
		entries.put(key, entry);
	}
}
