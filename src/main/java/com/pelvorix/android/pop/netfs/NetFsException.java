/*
 * Carries no message or cause, so a catcher learns only that the operation failed.
 */
package com.pelvorix.android.pop.netfs;

/**
 * Thrown by a network file system when an operation can't go on.
 */
public class NetFsException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetFsException() {
	}
}
