/*
 * Streams the device screen to the web layer as JPEG "frame" events, at most about one per second
 * and no larger than 640 pixels on the longer side. start asks the user for screen-capture
 * permission, and the permission callback then starts QuavezoCaptureService. The callback hands
 * startProjection to the service as its ready callback, so the projection is only created once the
 * service is in the foreground. startProjection builds a mirrored virtual display that draws into
 * an ImageReader on a dedicated handler thread, and onImageAvailable encodes and emits the frames.
 * pendingPermissionCall marks the single request in flight; stop, the projection's own stop
 * callback and plugin teardown all go through releaseCapture, which also stops the service.
 */
package com.quavezo.ai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.os.HandlerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

@CapacitorPlugin(name = "QuavezoScreenCapture")
public final class QuavezoScreenCapturePlugin extends Plugin {
    /**
     * Frames are scaled down so neither side exceeds this; FRAME_INTERVAL_MS is the shortest gap
     * between emitted frames.
     */
    private static final int MAX_FRAME_DIMENSION = 640;
    private static final long FRAME_INTERVAL_MS = 1000;

    /**
     * Non-null while sharing is active; start treats a non-null value as already started.
     */
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread captureThread;
    private Handler captureHandler;
    /**
     * The start call that is waiting on permission and on the foreground service. Only one may be
     * open, and the permission and service callbacks act only while their call still matches it.
     */
    private PluginCall pendingPermissionCall;
    /**
     * elapsedRealtime of the last emitted frame; startFrameReader resets it to 0 so the first
     * frame goes out at once.
     */
    private long lastFrameAt;

    @PluginMethod
    public void start(PluginCall call) {
        // A second start while sharing resolves without asking for permission again.
        if (projection != null) {
            call.resolve();
            return;
        }
        if (pendingPermissionCall != null) {
            call.reject("A screen-sharing permission request is already open.", "CAPTURE_BUSY");
            return;
        }
        MediaProjectionManager manager = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            call.reject("Android screen capture is unavailable on this device.", "CAPTURE_UNAVAILABLE");
            return;
        }

