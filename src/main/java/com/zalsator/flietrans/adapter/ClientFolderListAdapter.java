/*
 * Turns a list of folders into rows that show each folder's path and its name. When the folder can
 * be read and is not empty, the row also shows how many entries it holds. Tapping a row opens
 * DownloadSharedFilesActivity with a folder path in the CLIENT_FOLDER extra. If ClientState
 * reports a client running or stopping, the client's own folder is opened in place of the tapped
 * one.
 */
package com.zalsator.flietrans.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsator.filetrans.free.DownloadSharedFilesActivity;
import com.zalsator.filetrans.free.R;
import com.zalsator.flietrans.client.ClientState;

import java.io.File;
import java.util.List;

public class ClientFolderListAdapter extends ArrayAdapter<File> {

	private int resource;
	private Activity activity;

	public ClientFolderListAdapter(Activity _activity, int _resource,
			List<File> _list) {
		super(_activity, _resource, _list);
		activity = _activity;
		resource = _resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		final File folder = getItem(position);

		// A recycled row is cast to LinearLayout, so it must come from this branch; a fresh row
		// gets the layout inflated into it.
		if (convertView == null) {
			row = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resource, row, true);

			row.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			row = (LinearLayout) convertView;
		}

		TextView pathTextView = (TextView) row
				.findViewById(R.id.textViewImageFolder);
		pathTextView.setText(folder.getAbsolutePath());

		TextView textView = (TextView) row
				.findViewById(R.id.textViewTitleImageFolder);

		// try to calculate number of children
		String[] temp = folder.list();
		// list() gives null when the path is not a readable directory; that case and an empty
		// folder both show the name alone. A folder named Pics with 3 entries shows as "Pics,
		// 3file(s)".
		if (temp == null || temp.length <= 0) {
			textView.setText(folder.getName());
		} else {
			textView.setText(folder.getName() + ", " + temp.length + "file(s)");
		}

		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// While a client is active the tapped folder is ignored, so the screen follows the
				// folder the client is using.
				if (ClientState.getInstance().isRunning()
						|| ClientState.getInstance().isStopping()) {
					// Open the folder the running client is using
					Intent intent = new Intent(activity,
							DownloadSharedFilesActivity.class);
					intent.putExtra("CLIENT_FOLDER", ClientState.getInstance()
							.getClientFolderPath());
					activity.startActivity(intent);
				} else {
					Toast.makeText(activity, "" + folder.getName(),
							Toast.LENGTH_LONG).show();
					Intent intent = new Intent(activity,
							DownloadSharedFilesActivity.class);
					intent.putExtra("CLIENT_FOLDER", folder.getAbsolutePath());
					activity.startActivity(intent);
				}
			}
		});

		return row;
	}

}
