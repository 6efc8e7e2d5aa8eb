/*
 * Returns the listFiles result for a fixed path, which may be null.
 */
package com.zalsator.flietrans.util;

import java.io.File;

public class SharedFileRepository {


    public static File[] retrieveSharedFiles() {
        File dir = new File("");

        File[] files = dir.listFiles();
        return files;
    }

}
