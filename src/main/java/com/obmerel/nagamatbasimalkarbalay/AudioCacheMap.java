/*
 * Holds one cache record per track URI, kept in least recently used order. getItem and the getters
 * built on it move an entry to the newest end. The setters create entries through obtain, which
 * trims the map back to capacity and deletes the files of the entries it drops. save writes the
 * entries oldest first as a JSON array. load reads them back in the same order, so recency
 * survives a save and a reload. statusListener hears every state change, and deleteListener hears
 * every file that trim removes.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheItems of the audio cache by track URI, least recently used first. Beyond its capacity
 * the map drops its oldest entries and deletes their files. It is saved as a JSON array in a file
 * of the app's files. The methods are synchronized, because the saver and the updater use a map
 * on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Hears when the map itself deletes an entry's file.
     */
    public interface DeleteListener {
        /**
         * The success flag is the result of File.delete; the entry is already gone from the map
         * either way.
         */
        void onItemDeleted(String fromUri, String path, boolean success);
    }

    // a shared map that is never worked on: AudioCacheService treats it like null
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * It is null for maps made by load, so trim on such a map deletes files without telling
     * anyone.
     */
    DeleteListener deleteListener;
    /**
     * Called inside setStatus while the map's lock is held.
     */
    StatusListener statusListener;

    /**
     * The most entries kept. When an insert goes past it, trim drops the oldest entries.
     */
    private final int capacity;
    // access order, so the eldest entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so this check leaves the recency order unchanged.
     */
    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * Returns CacheItem.empty() for a URI the map does not hold.
     */
    synchronized CacheItem getItem(String fromUri) {
        // In an access-ordered map a get is an access: looking a URI up makes it the most recently
        // used entry.
        CacheItem item = items.get(fromUri);
        return null != item ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getState(String fromUri) {
        return getItem(fromUri).state;
    }

    synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).pinned;
    }

    synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The setters add an entry for a URI the map does not hold yet.
     */
    synchronized void setStatus(String fromUri, CacheItem.CacheState state) {
        // The listener is told after the state is stored, so it reads the new state if it queries
        // the map.
        obtain(fromUri).state = state;
        if (null != statusListener) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    synchronized void setStatusAt(String fromUri, int index, CacheItem.CacheState state) {
        // The index is stored before setStatus runs, so the status listener already sees it.
        obtain(fromUri).index = index;
        setStatus(fromUri, state);
    }

    synchronized void setIndex(String fromUri, int index) {
        obtain(fromUri).index = index;
    }

    synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).pinned = cached;
    }

    synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).path = path;
    }

    /**
     * Adds the other map's entries, which replace this map's entries for the same URI.
     */
    synchronized void merge(AudioCacheMap other) {
        // The other map is locked while it is copied, so its own worker cannot change it mid-copy;
        // this map's lock is already held.
        synchronized (other) {
            // Each copied entry becomes the newest, in the other map's order, and then trim drops
            // the oldest entries past capacity.
            items.putAll(other.items);
        }
        trim();
    }

    /**
     * The cache folder: the app's own folder on external storage, or in its files while external
     * storage is not available.
     */
    String getDirectory() {
        // The static context held by ConnectivityChecker must be set before any path is built.
        File directory = ConnectivityChecker.context.getExternalFilesDir("audio_cache");
        if (null == directory) {
            directory = new File(ConnectivityChecker.context.getFilesDir(), "audio_cache");
        }
        return directory.getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the URI's last segment, behind the URI's hash so that
     * tracks of the same name from different places stay apart.
     */
    String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (null == name) {
            name = "track";
        }
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The file's name without its folders.
     */
    String getFileName(String path) {
        return new File(path).getName();
    }

    private CacheItem obtain(String fromUri) {
        // This get also refreshes the entry's recency, so the entry being set is never the one
        // trimmed.
        CacheItem item = items.get(fromUri);
        if (null == item) {
            item = CacheItem.empty();
            items.put(fromUri, item);
            // Adding an entry is the only way obtain can push the map past its capacity, so it
            // trims only then.
            trim();
        }
        return item;
    }

    // drops the least recently used entries beyond the capacity and deletes their files
    private void trim() {
        // The iterator starts at the least recently used entry. With capacity 2 and entries A, B,
        // C, the loop removes only A.
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            String path = eldest.getValue().path;
            // Entries without a path, or whose file is already gone, are dropped without a delete
            // and without a listener call.
            if (null != path && path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (null != deleteListener) {
                    deleteListener.onItemDeleted(eldest.getKey(), path, deleted);
                }
            }
        }
    }

    /**
     * Reads a map that save wrote to a file of the app's files. A missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        // The file is read in full into memory before parsing.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // The loop stops when read returns -1 at the end of the file (or 0).
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        // The text is decoded as UTF-8, the same charset that save writes.
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // The capacity comes from AudioCacheService rather than from the file, which stores none.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = CacheItem.empty();
            // valueOf throws IllegalArgumentException for a state name the enum does not have, and
            // that aborts the whole load.
            item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
            item.pinned = entry.optBoolean("pinned");
            item.path = entry.optString("path");
            item.index = entry.optInt("index");
            // Entries go straight into the map, bypassing obtain, so no trim runs. A file longer
            // than the capacity loads in full, and a missing "uri" becomes the key "".
            cache.items.put(entry.optString("uri"), item);
        }
        return cache;
    }

    /**
     * The lock keeps setters on other threads from changing the entries while they are written.
     */
    synchronized void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not count as access, so the entries are written oldest first and load
        // rebuilds the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // org.json's put with a null value leaves the key out. A record with no path therefore
            // reloads with path "", through optString's default.
            array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                    .put("pinned", item.pinned).put("path", item.path).put("index", item.index));
        }

        // MODE_PRIVATE replaces whatever the file held before.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
