package com.melnerel.authlib;

/**
 * The class adds no fields; callers put codes in Bundles under ERROR_CODE.
 */
public class AuthErrorException extends Exception {

    // key of the error code in the result bundles
    public static final String ERROR_CODE = "ERROR_CODE";
}
