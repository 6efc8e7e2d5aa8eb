/*
 * Lists the folder named by the PATH extra, lets the user tick entries, and hands ticked files to
 * SharedFileCollection before opening MainActivity. Loading, select-all and adding each run as an
 * AsyncTask over the files list that backs the adapter. A new task of each kind starts only when
 * none exists yet or the previous one has finished. Going back opens a fresh BrowseActivity on the
 * parent folder; at the external storage root it goes to MainActivity instead. The BROWSER_OWNER
 * value is carried along on every move between folders.
 */
package com.zalsator.filetrans.free;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.zalsator.android.sd.storage.browser.BrowseItemArrayAdapter;
import com.zalsator.android.sd.storage.browser.FileObject;
import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.util.FileUtil;
import com.zalsator.flietrans.util.ProgramData;
import com.zalsator.flietrans.util.SharedFileCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class BrowseActivity extends Activity {

	private BrowseItemArrayAdapter		adapter;
	private ListView					listView;
	private View						progBar;
	private CheckBox					selectAllCheckBox;
	private FileListLoadingTask			fileListLoadingTask;
	private String 						browser;
	private String						currentPath;	
	/**
	 * The same list instance is given to the adapter, so items added, cleared or changed here
	 * reach the list once notifyDataSetChanged is called.
	 */
	private final List<FileObject> files = new ArrayList<FileObject>();
	private FileAddingTask				fileAddingTask;
	private FileSelectionTask			fileSelectionTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_items_layout);

		progBar				= findViewById(R.id.layoutProgressBar);
		
		progBar.setVisibility(View.GONE);
		
		listView			= (ListView) 	findViewById(R.id.listViewEncImages);
		selectAllCheckBox	= (CheckBox)	findViewById(R.id.checkBoxSelectAll);

		Bundle extras = getIntent().getExtras();

		// When any extras exist, both BROWSER_OWNER and PATH are read without a check. The title
		// shows only the last segment of the path.
		if(extras !=null){
			browser 	= extras.get("BROWSER_OWNER").toString();
			currentPath	= extras.get("PATH").toString();
			File file = new File(currentPath);
			this.setTitle(file.getName());
		}

		adapter	= new BrowseItemArrayAdapter(this, R.layout.item_layout, files, browser);
		listView.setAdapter(adapter);


		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while a select-all task is still running is ignored.
				if (fileSelectionTask ==null || fileSelectionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					fileSelectionTask =  new FileSelectionTask();
					fileSelectionTask.execute();
				}
			}
		});

		loadFiles();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browse_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int itemId = item.getItemId();
		switch(itemId){
		case R.id.menuReloadBrowseFiles:
			// Reload goes through the same guard, so it does nothing while a load is in progress.
			loadFiles();
			ret = true;
			break;
		case R.id.menuGoBackToMain:
			Intent intent = new Intent(getThisActivity(), MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			ret = true;
			break;
		case android.R.id.home:
			back();
			ret = true;
			break;
		}
		if(!ret)
			ret = super.onOptionsItemSelected(item);
		return ret;
	}
	
	private Activity getThisActivity() {
		return this;
	}
	
	@Override
	public void onBackPressed() {
		back();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void enableActionComponents() {
		selectAllCheckBox.setEnabled(true);
	}

	private void disableActionComponents() {
		selectAllCheckBox.setEnabled(false);
	}

	/**
	 * Resets and hides select-all, shows the progress bar and disables actions. The loading task's
	 * onPostExecute reverses each of these. The list is emptied here, on the UI thread, as the
	 * ListView requires of its adapter's data.
	 */
	private void loadFiles() {
		//check whether the current task is running or not
		if(fileListLoadingTask == null ||
				(fileListLoadingTask!=null && fileListLoadingTask.getStatus().equals(AsyncTask.Status.FINISHED))) {
			selectAllCheckBox.setChecked(false);
			selectAllCheckBox.setVisibility(View.GONE);
			progBar.setVisibility(View.VISIBLE);
			disableActionComponents();
			files.clear();
			adapter.notifyDataSetChanged();
			fileListLoadingTask = new FileListLoadingTask();
			fileListLoadingTask.execute();
		}
	}

	/**
	 * Passes each kept entry to the UI thread through publishProgress, where it is added and the
	 * list refreshed.
	 */
	private class FileListLoadingTask extends AsyncTask<Void, File, Void> {
		private boolean allChildrenAreFolders = true;
		@Override
		protected Void doInBackground(Void... params) {
			File folder = new File(currentPath);

			try {
				//sleep the thread so it will show the progress bar
				delay();

				// A missing folder leaves the list empty. The surrounding empty catch ends the
				// scan quietly on any failure, such as listFiles returning null for an unreadable
				// folder, and keeps whatever was published so far.
				if (folder.exists()) {
					int count = 0;
					// Skips hidden entries and a directory named invt-file-transfer-droid, the
					// folder CreateClientFolderActivity writes into. Entries that
					// FileUtil.isEmptyFolder reports as empty are counted but not listed.
					for (File file : folder.listFiles()) {
						if (!(file.isDirectory() && file.getName().equalsIgnoreCase(ProgramData.DEFAULT_MAIN_FOLDER)) &&
								!file.isHidden() ) {

							if (!FileUtil.isEmptyFolder(file)) {
								allChildrenAreFolders &= file.isDirectory();
								publishProgress(file);
							}

							count++;
						}
					}
					// The value set here replaces the one built inside the loop: it is true when
					// at most one entry passed the filter, counting unlisted empty ones. For
					// example, three visible entries give false, so select-all is shown.
					allChildrenAreFolders = count<=1;
				}
			}
			catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Sorts by file name ascending with String.compareTo, which is case-sensitive, so
			// uppercase names come before lowercase. Pairs with any null side compare equal.
			adapter.sort(new Comparator<FileObject>() {
				@Override
				public int compare(FileObject lhs, FileObject rhs) {
					int ret = 0;
					if (lhs!=null && rhs!=null && lhs.getFile()!=null && rhs.getFile()!=null) {
						ret = lhs.getFile().getName().compareTo(rhs.getFile().getName());
					}
					return ret;
				}
			});

			adapter.notifyDataSetChanged();
			progBar.setVisibility(View.GONE);
			enableActionComponents();

			//hide the select all checkbox when there is nothing worth selecting
			if (allChildrenAreFolders) {
				selectAllCheckBox.setVisibility(View.GONE);
			}
			else {
				selectAllCheckBox.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onProgressUpdate(File... values) {
			super.onProgressUpdate(values);
			File file = values[0];
			files.add(new FileObject(file));
			adapter.notifyDataSetChanged();
		}

	}

	private void toSharedFolder(){
		Intent intent = new Intent(getBaseContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("BROWSER_OWNER", browser);
		startActivity(intent);
	}

	//back to the parent folder
	private void back(){
		//check whether the file is not a root dir
		File currentFolder = new File(currentPath);
		if(currentFolder!=null){
			File parentFolder = currentFolder.getParentFile();
			// The external storage root counts as the top. From there, or when no existing parent
			// is found, toSharedFolder opens MainActivity without finishing this activity. A
			// current folder that no longer exists still leads to its parent.
			boolean isExternalRoot = currentFolder.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath());
			if(parentFolder!=null && parentFolder.exists() && !isExternalRoot){
				Intent parentBrowseIntent = new Intent(getBaseContext(), BrowseActivity.class);
				parentBrowseIntent.putExtra("PATH", parentFolder.getAbsolutePath());
				parentBrowseIntent.putExtra("BROWSER_OWNER", browser);
				parentBrowseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(parentBrowseIntent);
				finish();
			}
			else{
				toSharedFolder();
			}
		}
	}

	//sleep the thread a while, to show the progress bar!
	private void delay() {
		try {
			// Runs on the loading thread, keeping the progress bar up for at least half a second
			// before entries appear.
			Thread.sleep(500);
		} catch (Exception e) {
		}
	}
	
	public void addToShare(View v){
		// A request while an adding task is still running is ignored.
		if (fileAddingTask ==null || fileAddingTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			fileAddingTask = new FileAddingTask();
			fileAddingTask.execute();
		}
	}
	
	private class FileSelectionTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Every item takes the current state of the select-all checkbox. The list refreshes
			// after each item and once more at the end.
			for (FileObject appItem : files) {
				appItem.setSelected(selectAllCheckBox.isChecked());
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
	
	private class FileAddingTask extends AsyncTask<Void, SharedFile, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean selected = false;
			try{
				for (FileObject file : files) {
					// Only ticked files that still exist are added, keyed by their name. An
					// exception stops the loop, but files added before it still make the result
					// true.
					if (file.getFile().exists() && file.isSelected()) {
						SharedFileCollection.getInstance().add(file.getFile().getName(), file.getFile());
						selected = true;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return selected;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// True opens MainActivity. False means nothing was added, so the user is asked to
			// select a file.
			if (result) {
				Intent intent = new Intent(BrowseActivity.this, MainActivity.class);
				startActivity(intent);
			}else {
				Toast.makeText(getBaseContext(), "Select at least one file.", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onProgressUpdate(SharedFile... values) {
			super.onProgressUpdate(values);
		}
	}

}
