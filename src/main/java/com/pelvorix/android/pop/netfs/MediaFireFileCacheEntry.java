/*
 * Holds one row of the listing cache. MediaFireFileSystemCache stores each row under its
 * normalized path and writes every field to the account's JSON file.
 */
package com.pelvorix.android.pop.netfs;

/**
 * One cached file or folder of a MediaFire account: its key (folder key or quick key) and what
 * the listing told of it.
 */
public class MediaFireFileCacheEntry {
	public String key;
	public String createTime;
	public String hash;
	// 1 for a folder, 0 for a file
	public int isDir;
	public long size;
	private String path;

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
