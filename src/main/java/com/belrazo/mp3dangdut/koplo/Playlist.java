/*
 * Holds a playlist's metadata and its ordered tracks, made from the same eight values by
 * PlaylistExpander.build and PlaylistFile.read. The constructor copies the tag and entry lists, so
 * later edits to the caller's lists do not reach it. The getters return those copies themselves.
 */
package com.belrazo.mp3dangdut.koplo;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Built by PlaylistExpander and read back by PlaylistFile.
 */
public class Playlist {

    /**
     * One track: its file, title, description and type.
     */
    public static class Entry {
        /**
         * Package-private so PlaylistFile can write them directly. Any of them may be null,
         * because PlaylistFile's string format keeps null.
         */
        final String file;
        final String title;
        final String description;
        final String type;

        Entry(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private final String id;
    private final String name;
    private final String description;
    private final String image;
    /**
     * Stored as given. PlaylistFile writes both unchanged, apart from the write time it keeps for
     * itself.
     */
    private final long creationDate;
    private final List<String> tags;
    private final long timestamp;
    private final List<Entry> entries;

    Playlist(final String id, final String name, final String description, final String image,
            final long creationDate, final List<String> tags, final long timestamp, final List<Entry> entries) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.image = image;
        this.creationDate = creationDate;
        // The copies require tags and entries to be non-null.
        this.tags = new ArrayList<>(tags);
        this.timestamp = timestamp;
        this.entries = new ArrayList<>(entries);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public List<String> getTags() {
        return tags;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Entry> getEntries() {
        return entries;
    }
}
