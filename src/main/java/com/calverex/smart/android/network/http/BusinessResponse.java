/*
 * A mutable holder that Business.send and Business.fail fill. errorCode and errorMsg are also
 * public fields, so they can be read or set without the setters.
 */
package com.calverex.smart.android.network.http;

/** The cloud's answer envelope; result keeps the raw JSON text of the answer. */
public class BusinessResponse {
    /**
     * False until set, so a fresh response reads as failed.
     */
    private boolean success;
    public String errorCode;
    public String errorMsg;
    private String result;

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
