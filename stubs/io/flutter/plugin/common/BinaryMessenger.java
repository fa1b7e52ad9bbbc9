// Stand-in for Flutter's BinaryMessenger: it keeps the handler set on each channel name, and
// MethodChannel calls go to it directly, on the caller's thread, with no encoding.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /**
     * A class holding a handler map here; Flutter's BinaryMessenger is an interface.
     */
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}
