/*
 * Starts a local MediaFire server holding one account and points the file system at it through the
 * mediafire.api system property. It then creates a folder, uploads a short text, lists the root
 * and the folder, reads the text back and prints the space left. Each result goes to standard
 * output, and the finally block stops the server whatever step fails.
 */
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import mediafire.MediaFireServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.pelvorix.android.pop.netfs.MediaFireFileSystem;
import com.pelvorix.android.pop.netfs.NetFileInfo;

/**
 * Plays the part of the app that loads MediaFireFileSystem, against the replacement of the
 * MediaFire API in stubs/. Run it with: mvn test -Dtest=MediaFireExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaFireExample {
	@Test
	public void run() throws Exception {
		String user = "reader@example.com";
		String password = "secret";
		MediaFireServer server = new MediaFireServer("YOUR_APP_ID", "YOUR_APP_KEY");
		// 10 << 20 is 10485760 bytes, the account's storage limit.
		server.addAccount(user, password, 10 << 20);
		// The server listens on a free loopback port, so its address is known only once it has
		// started.
		System.setProperty("mediafire.api", server.getApiUrl());
		try {
			MediaFireFileSystem fs = new MediaFireFileSystem();
			File dir = Files.createTempDirectory("mediafire").toFile();
			fs.setConfigDir(dir.getPath(), dir.getPath());
			System.out.println("addServer: " + fs.addServer(user, password));
			System.out.println("mkDirs /notes: " + fs.mkDirs(user, password, "/notes"));

			byte[] text = "Hello, MediaFire!".getBytes(StandardCharsets.UTF_8);
			OutputStream out = fs.getFileOutputStream(user, password, "/notes/hello.txt", text.length);
			out.write(text);
			out.close();
			System.out.println("wrote /notes/hello.txt: " + text.length + " bytes");

			print("listFiles /", fs.listFiles(user, password, "/", true, null, null));
			print("listFiles /notes", fs.listFiles(user, password, "/notes", true, null, null));

			InputStream in = fs.getFileInputStream(user, password, "/notes/hello.txt", 0);
			System.out.println("read /notes/hello.txt: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			// Expected to be the 10485760-byte limit less the 17 bytes of "Hello, MediaFire!",
			// 10485743, as leftSpaceIsTheLimitLessWhatIsStored checks in the tests.
			System.out.println("getLeftSpaceSize: " + fs.getLeftSpaceSize(user, password, "/"));
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints each entry's path, then either "(folder)" or its size in bytes, in the map's
	 * iteration order.
	 */
	private static void print(String call, Map<String, NetFileInfo> files) {
		System.out.println(call + ":");
		for (NetFileInfo info : files.values()) {
			System.out.println("  " + info.path + (info.isDirectory ? " (folder)" : " " + info.size + " bytes"));
		}
	}
}
