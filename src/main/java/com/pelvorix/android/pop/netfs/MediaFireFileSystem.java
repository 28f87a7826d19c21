/*
 * Implements a network file system over a remote storage service's JSON REST API, keeping a
 * per-user cache of path-to-key entries in MediaFireFileSystemCache so that an operation on a path
 * can find the server key it needs. Most operations build an anonymous POST: its getParams
 * supplies name/value pairs, and its handleJson reads the unwrapped response and updates the
 * cache. doPostCall adds the session token, sends the form and calls handleJson only when the
 * result is "Success". Session tokens are held per username in sessions, and getToken reuses,
 * renews or fetches them again. A path is only known after listFiles, a create, an upload, a copy,
 * a move or a rename has put it into the cache.
 */
package com.pelvorix.android.pop.netfs;

import android.util.Log;

import com.pelvorix.android.pop.netfs.utils.FastPipedInputStream;
import com.pelvorix.android.pop.netfs.utils.HttpUtils;
import com.pelvorix.android.pop.netfs.utils.UploadOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class MediaFireFileSystem implements INetFileSystem {
	/**
	 * Carrier for one API call. getParams gives alternating name/value pairs, or null to skip the
	 * call, and handleJson fills one of the result fields from the unwrapped response. Each
	 * operation creates a fresh anonymous instance, so the result fields start at false, null or 0
	 * and keep those defaults when the call fails.
	 */
	abstract class POST {
		public abstract Object[] getParams();
		public abstract void handleJson(JSONObject result);

		/**
		 * Set by doPostCall only after handleJson has returned without throwing on a "Success"
		 * response.
		 */
		boolean success = false;
		Object objResult = null;
		String strResult = null;
		long longResult = 0;
		boolean booleanResult = false;
	}
	
	private static final String TAG = "MediaFireFileSystem";
	private static final String appId = "YOUR_APP_ID";
	private static final String appKey = "YOUR_APP_KEY";

	/**
	 * 3 MiB, reported as the block size for the hash in convertToFileInfo.
	 */
	private static final int UPLOAD_BLOCK = 3<<20;
	
	private String lastErrorString = null;
	
	/**
	 * A cached token and the System.currentTimeMillis value at which it was obtained or last
	 * renewed.
	 */
	class SessionToken {
		String token;
		long timeStamp;
	}
	/**
	 * Keyed by username, and access to the map is synchronized on the map itself. getToken adds an
	 * entry only once a token is obtained, and delServer removes it.
	 */
	HashMap<String, SessionToken> sessions = new HashMap<String, SessionToken>();
	/**
	 * Nine minutes; an older token is renewed.
	 */
	private static final long SESSION_TOKEN_LIFETIME = 9 * 60000;
	/**
	 * The value of the "result" field that isSuccess treats as a successful call; the comparison
	 * is case-sensitive.
	 */
	private static final String SUCCESS = "Success";
	
	/**
	 * A missing result counts as failure, as in the empty object that getResponseJson makes for an
	 * empty or unparsable body.
	 */
	private boolean isSuccess(JSONObject response) {
		String result = (String) response.get("result");
		return SUCCESS.equals(result);
	}
	
    /**
     * A system property can override the base URL. api is appended as is, so it must begin with
     * "/".
     */
    private String getRestUrl(String api) {
    	return System.getProperty("mediafire.api", "https://www.mediafire.com/api") + api;
    }
    
    /**
     * Used for the upload, which sends its parameters, token and response_format in the query
     * string instead of a form body.
     */
    private String getRestUrl(String api, Object []params, String username, String password) {
    	String url = getRestUrl(api);
    	url += HttpUtils.buildGetUrl("", makeGetParams(params, username, password));
    	return url;
    }
	
	/**
	 * The signature for get_session_token is the concatenation of username, password, app id and
	 * app key, in that order, passed to Utils.encode with "SHA1".
	 */
	private String getSignature(String username, String password) {
		String raw = username + password + appId + appKey;
		return Utils.encode("SHA1", raw);
	}
	
	/**
	 * Sent through the two-argument doPostCall with no username, so makePostData adds no session
	 * token. Returns null when the call fails or the response lacks session_token.
	 */
	private String getSessionToken(String username, String password) {
		POST caller = new POST() {
			public void handleJson(JSONObject result) {
				strResult = (String) result.get("session_token");
			}
			public Object[] getParams() {
				Object[] ret = new Object[] {
						"email", username,
						"password", password,
						"application_id", appId,
						"signature", getSignature(username, password),
						"version", 1
				};
				return ret;
			}
		};
		
		POST ret = doPostCall("/user/get_session_token.php", caller);
		return ret.strResult;
	}

	/**
	 * Also sent without a user, so the old token in the parameters is the only credential.
	 * Returning null on failure lets getToken fall back to a fresh login.
	 */
	private String renewSessionToken(final String oldToken) {
		POST caller = new POST() {
			public void handleJson(JSONObject result) {
				strResult = (String) result.get("session_token");
			}
			public Object[] getParams() {
				Object[] ret = new Object[] {
						"session_token", oldToken
				};
				return ret;
			}
		};
		POST ret = doPostCall("/user/renew_session_token.php", caller);
		return ret.strResult;
	}
	
	/**
	 * Returns a cached token younger than SESSION_TOKEN_LIFETIME; otherwise it tries to renew the
	 * token, and otherwise it logs in again with getSessionToken. For example, a token obtained
	 * ten minutes ago exceeds the nine-minute limit and is renewed; if renewal returns null, both
	 * fields are reset and a new token is requested. Returns null only when every route fails.
	 */
	private String getToken(String username, String password) {
		boolean newUser = false;
		SessionToken info;
		// Only the lookup is under the lock; the network calls below run outside it.
		synchronized (sessions) {
			info = sessions.get(username);
			if (info == null) {
				info = new SessionToken();
				newUser = true;
			}
		}
		
		if (info.token != null) {
			long now = System.currentTimeMillis();
			if (now - info.timeStamp < SESSION_TOKEN_LIFETIME) {
				return info.token;
			}

			String token = renewSessionToken(info.token);
			if (token != null) {
				info.token = token;
				info.timeStamp = System.currentTimeMillis();
			}
			else {
				// Clearing the token makes the next block request a brand-new one.
				info.token = null;
				info.timeStamp = 0;
			}
		}
		if (info.token == null) {
			String token = getSessionToken(username, password);
			if (token != null){
				info.token = token;
				info.timeStamp = System.currentTimeMillis();
			}
		}
		// A new SessionToken is stored only if a token was obtained, so a failed first login
		// leaves no entry and the next call starts again from scratch.
		if (newUser && info.token != null) {
			synchronized (sessions) {
				sessions.put(username, info);
			}
		}
		return info.token;
	}
	
	/**
	 * Only the external directory is used, as the cache location; privateDirPath is ignored.
	 */
	public void setConfigDir(String externalDirPath, String privateDirPath) {
		MediaFireFileSystemCache.instance().setPath(externalDirPath);
	}

	/**
	 * Checks the credentials by requesting a token. This token is not put into sessions, so the
	 * first real call obtains its own.
	 */
	public boolean addServer(String username, String password) throws NetFsException {
		String token = getSessionToken(username, password);
		if (token != null) {
			MediaFireFileSystemCache.instance().addServer(username);
			return true;
		}
		return false;
	}

	/**
	 * Drops both the cached file tree and the session token for the user; no server call is made.
	 */
	public void delServer(String username, String password) {
		MediaFireFileSystemCache.instance().deleteServer(username);
		synchronized (sessions) {
			sessions.remove(username);
		}
	}

	/**
	 * Lists folders first and then files. Each list is paged by chunk number starting at 1 and
	 * stops at the first chunk that is not full or that fails. With chunk_size 100 and 250 files,
	 * chunks 1 and 2 are full and chunk 3 holds 50, so paging stops. With exactly 200 files, a
	 * third request returns 0 items and stops. Whatever was gathered is written to the cache
	 * under each entry's path.
	 */
	public Map<String, NetFileInfo> listFiles(final String username, final String password, String path,
			boolean refresh, INetRefreshCallback callback, HashMap<String, Object> extra)
			throws NetFsException {
		HashMap<String, MediaFireFileCacheEntry> entries = new HashMap<String, MediaFireFileCacheEntry>();
		
		// chunk++ passes 1 on the first call, and the loop body is empty. listFoldersContent
		// returns true only while chunks come back full.
		int chunk = 1;
	 	while (listFoldersContent(username, password, path, extra, chunk ++ , "folders", entries));
	 	
	 	chunk = 1;
	 	while (listFoldersContent(username, password, path, extra, chunk ++ , "files", entries));
		
		MediaFireFileSystemCache.instance().updateFiles(username, path, entries);
		
		// The keys of the result are the full paths produced by Utils.makePath in
		// listFoldersContent.
		HashMap<String, NetFileInfo> ret = new HashMap<String, NetFileInfo>();
		for (Map.Entry<String, MediaFireFileCacheEntry> entry : entries.entrySet()) {
			String key = entry.getKey();
			MediaFireFileCacheEntry cacheEntry = entry.getValue();
			NetFileInfo fileInfo = convertToFileInfo(cacheEntry);
			if (fileInfo != null) {
				ret.put(key, fileInfo);
			}
		}
		return ret;
	}
	
	/**
	 * Fetches one chunk of folders or files and adds one entry per item to entries, keyed by full
	 * path. Returns true only when the chunk held exactly chunk_size items, which tells listFiles
	 * to ask for the next chunk. A failed call leaves booleanResult false, so it also stops
	 * paging.
	 */
	private boolean listFoldersContent(final String username, final String password,
			final String path, HashMap<String, Object> extra,
			final int chunk, final String contentType,
			final HashMap<String, MediaFireFileCacheEntry> entries) throws NetFsException {
		POST caller = new POST() {
			public void handleJson(JSONObject result) {
				JSONObject folderContent = (JSONObject) result.get("folder_content");
				int chunkSize = HttpUtils.getInt(folderContent, "chunk_size");
				if (contentType.equals("folders")) {
					List<Object> folders = (List<Object>) folderContent.get("folders");
					for (Object f : folders) {
						Map<String, Object> folder = (Map<String, Object>) f;
						
						MediaFireFileCacheEntry entry = new MediaFireFileCacheEntry();
						entry.key = (String) folder.get("folderkey");
						entry.createTime = (String) folder.get("created");
						// isDir is 1 for folders and 0 for files; folder entries carry no size or
						// hash.
						entry.isDir = 1;
						entry.setPath(Utils.makePath(path, (String) folder.get("name")));
						entries.put(entry.getPath(), entry);
					}
					booleanResult = (folders.size() == chunkSize);
				} else {
					List<Object> files = (List<Object>) folderContent.get("files");
					for (Object f : files) {
						Map<String, Object> file = (Map<String, Object>) f;
						
						MediaFireFileCacheEntry entry = new MediaFireFileCacheEntry();
						entry.key = (String) file.get("quickkey");
						entry.createTime = (String) file.get("created");
						entry.isDir = 0;
						entry.setPath(Utils.makePath(path, (String) file.get("filename")));
						entry.size = HttpUtils.getInt(file, "size");
						// The hash is later exposed as md5s by convertToFileInfo.
						entry.hash = (String) file.get("hash");
						entries.put(entry.getPath(), entry);
					}
					booleanResult = (files.size() == chunkSize);
				}
			}
			public Object[] getParams() {
				Object[] ret = null;
				// The root is addressed by leaving out folder_key. Any other folder needs its key
				// from the cache; if the folder is not cached, the null params make doPostCall
				// skip the request, so the listing returns nothing for it.
				if (path.equals("/")) {
					ret = new Object[] {
						"content_type", contentType,
						"chunk", chunk
					};
				} else {
					String folderKey = null;
					MediaFireFileCacheEntry entry = MediaFireFileSystemCache.instance().getEntry(username, path);
					if (entry != null) {
						folderKey = entry.key;
					}
					if (folderKey != null) {
						ret = new Object[] {
								"folder_key", folderKey,
								"content_type", contentType,
								"chunk", chunk
						};
					}
				}
				return ret;
			}
		};
		
		POST ret = doPostCall("/folder/get_content.php", username, password, caller);
		return ret.booleanResult;
	}

	/**
	 * The root always exists. Any other path is looked up only in the cache through getFileInfo,
	 * so an uncached path reports false whatever the server holds.
	 */
	public boolean exists(String username, String password, String path,
			boolean isUseCache) throws NetFsException {
		if (path.equals("/")) {
			return true;
		}
		NetFileInfo info = getFileInfo(username, password, path, isUseCache);
		return (info != null);
	}

	/**
	 * Folders are made with folder/create. Files are made by opening an upload stream of length 0
	 * and closing it at once, which uploads a single space byte, as getFileOutputStream shows.
	 */
	public boolean createFile(final String username, final String password,
			final String path, final boolean isFolder) throws NetFsException {
		if (path.equals("/")) {
			return true;
		}
		if (isFolder) {
			try {
				POST caller = new POST() {
					public void handleJson(JSONObject result) {
						// Records the new folder in the cache with its folder_key, so later calls
						// on its children can find it.
						addEntry(username, path, isFolder, (String) result.get("folder_key"), 0);
					}
					public Object[] getParams() {
						Object[] ret = null;
						// Splits the path: "/a/b/" becomes tmpPath "/a/b", parent "/a/" and name
						// "b". A parent of "/" sends no parent_key; any other parent must be a
						// cached folder, or the call is skipped.
						String tmpPath = path;
						if (path.endsWith("/")) {
							tmpPath = path.substring(0, path.length() - 1);
						}
						int pos = tmpPath.lastIndexOf("/");
						if (pos == -1) {
							return null;
						}
						String parent = tmpPath.substring(0, pos + 1);
						String name = tmpPath.substring(pos + 1);
						
						String parentKey = null;
						if (!parent.equals("/")) {
							parentKey = getFolderKey(username, parent);
							if (parentKey == null) {
								return null;
							}
						}
						if (parentKey != null) {
							ret = new Object[] {
									"foldername", name,
									"parent_key", parentKey
							};
						} else {
							ret = new Object[] {
									"foldername", name
							};
						}
						return ret;
					}
				};
				
				POST ret = doPostCall("/folder/create.php", username, password, caller);
				return ret.success;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			boolean ret = false;
			OutputStream s = null;
			try {
				// With length 0, getFileOutputStream has already written one byte, so closing the
				// stream is enough to finish the upload.
				s = getFileOutputStream(username, password, path, 0);
				ret = s != null;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
						// the upload failed
						ret = false;
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
		return false;
	}

	/**
	 * Works only on cached paths; an unknown path returns false without a request. The cache entry
	 * is removed only after a successful response.
	 */
	public boolean deleteFile(final String username, final String password,
			String path) throws NetFsException {
		boolean ret = false;
		MediaFireFileCacheEntry entry = MediaFireFileSystemCache.instance().getEntry(username, path);
		if (entry != null) {
			final boolean isFolder = (entry.isDir != 0);
			POST caller = new POST() {
				public void handleJson(JSONObject result) {
					MediaFireFileSystemCache.instance().deleteEntry(username, entry);
				}
				public Object[] getParams() {
					Object[] ret = null;
					if (isFolder) {
						ret = new Object[] {
								"folder_key", entry.key,
						};
					} else {
						ret = new Object[] {
								"quick_key", entry.key,
						};
					}
					return ret;
				}
			};

			POST retCaller = doPostCall(isFolder ? "/folder/delete.php" : "/file/delete.php",
					username, password, caller);
			ret = retCaller.success;
		}
		return ret;
	}

	/**
	 * Only the last path part of dest is sent, as the new name. On success the old cache entry is
	 * dropped and a new one with the same key and size is added under dest. Returns false if src
	 * is not cached or dest has no name part.
	 */
	public boolean renameFile(final String username, final String password,
			String src, final String dest) throws NetFsException {
		boolean ret = false;
		
		MediaFireFileCacheEntry entry = MediaFireFileSystemCache.instance().getEntry(username, src);
		if (entry != null) {
			final String name = Utils.getPathName(dest);
			if (name == null) {
				return ret;
			}

			final boolean isFolder = (entry.isDir != 0);
			POST caller = new POST() {
				public void handleJson(JSONObject result) {
					MediaFireFileSystemCache.instance().deleteEntry(username, entry);
					addEntry(username, dest, isFolder, entry.key, entry.size);
				}
				public Object[] getParams() {
					Object[] ret = null;
					if (isFolder) {
						ret = new Object[] {
								"folder_key", entry.key,
								"foldername", name
						};
					} else {
						ret = new Object[] {
								"quick_key", entry.key,
								"filename", name
						};
					}
					return ret;
				}
			};

			POST retCaller = doPostCall(isFolder ? "/folder/update.php" : "/file/update.php",
					username, password, caller);
			ret = retCaller.success;
		}
		return ret;
	}
	
	/**
	 * If dest is already cached, renames it to a unique backup name and returns that name;
	 * otherwise returns null. The suffix goes before the extension only when the last dot comes
	 * after the last slash: "/a/song.mp3" becomes "/a/song_es_tmr_<millis>.mp3", while "/a.b/file"
	 * becomes "/a.b/file_es_tmr_<millis>". A failed rename throws NetFsException, so the caller
	 * aborts before touching dest.
	 */
	private String renameDestIfExist(String username, String password, String dest) throws NetFsException {
		String backName = null;
		MediaFireFileCacheEntry dstEntry = MediaFireFileSystemCache.instance().getEntry(username, dest);
		if (dstEntry != null) {
			int pos = dest.lastIndexOf(".");
			int posF = dest.lastIndexOf("/");
			String addStr = "_es_tmr_" + System.currentTimeMillis();
			if (pos > posF) {
				backName = dest.substring(0, pos) + addStr + dest.substring(pos);
			} else {
				backName = dest + addStr;
			}

			if (!renameFile(username, password, dest, backName)) {
				throw new NetFsException();
			}
		}
		return backName;
	}
	
	/**
	 * Returns null for a destination in the root, which the copy and move parameters express by
	 * leaving out the target folder key. Throws when the parent folder is not cached.
	 */
	private String getParentKey(String username, String dest) throws NetFsException {
		String destFolder = Utils.getParentPath(dest);
		String destKey = null;
		if (!destFolder.equals("/")) {
			MediaFireFileCacheEntry tmpEntry = MediaFireFileSystemCache.instance().getEntry(username, destFolder);
			if (tmpEntry == null) {
				throw new NetFsException();
			}
			destKey = tmpEntry.key;
		}
		return destKey;
	}

	/**
	 * Keeps any existing dest as a backup, then sends src's key with the key of the folder holding
	 * dest. On success it deletes the backup, and the result is that of the delete; on failure it
	 * renames the backup back to dest. Only the first new key in the response is cached, under
	 * dest.
	 */
	public boolean copyFile(final String username, final String password,
			String src, final String dest) throws NetFsException {
		final MediaFireFileCacheEntry srcEntry = MediaFireFileSystemCache.instance().getEntry(username, src);
		if (srcEntry == null) {
			return false;
		}

		String backName = null;
		String destKey = null;
		try {
			backName = renameDestIfExist(username, password, dest);
			destKey = getParentKey(username, dest);
		} catch (NetFsException e1) {
			return false;
		}

		final boolean isFolder = (srcEntry.isDir != 0);
		final String destKey_ = destKey;
		POST caller = new POST() {
			public void handleJson(JSONObject result) {
				if (!isFolder) {
					List<String> newKeys = (List<String>) result.get("new_quickkeys");
					if (newKeys != null && newKeys.size() > 0) {
						String entryKey = newKeys.get(0);
						addEntry(username, dest, false, entryKey, srcEntry.size);
					}
				} else {
					List<String> newKeys = (List<String>) result.get("new_folderkeys");
					if (newKeys != null && newKeys.size() > 0) {
						String entryKey = newKeys.get(0);
						addEntry(username, dest, true, entryKey, 0);
					}
				}
			}
			public Object[] getParams() {
				Object[] ret = null;
				if (!isFolder) {
					if (destKey_ == null) {
						ret = new Object[] {
								"quick_key", srcEntry.key,
						};
					} else {
						ret = new Object[] {
								"quick_key", srcEntry.key,
								"folder_key", destKey_
						};
					}
				} else {
					if (destKey_ == null) {
						ret = new Object[] {
								"folder_key_src", srcEntry.key,
						};
					} else {
						ret = new Object[] {
								"folder_key_src", srcEntry.key,
								"folder_key_dst", destKey_
						};
					}
				}
				return ret;
			}
		};

		POST retCaller = doPostCall(isFolder ? "/folder/copy.php" : "/file/copy.php", username, password, caller);
		if (backName != null) {
			if (retCaller.success) {
				return deleteFile(username, password, backName);
			} else {
				renameFile(username, password, backName, dest);
			}
		}
		return retCaller.success;
	}

	/**
	 * Follows the same backup-and-restore sequence as copyFile. On success the cache entry moves
	 * from src to dest and keeps its key and size.
	 */
	public boolean moveFile(final String username, final String password,
			String src, final String dest) throws NetFsException {
		final MediaFireFileCacheEntry srcEntry = MediaFireFileSystemCache.instance().getEntry(username, src);
		if (srcEntry == null) {
			return false;
		}

		String backName = null;
		String destKey = null;
		try {
			backName = renameDestIfExist(username, password, dest);
			destKey = getParentKey(username, dest);
		} catch (NetFsException e1) {
			return false;
		}

		final boolean isFolder = (srcEntry.isDir != 0);
		final String destKey_ = destKey;
		POST caller = new POST() {
			public void handleJson(JSONObject result) {
				MediaFireFileSystemCache.instance().deleteEntry(username, srcEntry);
				addEntry(username, dest, isFolder, srcEntry.key, srcEntry.size);
			}
			public Object[] getParams() {
				Object[] ret = null;
				if (isFolder) {
					if (destKey_ == null) {
						ret = new Object[] {
								"folder_key_src", srcEntry.key,
						};
					} else {
						ret = new Object[] {
								"folder_key_src", srcEntry.key,
								"folder_key_dst", destKey_
						};
					}
				} else {
					if (destKey_ == null) {
						ret = new Object[] {
								"quick_key", srcEntry.key,
						};
					} else {
						ret = new Object[] {
								"quick_key", srcEntry.key,
								"folder_key", destKey_
						};
					}
				}
				return ret;
			}
		};

		POST retCaller = doPostCall(isFolder ? "/folder/move.php" : "/file/move.php",
				username, password, caller);
		if (backName != null) {
			if (retCaller.success) {
				return deleteFile(username, password, backName);
			} else {
				renameFile(username, password, backName, dest);
			}
		}
		return retCaller.success;
	}

	/**
	 * True for any code in the hundred starting at code: with 200, codes 200 to 299 pass, which
	 * admits 206 from a ranged download.
	 */
	private boolean isHttpStatusCode(int statusCode, int code) {
		return statusCode >= code && statusCode < code + 100;
	}

	/**
	 * Answers from the cache only; useCache is not consulted and no request is made. The root has
	 * no entry and returns null, which is why exists handles it first.
	 */
	public NetFileInfo getFileInfo(String username, String password,
			String path, boolean useCache) throws NetFsException {
		if (path.equals("/")) {
			return null;
		}
		try {
			MediaFireFileCacheEntry cacheEntry = MediaFireFileSystemCache.instance().getEntry(username, path);
			if (cacheEntry == null) {
				return null;
			}
			return convertToFileInfo(cacheEntry);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An uncached path gives 0, the same as an empty file.
	 */
	public long getFileLength(String username, String password, String path)
			throws NetFsException {
		NetFileInfo info = getFileInfo(username, password, path, false);
		return (info == null) ? 0 : info.size;
	}

	public boolean isDir(String username, String password, String path)
			throws NetFsException {
		NetFileInfo info = getFileInfo(username, password, path, false);
		return (info != null)? info.isDirectory : false;
	}

	public String getLastErrorString(String arg0) {
		return lastErrorString;
	}

	public OutputStream getFileOutputStream(
			final String username, final String password, final String path,
			final long length) throws NetFsException {
		return getFileOutputStream(username, password, path, length, false);
	}

	/**
	 * The parameter name under which makePostData and makeGetParams add the session token.
	 */
	private static final String SESSION_TOKEN = "session_token";
	/**
	 * Asks file/get_links for the file's direct_download URL and opens it with a GET inside
	 * handleJson, so the stream comes back through objResult. A nonzero offset adds a Range
	 * header, for example "bytes=1024-" for offset 1024. Returns null for folders, uncached paths,
	 * an empty link list, a status outside 2xx or any error.
	 */
	public InputStream getFileInputStream(
			final String username, final String password, final String path,
			final long offset) throws NetFsException {
		final MediaFireFileCacheEntry entry = MediaFireFileSystemCache.instance().getEntry(username, path);
		if (entry == null || entry.isDir != 0) {
			return null;
		}
		
		POST caller = new POST() {
			public void handleJson(JSONObject result) {
				try {
					List<Object> links = (List<Object>) result.get("links");
					if (links == null || links.size() == 0) {
						return;
					}
					Map<String, Object> linkInfo = (Map<String, Object>) links.get(0);
					String redirUrl = (String) linkInfo.get("direct_download");

	                HttpGet get = new HttpGet(redirUrl);
	                if (offset != 0) {
	    				String range = "bytes=" + offset + "-";
	    				get.addHeader("Range", range);
	    			}
	                HttpClient client = getNewHttpClient();
	                HttpResponse httpResponse = client.execute(get);
					if (!isHttpStatusCode(httpResponse.getStatusLine().getStatusCode(), 200)) {
		    			Log.e(TAG, "getInputStream ret:" + httpResponse.getStatusLine().getStatusCode());
		    			return;
		    		}
					HttpEntity httpEntity = httpResponse.getEntity();
					if (httpEntity != null) {
						objResult = httpEntity.getContent();
	                }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public Object[] getParams() {
				Object[] ret = new Object[] {
						"quick_key", entry.key
				};
				return ret;
			}
		};
		
		POST ret = doPostCall("/file/get_links.php", username, password, caller);
		InputStream stream = null;
    	if (ret.objResult instanceof InputStream) {
    		stream = (InputStream) ret.objResult;
    	}
    	return stream;
	}

	/**
	 * Returns a stream whose bytes pass through a pipe to a background thread that posts them to
	 * upload/simple.php. The file name and parent folder key go in the query string, with
	 * action_on_duplicate set to replace. The token is fetched first, so a missing token returns
	 * null before any thread starts.
	 */
	public OutputStream getFileOutputStream(final String username,
			final String password, final String thePath, final long length,
			final boolean isCache) throws NetFsException {
		try {
			final String path = Utils.removeLastChar(thePath);
			
			final String token = getToken(username, password);
			if (token == null) {
				Log.e(TAG, "getFileOutputStream, can't get the token");
				return null;
			}
			
			String tmpPath = path;
			if (path.endsWith("/")) {
				tmpPath = path.substring(0, path.length() - 1);
			}
			int pos = tmpPath.lastIndexOf("/");
			if (pos == -1) {
				return null;
			}
			// For "/docs/a.txt", parent is "/docs/" and name is "a.txt". A parent of "/" needs no
			// key; any other parent must be a cached folder.
			String parent = tmpPath.substring(0, pos + 1);
			String name = tmpPath.substring(pos + 1);
			
			String parentKey = null;
			if (!parent.equals("/")) {
				parentKey = getFolderKey(username, parent);
				if (parentKey == null) {
					return null;
				}
			}
			
			Object[] params;
			if (parentKey != null) {
				params = new Object[] {
						"filename", name,
						"uploadkey", parentKey,
						"action_on_duplicate", "replace"
				};
			} else {
				params = new Object[] {
						"filename", name,
						"action_on_duplicate", "replace"
				};
			}
			
			String url = getRestUrl("/upload/simple.php", params, username, password);
			final HttpPost req = new HttpPost(url);
			
			// upStream is the writer's end of the pipe and in is the reader's end; a failure to
			// connect returns null before the thread exists.
			final UploadOutputStream upStream = new UploadOutputStream();
			final FastPipedInputStream in = new FastPipedInputStream();
			try {
				in.connect(upStream);
			} catch (IOException e1) {
				Log.e(TAG, "Can't create pipe stream");
				return null;
			}

  	  	  	Thread upload = new Thread() {
  	  	  		public void run() {
	  	  	  		try {
						// An empty file is sent as one byte, because the single space written
						// below fills it. Both x-filesize and the entity length say 1, and the
						// cached size becomes 1.
						long realLen = length;
						if (length == 0) {
							realLen = 1;
						}
	
						HttpClient client = getNewHttpClient();
						req.setHeader("Content-Type", "application/octet-stream");
						req.setHeader("x-filename", URLEncoder.encode(name, "utf-8"));
						req.setHeader("x-filesize", "" + realLen);
						// The entity streams from the pipe with a fixed length of realLen, so the
						// caller should write exactly length bytes before closing.
						req.setEntity(new InputStreamEntity(in, realLen));
						HttpResponse httpResponse = client.execute(req);
						JSONObject responseJson = getResponseJson(httpResponse);
						// setResult reports the outcome to upStream. On success the new key from
						// doupload is cached under path with size realLen.
						if (isSuccess(responseJson)) {
							upStream.setResult(true);
							JSONObject doupload = (JSONObject) responseJson.get("doupload");
							String key = (String) doupload.get("key");
	
							MediaFireFileCacheEntry entry = new MediaFireFileCacheEntry();
							entry.key = key;
							entry.isDir = 0;
							entry.setPath(path);
							entry.size = realLen;
	
							MediaFireFileSystemCache.instance().addFile(username, entry);
						}
						else {
							upStream.setResult(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						upStream.setResult(false);
					}
	  	  	  	  	finally {
	  	  	  	  		try {
							in.close();
						} catch (Exception e) {
						}
	  	  	  	  	}
  	  	  		}
  	  	  	};
			upStream.setTask(upload, in);
			upload.start();
			
			// Supplies the single byte declared for an empty file, so the caller only needs to
			// close the stream.
			if (length == 0) {
				upStream.write(' ');
			}
			return upStream;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean mkDirs(String username, String password, String path)
			throws NetFsException {
		return createFile(username, password, path, true);
	}

	/**
	 * Free space is storage_limit minus used_storage_size, both sent as decimal strings: a limit
	 * of "1000" and usage of "250" give 750. The empty parameter array still makes the call,
	 * carrying only the token and the response format. A failure, including a non-numeric value,
	 * returns 0.
	 */
	public long getLeftSpaceSize(String username, String password, String path)
			throws NetFsException {
		POST caller = new POST() {
			public void handleJson(JSONObject result) {
				JSONObject userInfo = (JSONObject) result.get("user_info");
				long limit = Long.parseLong((String) userInfo.get("storage_limit"));
				long used = Long.parseLong((String) userInfo.get("used_storage_size"));
				longResult = limit - used;
			}
			public Object[] getParams() {
				Object[] ret = new Object[] {
				};
				return ret;
			}
		};

		POST ret = doPostCall("/user/get_info.php", username, password, caller);
		return ret.longResult;
	}

	public boolean getRegisterPrepareInfo(Object[] arg0) {
		return false;
	}

	public String getUserLoginName(String arg0) {
		return null;
	}

	public int register(String arg0, String arg1, Object[] arg2)
			throws NetFsException {
		return 0;
	}

	public void setPrivateContent(String arg0, String arg1, Object arg2) {
	}

	public boolean isPagingSupported() {
		return false;
	}

	/**
	 * Every entry is reported readable and writable. Names beginning with "." are marked hidden,
	 * and the hash is reported as md5s with a block size of UPLOAD_BLOCK. A path without a name
	 * part gets an empty name.
	 */
	public NetFileInfo convertToFileInfo(MediaFireFileCacheEntry entry) {
		if (entry == null) {
			return null;
		}
		NetFileInfo info = new NetFileInfo();
		info.path = entry.getPath();
		info.name = Utils.getPathName(entry.getPath());
		if (info.name == null) {
			info.name = "";
		}
		info.readable = true;
		info.writable  = true;
		info.hidden = (info.name != null && info.name.startsWith("."));
		info.isDirectory = (entry.isDir == 1);
		info.size = entry.size;
		info.folder_type = 0;

		info.md5_block_size = UPLOAD_BLOCK;
		info.md5s = entry.hash;
		return info;
	}

	public String createShare(String username, String password, String path,
			HashMap<String, Object> options) throws NetFsException {
		return null;
	}

	public boolean removeShare(String username, String password, String path,
			HashMap<String, Object> options) throws NetFsException {
		return false;
	}

	public String getOAuthLoginUrl() {
		return null;
	}

	public InputStream getThumbnail(String username, String password, String path)
			throws NetFsException {
		return null;
	}

	/**
	 * Returns null both for uncached paths and for files, so callers treat either case as a
	 * missing parent folder.
	 */
	private String getFolderKey(String username, String path) {
		MediaFireFileCacheEntry entry = MediaFireFileSystemCache.instance().getEntry(username, path);
		if (entry == null || entry.isDir == 0) {
			return null;
		}
		return entry.key;
	}

	/**
	 * Builds a cache entry from the arguments; when isFolder is false, folderKey holds the file's
	 * key.
	 */
	private void addEntry(String username, String path,
			boolean isFolder, String folderKey, long size) {
		MediaFireFileCacheEntry entry = new MediaFireFileCacheEntry();
		entry.key = folderKey;
		entry.isDir = isFolder ? 1 : 0;
		entry.setPath(path);
		entry.size = size;
		MediaFireFileSystemCache.instance().addFile(username, entry);
	}
	
    /**
     * Builds a new client for each request with a single-connection manager, registering https on
     * 443 and http on 80 with the browser-compatible hostname verifier. The same verifier is also
     * set as the default for HttpsURLConnection. Any failure falls back to a plain
     * DefaultHttpClient.
     */
    public static HttpClient getNewHttpClient() {
    	final HttpClient httpClient;
    	try {
    		final X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
    		HttpClient tempClient = new DefaultHttpClient();
    		SchemeRegistry registry = new SchemeRegistry();
    		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
    		socketFactory.setHostnameVerifier(hostnameVerifier);
    		registry.register(new Scheme("https", socketFactory, 443));
    		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    		SingleClientConnManager mgr = new SingleClientConnManager(tempClient.getParams(), registry);
    		httpClient = new DefaultHttpClient(mgr, tempClient.getParams());
    		HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    	} catch (Exception e) {
    		return new DefaultHttpClient();
    	}
		return httpClient;
    }
	
	/**
	 * Turns alternating name/value params into form pairs and skips any pair whose value is null.
	 * It then appends session_token when a user is given, and always appends response_format=json.
	 * Returns null when a user is given but no token can be obtained; an array shorter than 2
	 * yields just the added pairs.
	 */
	private List<BasicNameValuePair> makePostData(Object []param, String username, String password) {
		String token = null;
		if (username != null) {
			token = getToken(username, password);
			if (token == null) {
				return null;
			}
		}
		List<BasicNameValuePair> nvps;
		if (param != null && param.length >= 2) {
			assert((param.length % 2) == 0) : "Params must have an even number of elements.";
			nvps = new ArrayList<BasicNameValuePair>(param.length / 2 + 1);
			for (int i = 0; i < param.length; i += 2) {
				if (param[i + 1] != null) {
					nvps.add(new BasicNameValuePair("" + param[i], "" + param[i + 1]));
				}
			}
		} else {
			nvps = new ArrayList<BasicNameValuePair>(1);
		}
		if (token != null) {
			nvps.add(new BasicNameValuePair(SESSION_TOKEN, token));
		}
		nvps.add(new BasicNameValuePair("response_format", "json"));
		return nvps;
	}
	
	/**
	 * Appends response_format=json and the session token as four more array slots, so a 6-element
	 * array becomes 10. Returns null when no token is available.
	 */
	private Object [] makeGetParams(Object []params, String username, String password) {
		String token = getToken(username, password);
		if (token != null) {
			Object []newParams = new Object[params.length + 4];
			for (int i = 0; i < params.length; i ++) {
				newParams[i] = params[i];
			}
		
			int index = params.length;
			newParams[index ++] = "response_format";
			newParams[index ++] = "json";
			newParams[index ++] = SESSION_TOKEN;
			newParams[index ++] = token;
			return newParams;
		}
		return null;
	}
	
	/**
	 * A null form list means the token could not be obtained. It is turned into a
	 * ClientProtocolException, so doPostCall reports the call as failed.
	 */
	private HttpResponse doPost(String url, Object []params, String username, String password) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		List<BasicNameValuePair> nvps = makePostData(params, username, password);
		if (nvps == null) {
			throw new ClientProtocolException("invalidate session token");
		}
		post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
		HttpClient client = getNewHttpClient();
		HttpResponse response = client.execute(post);
		return response;
	}
	
	/**
	 * Without a username no session token is attached, which is what the login and renew calls
	 * need.
	 */
	private POST doPostCall(String url, POST caller) {
		return doPostCall(url, null, null, caller);
	}
	
	/**
	 * Null params skip the request entirely. handleJson runs before success is set, so an
	 * exception inside it leaves success false. Every exception is caught here, and the caller
	 * object is always returned.
	 */
	private POST doPostCall(String url, String username, String password, POST caller) {
		try {
			Object[] params = caller.getParams();
			if (params != null) {
				HttpResponse response = doPost(getRestUrl(url), params, username, password);
	
				JSONObject responseJson = getResponseJson(response);
				if (isSuccess(responseJson)) {
					caller.handleJson(responseJson);
					caller.success = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			caller.success = false;
		}
		return caller;
	}

	/**
	 * Unwraps the top-level "response" object. An empty body becomes an empty object, and
	 * unparsable text becomes an object with only an "error" field; neither has result "Success",
	 * so both count as failures.
	 */
	private JSONObject getResponseJson(HttpResponse response) throws IOException {
		String responseText = HttpUtils.readResponse(response);
		JSONObject responseJson = null;
		try {
			if (responseText == null || responseText.length() == 0) {
				responseJson = new JSONObject();
			}
			else  {
				JSONParser parser = new JSONParser();
				responseJson = (JSONObject) parser.parse(responseText);
				responseJson = (JSONObject) responseJson.get("response");
			}
		} catch (ParseException e) {
			responseJson = new JSONObject();
			responseJson.put("error", "unknown error");
		}
		return responseJson;
	}
}
