/*
 * Every operation takes the account's username and password, so one object can serve several
 * accounts. Files and folders are named by '/'-separated path strings. A failure that stops an
 * operation comes out as NetFsException, while many methods also report success or refusal through
 * a boolean result.
 */
package com.pelvorix.android.pop.netfs;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A network file system as the app drives it: accounts, listings and file operations by path.
 */
public interface INetFileSystem {
	/**
	 * The MediaFire tests pass null as the second folder and still find their listing cache kept
	 * in the first.
	 */
	void setConfigDir(String externalDirPath, String privateDirPath);

	boolean addServer(String username, String password) throws NetFsException;

	void delServer(String username, String password);

	/**
	 * The example and tests pass true, null and null for the last three arguments. The result maps
	 * each child's full path, such as "/f2/inner.txt", to its info.
	 */
	Map<String, NetFileInfo> listFiles(String username, String password, String path,
			boolean refresh, INetRefreshCallback callback, HashMap<String, Object> extra)
			throws NetFsException;

	/**
	 * With isUseCache true, the MediaFire tests expect a path that exists on the server but has
	 * not been listed since the cache was emptied to read as absent.
	 */
	boolean exists(String username, String password, String path,
			boolean isUseCache) throws NetFsException;

	boolean createFile(String username, String password,
			String path, boolean isFolder) throws NetFsException;

	boolean deleteFile(String username, String password,
			String path) throws NetFsException;

	boolean renameFile(String username, String password,
			String src, String dest) throws NetFsException;

	boolean copyFile(String username, String password,
			String src, String dest) throws NetFsException;

	boolean moveFile(String username, String password,
			String src, String dest) throws NetFsException;

	NetFileInfo getFileInfo(String username, String password,
			String path, boolean useCache) throws NetFsException;

	long getFileLength(String username, String password, String path)
			throws NetFsException;

	boolean isDir(String username, String password, String path)
			throws NetFsException;

	String getLastErrorString(String arg0);

	/**
	 * length is the number of bytes the caller will write. The tests write exactly that many and
	 * close the stream to finish the upload.
	 */
	OutputStream getFileOutputStream(String username, String password, String path,
			long length) throws NetFsException;

	/**
	 * offset skips that many bytes from the start. The MediaFire tests expect null, not an
	 * exception, for a path that does not exist.
	 */
	InputStream getFileInputStream(String username, String password, String path,
			long offset) throws NetFsException;

	OutputStream getFileOutputStream(String username, String password, String thePath,
			long length, boolean isCache) throws NetFsException;

	/**
	 * The MediaFire tests expect false, not an exception, when the parent folder was never listed.
	 */
	boolean mkDirs(String username, String password, String path)
			throws NetFsException;

	long getLeftSpaceSize(String username, String password, String path)
			throws NetFsException;

	boolean getRegisterPrepareInfo(Object[] arg0);

	String getUserLoginName(String arg0);

	int register(String arg0, String arg1, Object[] arg2)
			throws NetFsException;

	void setPrivateContent(String arg0, String arg1, Object arg2);

	boolean isPagingSupported();

	String createShare(String username, String password, String path,
			HashMap<String, Object> options) throws NetFsException;

	boolean removeShare(String username, String password, String path,
			HashMap<String, Object> options) throws NetFsException;

	String getOAuthLoginUrl();

	InputStream getThumbnail(String username, String password, String path)
			throws NetFsException;
}
