// Stand-in for Flutter's engine (not served by Maven Central): no Dart code runs. It holds one
// DartExecutor, whose messenger carries MethodChannel calls to handlers set on the same messenger.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * The context is ignored here; Flutter's constructor loads and starts the native engine.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
