/*
 * Static table from result-code text to a message, filled once when the class loads and only read
 * after that.
 */
package com.lorreno.opensdk.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Readable text for the result codes the SDK acts on.
 */
public class ErrorMessages {

    private static final Map<String, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put("0", "success");
        MESSAGES.put("OP1012", "the access token was rejected");
        MESSAGES.put("OP1013", "the access token was rejected");
        MESSAGES.put("OP1014", "the access token was rejected");
        MESSAGES.put("DV1042", "the device password is wrong");
        MESSAGES.put("NT10001", "the record range is invalid or holds fewer records");
        MESSAGES.put("-1000", "the request could not be sent");
    }

    public static String getMessage(String code) {
        String message = MESSAGES.get(code);
        // Unmapped codes, null among them, get a fallback that names the code: getMessage("X")
        // returns "unknown error X".
        return message != null ? message : "unknown error " + code;
    }
}
