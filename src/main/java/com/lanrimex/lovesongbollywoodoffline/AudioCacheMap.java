/*
 * Keeps per-track CacheItem entries in an access-ordered LinkedHashMap bounded by maxEntries.
 * Every get or put makes a key the most recent, and when a put pushes the size past the limit, the
 * least recently used entry is dropped, its file is deleted from the shared cache directory and
 * cacheMapListener is told. The setters create entries on demand, and status changes go to
 * statusListener. File names come from the key's last path segment or get a numbered suffix to be
 * unique. writeTo and readFrom give a binary form of the whole map, merge copies in another map's
 * entries, and the public methods synchronize on the map.
 */
package com.lanrimex.lovesongbollywoodoffline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// Cache entries keyed by track uri, least recently used evicted first.
// Every file sits in one cache directory shared by all maps.
//
public class AudioCacheMap
{
    public interface CacheMapListener {
        void onEntryDeleted(String key, String path, boolean deleted);
    }

    /**
     * Static, so every instance shares it; the setter maps null to "", so it never holds null.
     */
    private static String cacheDirectory = "";

    /**
     * With a limit of 0, any entry put into EMPTY is evicted by that same put.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheApi.CacheStatusListener statusListener;

    public CacheMapListener cacheMapListener;

    private final int maxEntries;

    private final LinkedHashMap<String, CacheItem> items;


    public AudioCacheMap(int maxEntries, CacheMapListener listener)
    {
        this.maxEntries = maxEntries;
        this.cacheMapListener = listener;

        // access order: the eldest entry is the least recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() > AudioCacheMap.this.maxEntries) {
                    deleteEntryFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }


    // Sets the directory every map keeps its files in
    //
    public static void setCacheDirectory(String directory)
    {
        cacheDirectory = (directory != null) ? directory : "";
    }


    public String getCacheDirectory()
    {
        return cacheDirectory;
    }


    // Deletes the file of an entry that leaves the map and reports it
    //
    private void deleteEntryFile(String key, CacheItem item)
    {
        // Entries without a file name own no file, and a missing file is skipped silently. The
        // listener hears only about real delete attempts, with their result.
        if ((item.fileName != null) && (item.fileName.length() > 0)) {
            File file = new File(cacheDirectory, item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (cacheMapListener != null) {
                    cacheMapListener.onEntryDeleted(key, file.getAbsolutePath(), deleted);
                }
            }
        }
    }


    // Gets an entry, creating it when missing
    //
    private CacheItem obtain(String key)
    {
        // The get also refreshes the key's recency, and putting a new key may evict the eldest
        // entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }


    private void notifyStatus(String key, CacheItem.Status status)
    {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }


    /**
     * Unlike the three-argument form, this does not notify statusListener.
     */
    public synchronized void setSize(String key, int size)
    {
        obtain(key).size = size;
    }


    public synchronized void setSize(String key, int size, CacheItem.Status status)
    {
        CacheItem item = obtain(key);
        item.size = size;
        item.status = status;
        notifyStatus(key, status);
    }


    /**
     * Notifies statusListener even when the status is unchanged.
     */
    public synchronized void setStatus(String key, CacheItem.Status status)
    {
        obtain(key).status = status;
        notifyStatus(key, status);
    }


    public synchronized CacheItem.Status getStatus(String key)
    {
        // An absent key reads as NONE without an entry being created.
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }


    public synchronized void setAvailable(String key, boolean available)
    {
        obtain(key).pinned = available;
    }


    public synchronized boolean isAvailable(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }


    public synchronized boolean isCacheEntryPresent(String key)
    {
        return (key != null) && items.containsKey(key);
    }


