/*
 * Holds one pairing log record as public string fields. The fields cover the timestamps of each
 * pairing stage, device identifiers, error details, signal strength and an extension map, and
 * toString renders them for logging.
 */
package com.calverex.sdk.config.bean;

import util.TextUtils2;

import java.util.Map;

public class BatchPairLogBean {
    public String add_time;
    public String address;
    public String bleRSSI;
    public String cancel_time;
    public String errorCode;
    public String errorMsg;
    /**
     * Not printed by toString, so extension data never shows up in this bean's log text.
     */
    public Map<String, Object> extendsData;
    public String fail_time;
    public String mac;
    public String pair_id;
    public String pair_time;
    public String pid;
    public String poll_time;
    public String rcv_time;
    public String start_time;
    public String token;
    public String type;
    public String uuid;

    @Override
    public String toString() {
        // start_time is printed under the label startTime and errorCode without quotes. The last
        // two fields' text, bleRSSI and the closing brace, are passed as separate arguments rather
        // than chained.
        return TextUtils2.appendAndBuild(new StringBuilder("BatchPairLogBean{pair_id='").append(this.pair_id).append("', type='").append(this.type)
                .append("', startTime='").append(this.start_time).append("', add_time='").append(this.add_time)
                .append("', pair_time='").append(this.pair_time).append("', rcv_time='").append(this.rcv_time)
                .append("', poll_time='").append(this.poll_time).append("', fail_time='").append(this.fail_time)
                .append("', cancel_time='").append(this.cancel_time).append("', token='").append(this.token).append("', uuid='")
                .append(this.uuid).append("', mac='").append(this.mac).append("', address='").append(this.address).append("', pid='")
                .append(this.pid).append("', errorCode=").append(this.errorCode).append(", errorMsg='").append(this.errorMsg)
                .append("', bleRSSI='"), this.bleRSSI, "'}");
    }
}
