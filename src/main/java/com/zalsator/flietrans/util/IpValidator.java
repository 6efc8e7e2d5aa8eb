package com.zalsator.flietrans.util;

import java.util.regex.Pattern;

public class IpValidator {

    private static final String PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";

    private static final Pattern IPV4 = Pattern.compile("^" + PART + "(\\." + PART + "){3}$");

    /**
     * True for a dotted IPv4 address: four parts of 0 to 255. IPv6 addresses, names and blanks
     * give false.
     */
    public boolean validate(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
