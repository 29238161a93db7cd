/*
 * Each connect ends in one of these three; onRequestAppCommission hands the commissioning details
 * to the app.
 */
package com.calverex.sdk.matter.api;

import com.calverex.sdk.matter.bean.CommissionInfo;

/** Hears a Matter-support bridge's connect: done, failed, or asking the app to commission. */
public interface IMatterSupportCallback {
    void onFinish();

    void onFail(String code, String msg);

    void onRequestAppCommission(CommissionInfo commissionInfo);
}
