package com.belrazo.mp3dangdut.koplo;

/**
 * Hands a status change of the service's cache on as its STATUS_CHANGE broadcast and to the
 * listener that a client set with the service's setListener.
 */
public class CacheEventListener implements CacheListener {
    private final AudioCacheService service;

    public CacheEventListener(final AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(final String url, final DownloadStatus status) {
        service.broadcastStatusChange(url, status);

        if (service.listener != null) {
            service.listener.onStatusChange(url, status);
        }
    }
}
