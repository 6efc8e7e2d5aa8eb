/*
 * Lists the subfolders of the program's main folder on external storage, with a single menu route
 * to folder creation. create binds the adapter to FILE_LIST and starts PopulateFolderTask. That
 * task empties the list on the UI thread, scans the folder in the background, adds folders through
 * onProgressUpdate, and at the end swaps between the list and the empty-state layout. Opening
 * CreateClientFolderActivity from the menu also closes the hosting activity.
 */
package com.zalsator.flietrans.fragment;

import android.content.Intent;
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
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalsator.filetrans.free.CreateClientFolderActivity;
import com.zalsator.filetrans.free.R;
import com.zalsator.flietrans.adapter.ClientFolderListAdapter;
import com.zalsator.flietrans.util.ProgramData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadFragment2 extends Fragment {

	/**
	 * Holds the last scan so that a running one is not duplicated by another call to create.
	 */
	private PopulateFolderTask populateFolderAtStartUpTask;

	private ClientFolderListAdapter clientFolderListAdapter;

	/**
	 * The adapter reads this list, and only UI-thread callbacks of the task change it.
	 */
	private final List<File> FILE_LIST = new ArrayList<File>();

	private File mainFolder;

	private ListView clientFolderListView;
	private View noClientFolderLayout;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the fragment add the download menu through onCreateOptionsMenu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		//inflate layout for this fragment
		View rootView = inflater.inflate(R.layout.client_layout2, container, false);

		noClientFolderLayout = rootView.findViewById(R.id.noClientFolderRLayout);
		clientFolderListView = (ListView) rootView.findViewById(R.id.clientFolderlistView);

		// Called after the views are found, since create sets the adapter on the list view.
		create();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.download_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.menu_downloadCreateFolderItem:{
				Intent intent = new Intent(getActivity(), CreateClientFolderActivity.class);
				// With CLEAR_TOP, an existing CreateClientFolderActivity in the task is brought
				// forward and the activities above it are removed; finishing the host afterwards
				// means Back does not return here.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getActivity().startActivity(intent);

				//also finish the current activity
				getActivity().finish();
				break;
			}
			default:{
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	private void create() {
		clientFolderListAdapter = new ClientFolderListAdapter(getActivity(), R.layout.image_folder, FILE_LIST);
		clientFolderListView.setAdapter(clientFolderListAdapter);

		// An AsyncTask can run only once, so a fresh task is built when there is none or the
		// previous one has finished.
		if (populateFolderAtStartUpTask == null || populateFolderAtStartUpTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			populateFolderAtStartUpTask = new PopulateFolderTask();
			populateFolderAtStartUpTask.execute((Void[]) null);
		}
	}

	private class PopulateFolderTask extends AsyncTask<Void, File, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//the folder list is emptied here, on the UI thread, before it is filled again
			FILE_LIST.clear();
			clientFolderListAdapter.notifyDataSetChanged();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			Log.d(getClass().getName(), "start PopulateFolderTask");

			// only populates the folders from the sdcard root

			// check if your directory already exists
			mainFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + ProgramData.DEFAULT_MAIN_FOLDER);
			// A missing folder yields null here, and the mkdir branch is taken instead of the
			// loop.
			File[] files = mainFolder.listFiles();
			if (!mainFolder.exists()) {
				//you have to create the directory
				mainFolder.mkdir();
			} else if (files != null) {
				//you have to update the folder list; a folder that can't be read lists nothing
				for (File file : files) {
					//if it is a folder also check if it was already added
					if (file.isDirectory()) {
						// Publishes each subfolder separately so the list grows while the scan is
						// still running.
						publishProgress(file);
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(final File... values) {
			super.onProgressUpdate(values);

			// update FILE_LIST
			final File file = values[0];

			synchronized (FILE_LIST) {
				// Removes a listed folder that no longer exists and adds an unlisted folder only
				// if it exists, so the same folder is never added twice.
				if (FILE_LIST.contains(file)) {
					if (!file.exists()) {
						FILE_LIST.remove(file);
					}
				} else {
					if (file.exists()) {
						FILE_LIST.add(file);
					}
				}

				clientFolderListAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			//check if the folder list is empty
			if(FILE_LIST.isEmpty()){
				clientFolderListView.setVisibility(View.GONE);
				noClientFolderLayout.setVisibility(View.VISIBLE);
			}else{
				clientFolderListView.setVisibility(View.VISIBLE);
				noClientFolderLayout.setVisibility(View.GONE);
			}

			Log.d(getClass().getName(), "stop PopulateFolderTask");
		}

	}
}
