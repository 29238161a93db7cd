/*
 * Declares the doorbell call registry. Calls are created from a ring's device, type, message id
 * and time, then looked up by message id, answered, hung up or refused, and reported to the
 * observers. A config source can give per-device ring time-outs, and an intercept can drop ring
 * pushes.
 */
package com.calverex.smart.android.camera.sdk.api;

import com.calverex.smart.android.camera.sdk.bean.ThingDoorBellCallModel;
import com.calverex.smart.android.camera.sdk.callback.IDoorBellConfigDataSource;
import com.calverex.smart.android.camera.sdk.callback.ThingSmartDoorBellObserver;

import java.util.List;

/** Doorbell calls from devices: rings, answers, hang-ups and refusals, told to the observers. */
public interface IThingIPCDoorBellManager {
    /**
     * The overload below adds cid, which is the sub-device's node id as in CameraPushDataBean.
     */
    void generateCallModel(String devId, String devType, String messageId, long timestamp);

    void generateCallModel(String devId, String devType, String messageId, long timestamp, String cid);

    void setConfigDataSource(IDoorBellConfigDataSource dataSource);

    void set43MsgIntercept(IThingIPCDoorBellMsgIntercept intercept);

    List<ThingSmartDoorBellObserver> getAllObservers();

    /**
     * Calls are keyed by the ring's message id, which is the edata of a ring push.
     */
    ThingDoorBellCallModel getCallModelByMessageId(String messageId);

    void addObserver(ThingSmartDoorBellObserver observer);

    void removeObserver(ThingSmartDoorBellObserver observer);

    void removeAllObservers();

    void setDoorbellRingTimeOut(int second);

    void setIgnoreWhenCalling(boolean ignore);

    /** 0, or a negative code: -2300 no such call, -2301 answered by another, -2302 canceled, -2303 timed out, -2304 already answered, -2306 not answerable. */
    int answerDoorBellCall(String messageId);

    /** 0, or -2300 no such call, -2305 not answered here, -2306 not answerable. */
    int hangupDoorBellCall(String messageId);

    void refuseDoorBellCall(String messageId);
}
