/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. LOAD reads a file through PlaylistFile into the static
 * current playlist. EXPAND builds a larger playlist from that one plus string-array resources
 * through PlaylistExpander, and SAVE writes the current playlist out. setStatus keeps the status
 * in a field and in SharedPreferences, where the static status helpers read it. CANCEL acts in
 * onStartCommand on the main thread, flagging the PlaylistFile or expander the worker holds, and
 * EXPAND and SAVE rely on an earlier LOAD in the same process.
 */
package com.belrazo.mp3dangdut.koplo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio99622_PlaylistManager extends IntentService {

/**
 * Outcome broadcasts, each sent with CATEGORY_DEFAULT; the error and not-loaded ones carry the
 * LoadStatus name under EXTRA_STATUS.
 */
public static final String BROADCAST_PLAYLIST_LOADED = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.broadcast.PLAYLIST_LOADED";
public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
public static final String BROADCAST_ERROR = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.broadcast.ERROR";
public static final String BROADCAST_PLAYLIST_SAVED = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.broadcast.PLAYLIST_SAVED";
public static final String BROADCAST_PLAYLIST_EXPANDED = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

/**
 * onHandleIntent dispatches on these actions, but ACTION_CANCEL does its work in onStartCommand
 * before it is queued, so it can reach a request that is already running.
 */
public static final String ACTION_LOAD = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.action.LOAD";
public static final String ACTION_SAVE = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.action.SAVE";
public static final String ACTION_EXPAND = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.action.EXPAND";
public static final String ACTION_CANCEL = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager.action.CANCEL";

public static final String EXTRA_FILENAME = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.FILENAME";
public static final String EXTRA_STATUS = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.STATUS";
public static final String EXTRA_FILES_RES_ID = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.FILES_RES_ID";
public static final String EXTRA_TITLES_RES_ID = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.TITLES_RES_ID";
public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
public static final String EXTRA_TRACK_TYPES_RES_ID = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
public static final String EXTRA_MAX_AGE_MILLISECS = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.MAX_AGE_MILLISECS";
public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
public static final String EXTRA_PLAYLIST_ID = "com.belrazo.mp3dangdut.koplo.PlaylistManager.extra.PLAYLIST_ID";
private static final String PREFS_NAME = "com.belrazo.mp3dangdut.koplo.Audio99622.PlaylistManager";
private static final String PREFS_KEY_STATUS = "STATUS";
private static final String EMPTY_STRING = "";
/**
 * Default maximum age for ACTION_LOAD when EXTRA_MAX_AGE_MILLISECS is absent: one day, 86,400,000
 * ms.
 */
private static final long DAY_MS = DateUtils.DAY_IN_MILLIS;

/**
 * Static, so it outlives a single service instance while the process lives; LOAD and EXPAND
 * replace it, EXPAND and SAVE read it, and other package classes reach it through the accessors.
 */
private static Playlist currentPlaylist;
/**
 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them on
 * the main thread to cancel; loadPlaylist and savePlaylist each put a new PlaylistFile here.
 */
private volatile PlaylistFile playlistFile;
private volatile PlaylistExpander expander;

/**
 * Last value passed to setStatus; broadcastError and the not-loaded broadcast read it, so the
 * status has to be set before they are sent.
 */
private volatile LoadStatus status = LoadStatus.UNKNOWN;
/**
 * Set only by ACTION_CANCEL and never cleared in this class, so any LOAD or EXPAND handled
 * afterwards by this instance is reported as cancelled.
 */
private volatile boolean cancelled;

static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}

public Audio99622_PlaylistManager() {
    super("Audio99622_PlaylistManager");
}

/**
 * Returns a playlist only when the file loads, is neither cancelled nor empty and is fresh enough;
 * otherwise it returns null with the reason in the status, except that cancelled and empty loads
 * leave the status at LOADING.
 */
