/*
 * Keeps a track list with currentIndex, a position in items. Moving forward or back walks
 * playOrder, which is originalItems in SHUFFLE mode and items otherwise, then maps the track found
 * back to its position in items. Builder and PlaylistExpander make new lists from resource arrays.
 * PlaylistLoader saves a list as JSON and reads it back, after which the package-private
 * constructor restores the list from the loader's json and track lists.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A track list. items keeps the order the tracks are listed in, and positions in it are the track
 * positions everywhere. originalItems is the order in which they play in SHUFFLE mode; it holds the
 * same tracks and is reshuffled by shuffle().
 */
public class Playlist {

    /**
     * SHUFFLE only takes effect while originalItems matches items in size; otherwise playOrder
     * falls back to items.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * ONE_TRACK repeats only on TRACK_ENDED, so a MANUAL advance still moves on. ALL_TRACKS wraps
     * in both directions.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ExpandMode {
        AUTOMATIC, MANUAL
    }

    /**
     * Why the list moves on: a person asked for it, or the playing track ended.
     */
    public enum Trigger {
        MANUAL, TRACK_ENDED
    }

    private static final String TAG = "Playlist";

    public String id;
    public String ownerClass;
    public String audioFolder;
    public String title;
    public String description;
    public String subtitle;
    public String imageName;
    public int version;
    /**
     * Set by build at creation and carried through save and load. Unlike the loader's timestamp,
     * saving does not change it.
     */
    public long lastModified;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<AudioItem> originalItems = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * Builder leaves this at RESOURCES unless told otherwise, while PlaylistExpander sets
     * EXPANDED.
     */
    public Builder.ExpandState expandState = Builder.ExpandState.RESOURCES;
    /**
     * PlaylistLoader neither saves nor restores this, so a list read back from a file starts
     * Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // -1 until a track is chosen
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Restores the list that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Only load sets the loader's json, so this needs a loader that has read a file; with a
        // loader that never loaded, this line throws a NullPointerException.
        JSONObject json = loader.json;
        id = json.optString("id", null);
        ownerClass = json.optString("ownerClass", null);
        audioFolder = json.optString("audioFolder", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        subtitle = json.optString("subtitle", null);
        imageName = json.optString("imageName", null);
        version = json.optInt("version");
        lastModified = json.optLong("lastModified");
        // An unknown mode name makes valueOf throw IllegalArgumentException, which this
        // constructor does not catch.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.AUTOMATIC.name()));
        expandState = Builder.ExpandState.valueOf(json.optString("expandState", Builder.ExpandState.RESOURCES.name()));
        // Takes the loader's lists themselves, not copies.
        items = loader.items;
        originalItems = loader.originalItems;
        int savedIndex = json.optInt("currentIndex", -1);
        // items must be assigned before this check because isValidIndex uses size(). A saved 5
        // with three tracks becomes -1, as does any index saved for an empty list.
        currentIndex = isValidIndex(savedIndex) ? savedIndex : -1;
    }

    /**
     * A list is saved under the simple name of the activity that owns it, e.g.
     * "Audio31332_playlist.json".
     */
    static boolean hasSavedPlaylist(Context context) {
        // The name comes from the runtime class of the context passed, so an application context
        // would look for a different file than the activity's.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    static void logDebug() {
        Log.d(TAG, "synchronising a playlist with the audio service");
    }

    public int size() {
        // A null items list counts as empty, so the index checks below never dereference it.
        return items != null ? items.size() : 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Stores any value unchecked. An out-of-range index makes getCurrentItem return null and
        // makes step start from an end of the play order.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        // Both -1 and size() itself fall outside; with three tracks, only 0, 1 and 2 pass.
        return index >= 0 && index < size();
    }

