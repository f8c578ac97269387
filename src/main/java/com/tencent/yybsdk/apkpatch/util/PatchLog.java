/*
 * Minimal logging: every level prints to standard output, so warnings and errors are not separated
 * onto standard error.
 */
package com.tencent.yybsdk.apkpatch.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log lines on standard output: level, tag, message.
 */
public class PatchLog {

    private static void log(String level, String tag, String msg) {
        System.out.println(level + "/" + tag + ": " + msg);
    }

    public static void debug(String tag, String msg) {
        log("D", tag, msg);
    }

    public static void info(String tag, String msg) {
        log("I", tag, msg);
    }

    public static void warn(String tag, String msg) {
        log("W", tag, msg);
    }

    public static void error(String tag, String msg) {
        log("E", tag, msg);
    }

    public static String stackTraceOf(Throwable e) {
        StringWriter out = new StringWriter();
        // Captures the full printed trace, causes included, as one string so it can go into a log
        // line or an error message.
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
