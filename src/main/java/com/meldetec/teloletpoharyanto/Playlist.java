package com.meldetec.teloletpoharyanto;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
    A screen's list of tracks, with its current track and its repeat and shuffle modes.
    PlaylistExpander builds one from the screen's four track arrays (fetching podcast feeds);
    PlaylistLoader saves one as JSON in the app's files dir, with the time it was saved, and reads
    it back.
*/

public class Playlist {
    /**
     * Only ALL_TRACKS changes previous() and advance(): it makes them wrap at the ends.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * advance() takes it but does not branch on it.
     */
    public enum AdvanceReason {
        MANUAL
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /* the values of the _track_types arrays; any other value is an asset */
    private static final String TYPE_URL = "url";
    private static final String TYPE_STREAM = "stream";
    private static final String TYPE_PODCAST = "podcast";

    /* the expander's key, which is also the asset folder of the list */
    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public String source;
    public String folder;
    /**
     * Set by the expander's build(); a loaded list keeps these defaults, since the file holds no
     * modes.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /* the playback service's state, copied in by the screen that shows this list */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * No method here adds or removes rows, so an index stays valid for the list's life.
     */
    private final List<AudioItem> items;
    private int currentIndex = -1;
    /* the rows' play order while shuffling, the current track first; the rows keep their order */
    private List<Integer> shuffledOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /* true when a track of the arrays is a podcast feed, which only an expansion turns into tracks */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; an entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /* called before a screen hands a list to the playback service; a list needs no preparing */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    /* the same screen's list, whichever copy of it (loaded, expanded or built) */
    public boolean isSamePlaylist(Playlist other) {
        // A list without an id matches no list, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /* this very object */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /* the same tracks in the same order */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /* -1 when no track is current */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /* a jump to another track while shuffling starts a new play order there */
    public void setCurrentIndex(int index) {
        // Setting the same index again keeps the order; while shuffling, a new index makes a new
        // order that starts at it.
        boolean jump = index != currentIndex;
        currentIndex = index;
        if (jump && shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /* null for an index outside the list */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate tracks the first matching row wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches no row, even a row whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /* one track back in the play order; from the first to the last only when all tracks repeat */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        // -1 when no track is current, which is handled like the first position.
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            // At the start without ALL_TRACKS it stays on, or moves to, the first of the order.
            currentIndex = order.get(0);
        }
    }

    /* one track on in the play order (a manual advance leaves a repeated track too); from the last
       to the first only when all tracks repeat */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        // With no current track, position is -1, so the first of the order becomes current.
        int position = order.indexOf(currentIndex);
        // At the last position without ALL_TRACKS the current track stays; reason is not read.
        if (position < order.size() - 1) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        }
    }

    /* the current track is the last of the play order, or the list is empty */
    public boolean isLastTrack() {
        List<Integer> order = playOrder();
        // For an empty list -1 >= -1, so true; while shuffling this may build a new order.
        return order.indexOf(currentIndex) >= order.size() - 1;
    }

