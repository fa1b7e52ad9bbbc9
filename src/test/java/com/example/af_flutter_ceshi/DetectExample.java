/*
 * Draws an 800x400 black picture with a yellow rectangle, hands it to the YOLOBridge singleton
 * with annotation index 1, and prints what the detection and annotation callbacks report. The
 * channel handler is registered on the engine's messenger before the bridge is initialized, so the
 * bridge's call reaches it. It scans the rgbBytes it receives, undoes the letterbox using
 * originalWidth and originalHeight, and replies with one success map in the shape the bridge
 * parses.
 */
package com.example.af_flutter_ceshi;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part, run with: mvn -B test -Dtest=DetectExample
 * A handler on the channel plays the Dart side: its one "detection" is the box around the pixels
 * that are not black in the 640x640 image, mapped back to the original picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetectExample {
    @Test
    public void run() {
        // Robolectric deletes its own files directory at exit: this host keeps its files in target/.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return new File("target").getAbsoluteFile();
            }
        };
        // The bridge and the handler below meet only through this engine's messenger, so both must
        // use this same engine.
        FlutterEngine engine = new FlutterEngine(context);
        // The channel name must equal the one the bridge invokes; otherwise the bridge's call
        // finds no handler and is answered notImplemented.
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.example.af_flutter_ceshi/yolo_bridge")
            .setMethodCallHandler((call, result) -> {
                // The loop below reads exactly 640*640*3 bytes: three bytes per pixel, row by row.
                Map<?, ?> args = (Map<?, ?>) call.arguments;
                byte[] rgb = (byte[]) args.get("rgbBytes");
                // Starting the minimums at 640 and the maximums at 0 lets the first non-black
                // pixel set all four edges; an all-black buffer leaves x1 greater than x2, a
                // reversed box that is still sent.
                int x1 = 640, y1 = 640, x2 = 0, y2 = 0;
                // Pixel i sits at column i % 640 and row i / 640; x2 and y2 take the pixel index
                // plus one, so they are exclusive edges.
                for (int i = 0; i < 640 * 640; i++) {
                    if (rgb[i * 3] != 0 || rgb[i * 3 + 1] != 0 || rgb[i * 3 + 2] != 0) {
                        x1 = Math.min(x1, i % 640);
                        y1 = Math.min(y1, i / 640);
                        x2 = Math.max(x2, i % 640 + 1);
                        y2 = Math.max(y2, i / 640 + 1);
                    }
                }
                System.out.printf("Dart side: block at [%d,%d - %d,%d] in the 640x640 image%n", x1, y1, x2, y2);
                // Unboxing fails if either original size is missing from the arguments.
                int width = (Integer) args.get("originalWidth"), height = (Integer) args.get("originalHeight");
                // This repeats the letterbox: for 800x400, scale is 640/800 = 0.8, so the picture
                // becomes 640x320 and is centred with padX = 0 and padY = (640 - 320) / 2 = 160.
                float scale = 640f / Math.max(width, height);
                float padX = (640 - width * scale) / 2, padY = (640 - height * scale) / 2;
                Map<String, Object> detection = new HashMap<>();
                // Subtracting the padding and dividing by scale maps back to the picture: an ideal
                // box at 240,280 to 400,400 in the 640 image gives (240-0)/0.8 = 300,
                // (280-160)/0.8 = 150, 500 and 300, the rectangle drawn below.
                detection.put("x1", (x1 - padX) / scale);
                detection.put("y1", (y1 - padY) / scale);
                detection.put("x2", (x2 - padX) / scale);
                detection.put("y2", (y2 - padY) / scale);
                // These keys match the ones the bridge parses into YOLOResult fields.
                detection.put("className", "block");
                detection.put("confidence", 0.99);
                detection.put("classIndex", 0);
                Map<String, Object> reply = new HashMap<>();
                reply.put("success", true);
                reply.put("detections", Collections.singletonList(detection));
                result.success(reply);
            });

        // The class's NATIVE graphics mode makes these draws produce real pixels, so the bridge's
        // scaled RGB copy carries the yellow block.
        Bitmap picture = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.YELLOW);
        // The block spans x 300..500 and y 150..300 on black, so it is the only non-black area the
        // handler can find.
        canvas.drawRect(300, 150, 500, 300, paint);

        YOLOBridge bridge = YOLOBridge.getInstance();
        bridge.initialize(engine, context);
        // Index 1 goes to the annotation step; the first callback gets the parsed results, the
        // second the annotated image's path or an error.
        bridge.detectAndAnnotate(picture, 1, new YOLOBridge.YOLOCallback() {
            @Override
            public void onResult(List<YOLOBridge.YOLOResult> results, long processingTime) {
                // For the ideal box this prints x=300.0 y=150.0 and a size of 200.0x150.0.
                for (YOLOBridge.YOLOResult r : results) {
                    System.out.printf("%s (class %d, %.2f) at x=%.1f y=%.1f, %.1fx%.1f%n",
                        r.className, r.classId, r.confidence, r.x, r.y, r.width, r.height);
                }
                System.out.println("Processing time: " + processingTime + " ms");
            }

            @Override
            public void onError(String error) {
                System.out.println("Detection error: " + error);
            }
        }, new YOLOBridge.AnnotationCallback() {
            @Override
            public void onAnnotationComplete(String annotatedImagePath) {
                System.out.println("Annotated image: " + annotatedImagePath);
            }

            @Override
            public void onAnnotationError(String error) {
                System.out.println("Annotation error: " + error);
            }
        });
    }
}
