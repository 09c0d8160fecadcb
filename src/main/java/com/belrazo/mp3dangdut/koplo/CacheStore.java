package com.belrazo.mp3dangdut.koplo;

/**
 * The audio cache, keyed by URL. AudioCacheMap holds the items; AudioCacheService hands every call
 * on to its map.
 */
public interface CacheStore {
    boolean containsItem(String url);

    CacheItem getItem(String url);

    String generateFilePath(String url);

    String getFilePath(String url);

    String getItemPath(String url);

    String getCacheDirPath();

    boolean isCached(String url);

    DownloadStatus getStatus(String url);

    void setListener(CacheListener listener);

    void setItemProgress(String url, int progress);

    void setItemProgressStatus(String url, int progress, DownloadStatus status);

    void setItemStatus(String url, DownloadStatus status);

    void setItemPath(String url, String path);

    void setItemFlag(String url, boolean flag);
}
