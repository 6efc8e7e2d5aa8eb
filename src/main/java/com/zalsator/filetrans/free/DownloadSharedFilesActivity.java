/*
 * Shows the contents of one download folder, lets the user start or stop the background download
 * service, and deletes either the selected entries or the empty folder itself. onCreate takes the
 * folder path from the CLIENT_FOLDER extra, createBodyComponents wires the views and listeners,
 * and loadFiles refills the shared files list through FileListLoadingTask, which the adapter
 * renders. The ClientState singleton decides whether the progress monitor or the file list is
 * shown, and StartClientTask copies folder, ip and port into it before starting
 * FileDownloadService. A FILE_DOWNLOAD_ACTION broadcast, received only between onResume and
 * onPause, resets the button and reloads the list. The AsyncTask subclasses loop off the UI thread
 * and publish each entry to UI-thread callbacks that change the list and refresh the adapter.
 */
package com.zalsator.filetrans.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsator.flietrans.adapter.ShareFileArrayAdapter;
import com.zalsator.flietrans.client.ClientState;
import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.service.free.FileDownloadService;
import com.zalsator.flietrans.util.FileAndBitmapDataMap;
import com.zalsator.flietrans.util.FileUtil;
import com.zalsator.flietrans.util.ProgramData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadSharedFilesActivity
    extends Activity
{
    private static final String TAG = DownloadSharedFilesActivity.class.getName();
    private Button removeBtn;
    private Button clientButton;
    private CheckBox selectAllCheckBox;
    /**
     * Both task references are kept so that the click handler creates a new task only when none
     * exists or the previous one has FINISHED, which stops a double tap from starting or stopping
     * twice.
     */
    private StartClientTask startTask;
    private StopClientTask stopTask;
    /**
     * Absolute path of the folder shown here, or null when the activity was started without a
     * CLIENT_FOLDER extra; the home button checks for null to decide where to go.
     */
    private String folder;
    /**
     * Held as text exactly as typed in the settings dialog; it is parsed only in StartClientTask,
     * so a malformed port is reported there.
     */
    private String port;
    private String ip;
    private TextView progressMsgTextView;
    private View monitorListView;
    private ShareFileArrayAdapter adapter;
    private SelectionTask selectionTask;
    private FileListClearingTask fileListClearingTask;
    private ListView collectedFileListView;
    /**
     * Backing list handed to the adapter; it is only ever changed in place and followed by
     * notifyDataSetChanged, so the adapter always sees this same instance.
     */
    private final List<SharedFile> files = new ArrayList<>();
    private IntentFilter intentFilter;
    /**
     * Receives download broadcasts while this activity is resumed; the reload it triggers still
     * depends on ClientState reporting that the client has stopped.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(this.getClass().getName(), "Broadcast Received");
            clientButton.setText(R.string.start_downloading);
            // loadFiles does nothing while ClientState says the client is running, so in that case
            // only the button label changes.
            loadFiles();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloadsharedfiles_layout2);

        Bundle b = this.getIntent().getExtras();
        // Bundle.get returns an Object, so the value is converted with toString before being used
        // as a path.
        if (b != null && b.get("CLIENT_FOLDER") != null)
        {
            this.folder = b.get("CLIENT_FOLDER").toString();
            File file = new File(folder);
            // The action bar shows the folder name only when the folder exists; otherwise it keeps
            // its default title.
            if (file.exists())
            {
                getActionBar().setTitle(file.getName());
            }
        }

        this.createBodyComponents();
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater()
            .inflate(R.menu.download_folder_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                // Without a folder there is nothing to go up from, so home returns straight to tab
                // 1 of MainActivity.
                if (this.folder == null)
                {
                    Intent intent = new Intent(this.getThisActivity(), MainActivity.class);
                    intent.putExtra("current_tab", 1);

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                }

                // Root of the download folders on external storage; reaching it means the user is
                // at the top of the folder tree.
                String mainFolderPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/" + ProgramData.DEFAULT_MAIN_FOLDER;
                File defaultMainFolder = new File(mainFolderPath);

                File currentFolder = new File(this.folder);

                // Goes up one level per press: for folder root/a/b the parent root/a is not the
                // root, so this activity is relaunched on root/a; on root/a the parent equals the
                // root, so control falls through to MainActivity.
                if (!defaultMainFolder.getAbsolutePath()
                    .equals(currentFolder.getParentFile()
                        .getAbsolutePath()))
                {
                    Intent intent = new Intent(this, DownloadSharedFilesActivity.class);
                    intent.putExtra("CLIENT_FOLDER", currentFolder.getParentFile()
                        .getAbsolutePath());

                    // CLEAR_TOP together with finish keeps the current instance from staying in
                    // the back stack under the relaunched one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                    break;
                }

                Intent intent = new Intent(this.getThisActivity(), MainActivity.class);
                intent.putExtra("current_tab", 1);

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.menu_folderDownloadSettingsItem:
            {
                String title = this.getResources()
                    .getString(R.string.title_connection_settings);

                Dialog dialog = this.createSettingsDialog(title);
                dialog.show();

                break;
            }
            case R.id.menu_folderDownloadReloadItem:
            {
                this.loadFiles();
                break;
            }
            default:
            {
                // Only unhandled items are passed to the framework; every handled case keeps
                // returnValue true.
                returnValue = super.onOptionsItemSelected(item);
                break;
            }
        }
        return returnValue;
    }

    private Activity getThisActivity()
    {
        return this;
    }

    /**
     * Unlike the home button, back always jumps to tab 1 of MainActivity, whatever the folder
     * depth.
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this.getThisActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("current_tab", 1);

        startActivity(intent);
        finish();
    }

    private void createBodyComponents()
    {
        this.selectAllCheckBox = (CheckBox) this.findViewById(R.id.checkBoxSelectAll);
        this.monitorListView = this.findViewById(R.id.layoutProgressBar);
        this.removeBtn = (Button) this.findViewById(R.id.removeFilesButton);
        this.removeBtn.setText(R.string.delete_selected_files);

        this.collectedFileListView = (ListView) this.findViewById(R.id.collectedFileListView);

        // On a fresh instance ip and port are null, so localhost and 9090 are the fallbacks;
        // values already held by ClientState replace them just below.
        if (ip == null)
        {
            ip = ProgramData.DEFAULT_HOST;
        }

        if (port == null)
        {
            port = "" + ProgramData.DEFAULT_PORT;
        }

        this.progressMsgTextView = (TextView) this.findViewById(R.id.progressMsgTextView);

        // ClientState keeps the host and port set by the last StartClientTask, so they survive
        // this activity being recreated.
        if (ClientState.getInstance()
            .getHost() != null)
        {
            ip = ClientState.getInstance()
                .getHost();
        }

        // A port of zero or less counts as unset and leaves the current value in place.
        if (ClientState.getInstance()
            .getPort() > 0)
        {
            port = "" + ClientState.getInstance()
                .getPort();
        }

        this.clientButton = (Button) this.findViewById(R.id.startStopClientButton);

        // The monitor view is shown while the client is running or still stopping; only when both
        // flags are false is the file list shown.
        if (!ClientState.getInstance()
            .isRunning()
            && !ClientState.getInstance()
                .isStopping())
        {
            this.showCollectedFilesView();
        }
        else
        {
            this.showMonitorView();
        }

        this.clientButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Log.d(TAG, "Client is running:" + ClientState.getInstance()
                    .isRunning());
                // ip and port can be empty here only after the settings dialog stored empty
                // fields, since defaults are filled in otherwise.
                if (ip == null || ip.isEmpty())
                {
                    Toast.makeText(DownloadSharedFilesActivity.this, R.string.provide_ip, Toast.LENGTH_SHORT)
                        .show();
                }
                else if (port == null || port.isEmpty())
                {
                    Toast.makeText(DownloadSharedFilesActivity.this, R.string.provide_client_port,
                        Toast.LENGTH_SHORT)
                        .show();
                }
                else
                {
                    // A client that is still stopping is routed to the stop branch, so a start
                    // cannot begin before the previous stop has been recorded as done.
                    if (!ClientState.getInstance()
                        .isRunning()
                        && !ClientState.getInstance()
                            .isStopping())
                    {
                        if (startTask == null || startTask.getStatus()
                            .equals(AsyncTask.Status.FINISHED))
                        {
                            startTask = new StartClientTask();
                            progressMsgTextView.setText(R.string.progressing_download);
                            startTask.execute();
                        }
                    }
                    else
                    {
                        if (stopTask == null || stopTask.getStatus()
                            .equals(AsyncTask.Status.FINISHED))
                        {
                            stopTask = new StopClientTask();
                            stopTask.execute();
                        }
                    }
                }
            }
        });

        FileAndBitmapDataMap.getInstance()
            .clear();
        this.adapter = new ShareFileArrayAdapter(this, R.layout.normalfile, files, true);
        this.collectedFileListView.setAdapter(this.adapter);

        // Loading must follow setAdapter because the loading task notifies this adapter for every
        // file it adds.
        this.loadFiles();

        this.selectAllCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checkbox has already toggled when this listener runs, so SelectionTask
                // applies the new checked state.
                if (selectionTask == null || selectionTask.getStatus()
                    .equals(AsyncTask.Status.FINISHED))
                {
                    selectionTask = new SelectionTask();
                    selectionTask.execute();
                }
            }
        });

        this.removeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                removeFiles();
            }
        });
    }

    /**
     * Switches to the monitor view first, so the list is hidden while it is being refilled;
     * FileListLoadingTask.onPostExecute switches back to the list and resets the button label that
     * showMonitorView set to stop.
     */
    private void loadFiles()
    {
        if (!ClientState.getInstance()
            .isRunning())
        {
            this.showMonitorView();

            FileListLoadingTask fileListLoadingTask = new FileListLoadingTask();
            fileListLoadingTask.execute();
        }
    }

    /**
     * The fields are prefilled with the current ip and port, with defaults written back into the
     * fields when either is blank; OK stores the text unchecked, and it reaches ClientState only
     * on the next start.
     */
    private Dialog createSettingsDialog(String title)
    {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.client_settings_layout, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);
        final EditText ipText = (EditText) promptsView.findViewById(R.id.connectingServerIPEditText);
        final EditText portText = (EditText) promptsView.findViewById(R.id.connectingServerPortEditText);

        if (ip == null || ip.trim()
            .isEmpty())
        {
            ip = ProgramData.DEFAULT_HOST;
        }

        ipText.setText(ip);

        if (port == null || port.trim()
            .isEmpty())
        {
            port = "" + ProgramData.DEFAULT_PORT;
        }
        portText.setText(port);

        alertDialogBuilder.setTitle(title)
            .setCancelable(false)
            .setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        ip = ipText.getText()
                            .toString();
                        port = portText.getText()
                            .toString();
                    }
                })
            .setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });

        return alertDialogBuilder.create();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering here and unregistering in onPause keeps each registration paired with one
        // unregistration, and broadcasts are handled only while the screen is in front.
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction("com.zalsator.filetrans.FILE_DOWNLOAD_ACTION");
        this.registerReceiver(this.intentReceiver, this.intentFilter);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        this.unregisterReceiver(this.intentReceiver);
    }

    /**
     * Progress layout shown, list and its controls hidden, and the main button turned into a stop
     * button.
     */
    private void showMonitorView()
    {
        this.monitorListView.setVisibility(View.VISIBLE);
        this.progressMsgTextView.setText(R.string.progressing_download);
        this.selectAllCheckBox.setVisibility(View.GONE);
        this.removeBtn.setVisibility(View.GONE);
        this.collectedFileListView.setVisibility(View.GONE);
        this.clientButton.setText(R.string.stop);
    }

    private void showCollectedFilesView()
    {
        this.monitorListView.setVisibility(View.GONE);
        this.clientButton.setText(R.string.start_downloading);
        this.collectedFileListView.setVisibility(View.VISIBLE);
        this.showOrHideRemoveFilesButton();
    }

    /**
     * With an empty list the remove button deletes the whole folder and the select-all box is
     * hidden; otherwise it deletes the selected entries and the select-all box is reset to
     * unchecked.
     */
    private void showOrHideRemoveFilesButton()
    {
        this.removeBtn.setVisibility(View.VISIBLE);

        if (this.files.isEmpty())
        {
            this.selectAllCheckBox.setVisibility(View.GONE);
            this.removeBtn.setText(R.string.delete_this_folder);
        }
        else
        {
            this.selectAllCheckBox.setChecked(false);
            this.selectAllCheckBox.setVisibility(View.VISIBLE);
        }

        if (this.files.isEmpty())
        {
            this.removeBtn.setText(R.string.delete_this_folder);
        }
        else
        {
            this.removeBtn.setText(R.string.delete_selected_files);
        }
    }

    /**
     * Removal is refused while the client is running; an empty list asks before deleting the
     * folder, otherwise the selected entries are deleted by FileListClearingTask.
     */
    public void removeFiles()
    {
        if (ClientState.getInstance()
            .isRunning())
        {
            Toast.makeText(this, R.string.stop_client_before_removing_file, Toast.LENGTH_SHORT)
                .show();
        }
        else
        {
            if (files.isEmpty())
            {
                String title = this.getResources()
                    .getString(R.string.title_deleting_download_folder);
                String msg = this.getResources()
                    .getString(R.string.question_delete_folder);

                Dialog dialog = this.createDialog(title, msg);
                dialog.show();
            }
            else
            {
                // A new clearing task is created only if none exists or the last one has finished.
                if (fileListClearingTask == null || fileListClearingTask.getStatus() == AsyncTask.Status.FINISHED)
                {
                    fileListClearingTask = new FileListClearingTask();
                    fileListClearingTask.execute();
                }
            }
        }
    }

    /**
     * Yes tries to delete the folder at folder and leaves through onBackPressed once it is gone; if
     * it could not be deleted, or an exception is thrown, the dialog is only dismissed and the
     * screen stays.
     */
    private Dialog createDialog(String title, String msg)
    {
        String yes = this.getResources()
            .getString(R.string.yes);
        String no = this.getResources()
            .getString(R.string.no);

        Dialog dialog = new AlertDialog.Builder(this).setTitle(title)
            .setMessage(msg)
            .setPositiveButton(yes, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    File file = new File(folder);
                    try
                    {
                        boolean deleted = file.delete();
                        dialog.dismiss();
                        if (deleted)
                        {
                            DownloadSharedFilesActivity.this.onBackPressed();
                        }
                    }
                    catch (Exception ex)
                    {
                        dialog.dismiss();
                    }
                }
            })
            .setNegativeButton(no, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            })
            .create();

        return dialog;
    }

    /**
     * The background loop only picks out the selected entries; the actual deletion and list
     * removal happen in onProgressUpdate on the UI thread, one entry per update. The loop reads a
     * copy of the list taken on the UI thread when the task is made, since those removals change
     * the list itself.
     */
    private class FileListClearingTask
        extends AsyncTask<Void, SharedFile, Void>
    {
        private final List<SharedFile> listed = new ArrayList<>(files);

        @Override
        protected Void doInBackground(Void... params)
        {
            for (SharedFile f : listed)
            {
                if (f.isSelected())
                {
                    this.publishProgress(f);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Example: with three entries and two selected there are two updates, one entry
            // remains and the button keeps the delete selected label; with all three selected the
            // list is empty, the button offers deleting the folder and the success toast appears.
            super.onPostExecute(result);
            adapter.notifyDataSetChanged();
            showOrHideRemoveFilesButton();
            if (files.isEmpty())
            {
                String msg = DownloadSharedFilesActivity.this.getResources()
                    .getString(R.string.msg_delete_all_files_success);
                Toast.makeText(DownloadSharedFilesActivity.this, msg, Toast.LENGTH_SHORT)
                    .show();
            }
        }

        @Override
        protected void onProgressUpdate(SharedFile... values)
        {
            super.onProgressUpdate(values);
            if (values != null)
            {
                for (SharedFile f : values)
                {
                    try
                    {
                        FileUtil fileUtil = new FileUtil();
                        fileUtil.deleteFileOrFolder(f.getFile());
                        // The entry leaves the list only after deleteFileOrFolder returned
                        // normally, so a failed delete keeps it visible.
                        files.remove(f);
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the list from the folder contents: the list is emptied and the files are added one
     * at a time, wrapped as SharedFile, all on the UI thread and in that order, so a second reload
     * right after the first still lists each file once.
     */
    private class FileListLoadingTask
        extends AsyncTask<Void, File, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // If folder is null or listFiles returns null because the path is not a readable
                // directory, the exception is caught and the list stays empty, so the list view
                // then offers to delete the folder.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        files.clear();
                        adapter.notifyDataSetChanged();
                    }
                });

                File dir = new File(folder);
                File[] children = dir.listFiles();
                for (File f : children)
                {
                    this.publishProgress(f);
                }

                return null;
            }
            catch (Exception ex)
            {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            adapter.notifyDataSetChanged();

            showCollectedFilesView();
            clientButton.setText(R.string.start_downloading);
        }

        @Override
        protected void onProgressUpdate(File... values)
        {
            super.onProgressUpdate(values);

            // Each publishProgress call passes exactly one file, so only values[0] is read.
            File file = values[0];
            files.add(new SharedFile(file));

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the current select-all state to every entry, refreshing the adapter after each one
     * and once more at the end.
     */
    private class SelectionTask
        extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            for (SharedFile f : files)
            {
                f.setSelected(selectAllCheckBox.isChecked());

                this.publishProgress();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies folder, ip and port into ClientState and starts FileDownloadService. Example: port
     * "9090" becomes 9090 and the service starts; "90a" throws NumberFormatException, so no
     * service is started and an error toast appears. onPostExecute switches to the monitor view
     * only when the service was started.
     */
    private class StartClientTask
        extends AsyncTask<Void, Void, Void>
    {
        private boolean started;

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // All three values are stored before startService is called, so ClientState
                // already holds them when the service is started.
                ClientState.getInstance()
                    .setClientFolderPath(folder);
                ClientState.getInstance()
                    .setHost(ip);
                ClientState.getInstance()
                    .setPort(Integer.parseInt(port));

                startService(new Intent(getBaseContext(), FileDownloadService.class));
                started = true;
            }
            catch (NumberFormatException nfe)
            {
                final String msg = DownloadSharedFilesActivity.this.getResources()
                    .getString(R.string.error_invalid_port_format);
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(DownloadSharedFilesActivity.this, msg, Toast.LENGTH_SHORT)
                            .show();
                    }
                });

                Log.d(TAG, nfe.getMessage(), nfe);
            }
            catch (Exception ex)
            {
                Log.d(TAG, ex.getMessage(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (started)
            {
                showMonitorView();
            }
        }
    }

    /**
     * Marks the client as stopping before asking the service to stop, so the UI keeps showing the
     * monitor and routes clicks to stop until ClientState clears the flag.
     */
    private class StopClientTask
        extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                ClientState.getInstance()
                    .setStopping(true);
                stopService(new Intent(getBaseContext(), FileDownloadService.class));
            }
            catch (Exception ex)
            {

                Log.d(TAG, ex.getMessage(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // Only a wait message is shown; the file list comes back through a reload, such as the
            // broadcast receiver or the reload menu item.
            String msg = DownloadSharedFilesActivity.this.getResources()
                .getString(R.string.wait_prog_stopping_download_proc);
            Toast.makeText(DownloadSharedFilesActivity.this, msg, Toast.LENGTH_SHORT)
                .show();
        }
    }
}
