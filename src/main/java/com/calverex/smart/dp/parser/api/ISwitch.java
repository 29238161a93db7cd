package com.calverex.smart.dp.parser.api;

/** The switch dp of a device or group: one switch, or several that are operated one by one. */
public interface ISwitch {
}
