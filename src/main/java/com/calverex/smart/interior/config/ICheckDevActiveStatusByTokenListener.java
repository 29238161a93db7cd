/*
 * Listener for the token search. It receives each device as it comes online, batches of found
 * devices, and batches of pairing errors.
 */
package com.calverex.smart.interior.config;

import com.calverex.smart.android.config.bean.ConfigErrorRespBean;
import com.calverex.smart.interior.device.bean.GwDevResp;

import java.util.List;

public interface ICheckDevActiveStatusByTokenListener {
    void onDevOnline(GwDevResp bean);

    void onFind(List<GwDevResp> list);

    void onFindErrorList(List<ConfigErrorRespBean> list);
}
