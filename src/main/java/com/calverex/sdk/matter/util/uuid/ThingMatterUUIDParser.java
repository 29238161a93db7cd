/*
 * Turns a hex string holding an encoded Matter payload into a UuidInfo. parseUuidInfo converts the
 * hex to bytes, has MatterPayloadDecoder render them as JSON, and copies up to four optional
 * entries into the bean, Base64-decoding the byte fields. Any exception along the way makes it
 * return null.
 */
package com.calverex.sdk.matter.util.uuid;

import com.google.android.material.internal.a_2;
import com.calverex.sdk.matterlib.ByteUtils;
import com.calverex.sdk.matterlib.MatterPayloadDecoder;
import com.calverex.sdk.matterlib.RawMatterPayload;
import com.calverex.smart.android.common.utils.Base64;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.bean.UuidInfo;

import org.json.JSONObject;

public enum ThingMatterUUIDParser {
    INSTANCE;
    private static final String TAG = "ThingMatterUUIDParser";
    /**
     * JSON keys as produced by decodeToJson, a tag number joined to a type; a missing key leaves
     * the matching UuidInfo field at its default.
     */
    private static final String UUID_KEY = "16:BYTES";
    private static final String COUNTER_KEY = "17:UINT";
    private static final String ENCRYPTED_STR_KEY = "18:BYTES";
    private static final String NODE_ID_CHANGE_KEY = "19:BOOL";

    public UuidInfo parseUuidInfo(String uuidInfo) {
        try {
            L.i(TAG, "parseUuidInfo: uuidString: " + uuidInfo);
            byte[] data = hexStringToBytes(uuidInfo);
            RawMatterPayload matterPayload = new RawMatterPayload(data);
            String jsonStr = MatterPayloadDecoder.decodeToJson(matterPayload);
            L.d(TAG, "parseUuidInfo: jsonStr: " + jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            UuidInfo info = new UuidInfo();
            if (jsonObject.has(UUID_KEY)) {
                // Byte fields appear Base64-encoded in the JSON; the uuid bytes become a String
                // with the platform default charset.
                info.uuid = new String(Base64.decodeBase64(jsonObject.getString(UUID_KEY).getBytes()));
            }
            if (jsonObject.has(COUNTER_KEY)) {
                info.counter = String.valueOf(jsonObject.getInt(COUNTER_KEY));
            }
            if (jsonObject.has(ENCRYPTED_STR_KEY)) {
                byte[] encryptedBytes = Base64.decodeBase64(jsonObject.getString(ENCRYPTED_STR_KEY).getBytes());
                info.encryptedData = ByteUtils.bytesToString(encryptedBytes);
            }
            if (jsonObject.has(NODE_ID_CHANGE_KEY)) {
                info.nodeIdReuseFlag = jsonObject.getBoolean(NODE_ID_CHANGE_KEY);
            }
            L.i(TAG, "parseUuidInfo: jsonStr-uuid: " + info);
            return info;
        } catch (Exception e) {
            a_2.k(e, new StringBuilder("parseUuidInfo: "), TAG);
            return null;
        }
    }

    private static byte charToByte(char c) {
        // Looks the character up in an uppercase table, which is why hexStringToBytes uppercases
        // first; characters outside the table give -1.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        hexString = hexString.toUpperCase();
        // Odd-length input drops its last character: "1A3" yields a single byte.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // High nibble shifted left 4, then OR with the low nibble: "1A" gives 1 << 4 | 10 =
            // 26.
            bytes[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return bytes;
    }

}
