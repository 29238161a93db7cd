/*
 * An immutable pair of the filled BusinessResponse and the parsed value, readable as public final
 * fields or through getters.
 */
package com.calverex.smart.android.network.business;

import com.calverex.smart.android.network.http.BusinessResponse;

/** What a synchronous request gives back: the envelope and the parsed answer (null on failure). */
public class BusinessResult<T> {
    /**
     * Check getSuccess here before using bizResult.
     */
    public final BusinessResponse bizResponse;
    public final T bizResult;

    public BusinessResult(BusinessResponse bizResponse, T bizResult) {
        this.bizResponse = bizResponse;
        this.bizResult = bizResult;
    }

    public BusinessResponse getBizResponse() {
        return bizResponse;
    }

    public T getBizResult() {
        return bizResult;
    }
}
