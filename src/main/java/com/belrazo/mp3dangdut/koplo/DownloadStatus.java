package com.belrazo.mp3dangdut.koplo;

/**
 * Where a cached URL's download stands.
 */
public enum DownloadStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
