/*
 * On each intent, stops any folder search running in the shared LoadFoldersFromDeviceHelper,
 * clears its processed folders, starts a new search from the external storage root, and then
 * broadcasts FOLDER_SEARCH_ACTION. Bound clients receive a binder whose getService returns this
 * instance, through which paths can be set and read.
 */
package com.zalsator.flietrans.service.free;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.zalsator.flietrans.util.LoadFoldersFromDeviceHelper;

import java.io.File;

public class ImageFoldersSearchService extends IntentService {

    private String[] paths;

    private final IBinder binder = new PictureFileSearchBinder();

    public ImageFoldersSearchService(){
        super("ImageFoldersSearchService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // Stopping and clearing come first so that folders recorded by an earlier search are not
        // carried into the new one.
        LoadFoldersFromDeviceHelper.getInstance().stopFindingImagesInFolders();

        LoadFoldersFromDeviceHelper.getInstance().clearProcessedFolders();

        LoadFoldersFromDeviceHelper.getInstance().startFindingImagesInFolders(folder);

        //Sending broadcast data
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("FOLDER_SEARCH_ACTION");
        getBaseContext().sendBroadcast(broadcastIntent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setPaths(String[] paths) {
        this.paths = paths;
    }

    public String[] getPaths() {
        return paths;
    }

    public class PictureFileSearchBinder extends Binder {
        public ImageFoldersSearchService getService() {
            return ImageFoldersSearchService.this;
        }
    }

}
