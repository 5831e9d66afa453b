/*
 * Keeps one CacheItem per uri in insertion order and writes them to, or reads them from, a JSON
 * array file. Every setter goes through getOrCreate, which gives a new uri a unique file name, and
 * every setter stamps the item's time. That time decides which saved items trim removes and which
 * copy wins in merge. A trimmed item is reported to statusListener as NONE, its file is deleted in
 * the background by FileDeleter, and the result goes to deleteCallback. AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater use read and write.
 */
package com.pelridex.thirunallaru;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by uri. Sizes are in megabytes: the saved items together stay within the size
 * the map is created with, and the oldest saved items are dropped, with their files, to make room.
 * Every method locks the map, because the service, the sync task and the cache services use it
 * from different threads.
 */
public class AudioCacheMap {

    /**
     * Called once the background delete of a trimmed item's file ends, with whether it worked.
     */
    public interface DeleteCallback {
        void onDeleted(String url, String path, boolean success);
    }

    /** Stands for no map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** The directory the downloads go to, shared by all maps. AudioCacheService sets it in onCreate. */
    static String directory;

    /**
     * Bytes in a megabyte; file sizes are rounded up to whole megabytes with it.
     */
    private static final long MEGABYTE = 1024 * 1024;

    /**
     * Called while the map is locked, on the thread that made the change.
     */
    public StatusListener statusListener;
    public DeleteCallback deleteCallback;

    /**
     * In megabytes, and it counts saved items only; unsaved items never use it up.
     */
    private final int capacity;
    /**
     * Insertion order fixes the order write lists the items in, and it makes trim keep the earlier
     * entry when two times are equal.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The stored item itself, or a new empty one for an unknown uri.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not added to the map; only the setters record state.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean isSaved(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved;
    }

    /**
     * The path of the item stored under key. The sync task asks with an item's path; a key that is
     * the path of an item is its own answer. Anything else gives "".
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item != null)
            return item.filePath;
        // A key that is not a uri leads to a linear scan over all item paths.
        for (CacheItem other : items.values()) {
            if (other.filePath.equals(key))
                return key;
        }
        return "";
    }

    /**
     * The path a download of uri is written to: its file name in the cache directory. The item
     * points at it while downloading and keeps it once saved.
     */
    public synchronized String getTempPath(String uri) {
        // Creates the item for a new uri, so asking for the temp path already reserves its file
        // name.
        return new File(directory, getOrCreate(uri).fileName).getPath();
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = getOrCreate(uri);
        item.filePath = path;
        // The new time makes this item the newest for trim and lets it win a merge against an
        // older copy.
        item.time = System.currentTimeMillis();
    }

    /**
     * Marking an item saved measures its file and drops older items if the map has grown too big.
     */
    public synchronized void setSaved(String uri, boolean saved) {
        CacheItem item = getOrCreate(uri);
        item.saved = saved;
        item.time = System.currentTimeMillis();
        if (saved) {
            File file = new File(item.filePath);
            if (file.exists())
                item.size = (int) ((file.length() + MEGABYTE - 1) / MEGABYTE);
            // The item was just stamped newest, so it is the last saved item to be dropped; it
            // goes too only if it alone is over capacity.
            trim();
        }
    }

    public synchronized void setSize(String uri, int size) {
        CacheItem item = getOrCreate(uri);
        item.size = size;
        item.time = System.currentTimeMillis();
        // Trim runs even for an unsaved item, whose size counts only once it is saved.
        trim();
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
        setSize(uri, size);
        // Both calls take this same lock again, which Java allows, so other threads see the size
        // and status change together.
        setStatus(uri, status);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = getOrCreate(uri);
        item.status = status;
        item.time = System.currentTimeMillis();
        if (statusListener != null)
            statusListener.onStatusChanged(uri, status);
    }

    /**
     * Takes the items of other that this map lacks or holds in an older state.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // Copies other's entries under other's lock and only then takes this lock, so the two
            // locks are never held at once.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                // Only a strictly newer time wins; on equal times the item already here stays. The
                // CacheItem object is shared with other, not copied.
                if (item == null || item.time < entry.getValue().time)
                    items.put(entry.getKey(), entry.getValue());
            }
            // Merged saved items can push the total over capacity, so trim runs before the lock is
            // released.
            trim();
        }
    }

    private CacheItem getOrCreate(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.fileName = newFileName(uri);
            item.time = System.currentTimeMillis();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The last part of the uri's path, with a number in front when another item has that name.
     */
    private String newFileName(String uri) {
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0)
            path = path.substring(0, end);
        end = path.indexOf('#');
        if (end >= 0)
            path = path.substring(0, end);
        String name = AudioCacheService.getItemFileNameFromPath(path);
        if (name.length() <= 0)
            name = "audio";
        String fileName = name;
        // The prefix goes on the bare name. With "a.mp3" and "1_a.mp3" both taken, the result is
        // "2_a.mp3".
        for (int n = 1; isFileNameUsed(fileName); n++)
            fileName = n + "_" + name;
        return fileName;
    }

    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (item.fileName.equals(fileName))
                return true;
        }
        return false;
    }

    /**
     * Drops the oldest saved items until the saved ones fit in the capacity.
     */
    private void trim() {
        // Only saved items count toward capacity.
        long total = 0;
        for (CacheItem item : items.values()) {
            if (item.saved)
                total += item.size;
        }
        // Each pass removes the saved item with the smallest time. Example: capacity 10 and saved
        // items of 4, 5 and 3 MB from oldest to newest give a total of 12; the 4 MB item goes and
        // 8 remain.
        while (total > capacity) {
            String oldestUri = null;
            CacheItem oldest = null;
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                if (item.saved && (oldest == null || item.time < oldest.time)) {
                    oldestUri = entry.getKey();
                    oldest = item;
                }
            }
            // The item leaves the map before its file is deleted, so lookups stop finding the uri
            // at once.
            items.remove(oldestUri);
            total -= oldest.size;
            drop(oldestUri, oldest.filePath);
        }
    }

    private void drop(final String uri, final String path) {
        if (statusListener != null)
            statusListener.onStatusChanged(uri, CacheItem.CacheStatus.NONE);
        // The file is deleted by FileDeleter rather than on this thread; deleteCallback hears the
        // result later.
        new FileDeleter(new FileDeleter.DeleteResultCallback() {
            public void onResult(boolean result) {
                if (deleteCallback != null)
                    deleteCallback.onDeleted(uri, path, result);
            }
        }).execute(path);
    }

    /**
     * Writes the items as a JSON array, one object per item.
     */
    synchronized void write(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("status", item.status.name());
            object.put("size", item.size);
            object.put("saved", item.saved);
            object.put("path", item.filePath);
            object.put("fileName", item.fileName);
            object.put("time", item.time);
            array.put(object);
        }
        // UTF-8 is named here and in read, so the file's encoding matches on both sides. The whole
        // array is built as one string before it is written.
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(array.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * Adds the items of a file written by write.
     */
    synchronized void read(File file) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1)
                text.append(buffer, 0, count);
        } finally {
            reader.close();
        }
        // A missing field makes the getters throw JSONException; items added before that point
        // stay in the map.
        JSONArray array = new JSONArray(text.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            item.size = object.getInt("size");
            item.saved = object.getBoolean("saved");
            item.filePath = object.getString("path");
            item.fileName = object.getString("fileName");
            item.time = object.getLong("time");
            // An item read here replaces any with the same uri, and read does not trim, so the
            // loaded items stay whole until the next save, size change or merge.
            items.put(object.getString("uri"), item);
        }
    }
}
