/*
 * Maps each LAN frame type to the int passed as frameType to the LAN layer; getType gives that
 * number, 64 or 65 here.
 */
package com.calverex.sdk.hardware.enums;

/** The frame types of the LAN protocol. */
public enum FrameTypeEnum {
    LAN_REQUEST_DEVICE_TYPE(64),
    /** A JSON request to a gateway on its extension stream (Matter and Thread commands). */
    FRM_LAN_EXT_STREAM(65);

    private final int type;

    FrameTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
