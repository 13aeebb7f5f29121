/*
 * Both get and put are keyed by a string. Entry is Serializable so that FileCache can write it
 * with object streams.
 */
package com.mirafen.network.http.cache;

import java.io.Serializable;

/**
 * A store of response bodies, keyed by the request's unique name.
 */
public interface ICache {

	/**
	 * @return The stored entry, or null
	 */
	Entry get(String key);

	void put(String key, Entry entry);

	/**
	 * A stored response body with its validators.
	 */
	class Entry implements Serializable {

		public String etag;
		public String lastModified;
		public byte[] data;

		/**
		 * Time the entry was written, in milliseconds
		 */
		public long softTtl;

		/**
		 * @return true while the entry is younger than softTimeToLife milliseconds
		 */
		public boolean isSoftExperies(long softTimeToLife) {
			// Example: softTtl 1000, now 50000, life 60000 gives an age of 49000 < 60000, so true.
			// With a life of 0 the result is false.
			return System.currentTimeMillis() - softTtl < softTimeToLife;
		}
	}
}
