/*
 * Entries are ICache.Entry objects written and read with Java object streams, and the key is used
 * unchanged as the file name. Both methods hold the instance lock. Read and write failures are
 * logged and swallowed, so a caller sees only null or a missing entry.
 */
package com.mirafen.network.http.cache;

import com.mirafen.network.http.HttpRequestOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps each entry in a file of its own, named by its key, in one directory.
 */
public class FileCache implements ICache {

	private final File directory;

	public FileCache(File directory) {
		this.directory = directory;
	}

	/**
	 * @return The stored entry, or null when there is none or it cannot be read
	 */
	@Override
	public synchronized Entry get(String key) {
		File file = new File(directory, key);
		// A missing file is a plain miss and is not logged.
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
			try {
				return (Entry) input.readObject();
			} finally {
				input.close();
			}
		} catch (IOException | ClassNotFoundException e) {
			HttpRequestOptions.debug("Cannot read cache file " + file + ": " + e.getMessage());
		}
		return null;
	}

	@Override
	public synchronized void put(String key, Entry entry) {
		// Creates the directory on the first write, since it may not exist when the store is
		// built.
		directory.mkdirs();
		try {
			// Overwrites any earlier file for the same key.
			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(new File(directory, key)));
			try {
				output.writeObject(entry);
			} finally {
				output.close();
			}
		} catch (IOException e) {
			HttpRequestOptions.debug("Cannot write cache file for " + key + ": " + e.getMessage());
		}
	}
}
