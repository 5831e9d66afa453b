/*
 * Holds an ordered list of AudioItem entries, a current index, and the modes that steer movement
 * through them. advance and previous walk a play order. That order is either the item order or,
 * under SHUFFLE, a permutation that isShuffled builds lazily when it is missing or the wrong size.
 * Builders collect entries and settings, and construction takes the class lock that prepare() also
 * takes. PlaylistExpander turns m3u entries into the tracks they name and can be cancelled between
 * entries. PlaylistStorage round-trips every field and entry through a JSON file.
 */
package com.pelridex.thirunallaru;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio player screen with its current track, play order and modes. Playlists
 * are made by a Builder: from the resource arrays, by a PlaylistExpander, or read back from file
 * by a PlaylistStorage.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandType { AUTOMATIC }

    /**
     * MANUAL is a user skip, which always wraps at the end. TRACK_COMPLETED obeys the repeat mode.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * One Random shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /**
     * The identity isSameAs compares. When no folder is given, the part before '/' also names the
     * asset folder.
     */
    public String id;
    /**
     * The assets folder of the asset tracks: asset uri "a.mp3" opens "<folder>/a.mp3".
     */
    public String folder;
    public ExpandType expandType;
    public String activityClassName;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Stored and restored by PlaylistStorage. It defaults to Stopped when the builder leaves it
     * null.
     */
    public AudioService.PlayerState playerState;

    /**
     * Fixed once built: nothing in Playlist adds or removes entries, so indexes stay valid for the
     * life of the object.
     */
    private final List<AudioItem> items;
    /**
     * Index into items, or -1 when no track is current.
     */
    private int currentIndex;
    /**
     * The shuffled play order as item indexes, made by shuffle(). Null until then.
     */
    private int[] order;

    /**
     * Null modes fall back to SEQUENTIAL, OFF and Stopped, so a built playlist never has a null
     * mode or player state.
     */
    private Playlist(Builder builder) {
        id = builder.id;
        folder = (builder.folder != null) ? builder.folder : folderOf(builder.id);
        expandType = builder.expandType;
        activityClassName = builder.activityClassName;
        shuffleMode = (builder.shuffleMode != null) ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = (builder.repeatMode != null) ? builder.repeatMode : RepeatMode.OFF;
        playerState = (builder.playerState != null) ? builder.playerState : AudioService.PlayerState.Stopped;
        // The copy keeps entries added to the builder after build() out of this playlist.
        items = new ArrayList<>(builder.items);
        // This must come after items is set, because isValidIndex reads items.size(). For example,
        // a builder index of 5 on a 3-entry list becomes -1.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : -1;
    }

    /**
     * The part of the id before '/': id "Player/playlist_5" keeps its tracks in assets folder
     * "Player".
     */
    private static String folderOf(String id) {
        // A null id gives a null folder, which assetPath treats as no folder.
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        // With no slash the folder is empty, so asset uris are opened from the assets root.
        return (slash >= 0) ? id.substring(0, slash) : "";
    }

    /**
     * The asset path of an asset track: folder "audio" with uri "a.mp3" opens "audio/a.mp3". A
     * null or empty folder uses the uri alone.
     */
    static String assetPath(String folder, String uri) {
        return ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
    }

    /**
     * Playlists are built on the playlist managers' worker threads and compared on the main
     * thread. Building and this call take the same class lock, so a playlist built elsewhere is
     * seen whole after it.
     */
    public static synchronized void prepare() {
    }

    /**
     * True when some entry of the arrays is an m3u list, so the playlist has to be expanded
     * before it can be shown.
     */
    public static boolean hasResourceTracks(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Pairs are walked only as far as the shorter array, so a trailing file with no type entry
        // is never counted.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ("m3u".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * The entry at index, or null when there is none.
     */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isPlayableAt(int index) {
        return isValidIndex(index) && items.get(index).isPlayable();
    }

    /**
     * The uri of the entry, which is also its key in the audio cache.
     */
    public String getFilename(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Returns the first entry that AudioItem.isSameTrack accepts, or -1 when none does.
     */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Matches the uri string exactly and the first hit wins. A null uri never matches and gives
     * -1.
     */
    public int indexOfFilename(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, perhaps another copy of it: the same id.
     */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /**
     * Holds the same tracks in the same order.
     */
    public boolean sharesTracksWith(Playlist other) {
        // Checking the size first lets the loop index other.items without going past its end.
        if ((other == null) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            // Only uris are compared, with two null uris counting as equal. Titles, types and tags
            // are ignored.
            if ((uri == null) ? (other.items.get(i).uri != null) : !uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stands in for the other list as the player sees it: the same playlist with the same tracks
     * and the same current track.
     */
    public boolean matches(Playlist other) {
        // Modes and player state are not compared, only id, uris and the current index.
        return isSameAs(other) && sharesTracksWith(other) && (currentIndex == other.currentIndex);
    }

    /**
     * Makes a new random play order. The current track leads it, so the track playing now is not
     * played again soon.
     */
    public void shuffle() {
        int n = items.size();
        order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position i, from the end down, swaps with a random j in 0..i, so
        // every permutation is equally likely.
        for (int i = n - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // The current index is then swapped to the front. With order {2,0,3,1} and current 3, the
        // result is {3,0,2,1}. With no current track (-1) nothing matches and the order stays as
        // drawn.
        for (int i = 0; i < n; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK, and at
     * the end of the order only ALL_TRACKS or a manual move goes round to the start. Returns false
     * when there is no next track; the current track then stays.
     */
    public boolean advance(AdvanceReason reason) {
        int n = items.size();
        // An empty list never advances, and the index is left alone.
        if (n == 0) {
            return false;
        }
        // Repeating one track leaves currentIndex unchanged but still reports true, so the caller
        // replays it. A manual skip falls through and moves on.
        if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return true;
        }
        // positionOf gives -1 when no track is current, so such a list starts at position 0. Under
        // SHUFFLE this call may also build the order.
        int position = positionOf(currentIndex) + 1;
        // Trace with 3 tracks, sequential, current 2: position becomes 3. A completed track under
        // OFF stops here with false. MANUAL, or ALL_TRACKS, wraps to position 0, which is track 0.
        if (position >= n) {
            if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            position = 0;
        }
        // indexAt maps the play-order position back to an item index.
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, going round from the first to the
     * last. With no current track the first one becomes current.
     */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        int position = positionOf(currentIndex);
        // Unlike advance, repeat mode plays no part here. With no current track the first position
        // is used, and position 0 wraps to n-1: with 3 sequential tracks, current 0 becomes 2.
        if (position < 0) {
            position = 0;
        } else if (position == 0) {
            position = n - 1;
        } else {
            position--;
        }
        currentIndex = indexAt(position);
    }

    /**
     * The place of an item index in play order, or -1 for no track.
     */
    private int positionOf(int index) {
        // Invalid indexes return before isShuffled, so an unset current track never triggers a
        // shuffle.
        if (!isValidIndex(index)) {
            return -1;
        }
        // isShuffled may build a fresh order here, with the current track placed first.
        if (!isShuffled()) {
            return index;
        }
        // A linear scan, so each move in shuffle mode costs time in proportion to the list size.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // isShuffled is asked again, so order exists and matches the list size before it is
        // indexed.
        return isShuffled() ? order[position] : position;
    }

    /**
     * A list switched to SHUFFLE without an order of its size gets one here.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // The size check catches an order made for another size. Since items never change after
        // building, in practice this is the first use after switching to SHUFFLE. Switching back
        // to SEQUENTIAL keeps the old order, which is reused if SHUFFLE returns.
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }
        return true;
    }

    /**
     * Collects the settings and entries of a playlist. The screen sets the id and modes and, when
     * no entry needs expanding, takes the entries straight from the resource arrays.
     */
    public static class Builder {
        /**
         * Also supplies the folder when folder is left null.
         */
        public String id;
        /**
         * Null takes the folder from the id.
         */
        public String folder;
        public ExpandType expandType;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String activityClassName;
        public AudioService.PlayerState playerState;

        /**
         * The context assets and remote lists are read through.
         */
        Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * -1 means no current track. Out-of-range values are not checked here; the Playlist
         * constructor resets them to -1.
         */
        private int currentIndex = -1;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Adds one entry per element of the four string arrays, as they stand.
         */
        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Uses the context argument, not the builder's own. files sets the entry count, and a
            // shorter titles, descriptions or types array gives null for the missing places
            // through at().
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(types, i)));
            }
            return this;
        }

        public void setCurrentIndex(int index) {
            currentIndex = index;
        }

        void add(AudioItem item) {
            items.add(item);
        }

        /**
         * Adds the entries an M3U list names: "#EXTINF:-1,Title" gives the title of the entry
         * that follows; http entries become url tracks, the others assets of the folder. The list
         * is an asset of the folder or an http url.
         */
        void addListEntries(String uri, String description) throws IOException {
            // http and https uris are fetched over the network. Anything else is an asset in the
            // builder's folder, or in the id's folder when none was set, which is the same
            // fallback the constructor uses.
            InputStream in = isRemote(uri) ? new URL(uri).openStream() :
                    context.getAssets().open(assetPath((folder != null) ? folder : folderOf(id), uri));
            // Decoded as UTF-8. The finally closes the reader, and the stream under it, even when
            // a line fails to read.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Trimming drops surrounding spaces and stray carriage returns before the
                    // tests below.
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For example, "#EXTINF:123,Evening Song" sets the title "Evening Song",
                        // and a tag with no comma clears it.
                        entryTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // Without a preceding #EXTINF title, the uri itself becomes the title.
                        // Every entry gets the m3u entry's description.
                        add(new AudioItem((entryTitle != null) ? entryTitle : line, description, line,
                                isRemote(line) ? "url" : "asset"));
                        // A title applies to the next entry only.
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public Playlist build() {
            // Taking the class lock here pairs with prepare(), which takes the same lock on the
            // reading thread.
            synchronized (Playlist.class) {
                return new Playlist(this);
            }
        }
    }

    private static String at(String[] array, int index) {
        // A null array, or an index past its end, gives null, so short resource arrays yield null
        // fields rather than exceptions.
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    private static boolean isRemote(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Builds the expanded playlist from the resource arrays on a manager's worker thread. It takes
     * the id and folder of the source playlist; the manager copies the source's settings onto it.
     */
    public static class PlaylistExpander extends Builder {
        /**
         * started, running and cancelled are volatile so other threads can poll them while expand
         * runs. failed is written inside expand and read by build.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistExpander(String id, String folder) {
            // No context yet; expand supplies one before any list is read.
            super(null);
            this.id = id;
            this.folder = folder;
        }

        /**
         * Adds the entries of the four arrays, each m3u entry replaced by the entries it lists.
         * Returns this builder; build() gives null when the expansion failed or was cancelled.
         */
        public Builder expand(Context context, String[] files, String[] titles, String[] descriptions, String[] types) {
            this.context = context;
            // started stays true from here on, which ends isPaused.
            started = true;
            running = true;
            try {
                // cancelled is checked before each entry, so a cancel takes effect only after the
                // entry in progress, including a whole m3u read.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    String type = at(types, i);
                    if ("m3u".equals(type)) {
                        // An m3u entry is replaced by the tracks it lists, read from the assets or
                        // the network.
                        addListEntries(files[i], at(descriptions, i));
                    } else {
                        add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // running drops on every exit, including after an error.
                running = false;
            }
            return this;
        }

        @Override
        public Playlist build() {
            // A cancel that arrives after expand finished still makes build() return null.
            return (failed || cancelled) ? null : super.build();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Set up but not yet started.
         */
        public boolean isPaused() {
            return !started && !cancelled;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files dir. The save time goes into
     * the file and comes back as timestamp.
     */
    public static class PlaylistStorage {
        public enum CancelState { NONE, CANCELLED }

        /**
         * The work in hand.
         */
        public enum State { IDLE, LOADING, SAVING }

        /**
         * Set from another thread to stop a load. Only load polls it; save never looks.
         */
        public volatile CancelState cancelState = CancelState.NONE;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Volatile so isLoading and isSaving give a current answer on other threads.
         */
        private volatile State state = State.IDLE;
        /**
         * Null in a storage made for reading; save needs the playlist.
         */
        private final Playlist playlist;
        /**
         * The parsed file content from load, which read() turns into a playlist. It stays null
         * until a load parses.
         */
        private JSONObject json;
        private boolean failed;

        /**
         * For reading with load and read.
         */
        public PlaylistStorage() {
            this(null);
        }

        /**
         * For writing the playlist with save.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a
         * playlist leaves isFailed true.
         */
        public void load(Context context, String filename) throws IOException {
            // state is LOADING for the whole read and parse, and the finally returns it to IDLE on
            // every exit, including exceptions.
            state = State.LOADING;
            try {
                // Reads from the app's private files dir. A missing file throws
                // FileNotFoundException out of load.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel flag is checked after each read of up to 8192 bytes, so a cancel
                    // stops the copy within one chunk.
                    while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns before parsing, so json, timestamp and failed keep
                // their earlier values.
                if (isCancelled()) {
                    return;
                }
                try {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    // A file without a numeric timestamp also counts as failed, because getLong
                    // throws JSONException.
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    failed = true;
                }
            } finally {
                state = State.IDLE;
            }
        }

        /**
         * The playlist of the loaded file.
         */
        public Playlist read(Context context) throws IOException {
            // Expects a load that parsed. Any JSON or enum-name problem leaves as an IOException;
            // for example, shuffleMode "RANDOM" makes valueOf throw IllegalArgumentException.
            try {
                // Going through a Builder gives the read playlist the same defaults and index
                // check as any other.
                Builder builder = new Builder(context);
                builder.id = string(json, "id");
                builder.folder = string(json, "folder");
                builder.activityClassName = string(json, "activityClassName");
                // expandType may be absent, since save leaves it out when it is null. The three
                // modes and playerState are required.
                if (!json.isNull("expandType")) {
                    builder.expandType = ExpandType.valueOf(json.getString("expandType"));
                }
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "title"), string(track, "description"),
                            string(track, "uri"), string(track, "type"));
                    // artist, album and year are not constructor arguments, so they are set
                    // afterwards.
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    builder.add(item);
                }
                // An index beyond the tracks read, or the -1 saved for no current track, ends as
                // -1 in the built playlist.
                builder.setCurrentIndex(json.getInt("currentIndex"));
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist file", e);
            }
        }

        /**
         * Writes the playlist, replacing the file.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject out = new JSONObject();
                // This clock value is what a later load returns in timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                // org.json drops a key whose value is null, so a null folder, expandType or track
                // field is left out and read back as null by string().
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("expandType", (playlist.expandType != null) ? playlist.expandType.name() : null);
                // The constructor's defaults keep these three non-null, so name() always has a
                // value.
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playerState", playlist.playerState.name());
                // Reads the private field directly; -1 is written when no track is current.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.type);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's files dir.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written as two-space indented UTF-8 text.
                    stream.write(out.toString(2).getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                state = State.IDLE;
            }
        }

        /**
         * A missing or null value reads as null.
         */
        private static String string(JSONObject object, String name) throws JSONException {
            return object.isNull(name) ? null : object.getString(name);
        }

        public boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }
    }
}
