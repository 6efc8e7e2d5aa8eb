/*
 * Lists the image folders that a background folder search finds, and lets the user restart or stop
 * that search. On create, it starts the search service if the shared helper holds no processed
 * folders yet, and copies whatever folders the helper already holds into the list. While the
 * activity is resumed, each "FOLDER_SEARCH_ACTION" broadcast triggers another copy pass unless one
 * is still running. FILE_LIST is shared by the adapter and the tasks, and it changes only on the
 * UI thread: PopulateFolderTask adds and removes entries, and a restart posts a clear before it
 * resets the helper and starts the service.
 */
package com.zalsator.filetrans.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsator.flietrans.adapter.FolderListAdapter;
import com.zalsator.flietrans.service.free.ImageFoldersSearchService;
import com.zalsator.flietrans.util.LoadFoldersFromDeviceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PictureFileSearchActivity extends Activity{

    private TextView progressMsgTextView;
    private Button refreshFolderButton;
    private ListView itemsView;
    private FolderListAdapter folderListAdapter;
    private View progBar;

    private IntentFilter intentFilter;
    private PopulateFolderTask populateFolderAtStartUpTask;
    private PopulateFolderTask populateFolderTask;
    private StartFolderLoadingTask startLoadingTask;
    private StopFolderLoadingTask stopLoadingTask;

    /**
     * Broadcasts arrive only between onResume and onPause. A broadcast starts a copy pass only
     * when the previous PopulateFolderTask is null or finished, so a broadcast that arrives while
     * a pass is pending or running is dropped, not queued.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "Broadcast Received");
            if(populateFolderTask == null || populateFolderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                populateFolderTask = new PopulateFolderTask();
                populateFolderTask.execute((Void[]) null);
            }
        }
    };

    /**
     * The list given to FolderListAdapter and also the lock for every change to it. The tasks
     * change it and then call notifyDataSetChanged, so the view follows it.
     */
    private final List<File> FILE_LIST = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagefolders);

        progressMsgTextView = (TextView)findViewById(R.id.progressMsgTextView);
        progressMsgTextView.setText(R.string.progressing_refresh);

        refreshFolderButton = (Button) findViewById(R.id.refreshFolderButton);

        itemsView = (ListView) findViewById(R.id.imageFolderList);
        folderListAdapter = new FolderListAdapter(this, R.layout.image_folder, FILE_LIST);
        itemsView.setAdapter(folderListAdapter);
        // This must run before the next line, because progBar is looked up only in initComponents
        // and would otherwise still be null.
        initComponents();

        progBar.setVisibility(View.VISIBLE);
        // A new scan starts only when the helper holds no processed folders, so reopening this
        // screen after a scan reuses the earlier results. Even then, StartFolderLoadingTask starts
        // the service only if the helper reports isFinished.
        if((LoadFoldersFromDeviceHelper.getInstance().getProcessedFolders().isEmpty()) && (startLoadingTask == null || startLoadingTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
            startLoadingTask = new StartFolderLoadingTask();
            startLoadingTask.execute((Void[]) null);
        }

        // Copies whatever the helper already holds into the list. Its onPostExecute hides the
        // progress bar shown above, even though a scan that was just started may still be running.
        if(populateFolderAtStartUpTask == null || populateFolderAtStartUpTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            populateFolderAtStartUpTask = new PopulateFolderTask();
            populateFolderAtStartUpTask.execute((Void[]) null);
        }

        refreshFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startService();
            }
        });

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        boolean consumed;

        switch(menuItem.getItemId()){
            case android.R.id.home:
                //app icon in action Bar clicked; Go home
                Intent intent = new Intent(getThisActivity(), MainActivity.class);
                startActivity(intent);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(menuItem);
                break;
        }
        return consumed;
    }

    private Activity getThisActivity() {
        return this;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

//app destroyed
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();

        //for reading broadcast message from the folder search service
        intentFilter = new IntentFilter();
        intentFilter.addAction("FOLDER_SEARCH_ACTION");
        // Paired with unregisterReceiver in onPause. Broadcasts sent while the activity is paused
        // are not seen, and the list catches up only on the next broadcast after resume.
        registerReceiver(intentReceiver, intentFilter);

        // initComponents looks up progBar only when it is still null, so calling it again here
        // changes nothing once onCreate has set it.
        initComponents();
    }

    protected void onPause(){
        super.onPause();
        unregisterReceiver(intentReceiver);
    }

    /**
     * Caches the progress bar view. Callers rely on it being set before they change its
     * visibility.
     */
    private void initComponents(){
        if(progBar == null){
            progBar = findViewById(R.id.layoutProgressBar);
        }
    }

    /**
     * Called by the refresh button. The request is ignored while an earlier StartFolderLoadingTask
     * is pending or running. The bar is shown here but only PopulateFolderTask hides it, so it
     * stays visible until the next copy pass ends.
     */
    public void startService(){
        if(startLoadingTask == null || startLoadingTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            Log.d(getClass().getName(), "start/restart");
            startLoadingTask = new StartFolderLoadingTask();
            startLoadingTask.execute((Void[]) null);
            progBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the scan on a worker thread. A second request is ignored while the first stop task is
     * still pending or running.
     */
    public void stopService(View view){
        Log.d(getClass().getName(), "stop PictureFileSearchService");

        if(stopLoadingTask == null || stopLoadingTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            stopLoadingTask = new StopFolderLoadingTask();
            stopLoadingTask.execute((Void[]) null);
        }
    }

    /**
     * doInBackground only walks the helper's processed folders and publishes each one. Every
     * change to FILE_LIST happens in onProgressUpdate on the UI thread.
     */
    private class PopulateFolderTask extends AsyncTask<Void, File, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(getClass().getName(), "start PopulateFolderTask");
            for(File processedFolder : LoadFoldersFromDeviceHelper.getInstance().getProcessedFolders()){
                publishProgress(processedFolder);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(File... progress){
            super.onProgressUpdate(progress);
            File folder = progress[0];

            // onProgressUpdate runs on the UI thread, as does StartFolderLoadingTask's clearing
            // of FILE_LIST; the lock stays around every change.
            synchronized (FILE_LIST) {
                // Keeps the list in step with the file system. A listed folder that no longer
                // exists is removed, an unlisted folder that exists is added, and anything else is
                // left alone. For example, a folder deleted after the scan found it is dropped on
                // the next pass, and a folder published twice is listed once, since File equality
                // compares paths.
                if (FILE_LIST.contains(folder)) {
                    if (folder.exists() == false) {
                        FILE_LIST.remove(folder);
                    }
                } else {
                    if (folder.exists() == true) {
                        FILE_LIST.add(folder);
                    }
                }
                folderListAdapter.notifyDataSetChanged();
            }

        }

        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            // Hides the bar shown by onCreate or startService when this copy pass ends.
            progBar.setVisibility(View.GONE);
            Log.d(getClass().getName(), "stop PopulateFolderTask");
        }
    }

    /**
     * Restarts the folder scan off the UI thread, but only when the helper reports that its
     * previous search has finished.
     */
    private class StartFolderLoadingTask extends AsyncTask<Void, File , Void>{

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(getClass().getName(), "start StartFolderLoadingTask");
            //avoid calling this service more than once
            if(LoadFoldersFromDeviceHelper.getInstance().isFinished()) {
                // The list and the helper's processed folders are both cleared before the service
                // starts, so the new scan repopulates from empty. The list is emptied on the UI
                // thread, where the adapter reads it, ahead of the folders the scan publishes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (FILE_LIST) {
                            FILE_LIST.clear();
                        }
                        folderListAdapter.notifyDataSetChanged();
                    }
                });

                // Any exception while reading the locale is swallowed, and a null locale is
                // skipped. In either case the scan still starts with whatever locale the helper
                // already had.
                try {
                    //use the locale currently set in the app configuration
                    Locale appLocale = getResources().getConfiguration().locale;
                    if (appLocale != null) {
                        LoadFoldersFromDeviceHelper.getInstance().setLocale(appLocale);
                    }
                }catch(Exception e){}

                LoadFoldersFromDeviceHelper.getInstance().clearProcessedFolders();

                Log.d(getClass().getName(), "start PictureFileSearchService");
                // This is Context.startService taking an Intent, not the activity's own
                // no-argument startService.
                startService(new Intent(getBaseContext(), ImageFoldersSearchService.class));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            // Refreshes the view once the task ends. The list is then refilled by
            // PopulateFolderTask runs started from the broadcast receiver.
            folderListAdapter.notifyDataSetChanged();
            Log.d(getClass().getName(), "finish StartFolderLoadingTask");
        }

        @Override
        protected void onProgressUpdate(File... progress){
            super.onProgressUpdate(progress);
            File folder = progress[0];

            synchronized (FILE_LIST) {
                if (FILE_LIST.contains(folder)) {
                    if (folder.exists() == false) {
                        FILE_LIST.remove(folder);
                    }
                } else {
                    if (folder.exists() == true) {
                        FILE_LIST.add(folder);
                    }
                }
                folderListAdapter.notifyDataSetChanged();
            }
        }
    }

    private class StopFolderLoadingTask extends AsyncTask<Void, Void , Void>{

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(getClass().getName(), "start StopFolderLoadingTask");

            // The helper is told to stop before the service is stopped. FILE_LIST is not touched,
            // so folders already listed stay visible.
            LoadFoldersFromDeviceHelper.getInstance().stopFindingImagesInFolders();
            // This is Context.stopService taking an Intent, not the activity's stopService(View).
            stopService(new Intent(getBaseContext(), ImageFoldersSearchService.class));

            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            Log.d(getClass().getName(), "finish StopFolderLoadingTask");
        }
    }

}
