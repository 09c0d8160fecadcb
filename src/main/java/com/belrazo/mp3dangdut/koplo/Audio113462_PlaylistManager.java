/*
 * Runs playlist work on an IntentService worker: LOAD reads a playlist file and accepts it only
 * when its timestamp is within a maximum age, EXPAND builds a larger playlist from the current one
 * plus four string-array resources, and SAVE writes the current playlist to a file. Every status
 * change goes to a volatile field and to private SharedPreferences under the key STATUS, which the
 * static query helpers read from any context. Broadcasts report outcomes with the filename,
 * playlist id or status, and a static field holds the loaded or expanded playlist. CANCEL is
 * handled in onStartCommand, which flags the service, cancels the active file or expander object
 * and stops the service.
 */
package com.belrazo.mp3dangdut.koplo;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio113462_PlaylistManager extends IntentService {

	private static final String PKG_NAME = "com.belrazo.mp3dangdut.koplo.Audio113462";

	/**
	 * Extra keys are built from this shorter prefix rather than PKG_NAME, so they lack the
	 * class-specific segment found in actions, broadcasts and the preferences name.
	 */
	private static final String EXTRA_PKG_NAME = "com.belrazo.mp3dangdut.koplo";

	private static final String EXTRA_PREFIX = "PlaylistManager";

	// actions
	private static final String ACTION_LOAD = PKG_NAME + "." + EXTRA_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PKG_NAME + "." + EXTRA_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PKG_NAME + "." + EXTRA_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PKG_NAME + "." + EXTRA_PREFIX + ".action.CANCEL";

	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED =
			PKG_NAME + "." + EXTRA_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PKG_NAME + "." + EXTRA_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			PKG_NAME + "." + EXTRA_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			PKG_NAME + "." + EXTRA_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			PKG_NAME + "." + EXTRA_PREFIX + ".broadcast.ERROR";

	// action Params
	private static final String EXTRA_FILENAME = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra.FILENAME";
	/**
	 * loadPlaylist skips the age check for zero or a negative value; onHandleIntent defaults to
	 * one day when the extra is absent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Each of these ids must name a string-array resource; a missing extra reads as 0, which names
	 * none.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra" +
			".DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra" +
			".TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + "" +
			".extra.SAVE_AFTER_EXPANDING";

	// broadcast Params
	private static final String EXTRA_STATUS = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG_NAME + "." + EXTRA_PREFIX + ".extra.PLAYLIST_ID";


	/**
	 * Static, so it survives the service instance; EXPAND and SAVE use whatever load, expand or
	 * setCurrentPlaylist stored last.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile; once
	 * true it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Held in fields so a cancel on the main thread can reach whatever object is reading, writing
	 * or expanding.
	 */
	private volatile PlaylistFile storage;
	private volatile PlaylistExpander expander;

	private static final String PREFS_NAME = PKG_NAME + "." + EXTRA_PREFIX;

	public Audio113462_PlaylistManager() {
		super("Audio113462_PlaylistManager");
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns a playlist only for a fresh, uncancelled, successful read, else null with the status
	 * telling why; a cancelled or failed read records no new status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new PlaylistFile();

		if (storage != null) {
			try {
				// Captured before reading, so age counts from the start of the load. Example:
				// maxAge 3,600,000 and a timestamp 4,000,000 ms before start give age 4,000,000
				// over the limit, so STALE and null.
				long start = System.currentTimeMillis();

				storage.read(this, filename);

				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = start - storage.timestamp;
					// A timestamp after start makes age negative, which counts as stale unless the
					// check is off.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = storage.getPlaylist(this);
						updateStatus(LoadStatus.FRESH);
					} else {
						updateStatus(LoadStatus.STALE);
					}
				}

			} catch (FileNotFoundException fnfe) {
				updateStatus(LoadStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				updateStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}


	/**
	 * The persisted value may come from an earlier service instance; without a stored key the
	 * result is UNKNOWN. Stored text must be a LoadStatus constant name, as updateStatus writes.
	 */
	static LoadStatus readStatus(ContextWrapper ctxt) {
		LoadStatus rc = LoadStatus.UNKNOWN;
		SharedPreferences sp = ctxt.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if ((sp != null) && sp.contains("STATUS")) {
			rc = LoadStatus.valueOf(sp.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return rc;
	}


	/**
	 * Lets other code set the playlist that a later EXPAND or SAVE uses.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio113462_PlaylistManager.currentPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {

		// No playlist, or a null or empty filename, is reported as ERROR_SAVING with the filename
		// if any.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			updateStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(LoadStatus.SAVING);
		storage = new PlaylistFile(playlist);

		if (storage == null) {
			return;
		}

		try {
			storage.write(this, filename);

			// Only reached when write returns normally, so SAVED follows a completed write.
			updateStatus(LoadStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);

		} catch (IOException ioe) {
			ioe.printStackTrace();
			updateStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * commit is synchronous, so readStatus elsewhere sees the new value as soon as this returns.
	 */
	private void updateStatus(LoadStatus stat) {
		status = stat;

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((sp != null)) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", stat.name());
				spe.commit();
			}
		}
	}


	/**
	 * Sends the status field as it stands, so callers must update the status before calling.
	 */
	private void broadcastError(String fname, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (fname != null) {
			broadcast.putExtra(EXTRA_FILENAME, fname);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}


	/**
	 * These read the persisted status, so they need no running service instance.
	 */
	static boolean isExpanding(ContextWrapper ctxt) {
		return readStatus(ctxt) == LoadStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		LoadStatus status = readStatus(ctxt);
		return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		LoadStatus status = readStatus(ctxt);
		return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * Called on one worker thread, one intent at a time, so load, expand and save never overlap
	 * within an instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Testing cancellation first discards a playlist read before the cancel
					// arrived and reports CANCELLED_LOADING instead.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) &&
							expander.isCancelled())) {
						updateStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before broadcasting so receivers calling getCurrentPlaylist
							// get the new playlist.
							Audio113462_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					updateStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(LoadStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;

				if (playlist != null) {
					String playlistId = playlist.getId();
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					if (cancelled) {
						updateStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						// An earlier expansion's expander is dropped, so its cancel is not reported again.
						expander = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carries over the id, name, description, creation date, image and
								// tags, and adds tracks from the four parallel arrays.
								expandedPlaylist = expander.setDescription(playlist.getDescription()).setCreationDate
										(playlist.getCreationDate()).
										setImage(playlist.getImage()).setTags(playlist.getTags()).addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked ahead of success, so a result built after a cancel is thrown away
					// and currentPlaylist is not replaced.
					if ((expander != null) && (expander.isCancelled())) {
						updateStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(LoadStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio113462_PlaylistManager.currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.getId());
							sendBroadcast(broadcast);
						}
						// Runs after the expanded broadcast, so the status goes EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else if (!cancelled) {
						updateStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means no id, so the error broadcast carries neither id
					// nor filename.
					updateStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(LoadStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread when each intent arrives, before queuing, so a cancel reaches work
	 * in progress rather than waiting behind it; the super call still queues CANCEL, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy and its cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// A write during SAVING is not cancelled, so a save in progress is allowed to finish.
		if ((status != LoadStatus.SAVING) && (storage != null) && (storage.isReading() || storage.isWriting())) {
			storage.state = CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
