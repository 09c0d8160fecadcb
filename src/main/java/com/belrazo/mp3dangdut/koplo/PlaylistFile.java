/*
 * Saves one Playlist to a private file in a binary DataOutputStream layout and rebuilds it with
 * the matching DataInputStream reads. The layout is id, name, description, image, creation date,
 * playlist timestamp, the tag count and tags, then the entry count and each entry's file, title,
 * description and type. The volatile state lets the main thread cancel a read between tracks, and
 * moveTo never overwrites CANCELLED. A caller supplies or reads a playlist, runs read or write off
 * the main thread, then checks isEmpty, hasFailed or isCancelled.
 */
package com.belrazo.mp3dangdut.koplo;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a playlist to, and reads it back from, a file in the app's private storage. The file
 * starts with the time it was written, read back as timestamp. The two manager codes call the
 * same operations under two names: read/load, write/save, getPlaylist/readPlaylist.
 */
public class PlaylistFile {

    /**
     * Set to CANCELLED from the main thread; a read in flight stops at its next track.
     */
    volatile CancelState state = CancelState.PENDING;
    /**
     * Holds the first long of the last file read, not the playlist's own timestamp. It stays 0
     * until a read gets past that long.
     */
    long timestamp;
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Throws FileNotFoundException for a missing file. An empty or cut-short file gives no
     * playlist and leaves the state FAILED.
     */
    public void read(final Context context, final String filename) throws IOException {
        moveTo(CancelState.READING);
        // Cleared first, so a cancelled or failed read leaves no playlist from an earlier call.
        playlist = null;

        // A missing file throws FileNotFoundException, which reaches the caller with the state
        // left at READING.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            timestamp = in.readLong();
            final String id = readString(in);
            final String name = readString(in);
            final String description = readString(in);
            final String image = readString(in);
            final long creationDate = in.readLong();
            final long playlistTimestamp = in.readLong();
            final List<String> tags = new ArrayList<>();
            // A count of zero or less reads no tags.
            for (int i = in.readInt(); i > 0; i--) {
                tags.add(readString(in));
            }

            final List<Playlist.Entry> entries = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                // A cancel seen here returns with playlist still null and the state CANCELLED. The
                // check runs before each entry but not during the header.
                if (isCancelled()) {
                    return;
                }
                // Java evaluates arguments left to right, so the four strings are read in the
                // order write stores them: file, title, description, type.
                entries.add(new Playlist.Entry(readString(in), readString(in), readString(in), readString(in)));
            }

            playlist = new Playlist(id, name, description, image, creationDate, tags, playlistTimestamp, entries);
            moveTo(CancelState.DONE);
        } catch (EOFException | UTFDataFormatException e) {
            moveTo(CancelState.FAILED);
        }
    }

    public void load(final Context context, final String filename) throws IOException {
        read(context, filename);
    }

    public void write(final Context context, final String filename) throws IOException {
        moveTo(CancelState.WRITING);

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The current time is written here, not the playlist's timestamp, and read stores it
            // back into timestamp.
            out.writeLong(System.currentTimeMillis());
            // Needs a playlist from the constructor or an earlier read. With none, this throws
            // NullPointerException after the file has been opened and emptied.
            writeString(out, playlist.getId());
            writeString(out, playlist.getName());
            writeString(out, playlist.getDescription());
            writeString(out, playlist.getImage());
            out.writeLong(playlist.getCreationDate());
            out.writeLong(playlist.getTimestamp());
            out.writeInt(playlist.getTags().size());
            for (String tag : playlist.getTags()) {
                writeString(out, tag);
            }

            out.writeInt(playlist.getEntries().size());
            for (Playlist.Entry entry : playlist.getEntries()) {
                writeString(out, entry.file);
                writeString(out, entry.title);
                writeString(out, entry.description);
                writeString(out, entry.type);
            }
        }

        // Reached only when every write and the close succeed. An IOException leaves the state at
        // WRITING.
        moveTo(CancelState.DONE);
    }

    public void save(final Context context, final String filename) throws IOException {
        write(context, filename);
    }

    /**
     * Returns the playlist from the constructor or the last read. It is null after a cancelled or
     * failed read.
     */
    public Playlist getPlaylist(final Context context) {
        return playlist;
    }

    public Playlist readPlaylist(final Context context) {
        return getPlaylist(context);
    }

    public boolean isEmpty() {
        return playlist == null;
    }

    public boolean hasFailed() {
        return state == CancelState.FAILED;
    }

    public boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    public boolean isPending() {
        return state == CancelState.PENDING;
    }

    public boolean isReading() {
        return state == CancelState.READING;
    }

    public boolean isWriting() {
        return state == CancelState.WRITING;
    }

    /**
     * DONE, FAILED, CANCELLED and PENDING all count as not running.
     */
    public boolean isRunning() {
        return isReading() || isWriting();
    }

    /**
     * A cancel from the main thread is never overwritten.
     */
    private void moveTo(final CancelState next) {
        if (state != CancelState.CANCELLED) {
            state = next;
        }
    }

    /**
     * A flag before each string keeps null apart from "".
     */
    private static String readString(final DataInputStream in) throws IOException {
        // For example, null is stored as a single false byte, while "" is stored as a true byte
        // followed by a zero length.
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(final DataOutputStream out, final String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            // writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes,
            // and write passes that to its caller.
            out.writeUTF(value);
        }
    }
}
