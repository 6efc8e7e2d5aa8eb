/*
 * Folder paths for resources: the server path lies under the device's external storage camera
 * folder, and the client path is a fixed Windows-style path.
 */
package com.zalsator.flietrans.util;

import android.os.Environment;

public class ResourceConstants {

    public static String SERVER_RES_FOLDER_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera";

    public static String CLIENT_RES_FOLDER_PATH = "D:\\main\\examplecorp\\projects\\socket\\test\\output";


}
