/*
 * Gives the web layer three bridge methods: save a base64 document through
 * DocumentsFileStore.saveToSharedDownloads, open one in another app, and clear the files written
 * for opening. Each document method first runs readBytes, which rejects the call and returns null
 * when the payload is missing or undecodable, and then rejects empty data itself. openDocument
 * writes the bytes with DocumentsFileStore.writeToCache and turns that file into a FileProvider
 * URI under this package's authority. It then launches a chooser that carries a read grant for
 * that URI.
 */
package com.quavezo.ai;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * Saves documents to Downloads and opens them locally in another app.
 *
 * Android refuses to let one app read another app's files, so a document
 * cannot simply be handed over by path. The only sanctioned way is a
 * {@code content://} URI from a {@link FileProvider}, and that requires the
 * file to be copied somewhere the provider is allowed to serve. That copy
 * lives in the app's private cache.
 *
 * The bytes cross the Capacitor bridge as base64.
 */
@CapacitorPlugin(name = "QuavezoDocuments")
public class QuavezoDocumentsPlugin extends Plugin {

    private static final String TAG = "QuavezoDocuments";

    @PluginMethod
    public void saveToDownloads(PluginCall call) {
        byte[] data = readBytes(call);
        // When readBytes returns null it has already rejected the call, so this method only
        // returns and must not settle the call a second time.
        if (data == null) return;
        if (data.length == 0) {
            call.reject("That document is empty, so there is nothing to save.", "EMPTY_FILE");
            return;
        }
        try {
            DocumentsFileStore.SaveResult result = DocumentsFileStore.saveToSharedDownloads(
                getContext(),
                data,
                call.getString("filename"),
                call.getString("mimeType")
            );
            // The three fields of the save result are passed through unchanged to the web layer.
            JSObject response = new JSObject();
            response.put("outcome", result.outcome);
            response.put("filename", result.filename);
            response.put("location", result.location);
            call.resolve(response);
        } catch (IOException error) {
            Log.w(TAG, "The document could not be saved", error);
            call.reject("That document could not be saved.", "SAVE_FAILED", error);
        }
    }

    @PluginMethod
    public void openDocument(PluginCall call) {
        byte[] data = readBytes(call);
        if (data == null) return;
        if (data.length == 0) {
            call.reject("That document is empty, so there is nothing to open.", "EMPTY_FILE");
            return;
        }

        File file;
        try {
            file = DocumentsFileStore.writeToCache(getContext(), data, call.getString("filename"));
        } catch (IOException error) {
            call.reject("That document could not be prepared for opening.", "WRITE_FAILED", error);
            return;
        }

        Uri uri;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside every path
            // the provider is set up to serve.
            uri = FileProvider.getUriForFile(getContext(), authority(), file);
        } catch (IllegalArgumentException error) {
            // Reaching this means the provider's file_paths configuration
            // no longer covers the cache folder.
            call.reject("That document is outside the shared folder.", "NOT_SHAREABLE", error);
            return;
        }

        String mimeType = call.getString("mimeType");
        // Example: a call with no mimeType, or an empty one, is offered to viewers as generic
        // binary data.
        if (mimeType == null || mimeType.isEmpty()) mimeType = "application/octet-stream";

        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mimeType);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(view, call.getString("title", "Open with"));
        // A grant flag on an intent covers the URIs in its data and its ClipData. The chooser has
        // no data of its own, so the ClipData carries the file URI within the chooser's grant,
        // while the inner view intent keeps its own flag.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooser.setClipData(ClipData.newRawUri("", uri));

        try {
            start(chooser);
            // Resolves as soon as the chooser is launched; whether the user then picks a viewer is
            // not reported back.
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject(
                "No app on this device can open that file. Save it and open it elsewhere.",
                "NO_VIEWER",
                error
            );
        }
    }

    @PluginMethod
    public void clearOpenedFiles(PluginCall call) {
        // Resolves without reporting whether anything was deleted.
        DocumentsFileStore.clearCache(getContext());
        call.resolve();
    }

    /**
     * Returns the decoded bytes, or null after rejecting the call itself with NO_PAYLOAD or
     * BAD_PAYLOAD; every caller stops on null.
     */
    private byte[] readBytes(PluginCall call) {
        String encoded = call.getString("base64");
        if (encoded == null || encoded.isEmpty()) {
            call.reject("There is no document to work with.", "NO_PAYLOAD");
            return null;
        }
        try {
            return DocumentsFileStore.decodeBytes(encoded);
        } catch (IllegalArgumentException error) {
            call.reject("That document could not be read.", "BAD_PAYLOAD", error);
            return null;
        }
    }

    /**
     * Prefers the current activity so the chooser opens on top of it.
     */
    private void start(Intent intent) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(intent);
            return;
        }
        // Started from a non-activity context, the chooser needs its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private String authority() {
        // Example: for an application id of com.example.app the authority is
        // com.example.app.fileprovider; it has to match the FileProvider declared for the app.
        return getContext().getPackageName() + ".fileprovider";
    }
}
