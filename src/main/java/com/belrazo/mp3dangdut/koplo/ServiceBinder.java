package com.belrazo.mp3dangdut.koplo;

import android.os.Binder;

/**
 * Returned by AudioCacheService.onBind: gives a bound client the service itself.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(final AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
