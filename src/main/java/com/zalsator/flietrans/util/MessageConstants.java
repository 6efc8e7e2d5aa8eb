/*
 * Message tags as String constants, each value spelled the same as its constant name.
 */
package com.zalsator.flietrans.util;

public class MessageConstants {

    public static final String KEY_REQ = "KEY_REQ";

    public static final String RESOURCE_REQ = "RESOURCE_REQ";

    public static final String DOWNLOAD = "DOWNLOAD";

    public static final String RESOURCE_ENQ = "RESOURCE_ENQ";
}
