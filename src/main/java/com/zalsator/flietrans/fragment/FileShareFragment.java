/*
 * Shows the files chosen for sharing, lets the user add, select and remove them, and starts or
 * stops the file-sharing service on a port the user can edit. The list field mirrors the
 * SharedFileCollection singleton: FileListLoadingTask rebuilds it when the view is first built
 * while sharing is off, and again on each file-share broadcast received while the fragment is
 * resumed. FileListClearingTask removes the selected entries from both the list and the
 * collection. Start and stop run in AsyncTasks that record the port or a stopping flag in
 * ServerState and start or stop FileShareService. The screen switches between the file list and a
 * progress panel according to ServerState.
 */
package com.zalsator.flietrans.fragment;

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
import android.widget.AdapterView;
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

public class FileShareFragment extends Fragment {

    /**
     * Backing list for the adapter, holding SharedFile wrappers built from the collection's File
     * values; entries are added and removed only in UI-thread callbacks (onPreExecute and
     * onProgressUpdate) of the loading and clearing tasks.
     */
    private final List<SharedFile> files = new ArrayList<SharedFile>();
    private static final String TAG = FileShareFragment.class.getName();
    /**
     * Kept as the text typed in the settings dialog and parsed only when StartServerTask runs, so
     * a non-numeric entry is reported at start time rather than when it is entered.
     */
    private String port;
    private ShareFileArrayAdapter adapter;
    private ListView collectedFileListView;
    private View monitorListView;
    private View collectedFileRLayout;
    private CheckBox selectAllCheckBox;
    private Button serverButton;
    private Button removeFilesButton;
    private Button settingsBtn;
    private Button addFilesButton;
    private TextView progressMsgTextView;
    /**
     * Each task field keeps the last instance launched, so click handlers and the receiver can
     * skip launching another while one is still pending or running.
     */
    private StartServerTask startTask;
    private StopServerTask stopTask;
    private FileListLoadingTask fileListLoadingTask;
    private FileListClearingTask fileListClearingTask;
    private SelectionTask selectionTask;

    private IntentFilter intentFilter;
    /**
     * Reloads the list on every file-share broadcast; it is registered in onResume and
     * unregistered in onPause, so broadcasts sent while the fragment is paused are not seen.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(this.getClass().getName(), "Broadcast Received");
			// A broadcast arriving while a load is pending or running is dropped, not queued, so
			// the list shows the collection as that load reads it.
			if(fileListLoadingTask==null || AsyncTask.Status.FINISHED.equals(fileListLoadingTask.getStatus())){
	            fileListLoadingTask = new FileListLoadingTask();
	            fileListLoadingTask.execute();
	        }
		}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment and the settings and
        // browse menu items never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.server_layout, container, false);
        collectedFileRLayout = rootView.findViewById(R.id.collectedFileRLayout);
        selectAllCheckBox = (CheckBox) rootView.findViewById(R.id.checkBoxSelectAll);
        selectAllCheckBox.setText("Select All (to remove)");
        monitorListView = rootView.findViewById(R.id.layoutProgressBar);
        progressMsgTextView = (TextView) rootView.findViewById(R.id.progressMsgTextView);
        progressMsgTextView.setText(R.string.progressing_share);
        serverButton = (Button) rootView.findViewById(R.id.startStopServerButton);
        settingsBtn = (Button) rootView.findViewById(R.id.serverIPTextView);
        collectedFileListView = (ListView) rootView.findViewById(R.id.collectedFileListView);
        removeFilesButton = (Button) rootView.findViewById(R.id.removeFilesButton);
        addFilesButton = (Button) rootView.findViewById(R.id.addFilesButton);

        // The field outlives view recreation because it belongs to the fragment instance; the
        // default applies only when no port has been set, and createBodyComponents may still
        // replace it with the port held in ServerState.
        if (port == null) {
            port = "" + ProgramData.DEFAULT_PORT;
        }

        // Must run after all the findViewById calls above, because it attaches listeners to those
        // views and sets their visibility.
        createBodyComponents();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.file_share_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Both menu items do the same work as the on-screen settings button and add button.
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
		// A fresh filter and registration on each resume pairs with the single unregister in
		// onPause, so the receiver is never registered twice.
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
     * Called after a load or a clear finishes, so the select-all box and remove button appear only
     * when there is something to remove.
     */
    private void showOrHideRemoveFilesButton() {
        if (files.isEmpty()) {
            selectAllCheckBox.setVisibility(View.GONE);
            removeFilesButton.setVisibility(View.GONE);
        } else {
            selectAllCheckBox.setVisibility(View.VISIBLE);
            removeFilesButton.setVisibility(View.VISIBLE);
        }
    }

