package com.belrazo.mp3dangdut.koplo;

/**
 * The listener of a cache map that the loader receiver has just put in place: it does what
 * CacheEventListener does for the receiver's service.
 */
public class LoadedCacheListener extends CacheEventListener {

    public LoadedCacheListener(final AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
