/*
 * Sends a camera Bitmap to YOLO detection on the Dart side over a Flutter MethodChannel and turns
 * the reply into boxes, which can then be drawn onto a saved PNG. One shared instance must first
 * get a FlutterEngine and a Context through initialize; until then detectAndAnnotate and
 * detectAsync report an error through their callbacks instead of calling Flutter.
 * detectAndAnnotate wraps detectAsync, which runs performRealYOLODetection: the image is
 * letterboxed to 640x640, flattened to packed RGB bytes and sent as "detectImage" with thresholds.
 * The reply map is parsed into YOLOResult objects for the callback, after which annotateResults
 * may draw and save them; release clears the engine and the initialized flag.
 */
package com.example.af_flutter_ceshi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * YOLO检测桥接类 - 纯真实YOLO模型集成 (无模拟功能)
 *
 * 功能特点：
 * 1. 仅使用真实YOLO模型检测
 * 2. Flutter引擎管理
 * 3. 真实检测结果解析
 * 4. 检测失败时明确错误提示
 */
public class YOLOBridge {
    private static final String TAG = "YOLOBridge";
    /**
     * Name of the channel built in initialize; detection itself sends on a channel built per call
     * with a longer name.
     */
    private static final String CHANNEL = "yolo_bridge";

    /**
     * Lazily created by getInstance and shared by all callers.
     */
    private static YOLOBridge instance;
    private FlutterEngine flutterEngine;
    private MethodChannel methodChannel;
    /**
     * Used only for getFilesDir when the annotated PNG is written.
     */
    private Context context;
    /**
     * Becomes true only when the engine and its Dart executor are non-null, and false again after
     * a failed initialize or release.
     */
    private boolean isInitialized = false;

    /**
     * 检测结果回调接口
     */
    public interface YOLOCallback {
        /**
         * processingTime is measured in milliseconds, from the start of preprocessing to the
         * Flutter reply; results is an empty list, not null, when nothing was found.
         */
        void onResult(List<YOLOResult> results, long processingTime);
        void onError(String error);
    }

    /**
     * YOLO检测结果
     */
    public static class YOLOResult {
        /**
         * Top-left corner plus size, converted from the x1,y1,x2,y2 corners in the reply; values
         * keep whatever coordinate space Flutter returned.
         */
        public float x, y, width, height;
        public float confidence;
        public int classId;
        public String className;

