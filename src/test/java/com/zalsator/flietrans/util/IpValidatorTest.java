package com.zalsator.flietrans.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IpValidatorTest {

    private final IpValidator validator = new IpValidator();

    @Test
    public void acceptsDottedIpv4Addresses() {
        for (String ip : new String[] {"0.0.0.0", "10.0.2.15", "192.168.1.255", "255.255.255.255"}) {
            assertTrue(ip, validator.validate(ip));
        }
    }

    @Test
    public void rejectsEverythingElse() {
        for (String ip : new String[] {"256.1.1.1", "1.2.3", "1.2.3.4.5", "01.2.3.4", "1.2.3.-4", "fd00::2",
                "fe80:0:0:0:0:0:0:1%eth0", "localhost", "", " ", null}) {
            // Passing ip as the message names the input that failed.
            assertFalse(ip, validator.validate(ip));
        }
    }
}
