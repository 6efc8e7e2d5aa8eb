/*
 * Wraps a directory File together with a size that is computed once, in the constructor, and is
 * not refreshed afterwards. Equality and hash follow the wrapped File, so two wrappers of the same
 * path are equal.
 */
package com.zalsator.flietrans.entity;

import java.io.File;

public class SharedFolder {
	private File folder;

	private long size;

	/**
	 * Null and non-directory arguments are rejected with IllegalArgumentException before any size
	 * is summed.
	 */
	public SharedFolder(final File folder) {
		if (folder == null) {
			throw new IllegalArgumentException("Null param: file");
		}

		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("Illegal param: file.isDirectory()=false");
		}

		this.folder = folder;
		size = calculateTotalSize(this.folder);
	}

	@Override
	public int hashCode() {
		return folder != null ? folder.hashCode() : 0;
	}

	@Override
	public boolean equals(final Object o) {
		if (o instanceof SharedFolder) {
			final SharedFolder temp = (SharedFolder) o;
			if (temp.getFolder() != null) {
				return temp.getFolder().equals(folder);
			}
		}

		return false;
	}

	public File getFolder() {
		return folder;
	}

	public long getSize() {
		return size;
	}

	// sums the sizes of the files directly inside the folder, subfolders are skipped
	private long calculateTotalSize(final File folder) {
		long total = 0;

		File[] files = folder.listFiles();

		for(File file : files){
			if(!file.isDirectory()){
				total += file.length();
			}
		}

		return total;
	}
}
