/*
 * parse is the only thing that fills an instance. A page that can't be read gives the shared EMPTY
 * instead of null or a half-filled object, so callers test for it by reference against empty().
 * The numeric fields are package-private ints set once by parse; only the title has a public
 * getter.
 */
package com.obmerel.nagamatbasimalkarbalay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A radio station's statistics as its Shoutcast server reports them in /7.html. The fields map
 * in order: current listeners, stream status (online), peak listeners, maximum listeners
 * (listenerLimit, the most the station admits), unique listeners (maxListeners, how many distinct
 * listeners it has had), bitrate in kbit/s, song title.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();
    /**
     * Non-greedy with DOTALL, so the first body is taken even across line breaks, and the tag may
     * be in any case.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int online;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    int bitrate;
    /**
     * Starts empty rather than null, which also holds for EMPTY.
     */
    private String songTitle = "";

    /**
     * The one instance that stands for "no statistics"; callers compare references with it.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page: the seven comma-separated fields inside its body. The title may hold
     * commas itself. Returns empty() when the page doesn't have that form.
     */
    static StreamMetadata parse(final String html) {
        if (html == null) {
            return EMPTY;
        }
        final Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return EMPTY;
        }
        // The limit of 7 keeps commas inside the title: "5,1,9,100,30,128,Artist, Song" splits
        // into six numbers and "Artist, Song". Fewer than seven fields means the page has the
        // wrong form.
        final String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        final StreamMetadata metadata = new StreamMetadata();
        // Any number field that isn't a plain integer, such as "128k", returns EMPTY instead of a
        // partly filled object.
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.listenerLimit = Integer.parseInt(fields[3].trim());
            metadata.maxListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
