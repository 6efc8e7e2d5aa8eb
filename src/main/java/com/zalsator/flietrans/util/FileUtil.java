/*
 * Recursive helpers over a file tree: an emptiness test, a depth-first delete, and a flattening of
 * every regular file under a folder into one list. Each walks the children from listFiles and
 * calls itself on each child.
 */
package com.zalsator.flietrans.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * A hidden entry counts as empty, and a folder is empty only when every visible file beneath
     * it has zero length; a folder holding one 0-byte file and one hidden 5-byte file yields true.
     */
    public static boolean isEmptyFolder(File parent) {
        boolean empty = true;
        if(!parent.isHidden()) {
            if (parent.isDirectory()) {
                empty = true;
                for (File child : parent.listFiles()) {
                    empty &= isEmptyFolder(child);
                }
            } else {
                empty = parent.length() == 0;
            }
        }
        return empty;
    }

    /**
     * Children are removed before the folder itself because File.delete only removes a directory
     * once it is empty.
     */
    public void deleteFileOrFolder(File folderToDelete){
        if(folderToDelete.isDirectory()){
            for(File file : folderToDelete.listFiles()){
                deleteFileOrFolder(file);
            }
        }
        folderToDelete.delete();
    }


    public List<File> collectAllFilesInFolder(File folder,boolean doNotshowHidden){
        List<File> list = new ArrayList();
        boolean listed = true;
        // With doNotshowHidden set, a hidden folder yields an empty list, which also drops
        // everything beneath it.
        if(doNotshowHidden && folder.isHidden()){
            listed = false;
        }
        // listFiles gives null for a folder that can't be read, which adds nothing
        File[] children = folder.listFiles();
        if(listed && children != null){
            for(File file : children){
                if(file.isFile()){
                    if(doNotshowHidden){
                        if(!file.isHidden()){
                            list.add(file);
                        }
                    }else {
                        list.add(file);
                    }
                } else {
                    // Any entry that is not a regular file goes through the recursive call, where
                    // a plain non-folder entry yields nothing.
                    list.addAll(collectAllFilesInFolder(file,doNotshowHidden));
                }
            }
            return list;
        } else {
            return list;
        }
    }
}
