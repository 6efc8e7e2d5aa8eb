/*
 * Lists folders as rows, each with the folder name above its absolute path. Tapping a row opens
 * ViewImagesActivity for that folder through the PATH extra and closes the activity that hosts the
 * list.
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

import com.zalsator.filetrans.free.R;
import com.zalsator.filetrans.free.ViewImagesActivity;

import java.io.File;
import java.util.List;

public class FolderListAdapter extends ArrayAdapter<File> {

	private int resource;
	private Activity activity;

	public FolderListAdapter(Activity _activity, int _resource,
			List<File> _list) {
		super(_activity, _resource, _list);
		activity = _activity;
		resource = _resource;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		final File folder = getItem(position);

		// The else branch casts without a check, so reused rows must be LinearLayouts made here.
		if (convertView == null) {
			row = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resource, row, true);

			row.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			row = (LinearLayout) convertView;
		}

		TextView titleTextView = (TextView) row
				.findViewById(R.id.textViewTitleImageFolder);
		titleTextView.setText(folder.getName());

		TextView textView = (TextView) row
				.findViewById(R.id.textViewImageFolder);
		textView.setText(folder.getAbsolutePath());

		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "" + folder.getName(),
						Toast.LENGTH_LONG).show();
				// Open the image list of this folder
				Intent intent = new Intent(activity, ViewImagesActivity.class);
                // ViewImagesActivity reads PATH in onCreate and throws without it, so the extra is
                // always set here.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("PATH", folder.getAbsolutePath());
				activity.startActivity(intent);
                activity.finish();
			}
		});

		return row;
	}

}
