package com.belrazo.mp3dangdut.koplo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles results from AudioCacheLoader. Only broadcasts naming the load in flight are used; stale
 * or unknown file names are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(service.loadFileName)) {
                    // The loaded file becomes the one saved back before the next load and on
                    // destroy.
                    service.pendingSaveFile = loadFileName;
                    // The loaded map replaces the current cache outright.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.belrazo.mp3dangdut.koplo.extra.AUDIO_CACHE");

                    if (loadFileName.equals(service.pendingLoadFile)) {
                        service.pendingLoadFile = "";
                    }

                    // The new map gets its own listener before LOADED is broadcast.
                    service.cache.setListener(new LoadedCacheListener(this));
                    service.broadcastLoaded(loadFileName);
                    // Load state is cleared last, so the same file can be loaded again later.
                    service.loading = false;
                    service.loadFileName = "";
                }
            } else if ("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(service.loadFileName)) {
                    service.broadcastCancelled(loadFileName);
                    service.loading = false;
                    service.loadFileName = "";
                }
            } else if ("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(service.loadFileName)) {
                    service.broadcastError();
                    service.loading = false;
                    service.loadFileName = "";
                }
            }
        }
    }
