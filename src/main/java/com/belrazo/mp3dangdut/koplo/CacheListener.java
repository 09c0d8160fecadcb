package com.belrazo.mp3dangdut.koplo;

/**
 * Told when a cached URL's status changes.
 */
public interface CacheListener {
    void onStatusChange(String url, DownloadStatus status);
}
