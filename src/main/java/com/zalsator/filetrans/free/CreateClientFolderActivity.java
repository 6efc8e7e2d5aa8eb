/*
 * Asks for a folder name, validates it on the UI thread, and creates that folder inside
 * invt-file-transfer-droid on external storage, creating the parent first when it is absent. The
 * text field is prefilled with a time-based default name, which reset and cancel restore; cancel
 * also returns to MainActivity. Only a name that passes every check starts CreateClientFolderTask.
 * The task reads the name from the field again and then opens MainActivity on tab 1.
 */
package com.zalsator.filetrans.free;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsator.flietrans.client.ClientState;
import com.zalsator.flietrans.util.ProgramData;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateClientFolderActivity extends Activity {

	private Button createBtn;
	private Button resetBtn;
	private Button cancelBtn;
	private EditText nameText;
	private String defaultFolderName;
	private CreateClientFolderTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createclientfolder_layout);
		createBodyComponents();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch(item.getItemId()){
		case android.R.id.home:
			Intent intent = new Intent(getThisActivity(), MainActivity.class);
			// Tab index 1 is the same one the creation task opens, so both up and a finished
			// creation land on the same tab.
			intent.putExtra("current_tab", 1);
			startActivity(intent);
			ret = true;
			break;
		}
		if(!ret)
			return super.onOptionsItemSelected(item);
		return ret;
	}

	private void createBodyComponents() {
		this.createBtn = (Button) findViewById(R.id.buttonCreateEncryptionFolderOk);
		this.resetBtn = (Button) findViewById(R.id.buttonCreateEncryptionFolderReset);
		this.cancelBtn = (Button) findViewById(R.id.buttonCreateEncryptionFolderCancel);
		this.nameText = (EditText) findViewById(R.id.editTextCreateEncryptionFolder);

		// The default name is the millisecond clock in decimal digits.
		long epochTime = System.currentTimeMillis();
		defaultFolderName = ""+epochTime;
		nameText.setText(defaultFolderName);

		this.resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameText.setText(defaultFolderName);
			}
		});

		this.cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nameText.setText(defaultFolderName);
				Intent intent = new Intent(CreateClientFolderActivity.this, MainActivity.class);
				startActivity(intent);
			}
		});

		this.createBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks while a creation task is still running are ignored.
				if (task==null || task.getStatus().equals(AsyncTask.Status.FINISHED)) {
					String folderName = nameText.getText().toString();

					// Checks run in order, and the first failure shows its message and stops:
					// blank name, a space, more than 25 characters, a character outside letters,
					// digits and underscore, or a name that already exists.
					if (folderName!=null && folderName.trim().length()>0) {

						//no white space
						if (folderName.contains(" ")) {
							Toast.makeText(CreateClientFolderActivity.this, getString(R.string.create_client_folder_no_white_space_msg), Toast.LENGTH_LONG).show();
							return;
						}

						//test the length of the folder name
						if (folderName.length() > 25){
							Toast.makeText(CreateClientFolderActivity.this, getString(R.string.create_client_folder_name_too_long_msg), Toast.LENGTH_LONG).show();
							return;
						}

						//test the special character
						Pattern pattern 	= Pattern.compile("^[a-zA-Z0-9_]*$");
						Matcher matcher 	= pattern.matcher(folderName);
						if(!matcher.find()) {
							Toast.makeText(CreateClientFolderActivity.this,  getString(R.string.create_client_folder_invalid_name_msg), Toast.LENGTH_LONG).show();
							return;
						}

						//test if the folder name already exists inside the app's folder on external storage
						String testPath 		= Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ProgramData.DEFAULT_MAIN_FOLDER;
						File test 				= new File(testPath+"/"+folderName);
						if (test.exists()) {
							Toast.makeText(CreateClientFolderActivity.this,  getString(R.string.create_client_folder_already_exist_msg), Toast.LENGTH_LONG).show();
							return;
						}

						task = new CreateClientFolderTask();
						task.execute();
					}
					else {
						Toast.makeText(CreateClientFolderActivity.this,  getString(R.string.create_client_folder_name_requried_msg), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		});
	}

	private Activity getThisActivity() {
		return this;
	}

	@Override
	public void onBackPressed() {
		// MainActivity opens only when ClientState reports not running. Otherwise the press is
		// ignored, and because super is never called, back never closes this activity on its own.
		if(!ClientState.getInstance().isRunning()){
			Intent intent = new Intent(getThisActivity(), MainActivity.class);
			startActivity(intent);
		}
	}

	private class CreateClientFolderTask extends AsyncTask<Void, Void, Void> {

		// the name just checked, read on the UI thread when the task is made
		private final String clientFolderName = nameText.getText().toString();

		@Override
		protected Void doInBackground(Void... params) {
			String commonFolderPath	= Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ProgramData.DEFAULT_MAIN_FOLDER;
			File commonFolder 		= new File(commonFolderPath);

			// The named folder is attempted only when the common folder already existed or
			// createFolder reported success for it.
			boolean success =  commonFolder.exists() ? true : createFolder(commonFolder);

			if (success) {
				File clientFolder 			= new File(commonFolderPath+File.separator+clientFolderName);
				createFolder(clientFolder);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs whether or not the folder was made and opens MainActivity on tab index 1.
			Intent intent = new Intent(CreateClientFolderActivity.this, MainActivity.class);
			intent.putExtra("current_tab", 1);
			CreateClientFolderActivity.this.startActivity(intent);
		}
	}

	/**
	 * The result reflects only whether mkdir threw. Its own boolean return value is not consulted,
	 * so an existing or uncreatable folder still yields true.
	 */
	private boolean createFolder(File client) {
		boolean ret 			= false;
		try {
			client.mkdir();
			ret = true;
		} catch (Exception ioe) {
			ioe.printStackTrace();
			ret = false;
		}
		return ret;
	}
}
