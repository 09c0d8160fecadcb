package com.belrazo.mp3dangdut.koplo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles results from AudioCacheSaver for the save in flight; broadcasts naming other files are
 * ignored.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(service.saveFileName)) {
                    service.broadcastSaved(saveFileName);
                    service.saving = false;
                    service.saveFileName = "";

                    // A pending load starts once the save ends. Saved, cancelled and failed saves
                    // all do this, so a failed save never blocks the switch. Clearing
                    // pendingLoadFile afterwards also drops it when loadCache skipped it as
                    // already loading.
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            } else if ("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(service.saveFileName)) {
                    service.broadcastCancelled(saveFileName);
                    service.saving = false;
                    service.saveFileName = "";

                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            } else if ("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(service.saveFileName)) {
                    service.broadcastError();
                    service.saving = false;
                    service.saveFileName = "";

                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            }
        }
    }
