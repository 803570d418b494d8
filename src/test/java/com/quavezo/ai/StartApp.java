/*
 * The app that bin/start runs: MainActivity with the real bridge on Robolectric, driven by the steps
 * in the file that the start.steps property names, one argument a line (README.md lists them). It
 * prints all that the bridge sends back to the web view, each activity that the app starts, and the
 * capture service's state; a frame event is shown by its size, and the first one is written to
 * target/first-frame.jpg.
 */
package com.quavezo.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final Path FIRST_FRAME = Paths.get("target", "first-frame.jpg");
    private HostedApp app;
    private int printed;
    private String serviceState = "not running";

    @Test
    public void run() throws IOException {
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("start.steps")));
        Files.deleteIfExists(FIRST_FRAME);
        app = new HostedApp();
        System.out.println("started MainActivity; plug-ins: QuavezoDocuments "
            + (app.activity.getBridge().getPlugin("QuavezoDocuments") != null) + ", QuavezoShare "
            + (app.activity.getBridge().getPlugin("QuavezoShare") != null) + ", QuavezoScreenCapture "
            + (app.activity.getBridge().getPlugin("QuavezoScreenCapture") != null));
        report();
        for (int i = 0; i < steps.size(); i++) {
            String step = steps.get(i);
            switch (step) {
                case "grant":
                case "cancel":
                    System.out.println("> " + step);
                    app.answerPermission(step.equals("grant"));
                    break;
                case "screen":
                    System.out.println("> screen " + steps.get(++i));
                    ShadowMediaProjection.screen = BitmapFactory.decodeFile(steps.get(i));
                    break;
                case "wait":
                    System.out.println("> wait " + steps.get(++i));
                    app.pass(Duration.ofMillis(Math.round(Double.parseDouble(steps.get(i)) * 1000)));
                    break;
                case "system-stop":
                    System.out.println("> system-stop");
                    ShadowMediaProjection.stopAll();
                    app.settle();
                    break;
                default:
                    System.out.println("> " + step + " " + steps.get(i + 1) + " " + steps.get(i + 2));
                    app.call(step, steps.get(++i), steps.get(++i));
            }
            report();
        }
    }

    private void report() throws IOException {
        List<String> scripts = app.scripts();
        for (; printed < scripts.size(); printed++) {
            String script = scripts.get(printed);
            JSONObject message = script.startsWith(HostedApp.FROM_NATIVE) ? HostedApp.parse(script) : null;
            if (message != null && "frame".equals(app.eventName(message))) {
                byte[] jpeg = Base64.decode(message.optJSONObject("data").optString("data"), Base64.DEFAULT);
                Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                String written = "";
                if (!Files.exists(FIRST_FRAME)) {
                    Files.write(FIRST_FRAME, jpeg);
                    written = ", written to " + FIRST_FRAME;
                }
                System.out.println("event frame: " + message.optJSONObject("data").optString("mimeType") + ", base64 "
                    + message.optJSONObject("data").optString("data").length() + " chars, JPEG "
                    + frame.getWidth() + "x" + frame.getHeight() + written);
            } else if (message != null) {
                String event = app.eventName(message);
                System.out.println((event == null ? "from bridge: " : "event " + event + ": ") + message);
                JSONObject data = message.optJSONObject("data");
                String location = data == null ? "" : data.optString("location");
                if (!location.isEmpty()) System.out.println("location: " + readBack(Uri.parse(location)));
            } else {
                System.out.println("to web view: " + script);
            }
        }
        for (Intent started; (started = shadowOf(app.activity).getNextStartedActivity()) != null; ) {
            System.out.println("started activity: " + describe(started));
        }
        String state = "not running";
        if (app.service != null) {
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            Notification notification = shadowOf(manager).getNotification(8401);
            state = (shadowOf(app.service.get()).isForegroundStopped() ? "running, not in the foreground"
                : "in the foreground") + (notification == null ? ", no notification" : ", notification 8401 on channel "
                + notification.getChannelId() + ": " + notification.extras.getString(Notification.EXTRA_TITLE));
        }
        if (!state.equals(serviceState)) System.out.println("QuavezoCaptureService: " + (serviceState = state));
    }

    /** An intent's action, component, type, data, flags, extras (nested intents too) and ClipData. */
    private static String describe(Intent intent) throws IOException {
        StringBuilder out = new StringBuilder("{action=" + intent.getAction() + ", component="
            + (intent.getComponent() == null ? null : intent.getComponent().flattenToShortString()) + ", type=" + intent.getType()
            + ", data=" + readBack(intent.getData()) + ", flags=0x" + Integer.toHexString(intent.getFlags()));
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            out.append(", ").append(key).append('=').append(value instanceof Intent ? describe((Intent) value)
                : value instanceof Uri ? readBack((Uri) value) : value);
        }
        ClipData clip = intent.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            out.append(", clip=").append(item.getUri() != null ? readBack(item.getUri()) : item.getText());
        }
        return out.append('}').toString();
    }

    /** A content URI with the bytes that it reads back, as base64. */
    private static String readBack(Uri uri) throws IOException {
        if (uri == null || !"content".equals(uri.getScheme())) return String.valueOf(uri);
        byte[] bytes = HostedApp.read(uri);
        return uri + " (reads " + bytes.length + " bytes: " + Base64.encodeToString(bytes, Base64.NO_WRAP) + ")";
    }
}
