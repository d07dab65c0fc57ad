/*
 * Produces random identifiers from one shared SecureRandom: either a hex string of up to 130
 * random bits, or an alphanumeric string of a chosen length.
 */
package com.vellanix.fo.mserver;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;

public class SecurityHelper {

    private SecureRandom random = new SecureRandom();

    public String nextSecureId() {
        // Gives at most 33 hex digits; leading zeros are dropped, so shorter strings also occur.
        return new BigInteger(130, random).toString(16);
    }

    public String nextSecureRandom(int length){
        // alphanumeric characters drawn from the secure generator
        return RandomStringUtils.random(length, 0, 0, true, true, null, random) ;
    }
}
