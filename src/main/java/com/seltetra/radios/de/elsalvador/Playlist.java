package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A station's list of tracks with the position in it and how playback moves on (shuffle and
 * repeat). Built by a PlaylistExpander, kept in a file by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Who made the playlist: built for the user automatically, or by the user. */
    public enum PlaylistSource { AUTOMATIC, USER }

    /** Why playback moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String image;
    public String imageUrl;
    public String category;
    public String creator;
    public String info;
    public String annotation;
    /** Where the playlist's files are kept, relative to the app's storage. */
    public String folder;
    /** The class of the screen that shows the playlist, which the now-playing notification opens. */
    public String ownerClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this playlist, which the list rows show. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Tracks played since the shuffle began; a shuffle round ends when all were played. */
    private final Set<Integer> shufflePlayed = new HashSet<Integer>();
    private final Random random = new Random();

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** A track that the player can take: not a remote playlist still to be expanded. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.type != AudioItem.Type.PLAYLIST;
    }

    /** Whether playlist debugging output is on. */
    public static boolean isLoggingEnabled() {
        return android.util.Log.isLoggable("Playlist", android.util.Log.DEBUG);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
        if (currentIndex != -1 && shuffleMode == ShuffleMode.SHUFFLE) {
            shufflePlayed.add(currentIndex);
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist, maybe in another version: the ids agree. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves to the track that plays next under the shuffle and repeat modes. A finished track is
     * played again under ONE_TRACK; at the end of the list (or when a shuffle round has played
     * every track) playback goes round again under ALL_TRACKS or when the user asks, and ends
     * otherwise.
     *
     * @return false when there is no next track; the index is then left as it was
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        boolean wrap = repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shufflePlayed.size() >= items.size()) {
                if (!wrap) {
                    return false;
                }
                shufflePlayed.clear();
            }
            List<Integer> left = new ArrayList<Integer>();
            for (int i = 0; i < items.size(); i++) {
                if (!shufflePlayed.contains(i) && (i != currentIndex || items.size() == 1)) {
                    left.add(i);
                }
            }
            if (left.isEmpty()) {
                left.add(currentIndex);
            }
            setCurrentIndex(left.get(random.nextInt(left.size())));
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            setCurrentIndex(currentIndex + 1);
            return true;
        }
        if (!wrap) {
            return false;
        }
        setCurrentIndex(0);
        return true;
    }

    /** Moves back one track, from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        setCurrentIndex(currentIndex > 0 ? currentIndex - 1 : items.size() - 1);
        return true;
    }

    /** True when a station's tracks hold a remote playlist that the manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Type.of(i < types.length ? types[i] : null) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        String[] values = {id, name, title, description, author, image, imageUrl, category, creator, info, annotation, folder, ownerClassName};
        for (int i = 0; i < FIELDS.length; i++) {
            o.putOpt(FIELDS[i], values[i]);
        }
        o.put("source", source.name()).put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).putOpt("title", item.title)
                    .putOpt("description", item.description).put("type", item.type.name()));
        }
        return o.put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject o) throws JSONException {
        PlaylistExpander b = new PlaylistExpander(o.optString("id", null), o.optString("name", null));
        b.title = o.optString("title", null);
        b.description = o.optString("description", null);
        b.author = o.optString("author", null);
        b.image = o.optString("image", null);
        b.imageUrl = o.optString("imageUrl", null);
        b.category = o.optString("category", null);
        b.creator = o.optString("creator", null);
        b.info = o.optString("info", null);
        b.annotation = o.optString("annotation", null);
        b.path = o.optString("folder", null);
        b.ownerClassName = o.optString("ownerClassName", null);
        b.source = PlaylistSource.valueOf(o.getString("source"));
        b.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        b.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        JSONArray tracks = o.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            b.items.add(new AudioItem(t.getString("uri"), t.optString("title", null), t.optString("description", null),
                    AudioItem.Type.valueOf(t.getString("type"))));
        }
        return b.build();
    }

    private static final String[] FIELDS = {"id", "name", "title", "description", "author", "image", "imageUrl",
            "category", "creator", "info", "annotation", "folder", "ownerClassName"};

    /**
     * Loads a playlist from, and saves one to, a JSON file in the app's files folder. The manager
     * cancels a load or save by setting {@link #state} to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, LOADING, SAVING, LOADED, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");
        /** When the loaded file was last saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A file that is not there throws FileNotFoundException; one that cannot
         * be read throws IOException; one that holds no playlist leaves the loader FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!enter(LoadState.LOADING)) {
                return;
            }
            File file = new File(context.getFilesDir(), fileName);
            if (!file.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            String text;
            try {
                text = read(context.openFileInput(fileName));
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            try {
                json = new JSONObject(text);
                playlist = fromJson(json);
                finish(LoadState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
            }
        }

        /** The playlist that was loaded, or given to save. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            if (!enter(LoadState.SAVING)) {
                return;
            }
            try {
                byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                if (state == LoadState.CANCELLED) {
                    return;
                }
                // Written to a scratch file first, so a cancelled or failed save leaves the old
                // file whole.
                File tmp = new File(context.getFilesDir(), fileName + ".tmp");
                OutputStream out = new java.io.FileOutputStream(tmp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (state == LoadState.CANCELLED || !tmp.renameTo(new File(context.getFilesDir(), fileName))) {
                    tmp.delete();
                    finish(LoadState.FAILED);
                    return;
                }
                finish(LoadState.SAVED);
            } catch (JSONException | RuntimeException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private boolean enter(LoadState next) {
            LoadState current;
            do {
                current = state;
                if (current == LoadState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        /** Sets the end state unless a cancel came in meanwhile. */
        private void finish(LoadState end) {
            enter(end);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isRunning() {
            return isLoading() || isSaving();
        }
    }

    /**
     * Builds a playlist: from a station's resource arrays as they stand, or with expand, which
     * fetches each remote playlist (.pls, .m3u) among the tracks and puts its streams in its place.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, EXPANDING, DONE, CANCELLED }

        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String image;
        public String imageUrl;
        public String category;
        public String creator;
        public String info;
        public String annotation;
        /** The playlist's path, "Radio<id>/<name>": its name and folder unless they are given. */
        public String path;
        /** The class of the screen that owns the playlist. */
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, State.class, "state");
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of a station's resource arrays as they stand, without fetching. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            add(r.getStringArray(filesResId), r.getStringArray(titlesResId), r.getStringArray(descriptionsResId),
                    r.getStringArray(trackTypesResId), false);
            return this;
        }

        /**
         * Adds the tracks, fetching each remote playlist among them and adding its streams as live
         * streams. A playlist that cannot be fetched, or lists nothing, is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (STATE.compareAndSet(this, State.PENDING, State.EXPANDING)) {
                add(files, titles, descriptions, trackTypes, true);
                STATE.compareAndSet(this, State.EXPANDING, State.DONE);
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetch) {
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                AudioItem.Type type = AudioItem.Type.of(i < types.length ? types[i] : null);
                if (!fetch || type != AudioItem.Type.PLAYLIST) {
                    items.add(new AudioItem(files[i], title, description, type));
                    continue;
                }
                try {
                    List<String[]> entries = parse(fetch(files[i]), files[i]);
                    for (String[] entry : entries) {
                        String entryTitle = entry[1] != null ? entry[1] : title;
                        items.add(new AudioItem(entry[0], entryTitle, description, AudioItem.Type.LIVE_STREAM));
                    }
                } catch (IOException e) {
                    // Left out; the other tracks still make a playlist.
                }
            }
        }

        private String fetch(String address) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            connection = c;
            try {
                if (state == State.CANCELLED) {
                    throw new IOException("cancelled");
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + address);
                }
                return read(c.getInputStream());
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /**
         * The entries of a .pls or .m3u text, each as {address, title or null}. A .pls names
         * them File1=, Title1=...; an .m3u lists one address a line, with an optional
         * "#EXTINF:seconds,title" line before it. Relative addresses are taken against the
         * playlist's own.
         */
        static List<String[]> parse(String text, String base) throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
            java.util.Map<String, String[]> byNumber = new java.util.TreeMap<String, String[]>();
            String pendingTitle = null;
            for (String raw : text.split("\r?\n")) {
                String line = raw.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).trim().toLowerCase() : "";
                    if (key.matches("(file|title)\\d+")) {
                        String n = String.format("%08d", Integer.parseInt(key.replaceAll("\\D", "")));
                        String[] e = byNumber.get(n);
                        if (e == null) {
                            byNumber.put(n, e = new String[2]);
                        }
                        e[key.startsWith("file") ? 0 : 1] = line.substring(eq + 1).trim();
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    entries.add(new String[] {new URL(new URL(base), line).toString(), pendingTitle});
                    pendingTitle = null;
                }
            }
            for (String[] e : byNumber.values()) {
                if (e[0] != null) {
                    entries.add(new String[] {new URL(new URL(base), e[0]).toString(), e[1]});
                }
            }
            return entries;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.name = name != null ? name : path;
            p.id = id != null ? id : p.name;
            p.folder = path;
            p.ownerClassName = ownerClassName;
            p.title = title;
            p.description = description;
            p.author = author;
            p.image = image;
            p.imageUrl = imageUrl;
            p.category = category;
            p.creator = creator;
            p.info = info;
            p.annotation = annotation;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(items);
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.EXPANDING;
        }
    }

    static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            char[] buf = new char[4096];
            for (int n; (n = r.read(buf)) != -1; ) {
                sb.append(buf, 0, n);
            }
        } finally {
            r.close();
        }
        return sb.toString();
    }
}
