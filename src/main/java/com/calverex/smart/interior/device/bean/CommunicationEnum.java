/*
 * Enum of command channels, each with a fixed number. getType returns the number rather than the
 * ordinal, so reordering the constants leaves LAN at 1 and MQTT at 2.
 */
package com.calverex.smart.interior.device.bean;

/** The channels a command can go to a device on. */
public enum CommunicationEnum {
    LAN(1), MQTT(2);

    private final int type;

    CommunicationEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
