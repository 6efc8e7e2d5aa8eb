/*
 * Lets the user review the files in the shared collection, remove selected ones, and start or stop
 * the sharing service. The local files list mirrors SharedFileCollection. FileListLoadingTask
 * rebuilds it on first view creation, on each FILE_SHARE_ACTION broadcast and after a removal, and
 * the adapter shows it. The server button runs StartServerTask or StopServerTask depending on
 * ServerState. The start task checks the total size against MAX_FILE_SIZE, stores the parsed port
 * in ServerState and starts FileShareService. Each task field keeps its last instance, and a new
 * one is started only when that field is null or the old task has FINISHED, so two tasks of the
 * same kind never overlap.
 */
package com.zalsator.flietrans.fragment;

import static android.os.AsyncTask.Status.FINISHED;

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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsator.filetrans.free.BrowseActivity;
import com.zalsator.filetrans.free.R;
import com.zalsator.flietrans.adapter.ShareFileArrayAdapter;
import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.server.ServerState;
import com.zalsator.flietrans.service.free.FileShareService;
import com.zalsator.flietrans.util.FileAndBitmapDataMap;
import com.zalsator.flietrans.util.FileUtil;
import com.zalsator.flietrans.util.IpValidator;
import com.zalsator.flietrans.util.ProgramData;
import com.zalsator.flietrans.util.SharedFileCollection;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class FileShareFragment2 extends Fragment {
    private static final String TAG = FileShareFragment.class.getName();

    /**
     * Rows backing the adapter. Each reload creates fresh SharedFile objects from
     * SharedFileCollection, so selection flags do not survive a reload.
     */
    private final List<SharedFile> files = new ArrayList<SharedFile>();

    private ListView collectedFileListView;

    private ShareFileArrayAdapter adapter;
    /**
     * Progress layout shown instead of the file list while the server is running or stopping.
     */
    private View monitorListView;

    private TextView progressMsgTextView;

    private CheckBox selectAllCheckBox;
    private Button serverButton;
    private Button removeFilesButton;
    /**
     * Port kept as the text the user typed; it is parsed only inside StartServerTask, so bad input
     * is reported when sharing starts, not when it is entered.
     */
    private String port;

    /**
     * Task fields hold the last started instance so handlers can test its status before starting
     * another.
     */
    private FileListClearingTask fileListClearingTask;
    private IntentFilter intentFilter;
    private FileListLoadingTask fileListLoadingTask;
    private StartServerTask startTask;
    private StopServerTask stopTask;
    private SelectionTask selectionTask;
    /**
     * Reloads the list from the collection unless a load is still running; a broadcast that
     * arrives during a load is dropped rather than queued.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(getClass().getName(), "Broadcast Received");

            if (fileListLoadingTask == null
                    || FINISHED.equals(fileListLoadingTask.getStatus())) {
                fileListLoadingTask = new FileListLoadingTask();
                fileListLoadingTask.execute();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.server_layout2, container, false);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxSelectAll);
        selectAllCheckBox.setText("Select All (to remove)");

        monitorListView = rootView.findViewById(R.id.layoutProgressBar);
        progressMsgTextView = (TextView) rootView.findViewById(R.id.progressMsgTextView);
        progressMsgTextView.setText(R.string.progressing_share);
        serverButton = (Button) rootView.findViewById(R.id.startStopServerButton);
        collectedFileListView = (ListView) rootView.findViewById(R.id.collectedFileListView);
        removeFilesButton = (Button) rootView.findViewById(R.id.removeFilesButton);

        // The default applies only while no port is set yet; createBodyComponents may then replace
        // it with the running server's port.
        if (port == null) {
            port = "" + ProgramData.DEFAULT_PORT;
        }

        // Must run after all views above are looked up, since it wires listeners and sets
        // visibility on them.
        createBodyComponents();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // add the menu items
        inflater.inflate(R.menu.file_share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The settings item shows the device addresses and a port dialog; the browse item leaves
        // for the file browser.
        switch (item.getItemId()) {
            case R.id.menu_servConnSettingsItem:
                checkIP();
                break;

            case R.id.menu_servBrowseFilesItem:
                addFiles();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the receiver is registered only while the
        // fragment is resumed.
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalsator.filetrans.FILE_SHARE_ACTION");
        getActivity().registerReceiver(intentReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(intentReceiver);
    }

    /**
     * Hides both controls, then shows the remove button for one or more files and select-all only
     * for two or more; with exactly one file, only the button appears.
     */
    private void showOrHideRemoveFilesButton() {
        selectAllCheckBox.setVisibility(View.GONE);
        removeFilesButton.setVisibility(View.GONE);
        if (files.isEmpty() == false) {
            removeFilesButton.setVisibility(View.VISIBLE);
        }

        if (files.size() > 1) {
            selectAllCheckBox.setVisibility(View.VISIBLE);
        }
    }


    private void createBodyComponents() {
        // A port already set in ServerState (greater than zero) overrides the typed or default
        // value, so the dialog and the button use the server's real port.
        if (ServerState.getInstance().getPort() > 0) {
            port = "" + ServerState.getInstance().getPort();
        }

        serverButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The checks run in order: an empty collection first, then a blank port, and only
                // then the start/stop toggle.
                if (SharedFileCollection.getInstance().isEmpty()) {
                    String msg = getResources().getString(R.string.add_files_before_sharing);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                } else if (port == null
                        || port.trim().isEmpty()) {
                    String msg = getResources().getString(R.string.provide_server_port);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                } else {
                    Log.d(TAG, "Server is running:" + ServerState.getInstance().isRunning());
                    // Starting needs the server to be neither running nor stopping; in either of
                    // those states the click sends another stop request.
                    if (!ServerState.getInstance().isRunning()
                            && !ServerState.getInstance().isStopping()) {

                        if (startTask == null
                                || (startTask.getStatus().equals(FINISHED))) {
                            startTask = new StartServerTask();
                            startTask.execute();
                        }

                    } else {
                        if (stopTask == null
                                || (stopTask.getStatus().equals(FINISHED))) {
                            stopTask = new StopServerTask();
                            stopTask.execute();
                        }
                    }
                }
            }


        });

        // The shared bitmap map is cleared before a new adapter is built over the files list.
        FileAndBitmapDataMap.getInstance().clear();
        adapter = new ShareFileArrayAdapter(getActivity(),
                R.layout.normalfile, files);
        collectedFileListView.setAdapter(adapter);

        // Only the first load starts here; later loads come from the broadcast receiver and the
        // clearing task.
        if (fileListLoadingTask == null) {
            fileListLoadingTask = new FileListLoadingTask();
            fileListLoadingTask.execute();
        }

        // showMonitorView sets the label to R.string.stop afterwards, so the running and stopping
        // branches end with the same button text.
        if (ServerState.getInstance().isStopping()) {
            serverButton.setText("Stop");
            showMonitorView();

        } else if (ServerState.getInstance().isRunning()) {
            serverButton.setText(R.string.stop);
            showMonitorView();

        } else {
            serverButton.setText(R.string.start_sharing);
            showCollectedFilesView();
        }

        // Applies the checkbox state to every row through SelectionTask.
        selectAllCheckBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionTask == null
                        || (selectionTask.getStatus().equals(FINISHED))) {
                    selectionTask = new SelectionTask();
                    selectionTask.execute();
                }
            }

        });

        removeFilesButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                removeFiles();
            }
        });
    }

    /**
     * Hides the list and both removal controls, so files can't be removed from this view while
     * sharing.
     */
    private void showMonitorView() {
        monitorListView.setVisibility(View.VISIBLE);
        removeFilesButton.setVisibility(View.GONE);
        selectAllCheckBox.setVisibility(View.GONE);
        collectedFileListView.setVisibility(View.GONE);
        serverButton.setText(R.string.stop);
    }

    /**
     * Only turns the removal controls visible and never hides them; FileListLoadingTask calls
     * showOrHideRemoveFilesButton first so stale controls are hidden. Unchecking select-all means
     * the next click selects everything.
     */
    private void showCollectedFilesView() {
        monitorListView.setVisibility(View.GONE);
        collectedFileListView.setVisibility(View.VISIBLE);
        if (files.isEmpty() == false) {
            removeFilesButton.setVisibility(View.VISIBLE);
        }

        if (files.size() > 1) {
            selectAllCheckBox.setVisibility(View.VISIBLE);
        }

        selectAllCheckBox.setChecked(false);

        serverButton.setText(R.string.start_sharing);
    }

    /**
     * Joins the addresses with newlines and drops the trailing one; for example, "a\nb\n" becomes
     * "a\nb" in the dialog text.
     */
    private void checkIP() {
        List<String> list = this.retrieveIPAddress();
        if (list.isEmpty() == false) {

            StringBuilder sb = new StringBuilder();
            for (String ip : retrieveIPAddress()) {
                sb.append(ip).append("\n");
            }

            String title = getResources().getString(R.string.title_server_settings);

            if (sb.length() > 0) {
                String ips = sb.substring(0, sb.length() - 1);
                createDialog(title, ips).show();

            } else {
                createDialog(title, sb.toString()).show();
            }

        } else {
            String msg = getResources().getString(R.string.msg_no_ip_found);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The dialog can only be closed with its buttons. OK copies the edited text into port without
     * checking it, and Cancel leaves the previous port.
     */
    private Dialog createDialog(String title, String msg) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.server_settings_layout, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        alertDialogBuilder.setView(promptsView);

        TextView serverAddress = (TextView) promptsView
                .findViewById(R.id.serverAddressTextView);
        serverAddress.setText(msg);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.serverPortEditText);
        // A blank port is replaced by the default before it is shown, so the field never opens
        // empty.
        if (port == null || port.trim().isEmpty()) {
            port = "" + ProgramData.DEFAULT_PORT;
        }

        userInput.setText(port);

        // set dialog message
        alertDialogBuilder.setTitle(title).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        port = userInput.getText().toString();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return alertDialogBuilder.create();
    }

    /**
     * Walks every interface and address, skips loopback, and keeps addresses that IpValidator
     * accepts. A SocketException returns whatever was collected so far, possibly nothing, which
     * checkIP reports as no IP found.
     */
    private List<String> retrieveIPAddress() {
        List<String> list = new ArrayList<String>();
        IpValidator validator = new IpValidator();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String addr = inetAddress.getHostAddress();
                        if (validator.validate(addr)) {
                            list.add(addr);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Files can't be added while the server runs. The browser starts at the external storage root,
     * and the hosting activity is finished.
     */
    public void addFiles() {
        if (ServerState.getInstance().isRunning()) {
            String msg = getResources().getString(R.string.stop_server_before_adding_file);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

        } else {
            Intent intent = new Intent(getActivity(), BrowseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("PATH", Environment.getExternalStorageDirectory().getAbsolutePath());
            intent.putExtra("BROWSER_OWNER", "");
            startActivity(intent);
            getActivity().finish();
        }
    }


    /**
     * Removal is refused while the server runs; otherwise a clearing task starts unless one is
     * still active.
     */
    public void removeFiles() {
        if (ServerState.getInstance().isRunning()) {
            String msg = getResources().getString(R.string.stop_server_before_removing_file);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

        } else {
            if (fileListClearingTask == null
                    || fileListClearingTask.getStatus() == FINISHED) {
                fileListClearingTask = new FileListClearingTask();
                fileListClearingTask.execute();
            }
        }
    }

    /**
     * The background loop only finds the selected entries and hands each to publishProgress. The
     * actual removal from SharedFileCollection then happens on the UI thread, and the list is
     * rebuilt afterwards.
     */
    private class FileListClearingTask extends AsyncTask<Void, SharedFile, Void> {

        // taken on the UI thread when the task is made, so a reload meanwhile can't break the loop
        private final List<SharedFile> listed = new ArrayList<SharedFile>(files);

        @Override
        protected Void doInBackground(Void... params) {
            try {
                for (SharedFile f : listed) {
                    if (f.isSelected()) {
                        publishProgress(f);
                    }
                }

            } catch (Exception ex) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The reload below rebuilds the rows from the collection, which is how removed files
            // leave the list.
            adapter.notifyDataSetChanged();
            showOrHideRemoveFilesButton();
            if (fileListLoadingTask == null
                    || FINISHED.equals(fileListLoadingTask.getStatus())) {
                fileListLoadingTask = new FileListLoadingTask();
                fileListLoadingTask.execute();
            }
        }

        @Override
        protected void onProgressUpdate(SharedFile... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                for (SharedFile f : values) {
                    // The collection is keyed by the file's name alone, so the entry removed is
                    // the one stored under that name.
                    SharedFileCollection.getInstance().remove(f.getFile().getName());
                }

                return;
            }
        }

    }

    private class FileListLoadingTask extends AsyncTask<Void, File, Void> {

        // Emptied first, on the UI thread, then refilled one file at a time through
        // onProgressUpdate. Each call carries exactly one file, read as values[0].
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            files.clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Each file is published separately, so rows appear one at a time while the
                // collection is walked on the background thread.
                for (File f : SharedFileCollection.getInstance().values()) {
                    publishProgress(f);
                }

            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter.notifyDataSetChanged();

            // Once loading ends, the view is chosen again from ServerState, so a broadcast that
            // arrives while sharing shows the monitor.
            if (ServerState.getInstance().isRunning()) {
                serverButton.setText(R.string.stop);
                showMonitorView();

            } else {
                serverButton.setText(R.string.start_sharing);
                // Hides the removal controls first; showCollectedFilesView then shows them again
                // only if the new list size calls for it.
                showOrHideRemoveFilesButton();
                showCollectedFilesView();
            }
        }

        @Override
        protected void onProgressUpdate(File... values) {
            super.onProgressUpdate(values);
            File file = values[0];
            files.add(new SharedFile(file));
            adapter.notifyDataSetChanged();
        }

    }


    private class StartServerTask extends AsyncTask<Void, Void, String> {

        /**
         * Returns "1" when the service was started, "2" when the size limit is exceeded, and null
         * after an error that has already been shown as a toast.
         */
        protected String doInBackground(Void... arg0) {
            try {
                FileUtil fileUtil = new FileUtil();
                // Plain files add their length, and folders add the length of each file from
                // collectAllFilesInFolder. For example, a 3,000,000-byte file plus a folder
                // holding two 1,000,000-byte files gives 5,000,000.
                long total = 0;
                for (File file : SharedFileCollection.getInstance().values()) {
                    if (file.isFile()) {
                        total += file.length();

                    } else if (file.isDirectory()) {
                        for (File f : fileUtil.collectAllFilesInFolder(file, false)) {
                            total += f.length();
                        }
                    }
                }

                
                // The comparison is strict, so a total exactly equal to MAX_FILE_SIZE is still
                // allowed.
                if (ProgramData.MAX_FILE_SIZE < total) {
                	return "2";
                }
                

                // The port is parsed and stored in ServerState before the service starts. Text
                // such as "abc" throws NumberFormatException, which shows the invalid-port toast
                // and leaves the service unstarted.
                String portString = port;
                ServerState.getInstance().setPort(Integer
                        .parseInt(portString));
                getActivity().startService(new Intent(getActivity(), FileShareService.class));
                return "1";

            } catch (java.lang.NumberFormatException nfe) {
                showToast(getResources().getString(R.string.error_invalid_port_format));
                Log.e(TAG, nfe.getMessage(), nfe);

            } catch (Exception ex) {
                // Any other failure, including one from starting the service, is reported as the
                // port being unavailable.
                showToast(getResources().getString(R.string.error_port_number_not_available));
                Log.e(TAG, ex.getMessage(), ex);
            }

            return null;
        }

        // Toasts must be shown from the UI thread
        private void showToast(final String msg) {
            // doInBackground calls this from the worker thread, so the toast is posted to the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void onPostExecute(String ret) {
            super.onPostExecute(ret);
            
            // A null result leaves the current view unchanged, because the error toast was already
            // shown.
            if ("1".equals(ret)) {
                showMonitorView();
                
            } else if ("2".equals(ret)) {
            	// Uses 1000 × 1000 bytes per MB with truncating integer division; for example,
            	// 50,000,000 shows as "50MB" and 1,500,000 as "1MB".
            	String maxSize = "" + (ProgramData.MAX_FILE_SIZE / 1000 / 1000) + "MB";
            	Toast.makeText(getActivity(), getResources().getString(R.string.message_file_size_exceed_body, maxSize), Toast.LENGTH_SHORT).show();
            	showCollectedFilesView();
            }
        }

    }

    private class StopServerTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... arg0) {
            try {
                // The stopping flag is set before the stop request. Until it is cleared, a redraw
                // shows the monitor view and the button keeps sending stop.
                ServerState.getInstance().setStopping(true);
                getActivity().stopService(new Intent(getActivity(),
                        FileShareService.class));

            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only the wait message appears here; the view is not switched, and the next list
            // reload picks it again from ServerState.
            super.onPostExecute(result);
            String msg = getResources().getString(R.string.wait_prog_stopping_share_proc);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }

    }

    private class SelectionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Every row gets the checkbox's current state, and each publishProgress refreshes the
            // adapter on the UI thread.
            for (SharedFile f : files) {
                f.setSelected(selectAllCheckBox.isChecked());
                publishProgress();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Final refresh so the last row's change is drawn even if its progress update was
            // merged.
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            adapter.notifyDataSetChanged();
        }
    }


}
