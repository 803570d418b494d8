package com.quavezo.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureTest {
    private final HostedApp app = new HostedApp();

    private JSONObject startSharing() {
        String start = app.call("QuavezoScreenCapture", "start", "{}");
        assertNull(app.answer(start));
        app.answerPermission(true);
        return app.answer(start);
    }

    /** Once the user allows it, the service goes foreground and sharing starts; a second start asks nothing. */
    @Test
    public void startsSharing() {
        assertTrue(startSharing().optBoolean("success"));
        assertFalse(shadowOf(app.service.get()).isForegroundStopped());
        Notification notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
            .getNotification(8401);
        assertEquals("quavezo-live-screen", notification.getChannelId());
        assertTrue(app.send("QuavezoScreenCapture", "start", "{}").optBoolean("success"));
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
    }

    /** The screen goes out as JPEG frames, at most one a second, until the system ends the projection. */
    @Test
    public void streamsFramesUntilTheSystemStops() throws Exception {
        // The screen is red above and blue below.
        Canvas screen = new Canvas(ShadowMediaProjection.screen);
        screen.drawColor(Color.BLUE);
        screen.clipRect(0, 0, screen.getWidth(), screen.getHeight() / 2);
        screen.drawColor(Color.RED);
        startSharing();
        app.pass(Duration.ofMillis(200));
        assertEquals(1, app.events("frame").size());
        JSONObject first = app.events("frame").get(0);
        assertEquals("image/jpeg", first.getString("mimeType"));
        Bitmap frame = decode(first);
        assertEquals(288, frame.getWidth());
        assertEquals(640, frame.getHeight());
        assertTrue(Color.red(frame.getPixel(144, 100)) > 200 && Color.blue(frame.getPixel(144, 100)) < 60);
        assertTrue(Color.blue(frame.getPixel(144, 540)) > 200 && Color.red(frame.getPixel(144, 540)) < 60);

        // A change within the second waits for it, and goes out though the screen then stays still.
        ShadowMediaProjection.screen.eraseColor(Color.GREEN);
        app.pass(Duration.ofMillis(600));
        assertEquals(1, app.events("frame").size());
        app.pass(Duration.ofSeconds(2));
        List<JSONObject> frames = app.events("frame");
        assertEquals(2, frames.size());
        frame = decode(frames.get(1));
        assertTrue(Color.green(frame.getPixel(144, 100)) > 200 && Color.red(frame.getPixel(144, 100)) < 60);

        ShadowMediaProjection.stopAll();
        app.settle();
        assertEquals(1, app.events("stopped").size());
        assertNull(app.service);
        ShadowMediaProjection.screen.eraseColor(Color.RED);
        app.pass(Duration.ofSeconds(2));
        assertEquals(2, app.events("frame").size());
    }

    private static Bitmap decode(JSONObject frame) throws Exception {
        byte[] jpeg = Base64.decode(frame.getString("data"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** Stop ends sharing and the service, and no frame follows. */
    @Test
    public void stopsSharing() {
        startSharing();
        app.pass(Duration.ofSeconds(1));
        int sent = app.events("frame").size();
        assertTrue(app.send("QuavezoScreenCapture", "stop", "{}").optBoolean("success"));
        assertNull(app.service);
        ShadowMediaProjection.screen.eraseColor(Color.GREEN);
        app.pass(Duration.ofSeconds(2));
        assertEquals(sent, app.events("frame").size());
        assertTrue(startSharing().optBoolean("success"));
    }

    @Test
    public void rejectsBusyDeniedStoppedAndUnavailableStarts() {
        String first = app.call("QuavezoScreenCapture", "start", "{}");
        assertEquals("CAPTURE_BUSY", app.errorCode("QuavezoScreenCapture", "start", "{}"));
        app.answerPermission(false);
        assertEquals("PERMISSION_DENIED", app.answer(first).optJSONObject("error").optString("code"));

        String stopped = app.call("QuavezoScreenCapture", "start", "{}");
        assertTrue(app.send("QuavezoScreenCapture", "stop", "{}").optBoolean("success"));
        assertEquals("CAPTURE_STOPPED", app.answer(stopped).optJSONObject("error").optString("code"));
        app.answerPermission(true);
        assertNull(app.service);

        app.foregroundFailure = new IllegalStateException("not allowed");
        assertEquals("CAPTURE_UNAVAILABLE", startSharing().optJSONObject("error").optString("code"));
    }
}
