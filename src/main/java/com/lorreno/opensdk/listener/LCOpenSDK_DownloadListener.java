package com.lorreno.opensdk.listener;

/**
 * What an app subclasses to hear its downloads (LCOpenSDK_Download.setListener). States arrive on
 * the main thread, bytes on the downloader's thread.
 */
public abstract class LCOpenSDK_DownloadListener {

    /**
     * @param type 0 device record, 1 cloud record, 99 the SDK's own checks
     */
    public void onDownloadState(int index, String code, int type) {
    }

    /**
     * @param dataLength bytes received so far
     */
    public void onDownloadReceiveData(int index, int dataLength) {
    }
}
