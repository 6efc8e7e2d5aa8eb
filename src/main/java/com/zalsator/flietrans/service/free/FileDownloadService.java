/*
 * Starts the ResourceClient singleton on the IntentService worker thread and ignores any
 * exception. It then broadcasts FILE_DOWNLOAD_ACTION once start has returned or failed.
 */
package com.zalsator.flietrans.service.free;

import android.app.IntentService;
import android.content.Intent;

import com.zalsator.flietrans.client.ResourceClient;

public class FileDownloadService extends IntentService {

    public FileDownloadService(){
        super("FileDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            ResourceClient.getInstance().start();
        }catch(Exception ex){}
        //Sending broadcast data
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalsator.filetrans.FILE_DOWNLOAD_ACTION");
        getBaseContext().sendBroadcast(broadcastIntent);
    }
}
