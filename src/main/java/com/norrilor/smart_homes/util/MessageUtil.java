/*
 * Builds a pooled Message from Message.obtain with what and arg1 set, leaving every other field at
 * its default.
 */
package com.norrilor.smart_homes.util;

import android.os.Message;

public final class MessageUtil {
    private MessageUtil() {
    }

    public static Message getMessage(int what, int arg1) {
        Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        return message;
    }
}
