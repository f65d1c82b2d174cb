/*
 * Builds length-limited Log Cat tags from a class or a string, and passes debug and error messages
 * straight to android.util.Log under a given tag.
 */
package com.jalrinor.solnodor;

import android.util.Log;

/**
 * A simple wrapper around Log Cat.
 */
public class Logger {
    private Logger() {}

    private static final String LOG_PREFIX = "";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class cls) {
        return makeLogTag(cls.getSimpleName());
    }

    /**
     * Truncates tags that would exceed the maximum log tag length of 23 characters.
     */
    public static String makeLogTag(String str) {
        // A string too long for the room left after the prefix is cut to one character fewer than
        // that room, not to the full limit.
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }
        return LOG_PREFIX + str;
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
