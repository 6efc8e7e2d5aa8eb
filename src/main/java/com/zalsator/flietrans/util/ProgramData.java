package com.zalsator.flietrans.util;

/**
 * Shared settings: string keys and action names, the default host and port, and limits for client
 * count, timeout, sleep interval and file size.
 */
public class ProgramData {
    public static final String BROWSER_OWNER = "BROWSER_OWNER";
    public static final String PATH = "PATH";
    public static final String DEFAULT_MAIN_FOLDER = "invt-file-transfer-droid";
    public static final String CLIENT_FOLDER = "CLIENT_FOLDER";
    public static final String FOLDER_SEARCH_ACTION = "FOLDER_SEARCH_ACTION";
    public static final String FILE_DOWNLOAD_ACTION = "com.zalsator.filetrans.FILE_DOWNLOAD_ACTION";
    public static final String FILE_SHARE_ACTION = "com.zalsator.filetrans.FILE_SHARE_ACTION";

    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_PORT = 9090;

    /**
     * These limits are not final, so any code may change them at runtime.
     */
    public static int CLIENT_COUNT  = 5;

    public static int TIME_OUT      = 5 * 1000;

    public static int SLEEP_INTERVAL = 500;

    /**
     * The image filter treats both size limits as exclusive, so accepted sizes run from 2 to
     * 24,999,999 bytes.
     */
    public static int MAX_FILE_SIZE =    25_000_000;   // 25 MB

    public static int MIN_FILE_SIZE =     1;          // 1 byte
}
