package com.pelvorix.android.pop.netfs;

/**
 * Handed to listFiles by the app; the file systems here call nothing on it.
 */
public interface INetRefreshCallback {
}