        // Recorded before launching, so a second start sees the request as busy and stop can
        // reject it.
        pendingPermissionCall = call;
        startActivityForResult(call, manager.createScreenCaptureIntent(), "onScreenCapturePermission");
    }

    @ActivityCallback
    private void onScreenCapturePermission(PluginCall call, ActivityResult result) {
        // A mismatch means stop cleared the pending call while the permission screen was open,
        // possibly followed by a new start.
        if (pendingPermissionCall != call) {
            call.reject("Screen sharing was stopped before permission completed.", "CAPTURE_STOPPED");
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            pendingPermissionCall = null;
            // The service may not be running yet; stopService on a service that is not running
            // does nothing.
            stopForegroundCapture();
            call.reject("Screen sharing permission was cancelled.", "PERMISSION_DENIED");
            return;
        }

        Context context = getContext();
        Intent serviceIntent = new Intent(context, QuavezoCaptureService.class);
        // The projection may only start once the service is in the foreground.
        QuavezoCaptureService.foregroundReadyCallback = () -> startProjection(call, result);
        // If the service cannot go foreground, it clears both callbacks before calling this one;
        // this then frees the pending slot and rejects the call.
        QuavezoCaptureService.foregroundFailureCallback = error -> {
            QuavezoCaptureService.foregroundReadyCallback = null;
            if (pendingPermissionCall == call) pendingPermissionCall = null;
            call.reject(
                "Android could not start the screen-sharing service.",
                "CAPTURE_UNAVAILABLE",
                error
            );
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        } catch (RuntimeException error) {
            // Starting a foreground service can throw a RuntimeException. The callbacks are
            // cleared here so a later service start cannot pick them up.
            QuavezoCaptureService.foregroundReadyCallback = null;
            QuavezoCaptureService.foregroundFailureCallback = null;
            if (pendingPermissionCall == call) pendingPermissionCall = null;
            call.reject(
                "Android could not start the screen-sharing service.",
                "CAPTURE_UNAVAILABLE",
                error
            );
        }
    }

    private void startProjection(PluginCall call, ActivityResult result) {
        // If stop ran between the service start and this callback, pendingPermissionCall no longer
        // matches and the stale result is dropped; stop has already rejected the call.
        if (pendingPermissionCall != call) return;
        pendingPermissionCall = null;
        try {
            MediaProjectionManager manager = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            if (manager == null) throw new IllegalStateException("Android screen capture is unavailable.");
            projection = manager.getMediaProjection(result.getResultCode(), result.getData());
            if (projection == null) throw new IllegalStateException("Android did not create a screen projection.");
            // The callback is registered before the virtual display is created, because newer
            // Android versions refuse to create one before a callback exists. onStop releases
            // without calling stop again, since the projection has already ended, and then sends a
            // "stopped" event.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    releaseCapture(false);
                    notifyListeners("stopped", new JSObject());
                }
            }, new Handler(getContext().getMainLooper()));
            startFrameReader();
            call.resolve();
        } catch (Exception error) {
            // releaseCapture(true) undoes whatever part was already set up, and stops both the
            // projection and the foreground service.
            releaseCapture(true);
            call.reject("Android could not initialize screen capture.", "CAPTURE_UNAVAILABLE", error);
        }
    }

    private void startFrameReader() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager =
            (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        // Worked example: a 1080x2400 screen gives scale 640/2400 ≈ 0.267, so frames are 288x640;
        // a screen already within 640 keeps scale 1. The Math.max(1, ...) guards keep a zero
        // metric from producing a zero-sized reader.
        int sourceWidth = Math.max(1, metrics.widthPixels);
        int sourceHeight = Math.max(1, metrics.heightPixels);
        float scale = Math.min(1f, (float) MAX_FRAME_DIMENSION / Math.max(sourceWidth, sourceHeight));
        int width = Math.max(1, Math.round(sourceWidth * scale));
        int height = Math.max(1, Math.round(sourceHeight * scale));
        int density = metrics.densityDpi;

        captureThread = new HandlerThread("QuavezoScreenCapture");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        // The reader holds at most two images, which is why every acquired image must be closed.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this::onImageAvailable, captureHandler);
        // AUTO_MIRROR mirrors the device screen into the reader's surface at the scaled size,
        // while the full screen density is kept.
        virtualDisplay = projection.createVirtualDisplay(
            "QuavezoLiveScreen",
            width,
            height,
            density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader.getSurface(),
            null,
            captureHandler
        );
        if (virtualDisplay == null) throw new IllegalStateException("Android did not create a screen display.");
        lastFrameAt = 0;
    }

    private void onImageAvailable(ImageReader reader) {
        Image image = null;
        try {
            // A frame that arrives within FRAME_INTERVAL_MS of the last one sent stays in the reader
            // until the interval has passed, since a still screen sends no later frame; only the
            // latest such wait is kept.
            long now = SystemClock.elapsedRealtime();
            if (now - lastFrameAt < FRAME_INTERVAL_MS) {
                captureHandler.removeCallbacksAndMessages(reader);
                HandlerCompat.postDelayed(captureHandler, () -> onImageAvailable(reader), reader,
                    lastFrameAt + FRAME_INTERVAL_MS - now);
                return;
            }

            // Keep only the newest frame so JPEG work never turns into a queue.
            image = reader.acquireLatestImage();
            if (image == null) return;
            lastFrameAt = now;

            // RGBA_8888 has a single plane, but a row can be longer than width × pixelStride.
            // Example: width 288, pixelStride 4 and rowStride 1216 give rowPadding 64 bytes. The
            // bitmap is then 288 + 16 = 304 pixels wide so it takes the buffer as is, and the
            // extra 16 columns are cropped off.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int pixelStride = plane.getPixelStride();
            int rowPadding = plane.getRowStride() - pixelStride * image.getWidth();
            Bitmap padded = Bitmap.createBitmap(
                image.getWidth() + rowPadding / pixelStride,
                image.getHeight(),
                Bitmap.Config.ARGB_8888
            );
            // copyPixelsFromBuffer reads from the buffer's current position, so rewinding makes it
            // start at the first pixel.
            buffer.rewind();
            padded.copyPixelsFromBuffer(buffer);
            Bitmap frame = rowPadding == 0
                ? padded
                : Bitmap.createBitmap(padded, 0, 0, image.getWidth(), image.getHeight());
            // The padded bitmap is recycled here only when a cropped copy has replaced it;
            // otherwise it is the frame itself and is recycled after encoding.
            if (frame != padded) padded.recycle();

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            boolean encoded = frame.compress(Bitmap.CompressFormat.JPEG, 62, output);
            frame.recycle();
            // lastFrameAt has already moved forward, so after a failed or empty encode the next
            // frame is tried a full interval later.
            if (!encoded || output.size() == 0) return;

            JSObject payload = new JSObject();
            // NO_WRAP keeps the base64 on one line, with no newlines inside the event payload.
            payload.put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
            payload.put("mimeType", "image/jpeg");
            notifyListeners("frame", payload);
        } catch (Exception error) {
            // Errors are logged one frame at a time, so a single bad frame does not end the
            // stream.
            Log.w("QuavezoScreenCapture", "Could not encode a screen frame", error);
        } finally {
            if (image != null) image.close();
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Clearing the pending call and both static service callbacks first means a service that
        // reaches the foreground afterwards finds no callback. A permission result that arrives
        // later takes the mismatch branch.
        PluginCall pendingCall = pendingPermissionCall;
        pendingPermissionCall = null;
        QuavezoCaptureService.foregroundReadyCallback = null;
        QuavezoCaptureService.foregroundFailureCallback = null;
        if (pendingCall != null) {
            pendingCall.reject("Screen sharing was stopped.", "CAPTURE_STOPPED");
        }
        releaseCapture(true);
        // Resolves even when nothing was running, so stop can be called at any time.
        call.resolve();
    }

    /**
     * stopProjection is false only when called from the projection's own onStop, where the
     * projection has already ended.
     */
    private void releaseCapture(boolean stopProjection) {
        if (imageReader != null) {
            // The listener is removed first, so no new frames are delivered to onImageAvailable
            // while the reader closes. It closes on the capture thread, after any frame that the
            // thread is encoding.
            imageReader.setOnImageAvailableListener(null, null);
            captureHandler.post(imageReader::close);
            imageReader = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (captureThread != null) {
            // quitSafely lets messages already queued on the capture thread run before the thread
            // ends.
            captureThread.quitSafely();
            captureThread = null;
            captureHandler = null;
        }
        // The field is cleared before stop() is called. If onStop then re-enters releaseCapture,
        // every field is already null, so that pass only asks the service to stop again.
        MediaProjection releasedProjection = projection;
        projection = null;
        if (stopProjection && releasedProjection != null) releasedProjection.stop();
        stopForegroundCapture();
    }

    private void stopForegroundCapture() {
        Context context = getContext();
        if (context != null) {
            context.stopService(new Intent(context, QuavezoCaptureService.class));
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Tears down the capture and the service when the plugin is destroyed, so the projection
        // does not outlive it.
        releaseCapture(true);
        super.handleOnDestroy();
    }
}
