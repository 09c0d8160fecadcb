/*
 * Writes the map from AUDIO_CACHE into a private file, one tab-separated line per item in the
 * order AudioCacheLoader parses. It then broadcasts SAVED or ERROR with the file name.
 * MODE_PRIVATE replaces any earlier contents of the file. An IOException or runtime failure is
 * printed and turns the result into ERROR.
 */
package com.belrazo.mp3dangdut.koplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map in AUDIO_CACHE to the app's private file named by FILENAME, one item a line:
 * URL, path, status, progress and flag, split by tabs. Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String fileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
        final AudioCacheMap cache = intent.getParcelableExtra("com.belrazo.mp3dangdut.koplo.extra.AUDIO_CACHE");
        String action = "com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.SAVED";

        try (Writer out = new BufferedWriter(new OutputStreamWriter(
                openFileOutput(fileName, MODE_PRIVATE), StandardCharsets.UTF_8))) {
            // A missing AUDIO_CACHE extra throws NullPointerException here, which the catch below
            // turns into ERROR.
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                final CacheItem item = entry.getValue();
                // For example, URL A with path /music/a, QUEUED, 40 and true gives
                // "A\t/music/a\tQUEUED\t40\ttrue", the line the service test searches for.
                out.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t"
                        + item.progress + "\t" + item.flag + "\n");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // By this point the file may already be emptied or partly written.
            action = "com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.ERROR";
        }

        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
