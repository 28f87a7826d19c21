/*
 * Each test starts a fresh local server, gives one account a 1 MiB limit, points the file system
 * at it and adds that account. It then checks the public calls against what the server holds.
 * forgetCache switches to a new empty config folder, so lookups need fresh listings. setConfigDir
 * back to an earlier folder brings that folder's saved cache back. The session test reaches into
 * fs.sessions to age or spoil the token directly.
 */
package com.pelvorix.android.pop.netfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;

import mediafire.MediaFireServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives MediaFireFileSystem as the app does, against the replacement of the MediaFire API in
 * stubs/, which pages listings by two items.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFireFileSystemTest {
	private static final String USER = "user@example.com";
	private static final String PASS = "pass";
	// MediaFireFileSystem.SESSION_TOKEN_LIFETIME
	private static final long SESSION_TOKEN_LIFETIME = 9 * 60000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MediaFireServer server;
	private MediaFireFileSystem fs;

	@Before
	public void setUp() throws Exception {
		// With a chunk size of 2, any listing of three or more items takes more than one
		// get_content call.
		server = new MediaFireServer("YOUR_APP_ID", "YOUR_APP_KEY", 2);
		server.addAccount(USER, PASS, 1 << 20);
		System.setProperty("mediafire.api", server.getApiUrl());
		fs = new MediaFireFileSystem();
		// The second folder is null, so the cache file goes into the temporary first one.
		fs.setConfigDir(tmp.newFolder().getPath(), null);
		fs.addServer(USER, PASS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Writes exactly the announced number of bytes. An upload failure surfaces as an IOException
	 * from close().
	 */
	private void put(String path, String text) throws Exception {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		OutputStream out = fs.getFileOutputStream(USER, PASS, path, data.length);
		out.write(data);
		out.close();
	}

	private String read(String path, long offset) throws Exception {
		InputStream in = fs.getFileInputStream(USER, PASS, path, offset);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private Map<String, NetFileInfo> list(String path) throws Exception {
		return fs.listFiles(USER, PASS, path, true, null, null);
	}

	/** Forgets all that was cached, as a new install would. */
	private void forgetCache() throws Exception {
		// A new empty folder rather than a cleared one, so a test can later return to the old
		// folder and find its saved cache.
		fs.setConfigDir(tmp.newFolder().getPath(), null);
	}

	@Test
	public void addServerChecksTheCredentials() throws Exception {
		assertTrue(fs.addServer(USER, PASS));
		assertFalse(fs.addServer(USER, "wrong"));
	}

	@Test
	public void listFilesPagesThroughFoldersAndFiles() throws Exception {
		// three folders: a full chunk, then a short one; four files: two full chunks, then none
		fs.mkDirs(USER, PASS, "/f1");
		fs.mkDirs(USER, PASS, "/f2");
		fs.mkDirs(USER, PASS, "/f3");
		for (int i = 1; i <= 4; i++) {
			// "1234567".substring(0, i) gives "1", "12", "123" and "1234", so file i has i bytes.
			put("/file" + i, "1234567".substring(0, i));
		}
		put("/f2/inner.txt", "inside");
		// With the cache forgotten, the root listing below must be paged from the server.
		forgetCache();

		Map<String, NetFileInfo> root = list("/");
		// Three folders and four files; inner.txt is inside /f2 and is not counted here.
		assertEquals(7, root.size());
		assertTrue(root.get("/f3").isDirectory);
		assertEquals(4, root.get("/file4").size);
		assertEquals("file4", root.get("/file4").name);

		Map<String, NetFileInfo> f2 = list("/f2");
		assertEquals(1, f2.size());
		assertEquals(6, f2.get("/f2/inner.txt").size);
	}

	@Test
	public void infoComesFromWhatWasListed() throws Exception {
		fs.mkDirs(USER, PASS, "/docs");
		put("/docs/a.txt", "abc");
		forgetCache();
		// After forgetting, even an existing folder reads as absent with the cache on, until it is
		// listed.
		assertFalse(fs.exists(USER, PASS, "/docs", true));
		list("/");
		list("/docs");

		assertTrue(fs.exists(USER, PASS, "/", true));
		assertTrue(fs.exists(USER, PASS, "/docs/a.txt", true));
		assertFalse(fs.exists(USER, PASS, "/docs/b.txt", true));
		assertEquals("/docs/a.txt", fs.getFileInfo(USER, PASS, "/docs/a.txt", true).path);
		assertEquals(3, fs.getFileLength(USER, PASS, "/docs/a.txt"));
		assertTrue(fs.isDir(USER, PASS, "/docs"));
		assertTrue(fs.isDir(USER, PASS, "/docs/"));
		assertFalse(fs.isDir(USER, PASS, "/docs/a.txt"));
	}

	@Test
	public void mkDirsInTheRootAndInAListedFolderOnly() throws Exception {
		assertTrue(fs.mkDirs(USER, PASS, "/a"));
		// A folder path with a trailing '/', made inside a folder created just before and never
		// listed.
		assertTrue(fs.createFile(USER, PASS, "/a/b/", true));
		// /never was never listed, so false is expected. The root count of one below shows that
		// nothing was created.
		assertFalse(fs.mkDirs(USER, PASS, "/never/listed"));
		forgetCache();
		assertTrue(list("/").get("/a").isDirectory);
		assertTrue(list("/a").get("/a/b").isDirectory);
		assertEquals(1, list("/").size());
	}

	@Test
	public void createFileUploadsAnEmptyFileAsOneByte() throws Exception {
		assertTrue(fs.createFile(USER, PASS, "/empty.txt", false));
		forgetCache();
		// An empty file is stored on the server as one byte, and the listing reports size 1.
		assertEquals(1, list("/").get("/empty.txt").size);
		// no stream for a folder that was never listed, and an upload over the limit, fail
		assertFalse(fs.createFile(USER, PASS, "/never/listed.txt", false));
		// This account has a zero limit and was never passed to addServer. Even the one byte is
		// over its limit, and createFile is expected to return false rather than throw.
		server.addAccount("full@example.com", PASS, 0);
		assertFalse(fs.createFile("full@example.com", PASS, "/empty.txt", false));
	}

	@Test
	public void fileOutputStreamUploadsTheWholeFile() throws Exception {
		// larger than the pipe's buffer, so the writer waits for the upload to read
		byte[] data = new byte[150000];
		// Seed 1 makes the data the same on every run.
		new Random(1).nextBytes(data);
		OutputStream out = fs.getFileOutputStream(USER, PASS, "/big.bin", data.length);
		out.write(data);
		out.close();
		InputStream in = fs.getFileInputStream(USER, PASS, "/big.bin", 0);
		assertArrayEquals(data, in.readAllBytes());
		in.close();
		assertEquals(data.length, fs.getFileLength(USER, PASS, "/big.bin"));

		// A 4-byte limit against 5 bytes. The 5 bytes fit in the pipe, so write returns at once
		// and the refusal shows up only at close().
		server.addAccount("small@example.com", PASS, 4);
		out = fs.getFileOutputStream("small@example.com", PASS, "/too-big.txt", 5);
		out.write("12345".getBytes(StandardCharsets.UTF_8));
		try {
			out.close();
			fail("an upload over the storage limit must fail");
		} catch (IOException e) {
		}
	}

	@Test
	public void fileInputStreamReadsWholeAndFromAnOffset() throws Exception {
		put("/t.txt", "0123456789");
		forgetCache();
		// The root is listed again after forgetting, before the reads look the file up.
		list("/");
		assertEquals("0123456789", read("/t.txt", 0));
		// Offset 4 skips "0123", leaving "456789".
		assertEquals("456789", read("/t.txt", 4));
		assertNull(fs.getFileInputStream(USER, PASS, "/missing.txt", 0));
	}

	@Test
	public void deleteFileRemovesAFileAndAFolder() throws Exception {
		fs.mkDirs(USER, PASS, "/d");
		put("/d/x.txt", "x");
		put("/y.txt", "y");
		assertTrue(fs.deleteFile(USER, PASS, "/y.txt"));
		assertTrue(fs.deleteFile(USER, PASS, "/d"));
		// Deleting /d also drops the cached /d/x.txt, so the lookup gives null.
		assertNull(fs.getFileInfo(USER, PASS, "/d/x.txt", true));
		assertTrue(list("/").isEmpty());
		// Deleting a path that is already gone returns false rather than throwing.
		assertFalse(fs.deleteFile(USER, PASS, "/y.txt"));
	}

	@Test
	public void renameFileRenamesAFileAndAFolder() throws Exception {
		fs.mkDirs(USER, PASS, "/old");
		put("/old/a.txt", "a");
		assertTrue(fs.renameFile(USER, PASS, "/old/a.txt", "/old/b.txt"));
		assertTrue(fs.renameFile(USER, PASS, "/old", "/new"));
		assertTrue(fs.isDir(USER, PASS, "/new"));
		forgetCache();
		assertTrue(list("/").containsKey("/new"));
		assertTrue(list("/new").containsKey("/new/b.txt"));
		assertEquals("a", read("/new/b.txt", 0));
	}

	/** /src/a.txt, and /dst/a.txt that a copy or move of it replaces. */
	private void makeSrcAndDst() throws Exception {
		fs.mkDirs(USER, PASS, "/src");
		fs.mkDirs(USER, PASS, "/dst");
		put("/src/a.txt", "new");
		put("/dst/a.txt", "old");
	}

	@Test
	public void copyFileCopiesAndReplacesAnExistingDestination() throws Exception {
		makeSrcAndDst();
		assertTrue(fs.copyFile(USER, PASS, "/src/a.txt", "/dst/a.txt"));
		assertTrue(fs.copyFile(USER, PASS, "/src", "/dst/src"));
		forgetCache();
		list("/");
		// Copying onto /dst/a.txt replaces it, so /dst holds a.txt and the copied src folder, two
		// entries, not three.
		assertEquals(2, list("/dst").size());
		assertEquals("new", read("/dst/a.txt", 0));
		assertTrue(list("/src").containsKey("/src/a.txt"));
		assertEquals(1, list("/dst/src").size());
	}

	@Test
	public void moveFileMovesAndReplacesAnExistingDestination() throws Exception {
		makeSrcAndDst();
		assertTrue(fs.moveFile(USER, PASS, "/src/a.txt", "/dst/a.txt"));
		assertTrue(fs.moveFile(USER, PASS, "/src", "/dst/src"));
		assertNull(fs.getFileInfo(USER, PASS, "/src", true));
		forgetCache();
		// /src was moved into /dst, so the root holds only /dst. /dst holds the replaced a.txt and
		// src, and /dst/src is empty because a.txt had already been moved out of /src.
		assertEquals(1, list("/").size());
		assertEquals(2, list("/dst").size());
		assertEquals("new", read("/dst/a.txt", 0));
	}

	@Test
	public void leftSpaceIsTheLimitLessWhatIsStored() throws Exception {
		put("/f.txt", "12345");
		// (1 << 20) - 5 is 1048571, the 1 MiB limit less the five bytes of "12345".
		assertEquals((1 << 20) - 5, fs.getLeftSpaceSize(USER, PASS, "/"));
	}

	@Test
	public void delServerDropsTheCachedListing() throws Exception {
		String dir = tmp.newFolder().getPath();
		fs.setConfigDir(dir, null);
		put("/f.txt", "f");
		fs.delServer(USER, PASS);
		assertNull(fs.getFileInfo(USER, PASS, "/f.txt", true));
		// delServer also deleted the cache file, so reopening the same folder still finds nothing.
		fs.setConfigDir(dir, null);
		assertNull(fs.getFileInfo(USER, PASS, "/f.txt", true));
	}

	@Test
	public void setConfigDirReadsTheCacheBack() throws Exception {
		String dir = tmp.newFolder().getPath();
		fs.setConfigDir(dir, null);
		fs.mkDirs(USER, PASS, "/kept");
		forgetCache();
		assertFalse(fs.exists(USER, PASS, "/kept", true));
		// The empty folder hid /kept; going back to the first folder reads its JSON file again.
		fs.setConfigDir(dir, null);
		assertTrue(fs.isDir(USER, PASS, "/kept"));
	}

	@Test
	public void sessionTokenIsReusedThenRenewedThenRenewedByLogin() throws Exception {
		list("/");
		MediaFireFileSystem.SessionToken info = fs.sessions.get(USER);
		String first = info.token;
		// Aged to one minute short of the lifetime, the token is still reused and stays the same.
		info.timeStamp = System.currentTimeMillis() - SESSION_TOKEN_LIFETIME + 60000;
		assertTrue(fs.mkDirs(USER, PASS, "/a"));
		assertEquals(first, info.token);

		// Aged to exactly the lifetime, the token counts as expired and a new one replaces it.
		info.timeStamp = System.currentTimeMillis() - SESSION_TOKEN_LIFETIME;
		assertTrue(fs.mkDirs(USER, PASS, "/b"));
		assertNotEquals(first, info.token);

		// A token the server does not know, with timeStamp 0. A new token is expected, obtained
		// through a fresh login according to the test's name.
		info.token = "unknown";
		info.timeStamp = 0;
		assertTrue(fs.mkDirs(USER, PASS, "/c"));
		assertNotEquals("unknown", info.token);
	}

	@Test
	public void cacheDropsWhatIsNoLongerListedWithAllBeneath() throws Exception {
		String dir = tmp.newFolder().getPath();
		fs.setConfigDir(dir, null);
		fs.mkDirs(USER, PASS, "/gone");
		put("/gone/f.txt", "f");
		fs.mkDirs(USER, PASS, "/stays");
		// another device deletes /gone
		forgetCache();
		list("/");
		fs.deleteFile(USER, PASS, "/gone");
		// The old folder's cache still holds /gone and /gone/f.txt, because the delete only
		// touched the new folder's cache.
		fs.setConfigDir(dir, null);
		assertTrue(fs.exists(USER, PASS, "/gone/f.txt", true));
		// The root is now listed without /gone, so /gone and everything beneath it are dropped
		// while /stays survives.
		list("/");
		assertFalse(fs.exists(USER, PASS, "/gone", true));
		assertFalse(fs.exists(USER, PASS, "/gone/f.txt", true));
		assertTrue(fs.exists(USER, PASS, "/stays/", true));
	}
}