    private void createBodyComponents() {

        settingsBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                checkIP();
            }
        });

        // A positive port already recorded in ServerState wins over the default, so reopening the
        // screen while sharing shows the port in use.
        if (ServerState.getInstance().getPort() > 0) {
            port = "" + ServerState.getInstance().getPort();
        }

        serverButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Checks run in order: an empty collection, then a blank port, then the start/stop
                // toggle. For example, a port of "   " with files present shows the provide-port
                // message and launches no task.
                if(SharedFileCollection.getInstance().isEmpty()){
                    String msg = getResources().getString(R.string.add_files_before_sharing);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                } else if (port == null || port.trim().isEmpty()) {
                    String msg = getResources().getString(R.string.provide_server_port);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d(TAG,"Server is running:"+String.valueOf(ServerState.getInstance().isRunning()));
                    // The button starts sharing only when the server is neither running nor
                    // stopping; pressing it during shutdown launches another stop task instead of
                    // a start.
                    if (!ServerState.getInstance().isRunning()&& !ServerState.getInstance().isStopping()) {
                        if (startTask==null || startTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            startTask = new StartServerTask();
                            startTask.execute();
                        }

                    } else {
                        if(stopTask==null || stopTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                            stopTask = new StopServerTask();
                            stopTask.execute();
                        }
                    }
                }
            }
        });

        FileAndBitmapDataMap.getInstance().clear();
        adapter = new ShareFileArrayAdapter(getActivity(), R.layout.normalfile, files);
        collectedFileListView.setAdapter(adapter);
        collectedFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
                Toast.makeText(getActivity(), "" + files.get(pos), Toast.LENGTH_LONG).show();
            }
        });

        // The initial panel follows ServerState: while stopping or running the progress panel is
        // shown and no load is launched; otherwise the list is shown and filled.
        if(ServerState.getInstance().isStopping()){
            serverButton.setText("Stop");
            showMonitorView();
        } else if (ServerState.getInstance().isRunning()) {
            serverButton.setText(R.string.stop);
            showMonitorView();
        } else {
            serverButton.setText(R.string.start_sharing);
            // A load starts here only if none was ever created on this fragment instance, so when
            // the view is rebuilt, later refreshes come from broadcasts.
            if(fileListLoadingTask==null){
                fileListLoadingTask = new FileListLoadingTask();
                fileListLoadingTask.execute();
            }
            showCollectedFilesView();
        }

        selectAllCheckBox.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                if(selectionTask==null  || selectionTask.getStatus().equals(AsyncTask.Status.FINISHED)){
                    selectionTask = new  SelectionTask();
                    selectionTask.execute();
                }
            }
        });

        addFilesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addFiles();
            }
        });

        removeFilesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                removeFiles();
            }
        });


    }

    /**
     * The progress panel and the file list are never visible together; each of these two methods
     * also sets the button text to match.
     */
    private void showMonitorView() {
        monitorListView.setVisibility(View.VISIBLE);
        collectedFileRLayout.setVisibility(View.GONE);
        serverButton.setText(R.string.stop);
    }

    private void showCollectedFilesView() {
        monitorListView.setVisibility(View.GONE);
        collectedFileRLayout.setVisibility(View.VISIBLE);
        serverButton.setText(R.string.start_sharing);
    }

    /**
     * Joins the addresses one per line and trims the final newline, e.g. two addresses give
     * "a\nb\n", which is shown as "a\nb". When no address is found, a toast is shown instead of
     * the dialog.
     */
    private void checkIP() {

        List<String> ips = retrieveIPAddress();
        if (!ips.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String a : retrieveIPAddress()) {
                sb.append(a).append("\n");
            }
            String title = getResources().getString(R.string.title_server_settings);
            if (sb.length() > 0) {
                String ips2 = sb.substring(0, sb.length() - 1);
                createDialog(title, ips2).show();
            } else {
                createDialog(title, sb.toString()).show();
            }
        } else {
            String msg = getResources().getString(R.string.msg_no_ip_found);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the settings dialog showing the addresses and a port field prefilled with the current
     * port. OK stores the entered text in port without checking it, and Cancel leaves port
     * unchanged. Because the dialog is not cancelable, it closes only through these buttons.
     */
    private Dialog createDialog(String title, String msg) {
        LayoutInflater li = LayoutInflater.from(getActivity());
        View promptsView = li.inflate(R.layout.server_settings_layout, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setView(promptsView);

        TextView serverAddress = (TextView) promptsView.findViewById(R.id.serverAddressTextView);
        serverAddress.setText(msg);

        final EditText userInput = (EditText) promptsView.findViewById(R.id.serverPortEditText);

        // A blank port is reset to the default before prefilling, so the field never opens empty.
        if (port == null || port.trim().isEmpty()) {
            port = "" + ProgramData.DEFAULT_PORT;
        }
        userInput.setText(port);

        alertDialogBuilder
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // take the entered port
                                port = userInput.getText().toString();
                            }

                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        return alertDialogBuilder.create();
    }

    /**
     * Walks every interface and each of its addresses, skips loopback addresses and keeps those
     * IpValidator accepts. A SocketException ends the walk and returns whatever was gathered,
     * which may be an empty list that checkIP reports as no address found.
     */
    private List<String> retrieveIPAddress() {
        List<String> ips = new ArrayList<String>();
        IpValidator validator = new IpValidator();

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String addr = inetAddress.getHostAddress();
                        if (validator.validate(addr)) {
                            ips.add(addr);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return ips;
    }

    public void addFiles() {
        // Files cannot be added while the server is running; the user is told to stop sharing
        // first.
        if (ServerState.getInstance().isRunning()) {
            String msg = getResources().getString(R.string.stop_server_before_adding_file);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), BrowseActivity.class);
            // CLEAR_TOP makes Android reuse a BrowseActivity already in the task, closing the
            // activities above it, instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("PATH", Environment
                    .getExternalStorageDirectory().getAbsolutePath());
            intent.putExtra("BROWSER_OWNER", "");
            startActivity(intent);
        }
    }

    /**
     * Blocked while running, like addFiles; otherwise it starts a clearing task unless one is
     * still unfinished, so a double tap removes the selection only once.
     */
    public void removeFiles() {
        if (ServerState.getInstance().isRunning()) {
            String msg = getResources().getString(R.string.stop_server_before_removing_file);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        } else {
            if(fileListClearingTask==null || fileListClearingTask.getStatus() == AsyncTask.Status.FINISHED){
                fileListClearingTask = new FileListClearingTask();
                fileListClearingTask.execute();
            }
        }
    }

    /**
     * The background step only walks the snapshot and publishes each selected entry; the removals
     * themselves happen in onProgressUpdate on the UI thread, where the list and adapter may be
     * changed.
     */
    private class FileListClearingTask extends AsyncTask<Void, SharedFile, Void>{

        // taken on the UI thread when the task is made, as the removals below change files itself
        private final List<SharedFile> listed = new ArrayList<SharedFile>(files);

        protected Void doInBackground(Void... params) {
            try{
                for(SharedFile f : listed){
                    if(f.isSelected()){
                        publishProgress(f);
                    }
                }
            } catch(Exception e){

            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter.notifyDataSetChanged();
            showOrHideRemoveFilesButton();
        }

        @Override
        protected void onProgressUpdate(SharedFile... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                for(SharedFile f :values){
                    files.remove(f);
                    // The shared collection entry is removed by the file's name, so the set that
                    // is shared shrinks together with the displayed list.
                    SharedFileCollection.getInstance().remove(f.getFile().getName());
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies each File in SharedFileCollection into the list as a SharedFile, one progress update
     * per file. When done, it shows the list panel, sets the button text from ServerState and
     * warns when the limit count is reached.
     */
    private class FileListLoadingTask extends AsyncTask<Void, File, Void>{

        /**
         * The list is emptied first, on the UI thread, so that a reload triggered by a broadcast
         * replaces the entries instead of appending duplicates; the new entries are then added one
         * at a time in onProgressUpdate.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Emptying first, on the UI thread, means a reload replaces the entries instead of
            // appending duplicates.
            files.clear();
            adapter.notifyDataSetChanged();
        }

        protected Void doInBackground(Void... params) {
            try{
                for(File f : SharedFileCollection.getInstance().values()){
                    publishProgress(f);
                }
            } catch(Exception e){

            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter.notifyDataSetChanged();
            showOrHideRemoveFilesButton();
            // The list panel is shown after every load, even when the load was triggered by a
            // broadcast while sharing; the button text below still follows ServerState.
            showCollectedFilesView();
            if (ServerState.getInstance().isRunning()) {
                serverButton.setText(R.string.stop);
            } else {
                serverButton.setText(R.string.start_sharing);
            }

            // The warning fires only when the count equals exactly 10, so a reload at that count
            // shows it again.
            if (SharedFileCollection.getInstance().size() == 10) {
                String msg = getResources().getString(R.string.reach_max_limit_share_file);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onProgressUpdate(File... values) {
            super.onProgressUpdate(values);
            // Each publishProgress call above passes one File, so only the first value is read.
            File file = values[0];
            files.add(new SharedFile(file));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets every entry's selected flag to the state of the select-all box, refreshing the adapter
     * after each entry and once more at the end.
     */
    private class SelectionTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... params) {
            for (SharedFile f : files) {
                // Checking the box selects every entry and unchecking it clears every entry,
                // because all entries take the same value.
                f.setSelected(selectAllCheckBox.isChecked());
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the parsed port in ServerState, then starts FileShareService. Any failure is stored
     * as a message that onPostExecute shows on the UI thread.
     */
    private class StartServerTask extends AsyncTask<Void, Void, Void> {

        // error text to show on the UI thread once the task is done
        private String errorMsg;

        protected Void doInBackground(Void... params) {
            try {
                // Parsing happens before the service is started, so a bad port never reaches it.
                // For example, " 8080" passes the click handler's trim check, but parseInt rejects
                // the leading space, so the invalid-format message is shown.
                ServerState.getInstance().setPort(Integer.parseInt(port));
                getActivity().startService(new Intent(getActivity(), FileShareService.class));
            }catch(NumberFormatException nfe){
                errorMsg = getResources().getString(R.string.error_invalid_port_format);
                Log.e(TAG, nfe.getMessage(), nfe);
            }catch(Exception ex){
                // Any other failure, including one thrown by startService, is reported as the port
                // being unavailable.
                errorMsg = getResources().getString(R.string.error_port_number_not_available);
                Log.e(TAG, ex.getMessage(), ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The monitor view is shown only when the service was started; after a failed start
            // the list and the start button stay.
            if (errorMsg != null) {
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
            } else {
                showMonitorView();
            }
        }

    }

    /**
     * Marks ServerState as stopping and asks Android to stop FileShareService, then tells the user
     * to wait. The panel is not switched back to the list here.
     */
    private class StopServerTask extends AsyncTask<Void, Void, Void>{

        protected Void doInBackground(Void... params) {
            try {
                // The flag is set before the stop request so that, until it changes, the button
                // handler and createBodyComponents treat sharing as still active and offer stop
                // rather than start.
                ServerState.getInstance().setStopping(true);
                getActivity().stopService(new Intent(getActivity(), FileShareService.class));
            } catch (Exception ex) {
                // A failed stop is only logged; the wait message in onPostExecute is still shown.
                Log.d(TAG,ex.getMessage(),ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            String msg = getResources().getString(R.string.wait_prog_stopping_share_proc);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }

    }
}
