/*
 * Checks YOLOBridge against a scripted Dart side on the engine's channel: the letterboxed RGB
 * arguments it sends, how it turns detection maps into YOLOResult objects, each error message it
 * reports, and the PNG written by detectAndAnnotate. The messenger delivers calls synchronously on
 * the caller's thread, so the assertions that follow each call directly rely on the callbacks
 * having run before it returns. The bridge is a shared singleton, so setUp re-initializes it with
 * a fresh engine before each test, which also restores it after tests that call release.
 */
package com.example.af_flutter_ceshi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YOLOBridgeTest {
    /**
     * The same application context is passed to initialize with each new engine.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A single instance shared across all tests; only setUp's initialize resets it between them.
     */
    private final YOLOBridge bridge = YOLOBridge.getInstance();
    private FlutterEngine engine;
    /**
     * Set by the handler that dartSide installs; JUnit builds a new test instance per test, so it
     * starts null in each.
     */
    private MethodCall lastCall;

    /** Records what each callback is told. */
    private static class Recorder implements YOLOBridge.YOLOCallback, YOLOBridge.AnnotationCallback {
        List<YOLOBridge.YOLOResult> results;
        /**
         * A value of -1 shows that onResult was not called.
         */
        long processingTime = -1;
        String error, annotatedPath, annotationError;

        public void onResult(List<YOLOBridge.YOLOResult> results, long processingTime) {
            this.results = results;
            this.processingTime = processingTime;
        }
        public void onError(String error) { this.error = error; }
        public void onAnnotationComplete(String path) { annotatedPath = path; }
        public void onAnnotationError(String error) { annotationError = error; }
    }

    @Before
    public void setUp() {
        // A new engine per test brings an empty handler map, so a test that sets no handler gets
        // notImplemented.
        engine = new FlutterEngine(context);
        bridge.initialize(engine, context);
    }

    /** Plays the Dart side: records the call and answers it with the given handler's reply. */
    private void dartSide(MethodChannel.MethodCallHandler answer) {
        // Replaces any earlier handler on this channel, because the messenger keeps one handler
        // per name.
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.af_flutter_ceshi/yolo_bridge")
            .setMethodCallHandler((call, result) -> { lastCall = call; answer.onMethodCall(call, result); });
    }

    private void reply(Object reply) {
        dartSide((call, result) -> result.success(reply));
    }

    /**
     * Confidence is a Double and the coordinates are Floats, so the bridge's parsing has to accept
     * both number types; classIndex 41 shows up as classId.
     */
    private static Map<String, Object> detection(String className, float x1, float y1, float x2, float y2) {
        Map<String, Object> det = new HashMap<>();
        det.put("className", className);
        det.put("confidence", 0.9);
        det.put("classIndex", 41);
        det.put("x1", x1);
        det.put("y1", y1);
        det.put("x2", x2);
        det.put("y2", y2);
        return det;
    }

    private static Map<String, Object> successWith(List<Map<String, Object>> detections) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("success", true);
        reply.put("detections", detections);
        return reply;
    }

    /**
     * A 320x160 black image with a 40x40 coloured block at x 100..140, y 40..80, so letterbox
     * placement can be checked pixel by pixel.
     */
    private static Bitmap blockOnBlack() {
        Bitmap bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 100, 50));
        canvas.drawRect(100, 40, 140, 80, paint);
        return bitmap;
    }

    @Test
    public void detectAsyncSendsLetterboxedRgbAndParsesDetections() {
        // A detection without classIndex; the size assertion below expects the bridge to skip it
        // rather than fail.
        Map<String, Object> incomplete = detection("cup", 1, 2, 3, 4);
        incomplete.remove("classIndex");
        List<Map<String, Object>> detections = new ArrayList<>();
        detections.add(detection("cup", 100, 40, 140, 80));
        detections.add(incomplete);
        // The Dart side takes 30 ms, which the reported processing time must include.
        dartSide((call, result) -> {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            result.success(successWith(detections));
        });
        Recorder recorder = new Recorder();

        bridge.detectAsync(blockOnBlack(), recorder);

        // lastCall can be read right away because the handler ran inside detectAsync.
        assertEquals("detectImage", lastCall.method);
        Map<?, ?> args = (Map<?, ?>) lastCall.arguments;
        // The target is 640x640, with the original size sent alongside.
        assertEquals(640, args.get("imageWidth"));
        assertEquals(640, args.get("imageHeight"));
        assertEquals(320, args.get("originalWidth"));
        assertEquals(160, args.get("originalHeight"));
        byte[] rgb = (byte[]) args.get("rgbBytes");
        assertEquals(640 * 640 * 3, rgb.length);
        // 320x160 scales by 2 to 640x320, centred 160 rows down: the block stands at (200..280, 240..320).
        int block = (280 * 640 + 240) * 3;
        assertArrayEquals(new byte[] {(byte) 200, 100, 50}, new byte[] {rgb[block], rgb[block + 1], rgb[block + 2]});
        // Row 100 lies in the top padding band (rows 0..159), so this pixel must be black.
        int padding = (100 * 640 + 240) * 3;
        assertArrayEquals(new byte[] {0, 0, 0}, new byte[] {rgb[padding], rgb[padding + 1], rgb[padding + 2]});

        assertNull(recorder.error);
        // At least the 30 ms the handler slept, so the reported time covers the whole round trip.
        assertTrue(recorder.processingTime >= 30);
        assertEquals(1, recorder.results.size());
        YOLOBridge.YOLOResult result = recorder.results.get(0);
        // x and y come from x1 and y1; width 40 = 140 - 100 and height 40 = 80 - 40.
        assertEquals(100, result.x, 0);
        assertEquals(40, result.y, 0);
        assertEquals(40, result.width, 0);
        assertEquals(40, result.height, 0);
        // The 0.9 sent as a double is compared as a float within 1e-6.
        assertEquals(0.9f, result.confidence, 1e-6);
        assertEquals(41, result.classId);
        assertEquals("cup", result.className);
    }

    /**
     * A null reply keeps whatever handler is already set, so the same helper checks the no-handler
     * and uninitialized cases.
     */
    private String errorOf(Object reply) {
        if (reply != null) {
            reply(reply);
        }
        Recorder recorder = new Recorder();
        bridge.detectAsync(blockOnBlack(), recorder);
        return recorder.error;
    }

    @Test
    public void detectAsyncReportsEachFailure() {
        // After release, and also after initialize with a null engine, the bridge reports the
        // uninitialized error.
        bridge.release();
        assertEquals("YOLO Bridge not initialized - real YOLO detection unavailable", errorOf(null));
        bridge.initialize(null, context);
        assertEquals("YOLO Bridge not initialized - real YOLO detection unavailable", errorOf(null));

        bridge.initialize(engine, context);
        // No dartSide has run in this test yet, so the fresh engine's channel answers
        // notImplemented.
        assertEquals("YOLO detection method not implemented in Flutter", errorOf(null));
        Map<String, Object> failed = new HashMap<>();
        failed.put("success", false);
        failed.put("error", "model missing");
        assertEquals("Detection failed: model missing", errorOf(failed));
        // A reply that is not a map.
        assertEquals("Unexpected result format", errorOf("not a map"));
        // The error's message, not its code, is carried into the text.
        dartSide((call, result) -> result.error("E", "boom", null));
        assertEquals("Flutter call failed: boom", errorOf(null));

        // A success reply whose detections are null gives an empty list, not an error.
        reply(successWith(null));
        Recorder recorder = new Recorder();
        bridge.detectAsync(blockOnBlack(), recorder);
        assertNull(recorder.error);
        assertTrue(recorder.results.isEmpty());
    }

    @Test
    public void detectAndAnnotateWritesPngWithBoxes() {
        List<Map<String, Object>> detections = new ArrayList<>();
        detections.add(detection("cup", 100, 40, 140, 80));
        detections.add(detection("bowl", 200, 60, 300, 150));
        reply(successWith(detections));
        Recorder recorder = new Recorder();

        // Annotation index 7 ends the written file's name.
        bridge.detectAndAnnotate(blockOnBlack(), 7, recorder, recorder);

        assertEquals(2, recorder.results.size());
        assertNull(recorder.annotationError);
        assertTrue(recorder.annotatedPath.endsWith("7.png"));
        // The PNG keeps the original 320x160 size, not the 640 letterbox.
        Bitmap png = BitmapFactory.decodeFile(recorder.annotatedPath);
        assertEquals(320, png.getWidth());
        assertEquals(160, png.getHeight());
        // Pixel (200, 100) lies on the left edge of the bowl box (x 200, y 60..150), which is
        // drawn in green.
        assertEquals(Color.GREEN, png.getPixel(200, 100));
    }

    @Test
    public void detectAndAnnotateReportsFailureToBothCallbacks() {
        dartSide((call, result) -> result.error("E", "boom", null));
        Recorder recorder = new Recorder();
        bridge.detectAndAnnotate(blockOnBlack(), 1, recorder, recorder);
        // A detection failure reaches onError unchanged and onAnnotationError with a "Detection
        // failed: " prefix.
        assertEquals("Flutter call failed: boom", recorder.error);
        assertEquals("Detection failed: Flutter call failed: boom", recorder.annotationError);

        bridge.release();
        recorder = new Recorder();
        bridge.detectAndAnnotate(blockOnBlack(), 1, recorder, recorder);
        // When uninitialized, the same message goes to both callbacks, without the prefix.
        assertEquals("YOLO Bridge not initialized - cannot perform detection and annotation", recorder.error);
        assertEquals(recorder.error, recorder.annotationError);
    }
}
