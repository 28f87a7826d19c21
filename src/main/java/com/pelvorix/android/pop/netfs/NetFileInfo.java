/*
 * Plain data filled in by a file system. In the MediaFire tests path is the full path and name its
 * last part, for example "/file4" and "file4".
 */
package com.pelvorix.android.pop.netfs;

/**
 * What a network file system reports of one file or folder.
 */
public class NetFileInfo {
	public String path;
	public String name;
	public boolean readable;
	public boolean writable;
	public boolean hidden;
	public boolean isDirectory;
	public long size;
	public int folder_type;
	public int md5_block_size;
	public String md5s;
}
