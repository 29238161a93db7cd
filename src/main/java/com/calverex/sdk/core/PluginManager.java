/*
 * A static map shared by the whole process. Registering a type again replaces the earlier service,
 * and ConcurrentHashMap lets threads register and look up at the same time.
 */
package com.calverex.sdk.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's service registry: each plugin interface maps to the one implementation registered for it. */
public final class PluginManager {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    public static <T> void registerService(Class<T> type, T service) {
        // A null type or null service throws, since ConcurrentHashMap accepts no nulls.
        SERVICES.put(type, service);
    }

    /** The registered implementation, or null when none is. */
    @SuppressWarnings("unchecked")
    public static <T> T service(Class<T> type) {
        return (T) SERVICES.get(type);
    }
}
