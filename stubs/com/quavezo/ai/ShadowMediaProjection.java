/*
 * Stand-in for the device's screen-capture service, for the tests and the start command only:
 * Robolectric has no shadow for MediaProjection. A projection mirrors the device's screen (the
 * bitmap in `screen`) into the surface handed to createVirtualDisplay, scaled to the display's size:
 * every FRAME_MS of the device's clock until that surface is released, it posts a new RGBA frame if
 * the screen has changed since the last one. stop(), whether the app calls it or the system ends the
 * projection (stopAll), calls each registered callback's onStop on its handler, as Android does.
 */
package com.quavezo.ai;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    static final long FRAME_MS = 100;
    /** What the device's screen shows. */
    static Bitmap screen;
    private static final List<ShadowMediaProjection> running = new ArrayList<>();
    /** The frames that the display has posted to each surface and its reader has not yet taken. */
    static final Map<Surface, AtomicInteger> queued = new ConcurrentHashMap<>();
    /** The frame that the display last posted to each surface. */
    static final Map<Surface, Bitmap> shown = new ConcurrentHashMap<>();
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        running.add(this);
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas display = new Canvas(frame);
        Rect bounds = new Rect(0, 0, width, height);
        handler.postDelayed(new Runnable() {
            /** The screen as last posted: like Android's, this display posts only what has changed. */
            private Bitmap posted;

            @Override
            public void run() {
                if (!surface.isValid()) return;
                handler.postDelayed(this, FRAME_MS);
                if (posted != null && posted.sameAs(screen)) return;
                posted = screen.copy(screen.getConfig(), false);
                display.drawBitmap(screen, null, bounds, null);
                shown.put(surface, frame);
                queued.computeIfAbsent(surface, key -> new AtomicInteger()).incrementAndGet();
                // Robolectric's surface canvas draws nowhere, but posting it hands the reader a
                // buffer, which acquireLatestImage fills with the frame.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
        }, FRAME_MS);
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
            from(DisplayManagerGlobal.class, DisplayManagerGlobal.getInstance()), from(Display.class, null),
            from(IVirtualDisplayCallback.class, null), from(Surface.class, surface));
    }

    @Implementation
    protected void stop() {
        running.remove(this);
        callbacks.forEach((callback, handler) -> handler.post(callback::onStop));
        callbacks.clear();
    }

    @Resetter
    public static void reset() {
        running.clear();
        queued.clear();
        shown.clear();
    }

    /** The system ends every running projection, as when the user stops sharing from Android. */
    static void stopAll() {
        for (ShadowMediaProjection projection : new ArrayList<>(running)) projection.stop();
    }

    /**
     * Robolectric's native ImageReader hands out an image even when no frame is queued, so
     * acquireLatestImage would never return; this one answers "no buffer" then, as Android does,
     * and puts the frame that the display posted into the image that the app acquires.
     * Robolectric calls only the methods that a shadow declares itself; the others run natively, and
     * so does a queued frame's setup, through the native binding that Robolectric names.
     */
    @Implements(value = ImageReader.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class ShadowFrameReader extends ShadowNativeImageReader {
        @RealObject
        private ImageReader reader;

        @Implementation(minSdk = 35)
        protected static void __staticInitializer__() {
        }

        @Implementation
        @Override
        protected Surface getSurface() {
            return super.getSurface();
        }

        @Implementation
        protected Image acquireLatestImage() {
            Image image = reflector(FrameReaderReflector.class, reader).acquireLatestImage();
            Bitmap frame = image == null ? null : shown.get(reader.getSurface());
            if (frame == null) return image;
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            int row = frame.getWidth() * 4;
            for (int y = 0; y < frame.getHeight(); y++) {
                buffer.position(y * plane.getRowStride());
                buffer.put(pixels.array(), y * row, row);
            }
            buffer.rewind();
            return image;
        }

        @Implementation
        @Override
        protected int nativeImageSetup(Image image) {
            AtomicInteger frames = queued.get(reader.getSurface());
            if (frames == null || frames.getAndUpdate(count -> Math.max(0, count - 1)) == 0) return 1;
            return ReflectionHelpers.callInstanceMethod(reader, "$$robo$$nativeImageSetup$nativeBinding",
                from(Image.class, image));
        }
    }

    @ForType(ImageReader.class)
    interface FrameReaderReflector {
        @Direct
        Image acquireLatestImage();
    }
}