        public YOLOResult(float x, float y, float width, float height,
                         float confidence, int classId, String className) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.confidence = confidence;
            this.classId = classId;
            this.className = className;
        }
    }

    private YOLOBridge() {
        // 单例构造函数
    }

    /**
     * 获取单例实例
     */
    public static YOLOBridge getInstance() {
        // Double-checked creation: the lock is taken only while no instance exists, and the inner
        // check stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (YOLOBridge.class) {
                if (instance == null) {
                    instance = new YOLOBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化YOLO桥接器
     */
    public void initialize(FlutterEngine flutterEngine, Context context) {
        // Both fields are overwritten even when the engine is null, so a failed call also drops
        // any engine set earlier.
        this.flutterEngine = flutterEngine;
        this.context = context;

        if (flutterEngine != null && flutterEngine.getDartExecutor() != null) {
            methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
            isInitialized = true;
            Log.d(TAG, "YOLO Bridge initialized with Flutter engine - REAL YOLO AVAILABLE");
        } else {
            Log.e(TAG, "Failed to initialize YOLO Bridge - Flutter engine is null");
            isInitialized = false;
        }
    }

    /**
     * 检测图片并标注
     */
    public void detectAndAnnotate(Bitmap bitmap, int captureCount, YOLOCallback detectionCallback, AnnotationCallback annotationCallback) {
        // Each callback is null-checked and both are told, so a caller can pass only the one it
        // needs.
        if (!isInitialized || methodChannel == null) {
            String error = "YOLO Bridge not initialized - cannot perform detection and annotation";
            Log.e(TAG, error);
            if (detectionCallback != null) {
                detectionCallback.onError(error);
            }
            if (annotationCallback != null) {
                annotationCallback.onAnnotationError(error);
            }
            return;
        }

        // 执行检测
        detectAsync(bitmap, new YOLOCallback() {
            @Override
            public void onResult(List<YOLOResult> results, long processingTime) {
                // The detection listener runs first, and annotation runs afterwards on the same
                // reply thread, so the PNG is written after onResult returns.
                if (detectionCallback != null) {
                    detectionCallback.onResult(results, processingTime);
                }
                // 在原图副本上标注检测结果
                if (annotationCallback != null) {
                    annotateResults(bitmap, results, captureCount, annotationCallback);
                }
            }

            @Override
            public void onError(String error) {
                if (detectionCallback != null) {
                    detectionCallback.onError(error);
                }
                if (annotationCallback != null) {
                    // On failure no file is written; the annotation listener gets the detection
                    // error with a prefix.
                    annotationCallback.onAnnotationError("Detection failed: " + error);
                }
            }
        });
    }

    /**
     * 绘制检测框和标签 (原图坐标)，保存为PNG到files目录
     */
    private void annotateResults(Bitmap bitmap, List<YOLOResult> results, int captureCount, AnnotationCallback callback) {
        try {
            // A mutable ARGB_8888 copy is needed because Canvas draws only on mutable bitmaps, and
            // the caller's bitmap stays unchanged.
            Bitmap annotated = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(annotated);
            Paint boxPaint = new Paint();
            boxPaint.setColor(Color.GREEN);
            boxPaint.setStyle(Paint.Style.STROKE);
            boxPaint.setStrokeWidth(4);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.GREEN);
            textPaint.setTextSize(24);
            for (YOLOResult r : results) {
                canvas.drawRect(r.x, r.y, r.x + r.width, r.y + r.height, boxPaint);
                // The label baseline sits 6 px above the box top, so a box at y=0 puts its label
                // at y=-6, partly off the image.
                canvas.drawText(String.format("%s %.2f", r.className, r.confidence), r.x, r.y - 6, textPaint);
            }
            // The name depends only on captureCount, so a second capture with the same count
            // overwrites the earlier file.
            File file = new File(context.getFilesDir(), "yolo_annotated_" + captureCount + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect here.
                annotated.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Only the drawn copy is recycled, after it has been written; the input bitmap is left
            // to the caller.
            annotated.recycle();
            Log.d(TAG, "标注图片已保存: " + file.getAbsolutePath());
            callback.onAnnotationComplete(file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Error in annotateResults: " + e.getMessage(), e);
            // Any failure while copying, drawing or writing reaches the callback as an error, and
            // no path is reported.
            callback.onAnnotationError("Annotation error: " + e.getMessage());
        }
    }

    /**
     * 标注回调接口
     */
    public interface AnnotationCallback {
        void onAnnotationComplete(String annotatedImagePath);
        void onAnnotationError(String error);
    }

    /**
     * 异步YOLO检测 - 仅使用真实YOLO模型
     */
    public void detectAsync(Bitmap bitmap, YOLOCallback callback) {
        // Returns before any preprocessing, so an uninitialized bridge never builds the 640x640
        // buffer.
        if (!isInitialized || methodChannel == null) {
            String error = "YOLO Bridge not initialized - real YOLO detection unavailable";
            Log.e(TAG, "YOLO Bridge not initialized - cannot perform real YOLO detection");
            callback.onError(error);
            return;
        }

        // 仅使用真实YOLO检测
        performRealYOLODetection(bitmap, 0, callback);
    }

    /**
     * 创建正方形Bitmap (按最大尺寸等比例缩放，黑色填充)
     */
    private Bitmap createSquareBitmap(Bitmap originalBitmap, int targetSize) {
        // Letterboxes: the longer side is scaled to targetSize and the shorter side is centred on
        // black. For a 1920x1080 input and a targetSize of 640, scale = 640/1920 ≈ 0.333, the
        // image becomes 640x360, and it is drawn at (0,140), leaving 140 black rows above and
        // below.
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        Log.d(TAG, "🎯 [PREPROCESS] 原始图片尺寸: " + originalWidth + "x" + originalHeight);

        // 如果已经是正方形，直接缩放
        if (originalWidth == originalHeight) {
            // A square input is only resized, with no padding and an offset of 0.
            Bitmap resized = Bitmap.createScaledBitmap(originalBitmap, targetSize, targetSize, true);
            Log.d(TAG, "🎯 [PREPROCESS] 图片已是正方形，直接缩放到: " + targetSize + "x" + targetSize);
            return resized;
        }

        // 按最大尺寸等比例缩放
        float scale = (float) targetSize / Math.max(originalWidth, originalHeight);
        // Math.round keeps the longer side at exactly targetSize, since scale times that side
        // equals targetSize.
        int scaledWidth = Math.round(originalWidth * scale);
        int scaledHeight = Math.round(originalHeight * scale);

        Log.d(TAG, "🎯 [PREPROCESS] 缩放比例: " + scale + ", 缩放后尺寸: " + scaledWidth + "x" + scaledHeight);

        // 先缩放图片
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true);

        // 创建正方形画布
        Bitmap squareBitmap = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(squareBitmap);

        // 填充黑色背景
        canvas.drawColor(Color.BLACK);

        // 计算居中位置
        int x = (targetSize - scaledWidth) / 2;
        // Integer division puts any odd leftover row at the bottom: for a height of 361, y = 279/2
        // = 139, leaving 140 rows below.
        int y = (targetSize - scaledHeight) / 2;

        Log.d(TAG, "🎯 [PREPROCESS] 图片偏移: (" + x + ", " + y + ")");

        // 将缩放后的图片绘制到正方形画布中央
        canvas.drawBitmap(scaledBitmap, x, y, null);

        // 清理临时Bitmap
        if (scaledBitmap != originalBitmap) {
            // createScaledBitmap can return its source when the size doesn't change, so only a new
            // intermediate bitmap is recycled.
            scaledBitmap.recycle();
        }

        Log.d(TAG, "🎯 [PREPROCESS] 正方形预处理完成: " + targetSize + "x" + targetSize);
        return squareBitmap;
    }

    /**
     * 调用真实YOLO模型 (纯真实检测，无模拟)
     * 直接传输RGB数据
     */
    public void performRealYOLODetection(Bitmap bitmap, int captureCount, YOLOCallback callback) {
        Log.d(TAG, "🚀 开始优化的YOLO检测 (直接RGB传输)");

        try {
            // The same start time is used in the reply callbacks, so the reported time covers
            // preprocessing, the channel round trip and Dart-side detection.
            long startTime = System.currentTimeMillis();

            // 1. 预处理：缩放到640x640正方形
            Bitmap squareBitmap = createSquareBitmap(bitmap, 640);
            Log.d(TAG, "📏 图片预处理完成: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " → 640x640 (正方形)");

            // 2. 直接提取像素数据
            int[] pixels = new int[640 * 640];
            // Fills the array row by row with a stride of 640, one packed ARGB int per pixel.
            squareBitmap.getPixels(pixels, 0, 640, 0, 0, 640, 640);

            // 3. 转换为RGB字节数组 (每像素3字节: R, G, B)
            byte[] rgbBytes = new byte[640 * 640 * 3];
            // Alpha is dropped and each pixel becomes three bytes in R, G, B order, row-major,
            // giving 640*640*3 = 1,228,800 bytes.
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                rgbBytes[i * 3] = (byte) ((pixel >> 16) & 0xFF);     // R
                rgbBytes[i * 3 + 1] = (byte) ((pixel >> 8) & 0xFF);  // G
                rgbBytes[i * 3 + 2] = (byte) (pixel & 0xFF);         // B
            }

            // 4. 清理资源
            if (squareBitmap != bitmap) {
                // The square bitmap is a new one made by createSquareBitmap, and its pixels are
                // already copied out, so it is freed before the call.
                squareBitmap.recycle();
            }

            long preprocessTime = System.currentTimeMillis() - startTime;
            Log.d(TAG, "🎯 预处理完成，耗时: " + preprocessTime + "ms，RGB数据大小: " + rgbBytes.length + " bytes");

            // 5. 通过MethodChannel发送RGB数据
            if (flutterEngine == null) {
                Log.e(TAG, "Flutter engine is null");
                callback.onError("Flutter engine not available");
                return;
            }

            // A fresh channel is built on each call under its own name, separate from the
            // methodChannel field; the reply for this call comes back through it.
            MethodChannel channel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.example.af_flutter_ceshi/yolo_bridge"
            );

            // 发送RGB数据和相关参数
            Map<String, Object> params = new HashMap<>();
            params.put("rgbBytes", rgbBytes);  // 直接RGB数据
            params.put("imageWidth", 640);
            params.put("imageHeight", 640);
            // Only the two sizes are sent, not the scale or the padding offsets used in the
            // letterbox.
            params.put("originalWidth", bitmap.getWidth());
            params.put("originalHeight", bitmap.getHeight());
            // Both thresholds travel as Double values in the argument map.
            params.put("confidenceThreshold", 0.21);
            params.put("iouThreshold", 0.5);
            params.put("isRgbData", true);  // 标识这是RGB数据
            params.put("isDebugMode", NativeOverlayService.isDebugMode());  // 传递debug开关状态

            Log.d(TAG, "📡 调用Flutter detectImage，RGB数据: " + rgbBytes.length + " bytes (640x640)");

            // invokeMethod returns at once, so this method ends before the callback fires; the
            // surrounding try covers only preprocessing and sending, and failures in the reply
            // arrive through error or notImplemented.
            channel.invokeMethod("detectImage", params, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    Log.d(TAG, "Flutter detection success: " + result);

                    if (result instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> resultMap = (Map<String, Object>) result;

                        // A missing success flag counts as failure, and a missing error text
                        // yields the message "Detection failed: null".
                        Boolean success = (Boolean) resultMap.get("success");
                        if (success != null && success) {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> detections = (List<Map<String, Object>>) resultMap.get("detections");

                            // A missing list and an empty list both give an empty result rather
                            // than an error.
                            if (detections != null && !detections.isEmpty()) {
                                Log.d(TAG, "Got " + detections.size() + " detections from Flutter");

                                // 转换Flutter返回的检测结果为Java格式
                                List<YOLOResult> yoloResults = parseDetectionResults(detections);
                                callback.onResult(yoloResults, System.currentTimeMillis() - startTime);
                            } else {
                                Log.d(TAG, "No detections found");
                                callback.onResult(new ArrayList<>(), System.currentTimeMillis() - startTime);
                            }
                        } else {
                            String error = (String) resultMap.get("error");
                            Log.e(TAG, "Flutter detection failed: " + error);
                            callback.onError("Detection failed: " + error);
                        }
                    } else {
                        // Covers a null reply as well as any reply that is not a map.
                        Log.e(TAG, "Unexpected result type from Flutter: " + (result != null ? result.getClass() : "null"));
                        callback.onError("Unexpected result format");
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    Log.e(TAG, "Flutter method call error: " + errorCode + " - " + errorMessage);
                    // Only the message reaches the caller; errorCode and errorDetails are only
                    // logged.
                    callback.onError("Flutter call failed: " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    Log.e(TAG, "Real YOLO detection method not implemented in Flutter");
                    callback.onError("YOLO detection method not implemented in Flutter");
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error in performRealYOLODetection: " + e.getMessage(), e);
            callback.onError("Detection error: " + e.getMessage());
        }
    }

    /**
     * 解析Flutter返回的检测结果
     */
    private List<YOLOResult> parseDetectionResults(List<Map<String, Object>> rawDetections) {
        // Values are read as Number, so Dart ints and doubles are both accepted, and an entry
        // missing any of the seven fields is skipped rather than failing the whole list.
        List<YOLOResult> results = new ArrayList<>();

        Log.d(TAG, "Parsing " + rawDetections.size() + " detection results from Flutter");

        for (int i = 0; i < rawDetections.size(); i++) {
            Map<String, Object> det = rawDetections.get(i);

            Log.d(TAG, "Detection " + i + " data: " + det.toString());

            // 从 x1,y1,x2,y2 格式转换为应用期望的 x,y,width,height 格式
            String className = (String) det.get("className");
            Number confidenceNum = (Number) det.get("confidence");
            Number classIndexNum = (Number) det.get("classIndex");

            // 获取边界框坐标 (x1,y1,x2,y2)
            Number x1Num = (Number) det.get("x1");
            Number y1Num = (Number) det.get("y1");
            Number x2Num = (Number) det.get("x2");
            Number y2Num = (Number) det.get("y2");

            // 确保所有必需字段存在
            if (className != null && confidenceNum != null && classIndexNum != null &&
                x1Num != null && y1Num != null && x2Num != null && y2Num != null) {

                // 转换坐标格式：(x1,y1,x2,y2) → (x,y,width,height)
                float x = x1Num.floatValue();
                float y = y1Num.floatValue();
                // Width and height are corner differences: x1=100, y1=50, x2=300, y2=250 gives a
                // box at (100,50) of size 200x200.
                float width = x2Num.floatValue() - x1Num.floatValue();
                float height = y2Num.floatValue() - y1Num.floatValue();

                YOLOResult result = new YOLOResult(
                    x,
                    y,
                    width,
                    height,
                    confidenceNum.floatValue(),
                    classIndexNum.intValue(),
                    className
                );

                results.add(result);
                Log.d(TAG, String.format("Parsed detection: %s (%.3f) at [%.1f,%.1f,%.1fx%.1f]",
                    className, confidenceNum.floatValue(), x, y, width, height));
            } else {
                // Skipped entries are only logged, so the returned list can be shorter than the
                // detections the reply sent.
                Log.w(TAG, "Skipping incomplete detection data: " + det.toString());
            }
        }

        // An input list whose entries are all incomplete yields an empty list, not null.
        Log.d(TAG, "Successfully parsed " + results.size() + " detection results");
        return results;
    }

    /**
     * 检查是否已初始化
     */
    public boolean isInitialized() {
        // Reflects the latest initialize or release call.
        return isInitialized;
    }

    /**
     * 释放资源
     */
    public void release() {
        // The Context is kept; after release, detection calls fail until initialize is called
        // again with an engine.
        if (methodChannel != null) {
            methodChannel = null;
        }
        flutterEngine = null;
        isInitialized = false;
        Log.d(TAG, "YOLO Bridge released");
    }
}
