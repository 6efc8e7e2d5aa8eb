package com.zalsator.filetrans.free;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
