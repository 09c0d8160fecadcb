package com.belrazo.mp3dangdut.koplo;

/**
 * One cached URL: its file path, download status and progress, and the flag set once its file is
 * downloaded.
 */
public class CacheItem {
    String path = "";
    DownloadStatus status = DownloadStatus.NONE;
    int progress;
    boolean flag;

    /**
     * Stands for a URL that the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
