/*
 * Declares the two downloader callbacks; each takes the int index first, then either a code and
 * type or the received total.
 */
package com.lorreno.common.download;

/**
 * Callbacks of the native downloader: state changes, and the bytes received so far.
 */
public interface DownloadListener {
    void onDownloadState(int index, String code, int type);

    void onDownloadReceiveData(int index, int iTotalReceiving);
}
