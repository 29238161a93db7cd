/*
 * Turns BWAdvData advertisements into BWFlashData fetched through BeaconWifiBusiness, and caches
 * both per device address. process validates an advertisement and stores it unless that address
 * was already seen with the same random. It then drops stale flash data for the address, queues
 * the advertisement and starts a batch driver. The driver runs on a main-looper handler: each
 * round polls up to ten queued entries, sends their mac, random and sign in one requestFlashData
 * call, stores a key and uuid per mac, and starts the next round from the callback until the queue
 * is empty. A failed entry gets one retry at the head of the queue; the class also caches a remote
 * JSON config (rcs) and throttles wake beacons.
 */
package com.calverex.sdk.ble.core.bw;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.calverex.sdk.ble.core.prectrl.ThingBleBeaconPreCtrl;
import com.calverex.sdk.bluetooth.BeaconWifiBusiness;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.SafeHandler;
import com.calverex.smart.android.device.utils.ThingBleUtil;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.BWAdvData;
import com.calverex.smart.sdk.bean.BWAuthData;
import com.calverex.smart.sdk.bean.BWFlashData;
import com.calverex.smart.sdk.bean.BWFlashPackage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public enum BWAdvProcessor {

    INSTANCE;

    private final Map<String, BWAdvData> bwAdvDataMap = new ConcurrentHashMap<>();

    private final Map<String, BWFlashData> bwFlashDataMap = new ConcurrentHashMap<>();

    /**
     * Macs that have used their one retry; read and updated only by tryRetry.
     */
    private final Set<String> retryRecord = new HashSet<>();

    /**
     * Entries awaiting a flash-data request; retries are pushed to the front so they go out in the
     * next batch.
     */
    private final BlockingDeque<BWAdvData> waitAuthQueue = new LinkedBlockingDeque<>();

    private final BeaconWifiBusiness business = new BeaconWifiBusiness();

    private static final String TAG = "BW_Act_AdvProcessor";

    /**
     * True while the batch driver runs; set by tryLaunchRequestDrive and cleared when a round
     * finds the queue empty, so new entries do not start a second loop while one is running.
     */
    private final AtomicBoolean launchFlag = new AtomicBoolean(false);

    private static final int LAUNCH_WHAT = 0;

    private long lastSendBeaconTimeMillis = 0L;

    /**
     * Used both as the minimum gap in milliseconds between wake beacons and as the duration passed
     * to wake.
     */
    private static final long WAKE_BEACON_ADV_TIME = 10000L;

    private JSONObject rcs;

    /**
     * Guards against overlapping rcs requests; both callbacks reset it.
     */
    private boolean isRequestRCS = false;

    /**
     * Builds a new package on each call holding whatever advertisement and flash data are cached
     * for the address; either part may be null, and an empty address gives null.
     */
    public BWFlashPackage getBWDataCache(String address) {

        if (TextUtils.isEmpty(address)) {
            return null;
        }
        BWFlashPackage bwFlashPackage = new BWFlashPackage();
        bwFlashPackage.setBWAdvData(bwAdvDataMap.get(address));
        bwFlashPackage.setBWFlashData(bwFlashDataMap.get(address));
        return bwFlashPackage;
    }

    /**
     * Answers at once from the cached rcs, otherwise defers to requestRCS, which returns without
     * calling this callback if a request is already in flight.
     */
    public void getRcs(IThingDataCallback<JSONObject> callback) {
        if (callback == null) {
            return;
        }
        if (rcs != null) {
            callback.onSuccess(this.rcs);
        } else {
            requestRCS(callback);
        }
    }


    /**
     * Invalid advertisements are dropped before either step; sendWakeBeacon runs for every valid
     * one, even a duplicate that putBWDataCache skips.
     */
    public void process(BWAdvData bwAdvData) {
        if (checkBWDataValid(bwAdvData)) {
            putBWDataCache(bwAdvData);
            sendWakeBeacon();
        }
    }

    private void putBWDataCache(BWAdvData bwAdv) {
        if (!checkBWDataValid(bwAdv)) {
            return;
        }
        // Prefetches the rcs config with no callback; it returns at once if rcs is already cached
        // or being fetched.
        requestRCS(null);
        String address = bwAdv.getAddress();
        String mac = bwAdv.getMac();
        // An advertisement is new when its address has no cached entry or the cached one has a
        // different random; a repeat with the same random is ignored so the device is not queued
        // twice. Removing the flash data keeps getBWDataCache from returning data fetched for an
        // earlier advertisement.
        if (!isContainBWAdvData(bwAdv)) {
            bwAdvDataMap.put(ThingBleUtil.toLowMac(address), bwAdv);
            removeBeaconFlashWifiData(bwAdv);
            L.i(TAG, "put beacon wifi adv request task into queue:" + address + ", mac:" + mac);
            waitAuthQueue.add(bwAdv);
            tryLaunchRequestDrive();
        }
    }

    private void removeBeaconFlashWifiData(BWAdvData bwAdv) {
        if (bwAdv == null) {
            return;
        }
        String mac = bwAdv.getMac();
        BWFlashData remove = bwFlashDataMap.remove(ThingBleUtil.toLowMac(bwAdv.getAddress()));
        if (remove != null) {
            L.i(TAG, "removeBeaconFlashWifiData:" + mac);
        }
    }

    /**
     * Valid means non-null with non-empty mac, random and sign; the address is not checked.
     */
    private static boolean checkBWDataValid(BWAdvData bwAdvData) {
        if (bwAdvData == null) {
            return false;
        }
        String mac = bwAdvData.getMac();
        String rand = bwAdvData.getRandom();
        String sign = bwAdvData.getSign();
        return !TextUtils.isEmpty(mac) && !TextUtils.isEmpty(rand) && !TextUtils.isEmpty(sign);
    }

    private boolean isContainBWAdvData(BWAdvData bwAdv) {
        if (bwAdv == null) {
            return false;
        }

        String address = bwAdv.getAddress();
        String lowAddress = ThingBleUtil.toLowMac(address);
        String random = bwAdv.getRandom();
        BWAuthData bwAuthCacheData = bwAdvDataMap.get(lowAddress);
        if (bwAuthCacheData == null) {
            return false;
        } else {
            String randomValue = bwAuthCacheData.getRandom();
            return TextUtils.equals(randomValue, random);
        }
    }

    private void requestFlashDataBatch() {
        if (!launchFlag.get()) {
            safeHandler.sendEmptyMessageDelayed(LAUNCH_WHAT, 1L);
            return;
        }
        if (waitAuthQueue.isEmpty()) {
            L.d(TAG, "requestFlashDataBatch , waitAuthQueue is empty, shut down the launch driver");
            launchFlag.set(false);
            return;
        }


        // At most ten entries per request; poll returns null once the queue is drained, which ends
        // the loop early.
        List<BWAdvData> batch = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            BWAdvData pop = waitAuthQueue.poll();
            if (pop == null) {
                break;
            }
            batch.add(pop);
        }
        if (batch.isEmpty()) {
            return;
        }
        L.d(TAG, "requestFlashDataBatch real request");
        // Every path of the callback calls requestFlashDataBatch again, so rounds continue until
        // one finds the queue empty and clears launchFlag.
        business.requestFlashData(transferAuthDataList(batch), new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, String data, String api) {

                L.e(TAG, "requestFlashDataBatch onFailure , error:" + businessResponse.errorCode + ",msg:" + businessResponse.errorMsg);
                // The whole request failed, so every entry in the batch gets tryRetry before the
                // next round.
                for (int i = 0; i < batch.size(); i++) {
                    BWAdvData bwAdvData = batch.get(i);
                    if (bwAdvData != null) {
                        tryRetry(bwAdvData);
                    }
                }
                requestFlashDataBatch();
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, String data, String api) {
                try {
                    // The response is a JSON object keyed by mac, each item holding key and uuid;
                    // returning on a null result still runs the finally block, so the next round
                    // starts.
                    JSONObject result = JSONObject.parseObject(data);
                    if (result == null) {
                        return;
                    }
                    for (int i = 0; i < batch.size(); i++) {
                        BWAdvData bwAdvData = batch.get(i);
                        if (bwAdvData == null) {
                            continue;
                        }
                        String mac = bwAdvData.getMac();
                        String address = bwAdvData.getAddress();

                        JSONObject resultItem = result.getJSONObject(mac);
                        // A mac missing from the response, or one with an empty key, counts as a
                        // failure for that entry only.
                        if (resultItem == null) {
                            tryRetry(bwAdvData);
                            continue;
                        }
                        String key = resultItem.getString("key");

                        String uuid = resultItem.getString("uuid");

                        if (TextUtils.isEmpty(key)) {
                            tryRetry(bwAdvData);
                        } else {
                            final BWFlashData bwFlashData = new BWFlashData();
                            bwFlashData.setMac(mac);
                            bwFlashData.setUuid(uuid);
                            bwFlashData.setKey(key);
                            L.i(TAG, "requestFlashDataBatch onSuccess, put bwFlashData into map, mac:" + mac + ", address:" + address + ", uuid:" + uuid);
                            // Stored under the lowered address, the same key the advertisement map
                            // uses, replacing earlier flash data for that device.
                            bwFlashDataMap.put(ThingBleUtil.toLowMac(address), bwFlashData);
                        }
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    requestFlashDataBatch();
                }
            }
        });
    }

    /**
     * Bound to the main looper, so each round starts on the main thread; LAUNCH_WHAT is the only
     * message it acts on.
     */
    private final SafeHandler safeHandler = new SafeHandler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            int what = msg.what;
            if (what == LAUNCH_WHAT) {
                requestFlashDataBatch();
            }
            super.handleMessage(msg);
        }
    };


    private void requestRCS(IThingDataCallback<JSONObject> dataCallback) {
        if (isRequestRCS) {
            return;
        }
        // An empty parsed object counts as missing here and triggers a new request.
        if (rcs != null && rcs.size() != 0) {
            if (dataCallback != null) {
                dataCallback.onSuccess(rcs);
            }
            return;
        }
        L.i(TAG, "start request rcs");
        isRequestRCS = true;
        business.requestRcs(new Business.ResultListener<String>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, String data, String api) {
                isRequestRCS = false;
                if (dataCallback != null) {
                    L.e(TAG, "request rcs failed");
                    dataCallback.onError("-1", "request rcs failed");
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, String data, String api) {
                isRequestRCS = false;
                try {
                    L.i(TAG, "rcs request success");
                    rcs = JSONObject.parseObject(data);
                    if (dataCallback != null) {
                        dataCallback.onSuccess(rcs);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    L.e(TAG, "request rcs exception");
                    if (dataCallback != null) {
                        dataCallback.onError("-2", "request rcs exception!");
                    }
                }
            }
        });
    }


    private void sendWakeBeacon() {
        // Throttled to one wake per 10000 ms; since lastSendBeaconTimeMillis starts at 0 the first
        // call always sends. Example: calls at t and t+4000 send once, and a call at t+10001 sends
        // again.
        if (System.currentTimeMillis() - lastSendBeaconTimeMillis > WAKE_BEACON_ADV_TIME) {
            lastSendBeaconTimeMillis = System.currentTimeMillis();
            L.i(TAG, "sendWakeBeacon");
            ThingBleBeaconPreCtrl.INSTANCE.wake("FFFFFFFFFFFF", WAKE_BEACON_ADV_TIME);
        }
    }

    /**
     * Copies only random, sign and mac into BWAuthData and skips null entries; null or empty input
     * gives an empty list.
     */
    private static List<BWAuthData> transferAuthDataList(List<BWAdvData> bwAdvDataList) {
        if (bwAdvDataList == null || bwAdvDataList.isEmpty()) {
            return new ArrayList<>();
        }
        int size = bwAdvDataList.size();
        ArrayList<BWAuthData> out = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            BWAdvData bwAdvData = bwAdvDataList.get(i);
            if (bwAdvData == null) {
                continue;
            }
            BWAuthData bwAuthData = new BWAuthData();
            bwAuthData.setRandom(bwAdvData.getRandom());
            bwAuthData.setSign(bwAdvData.getSign());
            bwAuthData.setMac(bwAdvData.getMac());
            out.add(bwAuthData);
        }
        return out;
    }

    /**
     * compareAndSet lets only the caller that flips the flag from false to true post LAUNCH_WHAT;
     * removing pending messages first keeps a single start message queued.
     */
    private void tryLaunchRequestDrive() {
        if (launchFlag.compareAndSet(false, true)) {
            safeHandler.removeMessages(LAUNCH_WHAT);
            safeHandler.sendEmptyMessage(LAUNCH_WHAT);
        }
    }

    /**
     * Gives each mac one retry: the first failure records the mac and puts the entry at the queue
     * head, and a second failure clears the record and drops the entry. Example: mac A fails and
     * is requeued, fails again and is dropped, and a later failure of A gets one retry again.
     * Entries with an empty mac are dropped at once.
     */
    private void tryRetry(BWAdvData bwAdvData) {

        if (bwAdvData == null) {
            return;
        }
        String mac = bwAdvData.getMac();
        if (TextUtils.isEmpty(mac)) {
            return;
        }
        if (!retryRecord.contains(mac)) {
            retryRecord.add(mac);
            waitAuthQueue.addFirst(bwAdvData);
        } else {
            retryRecord.remove(mac);
        }
    }
}