    // The entry of a key (a spare item, not stored, when absent)
    //
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.spare();
    }


    // Full path of the file of a key
    //
    public synchronized String getFilePath(String key)
    {
        // Joined with "/" whether or not the key has an entry; for example, directory /files/cache
        // and key music/song.mp3?x=1 give /files/cache/song.mp3.
        return cacheDirectory + "/" + getLocalName(key);
    }


    // Name of the file of a key under the cache directory
    // (derived from the key when no name was set)
    //
    public synchronized String getLocalName(String key)
    {
        CacheItem item = items.get(key);
        if ((item != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
            return item.fileName;
        }
        return nameFromKey(key);
    }


    // A file name for a key that no other entry and no existing file uses
    //
    public synchronized String getUniqueCacheName(String key)
    {
        // Example: for key music/song.mp3, when song.mp3 exists on disk and another key uses
        // song_1.mp3, the loop tries song.mp3, then song_1.mp3, and returns song_2.mp3.
        String name = nameFromKey(key);
        String candidate = name;

        int counter = 1;
        while (isNameTaken(key, candidate)) {
            candidate = numberedName(name, counter);
            counter++;
        }
        return candidate;
    }


    // "song.mp3" numbered 2 is "song_2.mp3"
    //
    static String numberedName(String name, int counter)
    {
        // Because the test is dot > 0, a name starting with its only dot, such as ".mp3", is
        // treated as having no extension and becomes ".mp3_2".
        int dot = name.lastIndexOf('.');
        return (dot > 0)
                ? name.substring(0, dot) + "_" + counter + name.substring(dot)
                : name + "_" + counter;
    }


    private boolean isNameTaken(String key, String name)
    {
        if ((new File(cacheDirectory, name)).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The key's own entry is ignored here, but the disk check above still counts the key's
            // existing file.
            if (!entry.getKey().equals(key) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }


    // Last path segment of a uri, without its query and fragment
    //
    private static String nameFromKey(String key)
    {
        // Splitting with limit 2 cuts at the first ? or #, so "a/b.mp3?x=1#t" gives "a/b.mp3" and
        // then "b.mp3". A key without "/" is returned whole, because lastIndexOf gives -1.
        String path = key.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }


    // Sets the name of the file of a key under the cache directory
    //
    public synchronized void setTargetFile(String key, String name)
    {
        obtain(key).fileName = name;
    }


    // Takes in the other map's entries this one lacks
    // (or has with status NONE)
    //
    public void merge(AudioCacheMap other)
    {
        if ((other == null) || (other == this)) {
            return;
        }

        // Copies are taken under other's lock and merged under this map's lock, never holding
        // both, so two maps merging into each other at the same time cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }

        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // An entry already here with any status other than NONE wins. Putting copied
                // entries may evict older ones, and their files are deleted.
                if ((mine == null) || (mine.status == CacheItem.Status.NONE)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }


    private static CacheItem copyOf(CacheItem item)
    {
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.pinned = item.pinned;
        copy.fileName = item.fileName;
        copy.size = item.size;
        return copy;
    }


    // Writes the entries, least recently used first:
    // count, then per entry key, status name, pinned, has file name, file name, size
    //
    public synchronized void writeTo(OutputStream stream) throws IOException
    {
        DataOutputStream out = new DataOutputStream(stream);
        // Iterating does not change access order, so entries are written eldest first and
        // readFrom's puts rebuild the same recency order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            // The flag keeps a null name apart, because writeUTF cannot take null and an empty
            // string is written in its place.
            out.writeBoolean(item.fileName != null);
            out.writeUTF((item.fileName != null) ? item.fileName : "");
            out.writeInt(item.size);
        }
        out.flush();
    }


    // Adds the entries written by writeTo
    //
    public synchronized void readFrom(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            // valueOf needs the exact constant name that writeTo wrote.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            boolean hasName = in.readBoolean();
            String name = in.readUTF();
            item.fileName = hasName ? name : null;
            item.size = in.readInt();

            // An existing key is overwritten and becomes the most recent, and puts past maxEntries
            // evict as they go.
            items.put(key, item);
        }
    }
}
