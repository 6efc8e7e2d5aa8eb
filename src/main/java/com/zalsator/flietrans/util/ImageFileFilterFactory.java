/*
 * Builds a FileFilter that keeps visible non-folder entries whose size lies strictly between
 * ProgramData.MIN_FILE_SIZE and ProgramData.MAX_FILE_SIZE.
 */
package com.zalsator.flietrans.util;

import java.io.File;
import java.io.FileFilter;

public class ImageFileFilterFactory {

    public static FileFilter createDefaultFilter(){
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // With limits of 1 and 25,000,000, a 1-byte file is rejected and a 2-byte file is
                // accepted.
                if(file.isHidden() || file.isDirectory() ||
                        file.length() <= ProgramData.MIN_FILE_SIZE|| file.length() >= ProgramData.MAX_FILE_SIZE ) return false;
                return true;
            }
        };
    }
}
