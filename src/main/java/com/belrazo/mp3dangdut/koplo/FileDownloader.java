/*
 * Runs downloads one after another on the IntentService worker thread and lets a cancel cut one
 * short. onStartCommand runs on the main thread before the intent is queued, so a CANCEL records
 * its URI in cancelledUri at once, and the copy loop polls that field after each block. The CANCEL
 * intent itself reaches onHandleIntent later, after the download it targets, and clears the field
 * only if it still names that URI. A download checks the HTTP status and content type before any
 * file is opened, broadcasts DOWNLOADING and copies in 8 KiB blocks. It then broadcasts the
 * outcome, and an IOException deletes the partial file.
 */
package com.belrazo.mp3dangdut.koplo;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI into TO_PATH, one download at a time, and broadcasts DOWNLOADING when the copy
 * starts, then DOWNLOADED, CANCELLED or ERROR. A failed request or an unacceptable content type
 * leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by CANCEL, so the copy of that URI stops at its next block. The
     * CANCEL intent, queued behind the download, clears it.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before super queues the intent, so the flag is set while an
        // earlier download may still be copying.
        if (intent != null && "com.belrazo.mp3dangdut.koplo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");
        if ("com.belrazo.mp3dangdut.koplo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only a matching URI is cleared, so a newer cancel for another URI that has since
            // replaced the field is kept.
            if (fromUri != null && fromUri.equals(cancelledUri)) {
                cancelledUri = null;
            }
            return;
        }

        final String toPath = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH");
        final File file = new File(toPath);
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String acceptHeader = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            final int responseCode = connection.getResponseCode();
            // Integer division keeps only the hundreds digit, so 200 to 299 pass. For example, 304
            // gives 3 and 404 gives 4, and both are reported as errors with no file made.
            if (responseCode / 100 != 2) {
                broadcastError(fromUri, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes =
                    intent.getStringArrayListExtra("com.belrazo.mp3dangdut.koplo.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(fromUri, "Unacceptable content type: " + contentType);
                return;
            }

            // Sent before the response body is opened, and it tells receivers the target path.
            final Intent downloading = broadcastIntent("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.DOWNLOADING", fromUri);
            downloading.putExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH", toPath);
            sendBroadcast(downloading);

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked after each write and before the next read. A cancel
                // therefore stops the copy once the block in progress is written.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    // equals gives false while cancelledUri is null.
                    cancelled = fromUri.equals(cancelledUri);
                }
            }

            // The streams are closed by this point, so the delete removes a closed file.
            if (cancelled) {
                file.delete();
                sendBroadcast(broadcastIntent("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.CANCELLED", fromUri));
            } else {
                final Intent downloaded = broadcastIntent("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.DOWNLOADED", fromUri);
                downloaded.putExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH", toPath);
                // AUTOPLAY is passed on unchanged and defaults to false.
                downloaded.putExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY",
                        intent.getBooleanExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", false));
                sendBroadcast(downloaded);
            }
        } catch (IOException e) {
            // This also covers a MalformedURLException from a bad FROM_URI, which is an
            // IOException thrown before any request is made.
            file.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or content
                // type.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(final String fromUri, final String errorMessage) {
        final Intent error = broadcastIntent("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.ERROR", fromUri);
        error.putExtra("com.belrazo.mp3dangdut.koplo.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(error);
    }

    private static Intent broadcastIntent(final String action, final String fromUri) {
        final Intent intent = new Intent(action);
        // Every broadcast carries the default category and FROM_URI, so receivers can tell which
        // download it concerns.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", fromUri);
        return intent;
    }
}
