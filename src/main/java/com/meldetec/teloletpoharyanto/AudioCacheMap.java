/*
 * Holds one CacheItem per uri. Setters create the entry on first use through entry(), while
 * getters return a fresh empty item for an unknown uri without storing it. Only a status that
 * differs from the stored one reaches the listener. toJson/fromJson and writeToParcel/CREATOR
 * carry the same five fields per entry.
 */
package com.meldetec.teloletpoharyanto;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
    The audio cache's entries by uri. It travels to AudioCacheSaver and back from
    AudioCacheLoader inside intents and is stored as JSON; its listener stays behind.
*/

public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /* the map with no entries */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String PACKAGE = "com.meldetec.teloletpoharyanto";

    /**
     * Insertion order is kept, so writeToParcel lists entries in the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Neither JSON nor the parcel carries the listener, so a map rebuilt by fromJson or CREATOR
     * has none until setListener is called.
     */
    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /* the entry for uri, made on first use */
    private CacheItem entry(String uri) {
        // Every setter goes through here, so a progress, path or flag given for a new uri is
        // stored rather than lost.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.createEmpty();
            items.put(uri, item);
        }
        return item;
    }

    private void changeStatus(String uri, CacheItem.Status status) {
        CacheItem item = entry(uri);
        // Repeating the same status notifies nothing. entry() has already stored the item, so a
        // new uri whose first status equals the empty item's status is saved without any callback.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not put in the map, so changing fields on it changes nothing stored;
        // use the setters instead.
        return item != null ? item : CacheItem.createEmpty();
    }

    /*
        "audio_cache" in the app's external files folder (Android/data/<package>/files), which the
        map can name without a Context; without mounted storage a download there ends in ERROR.
    */
    @Override
    public String getCacheDirectory() {
        File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/files");
        return new File(files, "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Progress alone never notifies the listener.
        entry(uri).progress = progress;
    }

    @Override
    public void setItemState(String uri, int progress, CacheItem.Status status) {
        entry(uri).progress = progress;
        // Progress is written before the status change, so a listener that reads the item when
        // notified already finds the new progress.
        changeStatus(uri, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        changeStatus(key, status);
    }

    @Override
    public void setFilePath(String key, String filePath) {
        CacheItem item = entry(key);
        item.filePath = filePath;
        // localName is the last segment of the path; for example /x/audio_cache/1a2b.mp3 gives
        // 1a2b.mp3.
        item.localName = new File(filePath).getName();
    }

    @Override
    public void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    @Override
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Only the available flag counts, whatever the entry's status or file path.
        return item != null && item.available;
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getLocalName(String key) {
        return getItem(key).localName;
    }

    /* named after the uri's hash and extension; a number is added while a file of that name exists */
    @Override
    public String generateFilePath(String uri) {
        // A negative hash is written as unsigned hex, so the name never has a minus sign; for
        // example -1 gives ffffffff.
        String name = Integer.toHexString(uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        // The extension keeps its dot and needs one after the first character: "song.mp3" gives
        // ".mp3", while ".mp3" or "song" give none.
        String extension = segment != null && segment.lastIndexOf('.') > 0 ? segment.substring(segment.lastIndexOf('.')) : "";
        File file = new File(getCacheDirectory(), name + extension);
        // On a clash the counter starts at 1: name.mp3, then name_1.mp3, then name_2.mp3. Only
        // files already on disk are checked.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), name + "_" + i + extension);
        }
        return file.getPath();
    }

    /* JSON, as the cache file holds it */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            // Status is stored by its enum name and read back with valueOf, so saved files load
            // only while the constants keep their names.
            entry.put("status", item.status.name());
            entry.put("available", item.available);
            entry.put("progress", item.progress);
            entry.put("filePath", item.filePath);
            entry.put("localName", item.localName);
            json.put(e.getKey(), entry);
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = CacheItem.createEmpty();
            // getString, getBoolean and getInt throw JSONException for a key that is missing or of
            // the wrong type, which AudioCacheLoader answers with ERROR.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.available = entry.getBoolean("available");
            item.progress = entry.getInt("progress");
            item.filePath = entry.getString("filePath");
            item.localName = entry.getString("localName");
            map.items.put(uri, item);
        }
        return map;
    }

    /* Parcelable */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first. CREATOR reads it and then exactly that many entries, field by
        // field in this order, so both sides must change together.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.available ? 1 : 0);
            out.writeInt(item.progress);
            out.writeString(item.filePath);
            out.writeString(item.localName);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                String uri = in.readString();
                CacheItem item = CacheItem.createEmpty();
                item.status = CacheItem.Status.valueOf(in.readString());
                item.available = in.readInt() != 0;
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.localName = in.readString();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
