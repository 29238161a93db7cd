package com.calverex.smart.android.device.bean;

/** The property of a string schema; nothing in it is read yet. */
public class StringSchemaBean {
}
