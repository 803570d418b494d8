/*
 * Opens the Android share sheet for either a file or plain text sent from the web layer. share
 * picks the route. With a base64 payload, it decodes it, writes it into a quavezo-share folder in
 * the cache, turns it into a FileProvider URI and sends it with a read grant. Otherwise it sends
 * the link and the text as text/plain. Both routes end in startChooser, which settles the call,
 * and clearSharedFiles deletes that folder together with everything in it.
 */
package com.quavezo.ai;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;

/**
 * Native share sheet with file support. A file payload is written to this
 * app's private cache and offered through a {@link FileProvider} URI, so the
 * receiving app reads it through Android's own grant instead of ever touching
 * a raw path.
 */
@CapacitorPlugin(name = "QuavezoShare")
public class QuavezoSharePlugin extends Plugin {

    private static final String SHARE_DIR = "quavezo-share";

    @PluginMethod
    public void share(PluginCall call) {
        String base64 = call.getString("base64");
        String url = call.getString("url");
        String text = call.getString("text");
        String title = call.getString("title");
        String mimeType = call.getString("mimeType");
        String filename = call.getString("filename");

        // A non-empty payload always takes the file route, even when url or text is also set; the
        // text then travels as EXTRA_TEXT beside the file, and url is not sent.
        if (base64 != null && !base64.isEmpty()) {
            shareFile(call, base64, filename, mimeType, title, text);
            return;
        }

        // Without a file, share the link and/or text as plain text.
        String subject = firstNonEmpty(url, text);
        if (subject == null) {
            call.reject("There is nothing to share.", "NOTHING_TO_SHARE");
            return;
        }
        // Example: url "u" with text "t" shares "t\nu"; with only one of them set, the non-blank
        // one is shared as is. firstNonEmpty tests trimmed values but returns the original string,
        // while this check does not trim.
        boolean combined = url != null && !url.isEmpty() && text != null && !text.isEmpty();
        Intent intent = buildTextIntent(title, combined ? text + "\n" + url : subject);
        startChooser(call, intent);
    }

    @PluginMethod
    public void clearSharedFiles(PluginCall call) {
        // Removes the folder itself as well as its files; writeToCache recreates it on the next
        // file share.
        DocumentsFileStore.deleteRecursively(shareDirectory());
        call.resolve();
    }

    private void shareFile(
        PluginCall call,
        String base64,
        String filename,
        String mimeType,
        String title,
        String text
    ) {
        byte[] data;
        try {
            // A data-URL prefix is accepted as well as bare base64; see DocumentsFileStore.decodeBytes.
            data = DocumentsFileStore.decodeBytes(base64);
        } catch (IllegalArgumentException error) {
            call.reject("That file could not be read.", "BAD_PAYLOAD", error);
            return;
        }
        if (data.length == 0) {
            call.reject("That file is empty, so there is nothing to share.", "EMPTY_FILE");
            return;
        }

        File file;
        try {
            file = writeToCache(data, filename);
        } catch (IOException error) {
            call.reject("That file could not be prepared for sharing.", "WRITE_FAILED", error);
            return;
        }

        Uri uri;
        try {
            uri = FileProvider.getUriForFile(getContext(), authority(), file);
        } catch (IllegalArgumentException error) {
            call.reject("That file is outside the shared folder.", "NOT_SHAREABLE", error);
            return;
        }

        String safeMime = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(safeMime);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (title != null && !title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        if (text != null && !text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);

        // Grant the receiver read access to the file URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A grant flag applies to the URIs in an intent's data and ClipData, so the URI is put in
        // the ClipData as well as in EXTRA_STREAM.
        intent.setClipData(ClipData.newRawUri("", uri));
        startChooser(call, intent);
    }

    /**
     * Two shares under one sanitised name leave only the later content on disk.
     */
    private File writeToCache(byte[] data, String filename) throws IOException {
        return DocumentsFileStore.writeToFolder(shareDirectory(), data, filename);
    }

    private Intent buildTextIntent(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null && !title.isEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        return intent;
    }

    private void startChooser(PluginCall call, Intent intent) {
        Intent chooser = Intent.createChooser(intent, "Share with");
        // The grant flag is set on the chooser too, so the URI in the target intent's ClipData
        // stays readable once the chooser passes it on.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(chooser);
            } else {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(chooser);
            }
            call.resolve();
        } catch (Exception error) {
            // Any failure to launch, not only a missing target, is reported as NO_TARGET.
            call.reject("No app on this device can receive that share.", "NO_TARGET", error);
        }
    }

    private File shareDirectory() {
        // Lives under getCacheDir, private storage that Android may clear when space runs low.
        return new File(getContext().getCacheDir(), SHARE_DIR);
    }

    private String authority() {
        return getContext().getPackageName() + ".fileprovider";
    }

    private String firstNonEmpty(String first, String second) {
        if (first != null && !first.trim().isEmpty()) return first;
        if (second != null && !second.trim().isEmpty()) return second;
        return null;
    }
}
