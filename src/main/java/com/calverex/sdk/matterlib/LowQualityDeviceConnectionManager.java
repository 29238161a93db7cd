/*
 * Resolves Matter operational names over NSD one at a time, through a single process-wide
 * instance. Names are queued at the back or the front, and only if they are in the operational
 * device map and not already being resolved. executeNextResolveTask takes one queued task, marks
 * its name as in flight and runs it. When the resolve succeeds or fails, the name is freed and the
 * next task starts, so a queue needs one first call to executeNextResolveTask to start its chain.
 */
package com.calverex.sdk.matterlib;

import android.os.Handler;
import android.os.Looper;

import com.calverex.sdk.matter.discover.nsd.NsdResolver;
import com.calverex.sdk.matter.presenter.ThingMatterDeviceConnectManager;
import com.calverex.sdk.matter.presenter.connect.bean.ResolvingTask;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.common.utils.NetworkUtil;
import com.calverex.smart.android.network.ThingSmartNetWork;

import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public class LowQualityDeviceConnectionManager implements NsdServiceListener {
    public static final String TAG = "onlineManager " + " LowQualityDeviceConnectionManager";
    public static final LowQualityDeviceConnectionManager INSTANCE = new LowQualityDeviceConnectionManager();
    public static boolean initialized = false;
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Names whose resolve has started and not yet reported back. Enqueueing is refused while a
     * name is here, and the resolve callbacks remove it by name.
     */
    public final Set<String> inFlightNames = new CopyOnWriteArraySet<>();
    /**
     * A deque, so enqueueFirst can put urgent names ahead of those already waiting.
     */
    public final Deque<ResolvingTask> pendingTasks = new ConcurrentLinkedDeque<>();

    public static LowQualityDeviceConnectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Without Wi-Fi this returns without taking a task, so the queue stays as it is until a later
     * call. The name is marked in flight before run(), so it cannot be queued again while it
     * resolves. Throwables from the queue or from the task are only logged.
     */
    public void executeNextResolveTask() {
        if (!NetworkUtil.isWifi(ThingSmartNetWork.getAppContext())) {
            L.d(TAG, "executeNextResolveTask: wifi is not connected");
            return;
        }
        try {
            if (!pendingTasks.isEmpty()) {
                L.d(TAG, "executeNextResolveTask");
                ResolvingTask task = pendingTasks.remove();
                inFlightNames.add(task.operationalName);
                task.run();
            }
        } catch (Throwable e) {
            L.e(TAG, "executeNextResolveTask() " + e);
        }
    }

    /**
     * Same filter as enqueue, but the task goes to the head and runs next. Only names in flight
     * are refused, so a name already waiting in the queue can be added a second time.
     */
    public void enqueueFirst(String operationalName) {
        if (!inFlightNames.contains(operationalName) && ThingMatterDeviceConnectManager.INSTANCE.getOperationalDeviceMap().containsKey(operationalName)) {
            ResolvingTask task = new ResolvingTask(operationalName, this);
            pendingTasks.addFirst(task);
        }
    }

    public void enqueue(String operationalName) {
        if (!inFlightNames.contains(operationalName) && ThingMatterDeviceConnectManager.INSTANCE.getOperationalDeviceMap().containsKey(operationalName)) {
            ResolvingTask task = new ResolvingTask(operationalName, this);
            pendingTasks.add(task);
        }
    }

    /**
     * The reported appId is used as the operational name to free; the next queued task then
     * starts.
     */
    @Override
    public void onResolveFailed(String appId, String error) {
        L.d(TAG, "onResolveFailed: " + appId);
        inFlightNames.remove(appId);
        executeNextResolveTask();
    }

    @Override
    public void handleServiceBrowse(String[] serviceTypes, String resultData, long ttl, long flags) {
        L.d(TAG, "Not support yet.");
    }

    /**
     * The name is freed and the next resolve begins before ResolvedDeviceHandler is told, so the
     * chain moves on whatever onResolved does.
     */
    @Override
    public void handleServiceResolve(String name,
                                     String serviceType,
                                     String domain,
                                     String hostName,
                                     int port,
                                     Map<String, byte[]> txtRecordMap,
                                     long ttl,
                                     long flags) {
        L.d(TAG, "handleServiceResolve: " + name);
        inFlightNames.remove(name);
        executeNextResolveTask();
        ResolvedDeviceHandler.getInstance().onResolved(name);
    }

    /**
     * Drops every queued and in-flight name and resets the resolver. A resolve that reports back
     * later removes a name that is no longer there and finds the queue empty.
     */
    public void clearAll() {
        inFlightNames.clear();
        pendingTasks.clear();
        NsdResolver.getInstance().reset();
    }

}
