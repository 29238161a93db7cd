package com.calverex.sdk.hardware.enums;

/** The frame types of the LAN protocol. */
public enum FrameTypeEnum {
    LAN_REQUEST_DEVICE_TYPE(64);

    private final int type;

    FrameTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
