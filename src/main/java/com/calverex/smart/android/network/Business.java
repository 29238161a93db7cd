/*
 * Each request builds a JSON body from ThingApiParams, POSTs it with HttpURLConnection and copies
 * the reply envelope into a BusinessResponse. The sync methods do this on the calling thread and
 * return a BusinessResult; the async ones run it on a shared priority pool and post the outcome to
 * the main looper. A parser turns the envelope's result into the caller's type only when the
 * envelope reports success. destroyed is the only per-instance state; every instance shares the
 * pool and the handler.
 */
package com.calverex.smart.android.network;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.business.BusinessResult;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.android.network.util.DefaultNetworkPriorityConfig;
import com.calverex.smart.asynclib.threadpool.ITaskPriority;
import com.calverex.smart.asynclib.threadpool.PriorityThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's cloud requests: each POSTs its API name, version and data as JSON to
 * ThingSmartNetWork's base URL and reads the {success, errorCode, errorMsg, result} envelope.
 * Asynchronous answers come on the main thread, none after onDestroy.
 */
public class Business {
    private static final String TAG = "Business";
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    private static final PriorityThreadPool POOL = new PriorityThreadPool(4, "business");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * It is read on the main thread when an answer is delivered; volatile makes a write from
     * another thread visible there.
     */
    private volatile boolean destroyed;

    public interface ResultListener<T> {
        void onFailure(BusinessResponse bizResponse, T bizResult, String apiName);

        void onSuccess(BusinessResponse bizResponse, T bizResult, String apiName);
    }

    /**
     * Turns a successful envelope into the caller's type. It is never called on failure, when the
     * envelope may be null.
     */
    private interface Parser<T> {
        T parse(JSONObject envelope);
    }

    public <T> void asyncRequest(ThingApiParams params, Class<T> type, ResultListener<T> listener) {
        async(params, listener, envelope -> envelope.getObject("result", type));
    }

    /** A request answered with its result as a JSON object. */
    public void asyncRequest(ThingApiParams params, ResultListener<JSONObject> listener) {
        asyncRequest(params, JSONObject.class, listener);
    }

    /** A request whose answer nobody waits for. */
    public void asyncRequest(ThingApiParams params) {
        async(params, null, envelope -> null);
    }

    public <T> void asyncArrayList(ThingApiParams params, Class<T> type, ResultListener<ArrayList<T>> listener) {
        async(params, listener, envelope -> list(envelope, type));
    }

    public <T> void asyncHashMap(ThingApiParams params, Class<T> type, ResultListener<Map<String, T>> listener) {
        // Each member of result is converted to type under its own key; a missing or null result
        // gives an empty map, not null.
        async(params, listener, envelope -> {
            Map<String, T> map = new HashMap<>();
            JSONObject result = envelope.getJSONObject("result");
            if (result != null) {
                for (String key : result.keySet()) {
                    map.put(key, result.getObject(key, type));
                }
            }
            return map;
        });
    }

    /** Sends the request on the calling thread. */
    public <T> BusinessResult<T> syncRequest(ThingApiParams params, Class<T> type) {
        return sync(params, envelope -> envelope.getObject("result", type));
    }

    /** Sends the request on the calling thread; on success an empty list stands for a null result. */
    public <T> BusinessResult<ArrayList<T>> syncArrayList(ThingApiParams params, Class<T> type) {
        return sync(params, envelope -> list(envelope, type));
    }

    private static <T> BusinessResult<T> sync(ThingApiParams params, Parser<T> parser) {
        BusinessResponse response = new BusinessResponse();
        JSONObject envelope = send(params, response);
        // The parser runs only on success; an exception from it is not caught here and reaches the
        // caller.
        return new BusinessResult<>(response, response.getSuccess() ? parser.parse(envelope) : null);
    }

