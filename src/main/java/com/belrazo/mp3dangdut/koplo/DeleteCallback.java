package com.belrazo.mp3dangdut.koplo;

/**
 * Completes a delete once FileDeleteTask has removed the file: the item is unflagged and READY,
 * and the service broadcasts DELETED.
 */
public class DeleteCallback implements Runnable {
    private final AudioCacheService service;
    private final String fromUri;
    private final String filePath;

    public DeleteCallback(final AudioCacheService service, final String fromUri, final String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        service.setItemFlag(fromUri, false);
        service.setItemStatus(fromUri, DownloadStatus.READY);
        service.broadcastDeleted(fromUri, filePath);
    }
}
