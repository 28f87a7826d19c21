/*
 * write hands bytes to the pipe's receive, blocking while its buffer is full. close marks the end
 * of the data, joins the sending thread and checks the flag that thread set. The pipe must be
 * attached by setTask or connect before the first write, and setResult must be called before the
 * thread ends.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * The write end of an upload: the bytes go through the pipe to the task that sends them. close()
 * ends the data, waits for the task, and throws when the task reported failure.
 */
public class UploadOutputStream extends OutputStream {
	FastPipedInputStream in = null;
	private Thread task = null;
	/**
	 * Stays false until the task reports, so a task that ends without calling setResult(true)
	 * makes close throw.
	 */
	private volatile boolean result = false;

	public void setTask(Thread task, FastPipedInputStream in) {
		this.task = task;
		this.in = in;
	}

	public void setResult(boolean ok) {
		result = ok;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (in == null) {
			throw new IOException("Pipe not connected");
		}
		in.receive(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (in != null) {
			in.receivedLast();
		}
		if (task != null) {
			try {
				task.join();
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		if (!result) {
			throw new IOException("Upload failed");
		}
	}
}
