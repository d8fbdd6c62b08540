package com.brisafen.terlengkap2020mp3;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URI they are downloaded from. At most cacheSize items
 * have a file: past that the file of the item used longest ago is deleted.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onCacheDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map"; the service replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public AudioCacheController.StatusListener statusListener;
    public CacheDeleteListener deleteListener;
    private final int cacheSize;
    /**
     * In access order, so the first entry is the item used longest ago.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int cacheSize, CacheDeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /**
     * Gets the item, adding an empty one when there is none.
     */
    private CacheItem item(String key) {

        CacheItem item = items.get(key);

        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }

        return item;
    }

    public void setItemValue(String key, int value) {
        item(key).value = value;
    }

    public void setItemValue(String key, int value, CacheItem.CacheStatus status) {
        item(key).value = value;
        setItemStatus(key, status);
    }

    public void setItemFlag(String key, boolean value) {

        item(key).flag = value;

        if (value)
            trim();
    }

    public void setItemStatus(String key, CacheItem.CacheStatus value) {

        item(key).status = value;

        if (statusListener != null)
            statusListener.onStatusChanged(key, value);
    }

    public void setItemPath(String key, String path) {
        item(key).path = path;
    }

    public CacheItem getItem(String key) {

        CacheItem item = items.get(key);

        return item != null ? item : CacheItem.empty();
    }

    public boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public boolean hasFile(String key) {
        return getItem(key).flag;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    /**
     * Where the item's file is written while it downloads; "" before it has a path.
     */
    public String getTempPath(String key) {

        String path = getFilePath(key);

        return path.length() > 0 ? tempPath(path) : "";
    }

    static String tempPath(String path) {
        return path + ".part";
    }

    public String getDirectory() {
        return new File(App.getContext().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A path in the directory, named after the URI's last segment, that neither a file nor another
     * item has.
     */
    public String allocatePath(String fromUri) {

        String name = Uri.parse(fromUri).getLastPathSegment();

        if (name == null || name.length() == 0)
            name = "audio";

        name = name.replace('/', '_');

        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);

        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);

        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path) {

        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;

        return false;
    }

    /**
     * Takes in every item of the other map; where both hold a key, the other map's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {

        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();

            items.put(entry.getKey(), new CacheItem(item.value, item.flag, item.status, item.path));
        }

        trim();
    }

    /**
     * Deletes the files of the items used longest ago until at most cacheSize items have one.
     */
    private void trim() {

        int files = 0;

        for (CacheItem item : items.values())
            if (item.flag)
                files++;

        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();

        while (files > cacheSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();

            if (entry.getValue().flag) {
                entry.getValue().flag = false;
                files--;
                deleteFile(entry.getKey(), entry.getValue().path);
            }
        }
    }

    private void deleteFile(final String fromUri, final String toPath) {

        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onResult(boolean success) {

                if (deleteListener != null)
                    deleteListener.onCacheDeleted(fromUri, toPath, success);
            }
        }).execute(toPath);
    }

    /**
     * Writes the items to the app's private file of that name, each as key, value, flag, status
     * name and path, eldest first.
     */
    public void save(Context context, String fileName) throws IOException {

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());

            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();

                out.writeUTF(entry.getKey());
                out.writeInt(item.value);
                out.writeBoolean(item.flag);
                out.writeUTF(item.status.name());
                out.writeUTF(item.path);
            }
        }
    }

    /**
     * Reads the items that save wrote to the app's private file of that name.
     */
    public void load(Context context, String fileName) throws IOException {

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {

            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                int value = in.readInt();
                boolean flag = in.readBoolean();
                CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(in.readUTF());

                items.put(key, new CacheItem(value, flag, status, in.readUTF()));
            }
        }
    }
}
