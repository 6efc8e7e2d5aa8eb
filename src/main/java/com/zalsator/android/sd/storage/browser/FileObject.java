package com.zalsator.android.sd.storage.browser;

import com.zalsator.flietrans.entity.SharedFile;

import java.io.File;

/**
 * A row of the file browser: a file with a selected flag, the same as SharedFile.
 */
public class FileObject extends SharedFile {

	public FileObject(File file) {
		super(file);
	}
}
