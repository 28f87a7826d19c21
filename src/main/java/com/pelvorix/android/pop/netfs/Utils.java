/*
 * Static helpers with no state: a hex digest, and path arithmetic done purely on strings that the
 * listing cache uses to normalize keys and find parents.
 */
package com.pelvorix.android.pop.netfs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests and path helpers shared by the network file systems. Paths use '/'; a folder may be
 * written with or without a trailing '/'.
 */
public class Utils {
	/**
	 * The lowercase hex digest of the text's UTF-8 bytes, e.g. algorithm "SHA1".
	 */
	public static String encode(String algorithm, String text) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff gives 0 to 255, so each byte becomes exactly two hex digits. A 20-byte
				// SHA1 digest gives 40 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Joins folder and name with exactly one '/'.
	 */
	public static String makePath(String folder, String name) {
		// ("/", "a") gives "/a", ("/a", "b") gives "/a/b", and ("/a", "") gives "/a/", the prefix
		// the cache uses for a subtree.
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/**
	 * The last name of the path, one trailing '/' ignored; null for "/".
	 */
	public static String getPathName(String path) {
		// "/a/b/" becomes "/a/b", then "b". "/" becomes the empty string, so the result is null.
		String p = removeLastChar(path);
		String name = p.substring(p.lastIndexOf('/') + 1);
		return name.length() == 0 ? null : name;
	}

	/**
	 * The folder that holds the path, ending in '/'.
	 */
	public static String getParentPath(String path) {
		// "/a/b" and "/a/b/" both give "/a/", and "/a" gives "/". "/" and a name with no '/' give
		// the empty string.
		String p = removeLastChar(path);
		return p.substring(0, p.lastIndexOf('/') + 1);
	}

	/**
	 * Drops one trailing '/'.
	 */
	public static String removeLastChar(String path) {
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
