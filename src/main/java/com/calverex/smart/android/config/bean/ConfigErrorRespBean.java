/*
 * A plain public-field holder for one failed device's id, name, error code and message.
 */
package com.calverex.smart.android.config.bean;

/** A device that failed to activate by token, as the cloud reports it. */
public class ConfigErrorRespBean {
    public String id;
    public String name;
    public String errorCode;
    public String errorMsg;
}
