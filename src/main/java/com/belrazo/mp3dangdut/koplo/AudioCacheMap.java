/*
 * Keeps one CacheItem per URL in a HashMap and serves it as the CacheStore. Reads never add
 * entries, while every setter creates the entry on first use. A read of an unknown URL gets a
 * fresh default item, so it returns "", NONE, 0 and false rather than null. Only status changes go
 * to the listener, and only when the status really differs. Parceling writes the count, then each
 * URL, path, status name, progress and flag as 1 or 0, and createFromParcel reads them back in
 * that order; the listener is not parceled.
 */
package com.belrazo.mp3dangdut.koplo;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The CacheStore that holds the items by URL. It travels in the AUDIO_CACHE extra, so it is
 * Parcelable; its listener stays behind. A setter on a URL the map lacks adds that item.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // The leading count drives the loop, so a count of zero or less gives an empty map.
            for (int i = in.readInt(); i > 0; i--) {
                final CacheItem item = new CacheItem();
                final String url = in.readString();
                item.path = in.readString();
                // valueOf throws IllegalArgumentException for a name that DownloadStatus lacks.
                // writeToParcel writes name(), so a parcel made by this class always matches.
                item.status = DownloadStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.flag = in.readInt() != 0;
                map.items.put(url, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Package-private so that AudioCacheLoader and AudioCacheSaver can fill and walk it directly.
     */
    final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    @Override
    public boolean containsItem(final String url) {
        return items.containsKey(url);
    }

    @Override
    public CacheItem getItem(final String url) {
        final CacheItem item = items.get(url);
        // A miss returns a new item that is not stored, so changing it does not change the map.
        // Changes must go through the setters, which use item(url).
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A new file under getCacheDirPath() each call; the file itself is not made.
     */
    @Override
    public String generateFilePath(final String url) {
        // The returned path is not stored, and the random name makes two calls for the same URL
        // differ, so setItemPath must record the path that is used.
        return new File(getCacheDirPath(), UUID.randomUUID().toString()).getPath();
    }

    @Override
    public String getFilePath(final String url) {
        return getItem(url).path;
    }

    @Override
    public String getItemPath(final String url) {
        return getFilePath(url);
    }

    /**
     * On the device's external storage, since the map is made before the service has a Context.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "com.belrazo.mp3dangdut.koplo/cache").getPath();
    }

    @Override
    public boolean isCached(final String url) {
        // For a URL the map lacks, the default item's flag is false.
        return getItem(url).flag;
    }

    @Override
    public DownloadStatus getStatus(final String url) {
        return getItem(url).status;
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemProgress(final String url, final int progress) {
        item(url).progress = progress;
    }

    @Override
    public void setItemProgressStatus(final String url, final int progress, final DownloadStatus status) {
        // Progress is stored first, so a listener told of the status change can already read the
        // new progress.
        setItemProgress(url, progress);
        setItemStatus(url, status);
    }

    /**
     * The listener is told when the status changes.
     */
    @Override
    public void setItemStatus(final String url, final DownloadStatus status) {
        final CacheItem item = item(url);
        // Setting the same status again stays silent. The service test relies on this: two QUEUED
        // calls give only one notice.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChange(url, status);
            }
        }
    }

    @Override
    public void setItemPath(final String url, final String path) {
        item(url).path = path;
    }

    @Override
    public void setItemFlag(final String url, final boolean flag) {
        item(url).flag = flag;
    }

    private CacheItem item(final String url) {
        // computeIfAbsent stores a default item on the first write, so after any setter,
        // containsItem reports the URL.
        return items.computeIfAbsent(url, key -> new CacheItem());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // The field order here must match createFromParcel exactly, or every later item is read
        // out of step.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            out.writeString(entry.getValue().path);
            out.writeString(entry.getValue().status.name());
            out.writeInt(entry.getValue().progress);
            out.writeInt(entry.getValue().flag ? 1 : 0);
        }
    }
}
