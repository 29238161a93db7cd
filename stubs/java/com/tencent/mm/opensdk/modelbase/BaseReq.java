// Stand-in for the WeChat open SDK's request base: a request that WeChat hands to the app.
package com.tencent.mm.opensdk.modelbase;

public class BaseReq {
    public String transaction;

    @Override
    public String toString() {
        return "BaseReq{transaction=" + transaction + "}";
    }
}
