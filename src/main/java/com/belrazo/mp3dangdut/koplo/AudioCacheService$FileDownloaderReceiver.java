package com.belrazo.mp3dangdut.koplo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Maps FileDownloader broadcasts onto item status and rebroadcasts them as AudioCache events.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;

            if ("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");
                // URIs the current cache does not hold are ignored, for example when another cache
                // file was loaded while the download ran.
                if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                    toPath = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH");
                    service.cache.setItemStatus(fromUri, DownloadStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                    toPath = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH");
                    service.cache.setItemFlag(fromUri, true);
                    service.cache.setItemStatus(fromUri, DownloadStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                    // A cancelled download is only recorded in its status; no AudioCache broadcast
                    // follows.
                    service.cache.setItemStatus(fromUri, DownloadStatus.CANCELLED);
                }
            } else if ("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                    service.cache.setItemStatus(fromUri, DownloadStatus.ERROR);

                    String errorMessage = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.ERROR_MESSAGE");
                    // A message goes out as ERROR_MESSAGE with the URI as FILE; without one, a
                    // generic ERROR with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        service.broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        service.broadcastError();
                    }
                }
            }
        }
    }
