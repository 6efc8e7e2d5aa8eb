package com.zalsator.flietrans.util;

import android.graphics.Bitmap;

import com.zalsator.android.sd.storage.browser.BrowseItemArrayAdapter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thumbnails by file path, shared by the list adapters, whose background tasks ask for them from
 * several threads at once.
 */
public class FileAndBitmapDataMap {

    private static FileAndBitmapDataMap instance;

    private final Map<String, Bitmap> map = new ConcurrentHashMap<>();

    public static FileAndBitmapDataMap getInstance(){
        if (instance == null) {
            synchronized (FileAndBitmapDataMap.class) {
                if (instance == null) {
                    instance = new FileAndBitmapDataMap();
                }
            }
        }
        return instance;
    }

    /**
     * The cached thumbnail of the file, decoded and downsampled toward width by height on the first
     * call; null for a file that is not an image.
     */
    public Bitmap getBitmap(String path, int width, int height) {
        Bitmap bitmap = map.get(path);
        if (bitmap == null) {
            bitmap = BrowseItemArrayAdapter.decodeSampledBitmapFromResource(new File(path), width, height);
            if (bitmap != null) {
                map.put(path, bitmap);
            }
        }
        return bitmap;
    }

    public void clear() {
        map.clear();
    }
}
