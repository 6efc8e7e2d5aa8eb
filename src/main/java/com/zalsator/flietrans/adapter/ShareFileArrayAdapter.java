/*
 * Binds SharedFile rows, which may be files or folders, to a layout with a label, a thumbnail, a
 * check box and an optional open button. Thumbnails come from FileAndBitmapDataMap on a background
 * task per bind. When no bitmap comes back, a folder or document icon is shown. The open button
 * appears only when the adapter is built with canOpenItemsFlag set. It browses into a folder
 * through DownloadSharedFilesActivity, or hands a file to an app that can view it, with a MIME
 * type found from fileExt.
 */
package com.zalsator.flietrans.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsator.filetrans.free.DownloadSharedFilesActivity;
import com.zalsator.filetrans.free.R;
import com.zalsator.flietrans.entity.SharedFile;
import com.zalsator.flietrans.util.FileAndBitmapDataMap;

import java.io.File;
import java.util.List;

public class ShareFileArrayAdapter extends ArrayAdapter<SharedFile> {

	private Activity context;
	private int resource;
	/**
	 * Stays false unless the four-argument constructor sets it; it decides whether rows show the
	 * open button.
	 */
	private boolean canOpenItemsFlag;

	public ShareFileArrayAdapter(Activity _activity, int _resource,
			List<SharedFile> _list) {
		super(_activity, _resource, _list);
		context = _activity;
		resource = _resource;
	}
	
	public ShareFileArrayAdapter(Activity _activity, int _resource,
			List<SharedFile> _list, boolean canOpenItemsFlag) {
		super(_activity, _resource, _list);
		context = _activity;
		resource = _resource;
		this.canOpenItemsFlag = canOpenItemsFlag;
	}

	/**
	 * Builds the row for a shared file; the thumbnail bitmap is loaded in the
	 * background, and if there is none a folder or document icon is shown.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SharedFile file = getItem(position);
		View view = convertView;
		if (view == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(resource, null);

			ViewHolder viewHolder = new ViewHolder();

			viewHolder.text = (TextView) view
					.findViewById(R.id.textViewSelectNormalImage);
			viewHolder.image = (ImageView) view
					.findViewById(R.id.imageViewSelectNormalImage);
			viewHolder.checkBox = (CheckBox) view
					.findViewById(R.id.checkBoxSelectNormalImage);
			viewHolder.image_openFile = (ImageView) view
					.findViewById(R.id.imageViewOpenFile);
			
			// The button is hidden only when the row is inflated; all rows come from this adapter
			// with one flag, so recycled rows keep the right visibility.
			if (!canOpenItemsFlag) {
				viewHolder.image_openFile.setVisibility(View.GONE);
			}
			
			view.setTag(viewHolder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();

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
				// Drops the bitmap if the row has since been rebound to another position.
				if (this.currentHolder.position == position) {
					// With no bitmap, the slot gets a folder icon for directories and a document
					// icon for anything else.
					if (result == null) {
						if (file != null && file.getFile().isDirectory()) {
							this.currentHolder.image
									.setImageResource(R.drawable.ic_action_folder_open);
						} else {
							this.currentHolder.image
									.setImageResource(R.drawable.ic_action_document);
						}
					} else {
						this.currentHolder.image.setImageBitmap(result);
					}
					this.currentHolder.image.setVisibility(View.VISIBLE);
					System.out.println(">>>"
							+ this.currentHolder.imageFile.getFile());
				}
			};
		}.execute(holder);

		// Only plain files show a size, as in "a.png, 2048Byte(s)"; folders and paths that are not
		// files show the bare name, such as "Music".
		if (file != null && file.getFile() != null && file.getFile().isFile()) {
			String info = file.getFile().getName() + ", "
					+ file.getFile().length() + "Byte(s)";
			holder.text.setText(info);
		} else {
			String info = file.getFile().getName();
			holder.text.setText(info);
		}

		final CheckBox checkBox = holder.checkBox;
		checkBox.setChecked(file.isSelected());
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is kept in the SharedFile, so the caller reads it back from its own
				// list.
				file.setSelected(checkBox.isChecked());
			}
		});

		final View openFileView = holder.image_openFile;
		openFileView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A folder reopens DownloadSharedFilesActivity on that folder with CLEAR_TOP and
				// closes this screen, so browsing down replaces the current listing.
				if (file.getFile().isDirectory()) {
					File folder = file.getFile();
					Toast.makeText(getContext(), "" + folder.getName(),
							Toast.LENGTH_LONG).show();
					// Browse into the folder
					Intent intent = new Intent(context,
							DownloadSharedFilesActivity.class);
					intent.putExtra("CLIENT_FOLDER", folder.getAbsolutePath());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
                    context.finish();
				} else {
					Toast.makeText(getContext(), file.getFile().getAbsolutePath(), Toast.LENGTH_LONG).show();
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					Intent newIntent = new Intent(Intent.ACTION_VIEW);
					String ext = fileExt(file.getFile().toString());
					// With no dot in the path there is no extension to find a MIME type by, so the
					// file is not offered to other apps.
					if (ext == null) {
						Toast.makeText(context, "Cannot open this file.", Toast.LENGTH_LONG).show();
					} else {
						// substring(1) drops the leading dot that fileExt keeps; for an unknown
						// extension MimeTypeMap returns null and the intent is sent with no type.
						String mimeType = myMime.getMimeTypeFromExtension(ext.substring(1));
						newIntent.setDataAndType(Uri.fromFile(file.getFile()),
								mimeType);
						// If no installed app takes the intent, startActivity throws
						// ActivityNotFoundException, which becomes a toast.
						try {
							context.startActivity(newIntent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(context, "Cannot open this file.",
									Toast.LENGTH_LONG).show();
						}
					}					
				}
			}
		});
		return view;
	}

	private static class ViewHolder {
		TextView text;
		ImageView image;
		ImageView image_openFile;
		CheckBox checkBox;
		int position;
		SharedFile imageFile;
	}
	
	/**
	 * Returns the text from the last dot in lower case, dot included, after the string is cut at
	 * its first '?' and the part after the dot is cut at '%' or '/'. For "/sdcard/Photo.JPG" it
	 * gives ".jpg", for "clip.mp4?x=1" it gives ".mp4", and with no dot it gives null.
	 */
	private String fileExt(String url) {
		if (url.indexOf("?") > -1) {
			url = url.substring(0, url.indexOf("?"));
		}
		if (url.lastIndexOf(".") == -1) {
			return null;
		} else {
			String ext = url.substring(url.lastIndexOf("."));
			if (ext.indexOf("%") > -1) {
				ext = ext.substring(0, ext.indexOf("%"));
			}
			if (ext.indexOf("/") > -1) {
				ext = ext.substring(0, ext.indexOf("/"));
			}
			return ext.toLowerCase();

		}
	}		
}
