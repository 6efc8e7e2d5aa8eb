/*
 * Binds SharedFile rows to a layout with a name-and-size label, a thumbnail and a check box. Views
 * are reused through a ViewHolder kept in each view's tag. Each bind starts its own background
 * task that asks FileAndBitmapDataMap for the thumbnail. Ticking a box writes straight into the
 * SharedFile, so the list the caller passed in carries the selection state.
 */
package com.zalsator.flietrans.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsator.filetrans.free.R;
import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.util.FileAndBitmapDataMap;

import java.util.List;

public class FileArrayAdapter extends ArrayAdapter<SharedFile> {

	private int resource;

	public FileArrayAdapter(Activity _activity, int _resource,
			List<SharedFile> _list) {
		super(_activity, _resource, _list);
		resource = _resource;
	}

	/**
	 * Builds the row for a file; the thumbnail bitmap is loaded in the
	 * background and only shown if the row still holds the same position.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SharedFile file = getItem(position);
		View view = convertView;
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; its child views are looked up once and kept in a
			// ViewHolder, so later binds skip findViewById.
			view = inflater.inflate(resource, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.text = (TextView) view
					.findViewById(R.id.textViewSelectNormalImage);
			viewHolder.image = (ImageView) view
					.findViewById(R.id.imageViewSelectNormalImage);
			viewHolder.checkBox = (CheckBox) view
					.findViewById(R.id.checkBoxSelectNormalImage);
			view.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();

		// The holder records which position it now shows, and the thumbnail task checks against it
		// before drawing.
		holder.imageFile = file;
		holder.position = position;
		holder.image.setVisibility(View.VISIBLE);

		new AsyncTask<ViewHolder, Void, Bitmap>() {

			private ViewHolder currentHolder;

			@Override
			protected Bitmap doInBackground(ViewHolder... params) {
				this.currentHolder = params[0];
				return FileAndBitmapDataMap.getInstance().getBitmap(
						currentHolder.imageFile.getFile().getAbsolutePath(),
						90, 80);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// A recycled row may be rebound before its bitmap is ready. A row bound at 2 and
				// then at 14 holds position 14, so the task started for 2 drops its bitmap.
				if (this.currentHolder.position == position) {
					this.currentHolder.image.setImageBitmap(result);
					this.currentHolder.image.setVisibility(View.VISIBLE);
					System.out.println(">>>"
							+ this.currentHolder.imageFile.getFile());
				}
			};
		}.execute(holder);

		String info = file.getFile().getName() + ", "
				+ file.getFile().length() + "Byte(s)";
		holder.text.setText(info);

		final CheckBox checkBox = holder.checkBox;
		// The box is set from the SharedFile on every bind, because a recycled row still shows the
		// last file's state.
		checkBox.setChecked(file.isSelected());
		// The new listener replaces the previous one, so the box writes to the file the row shows
		// now.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				file.setSelected(checkBox.isChecked());
				Toast.makeText(getContext(), file.getFile().getAbsolutePath(),
						Toast.LENGTH_LONG).show();
			}
		});

		return view;
	}

	/**
	 * position and imageFile are rewritten on every bind; the view fields are set once, when the
	 * row is inflated.
	 */
	private static class ViewHolder {
		TextView text;
		ImageView image;
		CheckBox checkBox;
		int position;
		SharedFile imageFile;
	}
}
