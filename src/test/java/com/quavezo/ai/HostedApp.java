/*
 * Runs the app on Robolectric as the web layer and Android run it, for the tests and the start
 * command. It starts MainActivity, posts each plug-in call to the bridge's message handler in the
 * JSON form that Capacitor's native-bridge.js posts, and reads what the bridge evaluates in the web
 * view. It also does the device's part: a WebView is installed, the media store serves downloads,
 * the screen has a phone's size and the clock has run a while; a started QuavezoCaptureService is
 * created and given its start command, and is destroyed when the app stops it; the user answers the
 * screen-capture permission screen; time passes on the clock.
 */
package com.quavezo.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class HostedApp {
    static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private final WebViewRecorder webView;
    private final MessageHandler messageHandler;
    /** The event name behind each listener's callback id. */
    private final Map<String, String> listeners = new HashMap<>();
    private int callbackIds;
    ServiceController<QuavezoCaptureService> service;
    /** When set, startForeground throws it at the service's next start. */
    RuntimeException foregroundFailure;

    HostedApp() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Robolectric.setupContentProvider(MediaStoreDownloads.class, MediaStore.AUTHORITY);
        // FileProvider keeps its folders for the process's life; each test has a cache of its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // A phone's screen of 1080x2400 pixels.
        RuntimeEnvironment.setQualifiers("w360dp-h800dp-xxhdpi");
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        ShadowMediaProjection.screen =
            Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        ShadowMediaProjection.screen.eraseColor(Color.rgb(30, 90, 160));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = Shadow.extract(activity.getBridge().getWebView());
        messageHandler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        // The web layer listens for the screen-capture events.
        for (String event : new String[] {"frame", "stopped"}) {
            listeners.put(call("QuavezoScreenCapture", "addListener", "{\"eventName\":\"" + event + "\"}"), event);
        }
    }

    /** Posts a call as native-bridge.js does, lets the app work, and returns the call's id. */
    String call(String plugin, String method, String options) {
        String id = String.valueOf(++callbackIds);
        messageHandler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
            + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        settle();
        return id;
    }

    /** The call's answer from the bridge, or null while it has none. */
    JSONObject send(String plugin, String method, String options) {
        return answer(call(plugin, method, options));
    }

    /** The code that the call was rejected with, or null when it resolved. */
    String errorCode(String plugin, String method, String options) {
        JSONObject error = send(plugin, method, options).optJSONObject("error");
        return error == null ? null : error.optString("code");
    }

    /** The intent that the chooser the app started last offers to the user's choice of app. */
    Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return chooser == null ? null : chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    static byte[] read(Uri uri) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    JSONObject answer(String callbackId) {
        JSONObject answer = null;
        for (JSONObject message : messages()) {
            if (message.optString("callbackId").equals(callbackId)) answer = message;
        }
        return answer;
    }

    /** The data of each event sent to the web layer's listener for it, oldest first. */
    List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject message : messages()) {
            if (name.equals(listeners.get(message.optString("callbackId")))) events.add(message.optJSONObject("data"));
        }
        return events;
    }

    /** Every script that the bridge evaluated in the web view, oldest first. */
    List<String> scripts() {
        return webView.scripts;
    }

    String eventName(JSONObject message) {
        return listeners.get(message.optString("callbackId"));
    }

    List<JSONObject> messages() {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : scripts()) {
            if (script.startsWith(FROM_NATIVE)) messages.add(parse(script));
        }
        return messages;
    }

    static JSONObject parse(String script) {
        try {
            return new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /** Answers the screen-capture permission screen; OK hands back the system's projection token. */
    void answerPermission(boolean granted) {
        ShadowActivity screen = shadowOf(activity);
        Intent data = null;
        if (granted) {
            Bundle token = new Bundle();
            token.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
            data = new Intent().putExtras(token);
        }
        screen.receiveResult(screen.getNextStartedActivityForResult().intent,
            granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        settle();
    }

    /** Lets time pass on the device's clock, one display frame at a time. */
    void pass(Duration time) {
        for (long passed = 0; passed < time.toMillis(); passed += ShadowMediaProjection.FRAME_MS) {
            ShadowLooper.idleMainLooper(ShadowMediaProjection.FRAME_MS, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Runs every looper until nothing is due, starting and destroying the service as Android does. */
    void settle() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        while (busy) {
            busy = false;
            // A background looper's idle() also waits for the message that its thread is handling.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!quitting(looper) && looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!quitting(looper) && !shadowOf(looper).isIdle()) busy = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = application.getNextStartedService();
            if (started != null) {
                if (service == null) service = Robolectric.buildService(QuavezoCaptureService.class, started).create();
                if (foregroundFailure != null) shadowOf(service.get()).setThrowInStartForeground(foregroundFailure);
                service.withIntent(started).startCommand(0, 1);
                busy = true;
            }
            if (application.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
                busy = true;
            }
        }
    }

    /** A quit capture thread's looper is left alone: idling it would wait forever. */
    private static boolean quitting(Looper looper) {
        return ReflectionHelpers.getField(looper.getQueue(), "mQuitting");
    }
}