    /* makes a random play order that starts at the current track; the rows and the current track stay */
    public void shuffle() {
        // Built anew each time; any earlier order is lost.
        shuffledOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            // The current row is left out here and put first below.
            if (i != currentIndex) {
                shuffledOrder.add(i);
            }
        }
        Collections.shuffle(shuffledOrder);
        // A current index of -1 or out of range is not added, so the order still holds exactly
        // size() rows.
        if (isValidIndex(currentIndex)) {
            shuffledOrder.add(0, currentIndex);
        }
    }

    /* the rows in the order they play: shuffled while the mode is SHUFFLE, else as they stand */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Made on first use, and remade when its length no longer matches the rows.
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // A fresh list per call, e.g. [0, 1, 2] for three rows.
        List<Integer> rows = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            rows.add(i);
        }
        return rows;
    }

    private static AudioItem.Source sourceOf(String type) {
        if (TYPE_URL.equals(type)) {
            return AudioItem.Source.URL;
        }
        if (TYPE_STREAM.equals(type)) {
            return AudioItem.Source.STREAM;
        }
        // Any other type, null included, is an asset.
        return AudioItem.Source.ASSET;
    }

    /*
        Builds a list from the four parallel track arrays. A podcast entry is replaced by the
        enclosures of its RSS feed, fetched over HTTP, as url tracks. cancel() may come from another
        thread; a cancelled or failed expansion builds no list.
    */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /* the screen the list belongs to */
        public String className;
        public String name;
        public String title;
        public String description;
        public String category;
        public String source;

        /**
         * Grows across expand() calls; build() copies it, so a built list keeps its rows when
         * expansion goes on.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile because cancel() and the getters may run on other threads than expand().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;
        private volatile boolean cancelled;

        /**
         * No key is set here, so the built list has a null id and matches no other list.
         */
        public PlaylistExpander(Context context) {
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Parallel arrays: index i of each is one track, and titles, descriptions and types must
         * be at least as long as files.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancellation is checked between entries and inside a feed; tracks added so far
                // are kept.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // The podcast entry's own title and description are not used; its feed items
                    // take its place.
                    if (TYPE_PODCAST.equals(types[i])) {
                        addFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], sourceOf(types[i])));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // running is cleared on every exit, including a runtime exception.
                running = false;
            }
            return this;
        }

        /* adds an url track for every feed item that has an enclosure */
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // An HTTP error status makes this throw, which fails the expansion.
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the document.
                parser.setInput(in, null);
                boolean inItem = false;
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        // Fields are reset per item so one item never inherits an earlier item's
                        // title or enclosure.
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = null;
                            itemDescription = null;
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // A second enclosure in one item replaces the first.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure url are dropped; their title and description
                        // may be null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, itemTitle, itemDescription, AudioItem.Source.URL));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /* null after a cancel or a failed feed */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // A copy, so the list and the expander never share rows.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = key;
            // The key doubles as the folder of the list's asset tracks.
            playlist.folder = key;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /* not expanding yet */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /*
        Saves a list as JSON in the app's files dir with the time of saving, and reads it back:
        load() reads the file and its timestamp, toPlaylist() gives the list. A missing file throws
        FileNotFoundException. The managers set state to CANCELLED from another thread.
    */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * volatile because the managers write CANCELLED from another thread while load() runs.
         */
        public volatile LoadState state = LoadState.IDLE;
        /* when the file was saved, in milliseconds since the epoch */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel during the read skips parsing; state stays CANCELLED and json and
                // timestamp keep their old values.
                if (state == LoadState.CANCELLED) {
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp is a JSONException and is reported as not a playlist.
                timestamp = json.getLong("timestamp");
                // A cancel during parsing keeps CANCELLED instead of LOADED.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            } catch (IOException e) {
                // A missing file arrives here as FileNotFoundException and is rethrown as is.
                state = LoadState.FAILED;
                throw e;
            }
        }

        /* the list load() read */
        public Playlist toPlaylist(Context context) {
            // Needs a finished load(); json is set only there.
            List<AudioItem> items = new ArrayList<AudioItem>();
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // optString with a null fallback gives null for a missing field, which is how
                // save() writes nulls.
                AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.Source.valueOf(track.optString("source")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist result = new Playlist(items);
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.title = json.optString("title", null);
            result.description = json.optString("description", null);
            result.category = json.optString("category", null);
            result.source = json.optString("source", null);
            result.folder = json.optString("folder", null);
            return result;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs the list given to the constructor.
                for (AudioItem item : playlist.items) {
                    // org.json leaves out a key whose value is null, and toPlaylist reads it back
                    // as null.
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("source", item.source.name()));
                }
                // One time goes into both the file and timestamp, so they agree.
                long now = System.currentTimeMillis();
                JSONObject file = new JSONObject()
                        .put("timestamp", now)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("source", playlist.source)
                        .put("folder", playlist.folder)
                        .put("items", tracks);
                // MODE_PRIVATE overwrites any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // timestamp and SAVED change only after the file is written and closed.
                timestamp = now;
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("cannot write " + fileName, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
