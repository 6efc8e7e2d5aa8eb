/*
 * Shows FileObject rows in a list whose rows hold a name label, a thumbnail, a checkbox and a
 * go-to-subfolder icon. getView reuses row views through a ViewHolder kept as the view tag. It
 * fills the text and checkbox at once, then starts an AsyncTask on each bind that picks a bitmap,
 * a folder icon or a document icon off the UI thread. Tapping a folder's icon restarts
 * BrowseActivity on that folder, passes browserOwner on under BROWSER_OWNER, and finishes the
 * current activity. The static helpers decode a file downsampled toward a requested size.
 */
package com.zalsator.android.sd.storage.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsator.filetrans.free.BrowseActivity;
import com.zalsator.filetrans.free.R;
import com.zalsator.flietrans.util.FileAndBitmapDataMap;

import java.io.File;
import java.util.List;

public class BrowseItemArrayAdapter extends ArrayAdapter<FileObject>{

	private int		resource;
	/**
	 * Passed on unchanged in the BROWSER_OWNER extra when a subfolder is opened.
	 */
	private String	browserOwner;
	private Activity activity;

	public BrowseItemArrayAdapter(Activity _activity, int _resource, List<FileObject> _list, String _browserOwner) {
		super(_activity, _resource, _list);
		browserOwner	= _browserOwner;
		resource    = _resource;
		activity	= _activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View 			v 			= convertView;
		final int 		pos 		= position;
		final FileObject 	fileObject 	= getItem(position);

		// Inflate and look up child views only for a fresh row, since recycled rows already carry
		// their ViewHolder as the tag.
		if (v == null) {
			LayoutInflater 	inflater 	= 
					(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(resource, null);
			ViewHolder viewHolder 	= new ViewHolder();
			viewHolder.text 		= (TextView)  v.findViewById(R.id.textViewSelectNormalImage);
			viewHolder.image 		= (ImageView) v.findViewById(R.id.imageViewSelectNormalImage);
			viewHolder.subFolderImage 		= (ImageView) v.findViewById(R.id.imageViewGotoSubFolder);
			viewHolder.checkBox 	= (CheckBox) v.findViewById(R.id.checkBoxSelectNormalImage);
			v.setTag(viewHolder);
		}

		//hide the image view until its content is loaded
		ViewHolder holder = (ViewHolder) v.getTag();
		// The holder records the position it now shows, so a thumbnail task that finishes late can
		// tell whether its row was reused for another item.
		holder.fileObject = fileObject;
		holder.position	  = position;

		holder.image.setVisibility(View.INVISIBLE);

		// A task starts on every bind, so several tasks can target one recycled holder. Only a
		// task whose captured pos still equals the holder's position applies its result, which
		// also makes the image and checkbox visible again.
		new AsyncTask<ViewHolder, Void, FileImageType>() {
			private ViewHolder v;
			@Override
			protected FileImageType doInBackground(ViewHolder... params) {
				v = params[0];
				FileImageType fileImageType = new FileImageType();

				if (v.fileObject.getFile().isDirectory()) {
					fileImageType.type = "folder";
				}
				else {
					// Regular files ask the bitmap map for a 90 by 80 image. A null result sets
					// the type to unknown, which shows a generic document icon.
					Bitmap bitmap = FileAndBitmapDataMap.getInstance().getBitmap(v.fileObject.getFile().getAbsolutePath(), 90, 80);
					
					if (bitmap==null) {
						fileImageType.type = "unknown";
					}
					else {
						fileImageType.bitmap = bitmap;
					}
				}
				return fileImageType;
			}


			@Override
			protected void onPostExecute(FileImageType result) {
				// only update the row if it still shows the same position
				if (v.position == pos) {
					v.checkBox.setVisibility(View.VISIBLE);
					v.image.setVisibility(View.VISIBLE);
					
					// A bitmap takes priority. Otherwise the type string picks the icon, and only
					// folders reveal the subfolder arrow.
					if (result.bitmap!=null) {
						v.image.setImageBitmap(result.bitmap);
					}
					else if ("folder".equalsIgnoreCase(result.type)) {
						v.image.setImageResource(R.drawable.ic_action_folder_open);
						v.subFolderImage.setVisibility(View.VISIBLE);
					}
					else if ("unknown".equalsIgnoreCase(result.type)) {
						v.image.setImageResource(R.drawable.ic_action_document);
					}
					System.out.println(">>>"+v.fileObject.getFile());
				}
			}
		}.execute(holder);

		String s = fileObject.getFile().getName();

		// Only regular files get a size suffix, e.g. a 1024-byte notes.txt shows "notes.txt,
		// 1024Byte(s)". Directories show just the name.
		if (fileObject.getFile().isFile()) {
			long size = fileObject.getFile().length();
			s += ", "+size+"Byte(s)";
		}

		holder.text.setText(s);

		final CheckBox checkBox = holder.checkBox;
		checkBox.setChecked(fileObject.isSelected());
		// The listener is replaced on every bind, so it writes to the FileObject now shown rather
		// than the one the recycled row held before.
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fileObject.setSelected(checkBox.isChecked());
			}
		});

		ImageView imageView = holder.subFolderImage;
		// Hidden again on every bind so a reused folder row does not keep its arrow on a file. The
		// thumbnail task shows it later, only for folders.
		imageView.setVisibility(View.INVISIBLE);

		if (fileObject.getFile().isDirectory()) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (fileObject.getFile()!=null && fileObject.getFile().isDirectory()) {
						Intent intent = new Intent(activity, BrowseActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("PATH", 		fileObject.getFile().getAbsolutePath());
						intent.putExtra("BROWSER_OWNER", browserOwner);
						activity.startActivity(intent);
						activity.finish();
					}
				}
			});
		}

		return v;
	}

	private static class FileImageType {
		private Bitmap bitmap;
		private String type;
	}

	private static class ViewHolder {
		private TextView text;
		private ImageView subFolderImage;
		private ImageView image;
		private CheckBox checkBox;
		private FileObject fileObject;
		private int position;
	}

	/**
	 * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and
	 * outHeight. The second decodes pixels at the sample size chosen from them.
	 */
	public static Bitmap decodeSampledBitmapFromResource(File file, int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	/**
	 * Returns 1 when the image already fits both bounds. Example: 600 wide by 800 high with
	 * reqWidth 90 and reqHeight 80 gives widthRatio round(6.67)=7 and heightRatio round(10)=10, so
	 * 7 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			
			final int heightRatio	= Math.round((float) height / (float) reqHeight);
			final int widthRatio	= Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize	= heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

}