    private static <T> ArrayList<T> list(JSONObject envelope, Class<T> type) {
        JSONArray array = envelope.getJSONArray("result");
        // A result of [] and a missing result both give an empty list; each element is converted
        // to type.
        return array == null ? new ArrayList<>() : new ArrayList<>(array.toJavaList(type));
    }

    public void onDestroy() {
        // Requests already running still complete, but their answers are dropped when they reach
        // the main thread.
        destroyed = true;
    }

    private <T> void async(ThingApiParams params, ResultListener<T> listener, Parser<T> parser) {
        POOL.execute(new Request(params.getApiName()) {
            @Override
            public void run() {
                BusinessResponse response = new BusinessResponse();
                JSONObject envelope = send(params, response);
                T result = null;
                if (response.getSuccess()) {
                    try {
                        // A parse failure turns the answer into a failure with PARSE_ERROR, so the
                        // listener gets onFailure with a null result.
                        result = parser.parse(envelope);
                    } catch (RuntimeException e) {
                        fail(response, "PARSE_ERROR", e);
                    }
                }
                // A lambda can capture only an effectively final local, hence this copy of result.
                T answer = result;
                MAIN.post(() -> {
                    // destroyed is checked on the main thread at delivery time, so an answer that
                    // comes after onDestroy is dropped even if its request began earlier.
                    if (destroyed || listener == null) {
                        return;
                    }
                    if (response.getSuccess()) {
                        listener.onSuccess(response, answer, params.getApiName());
                    } else {
                        listener.onFailure(response, null, params.getApiName());
                    }
                });
            }
        });
    }

    /** POSTs the request and fills the response from the envelope, which it returns (null on failure). */
    private static JSONObject send(ThingApiParams params, BusinessResponse response) {
        // The body carries the API as "a" and the version as "v", with the session flag, gid and
        // both data maps under their own names.
        JSONObject body = new JSONObject();
        body.put("a", params.getApiName());
        body.put("v", params.getApiVersion());
        body.put("session", params.isSessionRequire());
        body.put("gid", params.getGid());
        body.put("getData", params.getGetData());
        body.put("postData", params.getPostData());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(ThingSmartNetWork.getBaseUrl()).openConnection();
            // Connecting may take up to 10 s and each read up to 20 s; a timeout throws, and the
            // request ends as NETWORK_ERROR.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // For an HTTP error status getInputStream throws, so such replies also become
            // NETWORK_ERROR.
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(text);
            }
            // A reply that does not parse to a JSON object ends in an exception, which is caught
            // below as NETWORK_ERROR.
            JSONObject envelope = JSON.parseObject(text.toString(StandardCharsets.UTF_8.name()));
            // A missing success member reads as false, so such a reply counts as failed.
            response.setSuccess(envelope.getBooleanValue("success"));
            response.setErrorCode(envelope.getString("errorCode"));
            response.setErrorMsg(envelope.getString("errorMsg"));
            // result is stored as text; an object or array result is stored as its JSON text.
            response.setResult(envelope.getString("result"));
            return envelope;
        } catch (Exception e) {
            fail(response, NETWORK_ERROR, e);
            return null;
        }
    }

    private static void fail(BusinessResponse response, String code, Exception e) {
        L.e(TAG, code + ": " + e.getMessage());
        response.setSuccess(false);
        response.setErrorCode(code);
        // An exception without a message stores the text "null", so errorMsg is never null after a
        // failure here.
        response.setErrorMsg(String.valueOf(e.getMessage()));
    }

    /** Runs before normal requests when the API is high priority, after them when it is low. */
    private abstract static class Request implements Runnable, ITaskPriority {
        private final int priority;

        Request(String api) {
            // Lower numbers go first: a high-priority API gets 0, a low-priority one 10, and any
            // other API 5.
            priority = DefaultNetworkPriorityConfig.isHighPriorityApi(api) ? 0
                    : DefaultNetworkPriorityConfig.isLowPriorityApi(api) ? 10 : 5;
        }

        @Override
        public int priority() {
            return priority;
        }
    }
}