private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
    Playlist result = null;

    playlistFile = new PlaylistFile();

    if (playlistFile != null) {
        try {

            //Start the clock
            long start = System.currentTimeMillis();

            // May throw FileNotFoundException (NOT_FOUND) or IOException (ERROR_LOADING); the
            // clock is read before the load so the age is measured from when the request began.
            playlistFile.load(this, fileName);

            if (playlistFile.isCancelled()) {
                //Cancelled => do nothing
            } else if (playlistFile.isEmpty()) {
                //Empty => nothing to return
            } else {

                // Age of the saved data at the start of this load, in the same milliseconds as
                // System.currentTimeMillis.
                long loadAge = start - playlistFile.timestamp;

                // A non-positive limit turns the check off; otherwise a negative age (timestamp
                // after start) or one over the limit gives STALE and null. Example: limit
                // 86,400,000 and a timestamp 90,000,000 ms before start gives age 90,000,000,
                // which is over the limit, so STALE.
                if (maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    // FRESH is recorded only after readPlaylist returns without throwing.
                    result = playlistFile.readPlaylist(this);
                    setStatus(LoadStatus.FRESH);
                }
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
    }

    return result;
}

/**
 * Reads the persisted status, so any ContextWrapper can check progress without a reference to the
 * service; UNKNOWN if the key was never written. The stored name must match a LoadStatus constant,
 * since valueOf throws otherwise.
 */
static LoadStatus readStatus(ContextWrapper context) {
    LoadStatus result = LoadStatus.UNKNOWN;

    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
        result = LoadStatus.valueOf(
                settings.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name()));
    }

    return result;
}

/**
 * Replaces the shared playlist for every later EXPAND and SAVE; with null, those requests report
 * ERROR_EXPANDING and ERROR_SAVING.
 */
static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio99622_PlaylistManager.currentPlaylist = currentPlaylist;
}

/**
 * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error broadcast
 * carrying the name as given. Otherwise the playlist is wrapped in a new PlaylistFile and written,
 * ending either in SAVED plus BROADCAST_PLAYLIST_SAVED or in ERROR_SAVING plus BROADCAST_ERROR.
 */
private void savePlaylist(Playlist playlist, String targetFileName) {

    if (playlist == null || targetFileName == null || EMPTY_STRING.equals(targetFileName)) {
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(targetFileName, null);
    } else {
        // Set here as well as by ACTION_SAVE so the save-after-expand path also shows SAVING,
        // which keeps onDestroy from cancelling this PlaylistFile.
        setStatus(LoadStatus.SAVING);

        playlistFile = new PlaylistFile(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, targetFileName);
                // SAVED is written before the broadcast, so receivers calling readStatus already
                // see it.
                setStatus(LoadStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, targetFileName);

                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(targetFileName, null);
            }
        }
    }
}

/**
 * commit writes synchronously, so the stored value is current once this returns; the field is set
 * first so broadcastError reports the same status.
 */
private void setStatus(LoadStatus status) {
    this.status = status;

    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();

        if (editor != null) {
            editor.putString(PREFS_KEY_STATUS, status.name());
            editor.commit();
        }
    }
}

/**
 * EXTRA_STATUS is the current field value, so callers set the failure status first; the file name
 * and playlist id extras are added only when non-null.
 */
private void broadcastError(String targetFileName, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (targetFileName != null) {
        intent.putExtra(EXTRA_FILENAME, targetFileName);
    }

    if (playlistId != null) {
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    sendBroadcast(intent);
}

/**
 * These helpers read the persisted status, so they show the last value written, possibly by an
 * earlier instance, rather than querying a running service.
 */
static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == LoadStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper context) {
    LoadStatus currentStatus = readStatus(context);
    return currentStatus == LoadStatus.LOADING || currentStatus == LoadStatus.EXPANDING;
}

static boolean isSavingOrExpanding(ContextWrapper context) {
    LoadStatus currentStatus = readStatus(context);
    return currentStatus == LoadStatus.SAVING || currentStatus == LoadStatus.EXPANDING;
}

@Override
public void onCreate() {
    super.onCreate();
}

/**
 * Runs on the main thread. It marks an in-flight PlaylistFile cancelled unless status is SAVING,
 * so a save is not interrupted, and cancels the expander whenever it is pending or running.
 */
