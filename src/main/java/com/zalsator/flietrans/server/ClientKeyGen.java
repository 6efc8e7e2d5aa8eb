/*
 * Returns a client key: a random integer from 0 to 99999 as decimal text.
 */
package com.zalsator.flietrans.server;

import java.security.SecureRandom;

public class ClientKeyGen {

    public static String generateKey(){

        return "" + new SecureRandom().nextInt(100000);

    }

}
