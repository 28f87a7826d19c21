/*
 * A 64 KiB ring buffer guarded by this object's monitor. receive copies bytes in at (readPos +
 * count) and read copies them out at readPos, each step stopping at the array's end, and each
 * wakes the other side with notifyAll. receivedLast and close only set a flag and wake any
 * waiters.
 */
package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The read end of an in-memory pipe whose write end is an UploadOutputStream. A reader waits
 * for data, a writer for room; neither polls. Closing this end makes further writes fail.
 */
public class FastPipedInputStream extends InputStream {
	private final byte[] buffer = new byte[64 * 1024];
	private int readPos = 0;
	private int count = 0;
	private boolean writerClosed = false;
	private boolean readerClosed = false;

	public void connect(UploadOutputStream src) throws IOException {
		if (src.in != null) {
			throw new IOException("Already connected");
		}
		src.in = this;
	}

	synchronized void receive(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			while (count == buffer.length && !readerClosed) {
				waitHere();
			}
			if (readerClosed || writerClosed) {
				throw new IOException("Pipe closed");
			}
			int writePos = (readPos + count) % buffer.length;
			// n stops at both the free space and the array's end, so a write that wraps takes two
			// passes. For readPos 65000, count 500 and len 100, writePos is 65500, so 36 bytes go
			// there and 64 go from index 0.
			int n = Math.min(len, Math.min(buffer.length - count, buffer.length - writePos));
			System.arraycopy(b, off, buffer, writePos, n);
			count += n;
			off += n;
			len -= n;
			notifyAll();
		}
	}

	synchronized void receivedLast() {
		writerClosed = true;
		notifyAll();
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		// Bytes already buffered are still returned after the writer ends, and -1 comes only once
		// they are drained. A reader closed while waiting throws instead.
		while (count == 0) {
			if (readerClosed) {
				throw new IOException("Pipe closed");
			}
			if (writerClosed) {
				return -1;
			}
			waitHere();
		}
		int n = Math.min(len, Math.min(count, buffer.length - readPos));
		System.arraycopy(buffer, readPos, b, off, n);
		readPos = (readPos + n) % buffer.length;
		count -= n;
		notifyAll();
		return n;
	}

	@Override
	public synchronized int available() {
		return count;
	}

	@Override
	public synchronized void close() {
		readerClosed = true;
		notifyAll();
	}

	private void waitHere() throws InterruptedIOException {
		try {
			wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}
}