@Override
public void onDestroy() {

    //If a playlist load operation is in progress, cancel
    if (status != LoadStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
        playlistFile.state = CancelState.CANCELLED;
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
        expander.cancel();
    }

    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {

    if (intent != null) {
        final String action = intent.getAction();

        // LOADING is stored first so pollers see progress; a missing or empty filename goes
        // straight to ERROR_LOADING.
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; 0 or a negative value accepts data of any
            // age.
            final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MS);

            Playlist loadedPlaylist = null;

            if (filename != null && !EMPTY_STRING.equals(filename)) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel from any source outranks the load result, so a playlist read just
                // before the cancel is dropped and the shared playlist stays unchanged.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();

                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is set before the broadcast so receivers can
                            // fetch it through getCurrentPlaylist.
                            setCurrentPlaylist(loadedPlaylist);
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING, or for LOADING when the
                        // file was empty; receivers tell these apart by EXTRA_STATUS.
                        Intent playlistNotLoadedIntent = new Intent();

                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Without a current playlist from an earlier LOAD or EXPAND, this ends in
            // ERROR_EXPANDING with neither file name nor id.
            setStatus(LoadStatus.EXPANDING);

            final Playlist baseEntriesPlaylist = getCurrentPlaylist();

            if (baseEntriesPlaylist != null) {
                final String baseEntriesPlaylistId = baseEntriesPlaylist.getId();

                // All four ids default to 0; getStringArray throws Resources.NotFoundException for
                // an id with no string-array, so callers must supply every one.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String targetFileName = intent.getStringExtra(EXTRA_FILENAME);

                // A null name passes this test. Example: no EXTRA_FILENAME with
                // EXTRA_SAVE_AFTER_EXPANDING true makes saveAfterExpanding true, so savePlaylist
                // reports ERROR_SAVING after EXPANDED.
                boolean saveAfterExpanding = !EMPTY_STRING.equals(targetFileName);
                saveAfterExpanding = saveAfterExpanding &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseEntriesPlaylist.getId());
                    // An earlier expansion's expander is dropped, so its cancel is not reported again.
                    expander = null;
                } else if (baseEntriesPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field before building so onStartCommand or onDestroy can
                        // cancel it mid-build.
                        expander = new PlaylistExpander(baseEntriesPlaylist.getId(), baseEntriesPlaylist.getName());

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Starts from the base playlist's id, name, entries, description,
                            // image and timestamp, then adds tracks from the four resource arrays.
                            expandedPlaylist = expander
                                    .setEntries(baseEntriesPlaylist.getEntries())
                                    .setDescription(baseEntriesPlaylist.getDescription())
                                    .setImage(baseEntriesPlaylist.getImage())
                                    .setTimestamp(baseEntriesPlaylist.getTimestamp())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();

                        }
                    }
                }

                // A cancel that reached the expander outranks any playlist build returned. After
                // the early cancelled branch, expandedPlaylist is null and the final !cancelled
                // guard keeps a second error broadcast from going out.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseEntriesPlaylistId);
                } else if (expandedPlaylist != null) {

                    setStatus(LoadStatus.EXPANDED);

                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();

                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the shared one before the broadcast, so a
                        // following SAVE or EXPAND works on it.
                        setCurrentPlaylist(expandedPlaylist);
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

                        sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers get that first,
                    // then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, targetFileName);
                    }
                } else if (!cancelled) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, baseEntriesPlaylistId);
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Writes the shared playlist; with none loaded or no file name, this ends in
            // ERROR_SAVING.
            setStatus(LoadStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }
}

/**
 * Runs on the main thread for each start request before IntentService queues it, so a CANCEL can
 * flag the PlaylistFile and expander the worker is using right now; stopSelf then ends the
 * service, and onDestroy repeats the checks.
 */
@Override
public int onStartCommand (Intent intent, int flags, int startId) {

    //If action is ACTION_CANCEL - set cancelled to true
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;

        if (playlistFile != null) {
            playlistFile.state = CancelState.CANCELLED;
        }

        if (expander != null) {
            expander.cancel();
        }

        stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
}
}
