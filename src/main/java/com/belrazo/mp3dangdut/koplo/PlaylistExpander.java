package com.belrazo.mp3dangdut.koplo;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a new Playlist from a base playlist's fields and the tracks of EXPAND. cancel() is
 * called from the main thread and stops addTracks at its next track.
 */
public class PlaylistExpander {
    private final String id;
    private final String name;
    private String description;
    private String image;
    private long creationDate;
    private long timestamp;
    private List<String> tags = new ArrayList<>();
    private List<Playlist.Entry> entries = new ArrayList<>();
    private volatile CancelState state = CancelState.PENDING;

    public PlaylistExpander(final String id, final String name) {
        this.id = id;
        this.name = name;
    }

    public PlaylistExpander setDescription(final String description) {
        this.description = description;
        return this;
    }

    public PlaylistExpander setImage(final String image) {
        this.image = image;
        return this;
    }

    public PlaylistExpander setCreationDate(final long creationDate) {
        this.creationDate = creationDate;
        return this;
    }

    public PlaylistExpander setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public PlaylistExpander setTags(final List<String> tags) {
        this.tags = new ArrayList<>(tags);
        return this;
    }

    public PlaylistExpander setEntries(final List<Playlist.Entry> entries) {
        this.entries = new ArrayList<>(entries);
        return this;
    }

    /**
     * Adds one track per files[i], with titles[i], descriptions[i] and trackTypes[i].
     */
    public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
            final String[] trackTypes) {
        moveTo(CancelState.RUNNING);

        for (int i = 0; i < files.length && !isCancelled(); i++) {
            entries.add(new Playlist.Entry(files[i], titles[i], descriptions[i], trackTypes[i]));
        }

        moveTo(CancelState.DONE);
        return this;
    }

    public Playlist build() {
        return new Playlist(id, name, description, image, creationDate, tags, timestamp, entries);
    }

    public void cancel() {
        state = CancelState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    public boolean isPending() {
        return state == CancelState.PENDING;
    }

    /**
     * The other manager code's name for isPending: made, and its tracks not yet added.
     */
    public boolean isStarted() {
        return isPending();
    }

    public boolean isRunning() {
        return state == CancelState.RUNNING;
    }

    /**
     * A cancel from the main thread is never overwritten.
     */
    private void moveTo(final CancelState next) {
        if (state != CancelState.CANCELLED) {
            state = next;
        }
    }
}
