/*
 * Rebuilds a cache map from a private text file and reports the result by broadcast. Each line
 * holds one item as tab-separated fields, and the item is stored under its first field. Any IO
 * failure, short line, unknown status name or bad number turns the same broadcast into ERROR,
 * which carries no map. The file name goes back in both outcomes, so a receiver can match the
 * reply to its request.
 */
package com.belrazo.mp3dangdut.koplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a map back from the app's private file named by FILENAME, in the lines AudioCacheSaver
 * writes. Broadcasts LOADED with FILENAME and the map as AUDIO_CACHE, or ERROR with FILENAME for a
 * missing or unreadable file.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String fileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
        final Intent broadcast = new Intent("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.LOADED");

        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                openFileInput(fileName), StandardCharsets.UTF_8))) {
            final AudioCacheMap cache = new AudioCacheMap();
            String line;
            while ((line = in.readLine()) != null) {
                // The -1 limit keeps trailing empty fields. A line with fewer than five fields
                // throws ArrayIndexOutOfBoundsException, and the RuntimeException catch turns that
                // into an ERROR for the whole file.
                final String[] fields = line.split("\t", -1);
                final CacheItem item = new CacheItem();
                item.path = fields[1];
                item.status = DownloadStatus.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                // parseBoolean gives false for anything but "true" in any case, so a bad flag
                // field does not fail the load.
                item.flag = Boolean.parseBoolean(fields[4]);
                cache.items.put(fields[0], item);
            }
            broadcast.putExtra("com.belrazo.mp3dangdut.koplo.extra.AUDIO_CACHE", cache);
        } catch (IOException | RuntimeException e) {
            // Only the action changes here. The partly filled map never reaches the extra, because
            // putExtra comes after the loop.
            broadcast.setAction("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
