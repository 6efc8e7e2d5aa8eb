package com.zalsator.flietrans.entity;

import java.io.File;

/**
 * A file in a list the user ticks: the file and whether it is selected. Rows are shown with
 * "" + item, so toString gives the file's path.
 */
public class SharedFile {
	private final File file;

	private volatile boolean selected;

	public SharedFile(final File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return String.valueOf(file);
	}
}