    /**
     * Returns null for a position outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, even while no track is chosen.
        return index != -1 && index == currentIndex;
    }

    /**
     * The key of a track in the audio cache is its URL.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * Two lists match when they carry the same id, whichever instance or order they have.
     */
    public boolean matches(Playlist other) {
        // A list with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Draws a new play order. The current track goes first, so every other track plays before
     * the order comes round again.
     */
    public void shuffle() {
        // Shuffles a copy of items, so a new order never depends on the previous one and items
        // keeps its listing order.
        ArrayList<AudioItem> order = new ArrayList<>(items);
        Collections.shuffle(order);
        AudioItem current = getCurrentItem();
        if (current != null) {
            // remove(Object) takes out the first equal entry and add puts it at the front, so
            // order [B, A, C] with current A becomes [A, B, C].
            order.remove(current);
            order.add(0, current);
        }
        originalItems = order;
    }

    /**
     * Moves to the next track of the play order. A track that ended plays again with ONE_TRACK;
     * after the last track ALL_TRACKS starts over, while OFF stays and returns false.
     */
    public boolean advance(Trigger trigger) {
        // An empty list cannot move, whatever the modes.
        if (size() == 0)
            return false;
        // With no valid current track there is nothing to repeat, so ONE_TRACK falls through to a
        // normal step.
        if (trigger == Trigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        return step(1);
    }

    /**
     * Moves to the track before in the play order; before the first, ALL_TRACKS goes to the last.
     */
    public boolean previous() {
        return size() != 0 && step(-1);
    }

    private boolean step(int direction) {
        List<AudioItem> order = playOrder();
        int n = order.size();
        // Without a current track, stepping forward starts before the first entry and stepping
        // back starts after the last. The step then lands on the first or last track of the play
        // order.
        int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : (direction > 0 ? -1 : n);
        position += direction;
        // Worked case: with three tracks and the current one at play position 2, direction +1
        // gives 3, past the end. ALL_TRACKS wraps to 0; any other mode returns false and keeps
        // currentIndex.
        if (position < 0 || position >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = direction > 0 ? 0 : n - 1;
        }
        // The track found in the play order is turned back into its position in items, since
        // currentIndex indexes items.
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    private List<AudioItem> playOrder() {
        // A size mismatch means originalItems no longer holds the same tracks, so the listing
        // order is used instead.
        if (shuffleMode == ShuffleMode.SHUFFLE && originalItems != null && originalItems.size() == items.size())
            return originalItems;
        return items;
    }

    /**
     * Collects the fields of a new list; build() makes it.
     */
    public static class Builder {
        public enum ExpandState {
            RESOURCES, EXPANDED
        }

        public String id;
        public String ownerClass;
        public String audioFolder;
        public String title;
        public String description;
        public String subtitle;
        public String imageName;
        public int version;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ExpandState expandState = ExpandState.RESOURCES;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Only setTracks and addTrack fill this, and build copies it.
         */
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * The four arrays run in parallel, one entry a track.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // files sets the track count. Each other array must be at least as long, or indexing
            // it throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                addTrack(files, titles, descriptions, trackTypes, i);
            }
            return this;
        }

        void addTrack(String[] files, String[] titles, String[] descriptions, String[] trackTypes, int i) {
            // Package-private so PlaylistExpander can add tracks one at a time and check for a
            // cancel between them.
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(trackTypes[i])));
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.ownerClass = ownerClass;
            playlist.audioFolder = audioFolder;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.imageName = imageName;
            playlist.version = version;
            playlist.expandMode = expandMode;
            playlist.expandState = expandState;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastModified = System.currentTimeMillis();
            // The two lists are separate copies, sharing no storage with the builder or with each
            // other, so shuffling the order leaves items and later builds untouched.
            playlist.items = new ArrayList<>(items);
            playlist.originalItems = new ArrayList<>(items);
            // currentIndex is still -1 here, so shuffle has no current track to move to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a list as JSON in the app's files. A load marked CANCELLING from another
     * thread stops between tracks and ends CANCELLED.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLING is set from outside the loader; load turns it into CANCELLED.
         */
        public enum LoadState {
            PENDING, LOADING, LOADED, CANCELLING, CANCELLED
        }

        /**
         * volatile so a state set from another thread is seen by the load loop.
         */
        public volatile LoadState state = LoadState.PENDING;
        // when the list was saved, in milliseconds
        public long timestamp;

        private final Playlist playlist;
        JSONObject json;
        ArrayList<AudioItem> items;
        ArrayList<AudioItem> originalItems;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLING || state == LoadState.CANCELLED;
        }

