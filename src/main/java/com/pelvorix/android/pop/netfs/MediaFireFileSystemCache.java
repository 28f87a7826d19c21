/*
 * Keeps, per account, a map from normalized path to entry. The map is loaded the first time an
 * account is touched and the whole file is rewritten after every change. Every public method
 * synchronizes on the one shared instance, so the account maps and the folder change under a
 * single lock. setPath drops all loaded maps, so the next use rereads from the new folder. While
 * the folder is null, nothing is read or written.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The listing cache of each MediaFire account: path to entry, where "/a" and "/a/" are one path.
 * After setPath each account is kept in a file under that folder, read when the account is first
 * used and written when it changes; before it, in memory only.
 */
public class MediaFireFileSystemCache {
	private static final String TAG = "MediaFireFileSystemCache";
	/**
	 * A single instance for the process, so every caller of instance() shares the same maps and
	 * files.
	 */
	private static final MediaFireFileSystemCache cache = new MediaFireFileSystemCache();

	private String dir = null;
	private HashMap<String, HashMap<String, MediaFireFileCacheEntry>> accounts =
			new HashMap<String, HashMap<String, MediaFireFileCacheEntry>>();

	public static MediaFireFileSystemCache instance() {
		return cache;
	}

	/**
	 * The files already written in the old folder stay on disk, so a later setPath back to that
	 * folder reads them again.
	 */
	public synchronized void setPath(String dir) {
		this.dir = dir;
		accounts.clear();
	}

	/**
	 * Only loads the account's map, so that later lookups find it in memory; nothing is written.
	 */
	public synchronized void addServer(String user) {
		getFiles(user);
	}

	/**
	 * Removes both the map and the file. A later use of the user then loads from a missing file
	 * and so starts with an empty map.
	 */
	public synchronized void deleteServer(String user) {
		accounts.remove(user);
		File file = getFile(user);
		if (file != null) {
			file.delete();
		}
	}

	public synchronized MediaFireFileCacheEntry getEntry(String user, String path) {
		return getFiles(user).get(toKey(path));
	}

	public synchronized void addFile(String user, MediaFireFileCacheEntry entry) {
		getFiles(user).put(toKey(entry.getPath()), entry);
		save(user);
	}

	/**
	 * Removing a folder also removes every cached path under it; deleting "/d" drops "/d/x.txt".
	 */
	public synchronized void deleteEntry(String user, MediaFireFileCacheEntry entry) {
		removeTree(getFiles(user), toKey(entry.getPath()));
		save(user);
	}

	/**
	 * Makes entries the cached children of folder; children no longer listed go, with all beneath.
	 */
	public synchronized void updateFiles(String user, String folder,
			Map<String, MediaFireFileCacheEntry> entries) {
		HashMap<String, MediaFireFileCacheEntry> files = getFiles(user);
		HashMap<String, MediaFireFileCacheEntry> listed = new HashMap<String, MediaFireFileCacheEntry>();
		for (MediaFireFileCacheEntry entry : entries.values()) {
			listed.put(toKey(entry.getPath()), entry);
		}
		String parent = toKey(folder);
		// Iterates over a copy of the keys so that entries can be removed inside the loop. A key
		// goes when its parent is the folder and the new listing lacks it. For folder "/" with
		// "/gone" and "/stays" cached and only "/stays/" listed, "/gone" and "/gone/f.txt" are
		// removed.
		for (String path : new ArrayList<String>(files.keySet())) {
			if (!path.equals(parent) && toKey(Utils.getParentPath(path)).equals(parent)
					&& !listed.containsKey(path)) {
				removeTree(files, path);
			}
		}
		// Runs after the removal, so listed entries replace cached ones at the same path with
		// their new keys and sizes.
		files.putAll(listed);
		save(user);
	}

	/**
	 * Strips one trailing '/' except from "/" itself, so "/a/" and "/a" share the key "/a" and the
	 * root stays "/".
	 */
	private static String toKey(String path) {
		return path.length() > 1 ? Utils.removeLastChar(path) : path;
	}

	private static void removeTree(HashMap<String, MediaFireFileCacheEntry> files, String path) {
		files.remove(path);
		// The prefix is the path plus '/', so "/a" removes "/a/b" but not the sibling "/ab". For
		// "/" the prefix is "/", and the whole map is emptied.
		String prefix = Utils.makePath(path, "");
		for (String p : new ArrayList<String>(files.keySet())) {
			if (p.startsWith(prefix)) {
				files.remove(p);
			}
		}
	}

	private File getFile(String user) {
		if (dir == null) {
			return null;
		}
		// URL-encoding turns characters such as '@' and '/' into %40 and %2F, so each user gives
		// one plain file name inside dir.
		return new File(dir, "mediafire_" + URLEncoder.encode(user, StandardCharsets.UTF_8) + ".json");
	}

	/**
	 * The loaded map is kept even when it is empty, so a missing or unreadable file is read only
	 * once until setPath clears the accounts.
	 */
	private HashMap<String, MediaFireFileCacheEntry> getFiles(String user) {
		HashMap<String, MediaFireFileCacheEntry> files = accounts.get(user);
		if (files == null) {
			files = load(getFile(user));
			accounts.put(user, files);
		}
		return files;
	}

	private HashMap<String, MediaFireFileCacheEntry> load(File file) {
		HashMap<String, MediaFireFileCacheEntry> files = new HashMap<String, MediaFireFileCacheEntry>();
		if (file == null || !file.exists()) {
			return files;
		}
		try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			for (Object o : (JSONArray) new JSONParser().parse(reader)) {
				JSONObject json = (JSONObject) o;
				MediaFireFileCacheEntry entry = new MediaFireFileCacheEntry();
				entry.setPath((String) json.get("path"));
				entry.key = (String) json.get("key");
				entry.createTime = (String) json.get("createTime");
				entry.hash = (String) json.get("hash");
				// json-simple parses whole numbers as Long, so the values are read through Number
				// rather than cast to Integer.
				entry.isDir = ((Number) json.get("isDir")).intValue();
				entry.size = ((Number) json.get("size")).longValue();
				files.put(toKey(entry.getPath()), entry);
			}
		} catch (Exception e) {
			Log.e(TAG, "can't read " + file, e);
		}
		return files;
	}

	@SuppressWarnings("unchecked")
	private void save(String user) {
		File file = getFile(user);
		if (file == null) {
			return;
		}
		JSONArray array = new JSONArray();
		for (MediaFireFileCacheEntry entry : getFiles(user).values()) {
			JSONObject json = new JSONObject();
			json.put("path", entry.getPath());
			json.put("key", entry.key);
			json.put("createTime", entry.createTime);
			json.put("hash", entry.hash);
			json.put("isDir", entry.isDir);
			json.put("size", entry.size);
			array.add(json);
		}
		// Creates the folder when needed. Each save writes the whole account, and a failed write
		// is only logged, leaving the in-memory map ahead of the file.
		file.getParentFile().mkdirs();
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			array.writeJSONString(writer);
		} catch (IOException e) {
			Log.e(TAG, "can't write " + file, e);
		}
	}
}
