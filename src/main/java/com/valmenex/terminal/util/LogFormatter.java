/*
 * Appends one line to the builder with the current time, the tag and the message, separated by
 * semicolons.
 */
package com.valmenex.terminal.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFormatter {

    public static void appendLog(StringBuilder sb, String tag, String message) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        sb.append(String.format("%s; TAG: %s;   Message: %s; \n",
                format.format(new Date(System.currentTimeMillis())), tag, message));
    }
}
