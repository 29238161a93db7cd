// Stand-in for the Flutter engine's BinaryMessenger: the Dart side is played by the host's runner and tests.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** What native code invoked on Dart, in order: channel, method and arguments. */
    public final List<Object[]> sentToDart = new ArrayList<>();

    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /**
     * Calls a channel as Dart would; a channel with no handler answers notImplemented, and a
     * handler that throws answers an error with the exception's message.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // Flutter also sends the exception's stack trace in its encoded reply, whereas here
            // only the code and message reach the result.
            result.error("error", e.getMessage(), null);
        }
    }
}
