/*
 * Makes one random UUID when the class loads, strips its dashes to leave 32 hex characters, and
 * returns that same id for the rest of the process.
 */
package com.calverex.sdk.log.cfgLog;

import java.util.UUID;

/** The id of this start of the app, which ties its pairing events together. */
public final class CfgStartSessionTool {
    private static final CfgStartSessionTool INSTANCE = new CfgStartSessionTool();
    private final String appStartId = UUID.randomUUID().toString().replace("-", "");

    public static CfgStartSessionTool getInstance() {
        return INSTANCE;
    }

    public String getAppStartId() {
        return appStartId;
    }
}