        /**
         * FileNotFoundException when there is no such file; IOException when it can't be read or
         * parsed.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to LOADING, so a loader cancelled before load starts keeps its
            // cancel state and ends CANCELLED.
            if (state == LoadState.PENDING)
                state = LoadState.LOADING;
            InputStream in = new FileInputStream(context.getFileStreamPath(filename));
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);

                json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp, items and order are required. A missing one makes getLong or
                // getJSONArray throw JSONException, which is reported as an IOException below.
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                items = new ArrayList<>();
                for (int i = 0, n = array.length(); i < n; i++) {
                    // Returning here leaves items holding only the tracks read so far, so the
                    // loader's lists are complete only when state is LOADED.
                    if (isCancelled()) {
                        state = LoadState.CANCELLED;
                        return;
                    }
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    // Fields saved as null are absent from the file, and optString with a null
                    // fallback turns them back into null.
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                // the play order is kept as positions in items
                originalItems = new ArrayList<>();
                JSONArray order = json.getJSONArray("order");
                for (int i = 0, n = order.length(); i < n; i++)
                    originalItems.add(items.get(order.getInt(i)));
                // An order of a different length would fail playOrder's size check. As an
                // IOException, this passes the catch below and reaches the caller as it is.
                if (originalItems.size() != items.size())
                    throw new IOException("play order does not match the tracks");
                // A cancel that arrives after the last track still ends as CANCELLED.
                state = isCancelled() ? LoadState.CANCELLED : LoadState.LOADED;
            } catch (JSONException | IndexOutOfBoundsException | IllegalArgumentException e) {
                throw new IOException("unreadable playlist " + filename, e);
            } finally {
                // Closed on every path, including the cancel return and every exception.
                in.close();
            }
        }

        /**
         * Needs a loader made with a playlist, since the no-argument constructor leaves playlist
         * null.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject out = new JSONObject();
                // timestamp is the time of this save, not the playlist's lastModified.
                out.put("timestamp", System.currentTimeMillis());
                // The JSONObject.put used here removes a key whose value is null, so null fields
                // are left out of the file.
                out.put("id", playlist.id);
                out.put("ownerClass", playlist.ownerClass);
                out.put("audioFolder", playlist.audioFolder);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("subtitle", playlist.subtitle);
                out.put("imageName", playlist.imageName);
                out.put("version", playlist.version);
                out.put("lastModified", playlist.lastModified);
                // Saved as it is, even -1 or out of range; the restoring constructor checks it
                // against the track count.
                out.put("currentIndex", playlist.currentIndex);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("expandMode", playlist.expandMode.name());
                out.put("expandState", playlist.expandState.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", array);
                JSONArray order = new JSONArray();
                // Each play-order track is stored as its position in items, so items [A, B, C]
                // played as [C, A, B] are saved as [2, 0, 1].
                for (AudioItem item : playlist.playOrder())
                    order.put(playlist.items.indexOf(item));
                out.put("order", order);

                // Replaces any earlier file of that name.
                FileOutputStream stream = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException("unable to write playlist " + filename, e);
            }
        }
    }

    /**
     * Builds a list from the track arrays of the resources. cancel() may be called from another
     * thread; the expansion stops before the next track.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, EXPANDING, EXPANDED, CANCELLED
        }

        /**
         * volatile so cancel() from another thread is seen by the loop in expand.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String imageName;
        private final String id;
        private final int version;

        public PlaylistExpander(String id, int version) {
            this.id = id;
            this.version = version;
        }

        /**
         * Only PENDING moves to EXPANDING, so an expander already cancelled adds no tracks and
         * returns a builder with none.
         */
        public Builder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == ExpandState.PENDING)
                state = ExpandState.EXPANDING;
            // The Builder constructor does nothing with its context, so null is accepted.
            Builder builder = new Builder(null);
            builder.id = id;
            builder.version = version;
            builder.title = title;
            builder.description = description;
            builder.subtitle = subtitle;
            builder.imageName = imageName;
            builder.expandState = Builder.ExpandState.EXPANDED;
            // The cancel check runs before each track, so a cancel partway through returns a
            // builder holding the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                builder.addTrack(files, titles, descriptions, trackTypes, i);
            }
            // A cancelled expansion stays CANCELLED, which is how callers can tell that its
            // builder is partial.
            if (!isCancelled())
                state = ExpandState.EXPANDED;
            return builder;
        }

        public void cancel() {
            // Overwrites any state, even EXPANDED, so a finished expansion can still be marked
            // cancelled afterwards.
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
