package com.zalsator.flietrans.util;

import java.security.SecureRandom;

public class ClientKeyGen {

    public static String generateKey(){
        // Yields a decimal string of 0 to 99999, so it has one to five digits with no leading
        // zeros.
        return ""+ new SecureRandom().nextInt(100000);
    }

}
