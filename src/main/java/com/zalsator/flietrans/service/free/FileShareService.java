/*
 * Runs the ResourceServer accept loop on the IntentService worker thread. start blocks until the
 * server stops, or returns at once if one is already running, so the FILE_SHARE_ACTION broadcast
 * marks that the call has ended.
 */
package com.zalsator.flietrans.service.free;

import android.app.IntentService;
import android.content.Intent;

import com.zalsator.flietrans.server.ResourceServer;

public class FileShareService extends IntentService {

    public FileShareService() {
        super("FileShareService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try{
            ResourceServer.getInstance().start();
        }catch(Exception ex){}
        //Sending broadcast data
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zalsator.filetrans.FILE_SHARE_ACTION");
        getBaseContext().sendBroadcast(broadcastIntent);
    }

}
