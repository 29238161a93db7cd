package com.calverex.smart.dp.parser.bean;

/** Stands for a dp that has no current value. */
public class NoValue {
}
