/*
 * Shows the files of one folder, passed in the PATH extra, as a checkable list with thumbnails,
 * and hands the checked ones on to the sharing screen. Three background tasks work on the files
 * list behind the adapter. The loading task fills it row by row. The selection task sets every row
 * to the state of the select-all box. The adding task copies checked files into
 * SharedFileCollection and opens MainActivity. A task starts only when no earlier run of the same
 * kind is still going. Back and Home both return to PictureFileSearchActivity and close this
 * screen.
 */
package com.zalsator.filetrans.free;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.zalsator.flietrans.adapter.FileArrayAdapter;
import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.util.FileAndBitmapDataMap;
import com.zalsator.flietrans.util.ProgramData;
import com.zalsator.flietrans.util.SharedFileCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewImagesActivity extends Activity {

	/**
	 * Rows shown by the adapter; the loading task fills it, and the selection and adding tasks
	 * work on a copy taken when they are made.
	 */
	private final List<SharedFile> files = new ArrayList<SharedFile>();
	private String path;
	private FileListLoadingTask fileListLoadingTask;
	private FileArrayAdapter adapter;
	private SelectionTask selectionTask;
	private CheckBox selectAllCheckBox;
	private FileAddingTask fileAddingTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.normafiles);

		ListView listView = (ListView) findViewById(R.id.listViewNormalImages);

		selectAllCheckBox = (CheckBox) findViewById(R.id.checkBoxSelectAll);

		// Folder to list; with no extras or no PATH extra this line throws, so callers such as
		// FolderListAdapter always set it.
		path = getIntent().getExtras().get("PATH").toString();

		// Empties the shared FileAndBitmapDataMap singleton before any row asks it for a
		// thumbnail.
		FileAndBitmapDataMap.getInstance().clear();

		adapter = new FileArrayAdapter(this, R.layout.normalfile, files);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
				// Tapping a row only shows the SharedFile's string form; selection is made with
				// the row's check box.
				Toast.makeText(getBaseContext(), "" + files.get(pos), Toast.LENGTH_LONG).show();
			}
		});

		if (fileListLoadingTask == null) {
			fileListLoadingTask = new FileListLoadingTask();
			fileListLoadingTask.execute();
		}

		selectAllCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new run starts only when there is none or the last one has finished, so taps
				// while a run is going are ignored.
				if (selectionTask == null || selectionTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
					selectionTask = new SelectionTask();
					selectionTask.execute();
				}
			}
		});

        getActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home and Back both go to PictureFileSearchActivity with CLEAR_TOP, which removes
                // activities above it if it is already on the stack, and then finish this screen.
                Intent intent = new Intent(getThisActivity(), PictureFileSearchActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private Activity getThisActivity(){
        return this;
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent(this, PictureFileSearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

	public void addImages(View view) {
		// Same guard as the select-all box: a second tap while files are being added does nothing.
		if (fileAddingTask == null || fileAddingTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			fileAddingTask = new FileAddingTask();
			fileAddingTask.execute();
		}
	}

	private class FileListLoadingTask extends AsyncTask<Void, File, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Empty list
			files.clear();

			File folder = new File(path);
			// listFiles returns null when the path is not a readable directory, which lists nothing.
			File[] listOfFiles = folder.listFiles();
			if (listOfFiles == null) {
				return null;
			}
			for (File f : listOfFiles) {
				// Only plain files whose size is strictly between MIN_FILE_SIZE and MAX_FILE_SIZE
				// are listed; subfolders and files exactly at either bound are skipped.
				if (f.isFile() && f.length() > ProgramData.MIN_FILE_SIZE && f.length() < ProgramData.MAX_FILE_SIZE) {
					// Each match goes to onProgressUpdate, so rows appear one at a time on the UI
					// thread.
					publishProgress(f);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(File... values) {
			super.onProgressUpdate(values);

			File file = values[0];
			files.add(new SharedFile(file));
			adapter.notifyDataSetChanged();
		}
	}

	private class SelectionTask extends AsyncTask<Void, Void, Void> {

		// taken on the UI thread when the task is made, as the loading task may still add rows
		private final List<SharedFile> listed = new ArrayList<SharedFile>(files);

		@Override
		protected Void doInBackground(Void... params) {
			for (SharedFile f : listed) {
				// Every copied row gets the box's current state, so checking the box selects all
				// rows and unchecking it clears them.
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

	private class FileAddingTask extends AsyncTask<Void, SharedFile, Boolean> {

		// taken on the UI thread when the task is made, as the loading task may still add rows
		private final List<SharedFile> listed = new ArrayList<SharedFile>(files);

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean hasSelection = false;
			try {
				for (SharedFile f : listed) {
					// A file counts only if it is checked and still on disk; it is stored under
					// its file name.
					if (f.getFile().exists() && f.isSelected()) {
						SharedFileCollection.getInstance().add(f.getFile().getName(), f.getFile());
						hasSelection = true;
					}
				}
			} catch (Exception ex) {
				// An error ends the loop but keeps the files added before it, and the result still
				// reports whether any file got in.
				ex.printStackTrace();
			}
			return hasSelection;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// true means at least one file was added, so the user moves on to MainActivity;
			// otherwise they stay here and get a hint.
			if (result) {
				Intent intent = new Intent(ViewImagesActivity.this, MainActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(getBaseContext(), "Select at least one file.", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(SharedFile... values) {
			super.onProgressUpdate(values);
		}
	}
}
