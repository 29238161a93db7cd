/*
 * Analytics hook that logs one event id with a map of values.
 */
package com.calverex.smart.interior.log;

import java.util.Map;

/** The app's analytics: one event with its values. */
public interface IThingLogPlugin {
    void event(String eventId, Map<String, Object> values);
}
