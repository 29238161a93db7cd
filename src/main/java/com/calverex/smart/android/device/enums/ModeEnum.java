/*
 * Maps a mode constant to its schema text; only "wr" is defined.
 */
package com.calverex.smart.android.device.enums;

/** A dp's mode in its schema. */
public enum ModeEnum {
    WR("wr");

    public final String type;

    ModeEnum(String type) {
        this.type = type;
    }
}
