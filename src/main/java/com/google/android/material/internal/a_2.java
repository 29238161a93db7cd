/*
 * Static helpers that fold the string building and L calls of many call sites into one-line calls,
 * plus small factories that create and fill ApiParams request objects. Each message helper either
 * starts a fresh StringBuilder from its string arguments or appends to a builder the caller passes
 * in, then hands the joined text to one of L's methods. Nothing is kept between calls. The list
 * helpers let a caller fill a HashMap of lists while switching to a new ArrayList in the same
 * expression.
 */
package com.google.android.material.internal;

import android.text.TextUtils;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import com.calverex.sdk.bluetooth.HexUtil;
import com.calverex.smart.android.base.ApiParams;
import com.calverex.smart.android.common.utils.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/** Shared helpers for building log messages and API request parameters. */
public abstract class a_2 {
    /**
     * Appends to the caller's builder, so sb still holds the full message afterwards; D, r, s and
     * t work the same way.
     */
    public static void A(StringBuilder sb, String str, String tag) {
        sb.append(str);
        L.i(tag, sb.toString());
    }

    public static void B(String prefix, String message, String tag) {
        L.e(tag, new StringBuilder(prefix).append(message).toString());
    }

    public static void C(String p1, String p2, String p3, String p4, String tag) {
        L.d(tag, new StringBuilder(p1).append(p2).append(p3).append(p4).toString());
    }

    public static void D(StringBuilder sb, String str, String tag) {
        sb.append(str);
        L.d(tag, sb.toString());
    }

    public static ASN1ObjectIdentifier a(String oidString) {
        // intern() returns a shared instance for the OID, so repeated calls with the same dotted
        // string such as "1.2.3" give back the same object.
        return new ASN1ObjectIdentifier(oidString).intern();
    }

    /**
     * Builds a request for the given api and version that carries one post parameter; the session
     * flag and gid keep whatever ApiParams sets by default.
     */
    public static ApiParams b(String api, String version, String paramName,
            String paramValue) {
        ApiParams apiParams = new ApiParams(api, version);
        apiParams.putPostData(paramName, paramValue);
        return apiParams;
    }

    /**
     * Sets the session flag and gid but adds no post data.
     */
    public static ApiParams c(String api, String version, boolean sessionRequire, long gid) {
        ApiParams apiParams = new ApiParams(api, version);
        apiParams.setSessionRequire(sessionRequire);
        apiParams.setGid(gid);
        return apiParams;
    }

    public static ApiParams d(String api, String version,
            boolean sessionRequire, String paramName, String paramValue) {
        ApiParams apiParams = new ApiParams(api, version);
        apiParams.setSessionRequire(sessionRequire);
        apiParams.putPostData(paramName, paramValue);
        return apiParams;
    }

    /**
     * Returns the builder's text with the exception message appended. For example, a builder
     * holding "read failed: " and an IOException("timeout") give "read failed: timeout". A null
     * message appends the text "null".
     */
    public static String e(IOException exception, StringBuilder sb) {
        sb.append(exception.getMessage());
        return sb.toString();
    }

    public static String f(Exception exception, StringBuilder sb) {
        sb.append(exception.getMessage());
        return sb.toString();
    }

    /**
     * Joins prefix and the runtime class name: prefix "type=" and an ArrayList give
     * "type=java.util.ArrayList". A null obj throws NullPointerException.
     */
    public static String g(Object obj, String prefix) {
        return prefix.concat(obj.getClass().getName());
    }

    /**
     * Stores the finished list under the autoboxed key, replacing any earlier list for that key.
     * It then starts a new list of the given capacity whose first item is element, and the caller
     * carries on with the returned list.
     */
    public static ArrayList h(int key, HashMap map, ArrayList oldList,
            int newCapacity, String element) {
        map.put(key, oldList);
        ArrayList newList = new ArrayList(newCapacity);
        newList.add(element);
        return newList;
    }

    /**
     * element goes into list before nextList is stored under key, and the returned list is empty.
     * When list and nextList are the same object, the stored list already holds element.
     */
    public static ArrayList i(ArrayList list, String element, int key, HashMap map,
            ArrayList nextList, int newCapacity) {
        list.add(element);
        map.put(key, nextList);
        return new ArrayList(newCapacity);
    }

    /**
     * Adds two post parameters: the string first, then number under numberKey.
     */
    public static void j(ApiParams apiParams, String paramName, String paramValue,
            int number, String numberKey) {
        apiParams.putPostData(paramName, paramValue);
        apiParams.putPostData(numberKey, number);
    }

    public static void k(Exception exception, StringBuilder sb, String tag) {
        sb.append(exception.getMessage());
        L.e(tag, sb.toString());
    }

    /**
     * The int is appended as decimal text, so prefix "count=" and 3 give "count=3".
     */
    public static void l(String prefix, int value, String tag) {
        L.d(tag, new StringBuilder(prefix).append(value).toString());
    }

    public static void m(String prefix, int value, String middle, String suffix, String tag) {
        L.e(tag, new StringBuilder(prefix).append(value).append(middle).append(suffix).toString());
    }

    /**
     * A null Boolean is appended as the text "null".
     */
    public static void n(String prefix, Boolean value, String tag) {
        L.d(tag, new StringBuilder(prefix).append(value).toString());
    }

    public static void o(String prefix, String message, String tag) {
        L.w(tag, new StringBuilder(prefix).append(message).toString());
    }

    public static void p(String p1, String p2, String p3, String p4, String tag) {
        L.i(tag, new StringBuilder(p1).append(p2).append(p3).append(p4).toString());
    }

    public static void q(String prefix, boolean value, String tag) {
        L.i(tag, new StringBuilder(prefix).append(value).toString());
    }

    public static void r(StringBuilder sb, int value, String tag) {
        sb.append(value);
        L.i(tag, sb.toString());
    }

    public static void s(StringBuilder sb, String str, String tag) {
        sb.append(str);
        L.e(tag, sb.toString());
    }

    public static void t(StringBuilder sb, String str1, String str2,
            String tag) {
        sb.append(str1);
        sb.append(str2);
        L.i(tag, sb.toString());
    }

    /**
     * sb keeps the appended text afterwards.
     */
    public static void u(byte[] bytes, boolean flag, StringBuilder sb,
            String tag) {
        // flag is passed straight to HexUtil.bytesToHex, so its meaning follows that method.
        sb.append(HexUtil.bytesToHex(bytes, flag));
        L.d(tag, sb.toString());
    }

    /**
     * Always logs p1+p2 first, then reports whether value is null or has length zero, so a caller
     * can log and test in one condition.
     */
    public static boolean v(String p1, String p2, String tag, String value) {
        L.d(tag, new StringBuilder(p1).append(p2).toString());
        return TextUtils.isEmpty(value);
    }

    /**
     * Unlike f, this appends exception.toString(), which includes the class name, for example
     * "java.io.IOException: timeout".
     */
    public static String w(Exception exception, StringBuilder sb) {
        sb.append(exception.toString());
        return sb.toString();
    }

    public static void x(Exception exception, StringBuilder sb, String tag) {
        sb.append(exception.getMessage());
        L.e(tag, sb.toString());
    }

    public static void y(String prefix, String message, String tag) {
        L.i(tag, new StringBuilder(prefix).append(message).toString());
    }

    public static void z(String p1, String p2, String p3, String p4, String tag) {
        L.e(tag, new StringBuilder(p1).append(p2).append(p3).append(p4).toString());
    }
}
