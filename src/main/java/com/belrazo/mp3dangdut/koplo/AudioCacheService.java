/*
 * Runs an Android service that keeps a per-URL audio cache map, answers every CacheStore call by
 * delegating to that map, and drives three helper services by intent: FileDownloader,
 * AudioCacheSaver and AudioCacheLoader. Requests come either as start intents handled in
 * onStartCommand or as direct calls through the binder. The three nested receivers take the
 * helpers' result broadcasts, update item status or swap in a loaded map, and re-broadcast them as
 * AudioCache events. The name fields and flags are the state shared between callers and receivers.
 * queueLoad saves the file the current map came from before loading another, and the saver
 * receiver then starts the queued load.
 */
package com.belrazo.mp3dangdut.koplo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Also acts as the CacheStore for clients, so that cache state survives clients binding and
 * unbinding.
 */
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Created and registered in onCreate, then unregistered and nulled in onDestroy. The null
     * checks in onCreate stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
            private AudioCacheSaverReceiver saverReceiver;
            private AudioCacheLoaderReceiver loaderReceiver;
            /**
             * Name of the save now in progress, or empty when idle. The saver receiver ignores
             * results whose FILENAME differs from it, and saveCache will not start a second save
             * under the same name.
             */
            String saveFileName;
            boolean saving;
            /**
             * Name of the load now in progress, or empty when idle. The loader receiver matches
             * result broadcasts against it, and loadCache uses it to refuse a repeat of the same
             * load.
             */
            String loadFileName;
            boolean loading;
            /**
             * File to load once the current save ends. queueLoad sets it, and loadCache or the
             * saver receiver clears it.
             */
            String pendingLoadFile;
            /**
             * File the in-memory map was last loaded from, set when a load succeeds. queueLoad and
             * onDestroy save the map back under this name.
             */
            String pendingSaveFile;

    /**
     * Replaced by the map in a LOADED broadcast and set to null in onDestroy. Each delegating
     * method therefore checks for null.
     */
    CacheStore cache;
    CacheListener listener;
    private final Handler handler = new Handler();

    /**
     * Starts with empty names and a fresh map so the delegating methods answer before onCreate
     * runs.
     */
    public AudioCacheService() {
        pendingSaveFile = "";
        pendingLoadFile = "";
        cache = new AudioCacheMap();
    }

    @Override
    public final boolean containsItem(final String url) {
        // While cache is null after onDestroy, this and the other getters return a neutral value:
        // false, CacheItem.empty(), an empty string or DownloadStatus.NONE.
        return cache != null ? cache.containsItem(url) : false;
    }

    @Override
    public final CacheItem getItem(final String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String generateFilePath(final String url) {
        return cache != null ? cache.generateFilePath(url) : "";
    }

    @Override
    public final String getFilePath(final String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    @Override
    public final String getItemPath(final String url) {
        return cache != null ? cache.getItemPath(url) : "";
    }

    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final boolean isCached(final String url) {
        return cache != null ? cache.isCached(url) : false;
    }

    @Override
    public final DownloadStatus getStatus(final String url) {
        return cache != null ? cache.getStatus(url) : DownloadStatus.NONE;
    }

    @Override
    public final void setListener(final CacheListener listener) {
        // Only stored on the service; the map's own listener is the CacheEventListener attached in
        // onCreate.
        this.listener = listener;
    }

    @Override
    public final void setItemProgress(final String url, final int progress) {
        // This and the other setters do nothing while cache is null.
        if (cache != null) {
            cache.setItemProgress(url, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(final String url, final int progress, final DownloadStatus status) {
        if (cache != null) {
            cache.setItemProgressStatus(url, progress, status);
        }
    }

    @Override
    public final void setItemStatus(final String url, final DownloadStatus status) {
        if (cache != null) {
            cache.setItemStatus(url, status);
        }
    }

    @Override
    public final void setItemPath(final String url, final String path) {
        if (cache != null) {
            cache.setItemPath(url, path);
        }
    }

    @Override
    public final void setItemFlag(final String url, final boolean flag) {
        if (cache != null) {
            cache.setItemFlag(url, flag);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Ignores a null or empty name, a null cache, and the name of the save already running. The
     * map is sent as an extra, so cache must be an AudioCacheMap. saveFileName is set before
     * startService so the result broadcast can be matched. For example, while "a.dat" is saving, a
     * second "a.dat" is dropped, but "b.dat" starts and becomes the name results must match.
     */
    private void saveCache(final String saveFileName) {
        if (saveFileName != null && saveFileName.length() > 0
                && cache != null && !saveFileName.equals(this.saveFileName)) {

            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            saveIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", saveFileName);
            saving = true;
            this.saveFileName = saveFileName;
            startService(saveIntent);
        }
    }

    /**
     * Has the same guards as saveCache. The loader returns the map in its LOADED broadcast instead
     * of through this call.
     */
    final void loadCache(final String loadFileName) {
        if (loadFileName != null && loadFileName.length() > 0
                && cache != null && !loadFileName.equals(this.loadFileName)) {

            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", loadFileName);
            loading = true;
            this.loadFileName = loadFileName;
            startService(loadIntent);

            // Clearing the queued name here stops the saver receiver from starting the same load
            // again.
            if (loadFileName.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    public final void queueLoad(final String loadFileName) {
        if (loadFileName != null && loadFileName.length() > 0) {
            // The current cache file is saved first; the requested one is loaded once saving finishes.
            if (pendingSaveFile != null && pendingSaveFile.length() != 0) {
                // Asking for the file already in memory needs no reload and cancels any earlier
                // queued load. Example: pendingSaveFile "x.dat" and a request for "y.dat" queue
                // "y.dat" and save "x.dat"; the SAVED result then loads "y.dat". If a save of
                // "x.dat" is already running, saveCache ignores the call, and the queued load
                // starts when that save ends.
                if (loadFileName.equals(pendingSaveFile)) {
                    pendingLoadFile = "";
                } else {
                    pendingLoadFile = loadFileName;
                    saveCache(pendingSaveFile);
                }
            } else {
                loadCache(loadFileName);
            }
        }
    }

    @Override
    public void onCreate() {
        // Replaces a null or EMPTY map, so a destroyed and recreated service still has a map to
        // delegate to.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // The map reports item events through a CacheEventListener built on this service; it is
        // attached again on every create.
        cache.setListener(new CacheEventListener(this));
        IntentFilter intentFilter;

        if (downloaderReceiver == null) {
            // Takes the four FileDownloader result actions that FileDownloaderReceiver maps onto
            // item status.
            intentFilter = new IntentFilter("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);

            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);

            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // Save state is reset only when the receiver is newly registered, since no result
                // can then still be pending for this instance.
                saving = false;
                saveFileName = "";
            }
        }

        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);

            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                // Load state is reset only when the receiver is newly registered, for the same
                // reason as the save state above.
                loading = false;
                loadFileName = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) on, receivers are registered with RECEIVER_NOT_EXPORTED, so they get
     * only this app's broadcasts. Older versions use the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. START only brings the service up. SET_ITEM is accepted and
     * does nothing. DOWNLOAD and DELETE read FROM_URI. Every branch returns START_NOT_STICKY, so
     * Android does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.belrazo.mp3dangdut.koplo.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.belrazo.mp3dangdut.koplo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
            // A missing or empty FILENAME falls back to the fixed default cache file.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.belrazo.mp3dangdut.koplo_cache.dat";
            }

            saveCache(fileName);
        } else if (action.equals("com.belrazo.mp3dangdut.koplo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.belrazo.mp3dangdut.koplo_cache.dat";
            }

            // Unlike queueLoad, this path does not save the current map first and does not change
            // pendingLoadFile.
            loadCache(fileName);
        } else if (!action.equals("com.belrazo.mp3dangdut.koplo.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.belrazo.mp3dangdut.koplo.AudioCache.action.DOWNLOAD")) {
                String fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.belrazo.mp3dangdut.koplo.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", false);
                download(fromUri, overwrite, autoplay);
            } else if (action.equals("com.belrazo.mp3dangdut.koplo.AudioCache.action.DELETE")) {
                String fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");
                deleteCachedFile(fromUri);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Receivers go first so that no late result changes state during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            saveFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadFileName = "";
        }

        // A final save of the last loaded file. Because saveFileName was just reset to empty, the
        // repeat-name guard cannot block it, while an empty pendingSaveFile is skipped. It must
        // run before cache is nulled, because saveCache needs the map.
        saveCache(pendingSaveFile);
        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Returns false for a null cache, a null or empty URI, or a needed download with no network.
     * It returns true when a download is started or the file is already cached.
     */
    public final boolean download(String fromUri, final boolean overwrite, final boolean autoplay) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            String toPath;

            // An existing cached file is reused unless overwriting is requested.
            if (overwrite || !cache.isCached(fromUri) || !(new File(toPath = cache.getFilePath(fromUri))).exists()) {
                if (!NetworkUtils.isAvailable()) {
                    return false;
                }

                // The item is marked QUEUED, the cache directory is created, and a new path is
                // generated and stored. TO_PATH is then read back through getFilePath.
                cache.setItemStatus(fromUri, DownloadStatus.QUEUED);
                (new File(cache.getCacheDirPath())).mkdirs();
                toPath = cache.generateFilePath(fromUri);
                cache.setItemPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH", cache.getFilePath(fromUri));
                downloadIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", autoplay);
                // The downloader always receives OVERWRITE as false. The overwrite argument only
                // decides whether a download starts here.
                downloadIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.belrazo.mp3dangdut.koplo.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
            } else {
                // A cached file with its file on disk skips the network check: the status becomes
                // READY and ALREADY_IN_CACHE carries the existing path and the autoplay flag.
                cache.setItemStatus(fromUri, DownloadStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", fromUri);
                intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH", toPath);
                intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
            }

            return true;
        } else {
            return false;
        }
    }

    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            DownloadStatus status = cache.getStatus(fromUri);
            // Only a DOWNLOADING item gets a cancel intent; QUEUED items and all other states are
            // left alone.
            if (status != DownloadStatus.QUEUED && status == DownloadStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.belrazo.mp3dangdut.koplo.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", fromUri);
                startService(cancelIntent);
            }

        }
    }

    /**
     * Returns false when cache is null, the URI is null or empty, or the item is not cached.
     * Otherwise it returns true, even when no file path is stored.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0
                && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            // An item with no stored path is left as it is, but the method still returns true.
            if (filePath != null && filePath.length() > 0) {
                // An existing file is deleted off the main thread by FileDeleteTask, and
                // DeleteCallback gets the URI and path for the follow-up.
                if ((new File(filePath)).exists()) {
                    (new FileDeleteTask(new DeleteCallback(this, fromUri, filePath))).execute(filePath);
                } else {
                    // When the stored path points to no file, only the item's state is reset: the
                    // flag is cleared and the status becomes READY.
                    cache.setItemFlag(fromUri, false);
                    cache.setItemStatus(fromUri, DownloadStatus.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * This and the broadcast methods below build AudioCache broadcasts with the default category.
     * They are sent from the nested receivers and from elsewhere in the package.
     */
    final void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", fromUri);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    final void broadcastSaved(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    final void broadcastLoaded(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so FILENAME is the only way to tell them
     * apart.
     */
    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", fromUri);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH", toPath);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", autoplay);

        sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI", fromUri);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    /**
     * This method and the two ERROR methods below share one action. A listener tells them apart by
     * FILE (empty here) and ERROR_MESSAGE (present only in broadcastErrorMessage).
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILE", "");

        sendBroadcast(intent);
    }

    final void broadcastFileError(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILE", file);

        sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String file, final DownloadStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is carried as the enum constant's name, not as the enum value.
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.STATUS", status.name());
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILE", file);

        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belrazo.mp3dangdut.koplo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belrazo.mp3dangdut.koplo.extra.FILE", file);

        sendBroadcast(intent);
    }

    /**
     * Maps FileDownloader results onto item status through service.cache. URIs the map does not
     * contain are ignored, which also drops results for items lost when a new map was loaded.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            String toPath;

            // DOWNLOADING is tested in its own if, ahead of the chain below. Actions are distinct,
            // so at most one branch runs.
            if ("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");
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
                    // The flag is set before the status becomes DOWNLOADED. The autoplay value
                    // comes from the downloader's broadcast, not from the original request.
                    service.cache.setItemFlag(fromUri, true);
                    service.cache.setItemStatus(fromUri, DownloadStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.belrazo.mp3dangdut.koplo.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.belrazo.mp3dangdut.koplo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && service.cache.containsItem(fromUri)) {
                    // Only the status changes; no AudioCache broadcast is sent for a cancelled
                    // download.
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

    /**
     * Ends the save that saveCache started. Whether the outcome is SAVED, CANCELLED or ERROR, it
     * clears the save state and then starts any queued load, so a failed save does not block a
     * load.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrazo.mp3dangdut.koplo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                // Results for a file other than the current save are dropped.
                if (saveFileName != null && saveFileName.equals(service.saveFileName)) {
                    service.broadcastSaved(saveFileName);
                    service.saving = false;
                    service.saveFileName = "";

                    // loadCache clears pendingLoadFile when it starts that file. The reset here
                    // also drops the name when loadCache refuses, for example when that load is
                    // already running.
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

    /**
     * Ends the load that loadCache started. Only LOADED changes the map; cancelled or failed loads
     * keep the previous map and pendingSaveFile.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(service.loadFileName)) {
                    // Recording the loaded file lets queueLoad and onDestroy save the map back
                    // under the same name.
                    service.pendingSaveFile = loadFileName;
                    // The whole map is replaced by the parcelable one from the broadcast, which
                    // must be an AudioCacheMap.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.belrazo.mp3dangdut.koplo.extra.AUDIO_CACHE");

                    if (loadFileName.equals(service.pendingLoadFile)) {
                        service.pendingLoadFile = "";
                    }

                    // The new map gets a LoadedCacheListener built on this receiver, not the
                    // CacheEventListener from onCreate.
                    service.cache.setListener(new LoadedCacheListener(this));
                    service.broadcastLoaded(loadFileName);
                    service.loading = false;
                    service.loadFileName = "";
                }
            } else if ("com.belrazo.mp3dangdut.koplo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.belrazo.mp3dangdut.koplo.extra.FILENAME");
                if (loadFileName != null && loadFileName.equals(service.loadFileName)) {
                    // The map in memory stays as it was. Only the load state is cleared, and no
                    // queued load is started here.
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
}
