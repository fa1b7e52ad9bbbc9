// Stand-in for Flutter's MethodChannel: invokeMethod hands the call, on the caller's thread, to the
// handler set on the same channel name of the same messenger, and answers notImplemented when none
// is set, as Flutter does when the Dart side has no handler.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        MethodCallHandler handler = messenger.handlers.get(name);
        if (handler == null) {
            callback.notImplemented();
        } else {
            // Calls the handler at once on this thread with the raw arguments; Flutter encodes
            // them with a codec and delivers the reply later on the platform thread.
            handler.onMethodCall(new MethodCall(method, arguments), callback);
        }
    }
}
