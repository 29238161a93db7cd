// Stand-in for the WeChat open SDK's response base: WeChat's answer to a sign-in or pay request.
package com.tencent.mm.opensdk.modelbase;

public class BaseResp {
    public static final int TYPE_PAY = 5;
    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "BaseResp{type=" + type + ", errCode=" + errCode + "}";
    }
}
