/*
 * Lists the entries of the server resource folder; listFiles returns null when the path is not a
 * readable directory.
 */
package com.zalsator.flietrans.util;

import java.io.File;

public class ResourceManager {


    public static File[] retrieveFiles(){
        File dir = new File(ResourceConstants.SERVER_RES_FOLDER_PATH);

        File[] files = dir.listFiles();
        return files;
    }
}
