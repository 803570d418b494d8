package com.quavezo.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    /** "%PDF-1.4 hi" */
    private static final String PDF = "{\"base64\":\"JVBERi0xLjQgaGk=\",\"filename\":\"report.pdf\",\"mimeType\":\"application/pdf\"}";
    private static final byte[] BYTES = "%PDF-1.4 hi".getBytes();

    /** The document lands in the shared Downloads, and a second one under a name of its own. */
    @Test
    public void savesToDownloads() throws Exception {
        HostedApp app = new HostedApp();
        JSONObject saved = app.send("QuavezoDocuments", "saveToDownloads", PDF).getJSONObject("data");
        assertEquals("saved", saved.getString("outcome"));
        assertEquals("report.pdf", saved.getString("filename"));
        assertArrayEquals(BYTES, HostedApp.read(Uri.parse(saved.getString("location"))));
        JSONObject again = app.send("QuavezoDocuments", "saveToDownloads", PDF).getJSONObject("data");
        assertNotEquals("report.pdf", again.getString("filename"));
        assertArrayEquals(BYTES, HostedApp.read(Uri.parse(again.getString("location"))));
    }

    /** A viewer is offered the document to read, then the opened files are cleared. */
    @Test
    public void opensThenClearsDocuments() throws Exception {
        HostedApp app = new HostedApp();
        assertTrue(app.send("QuavezoDocuments", "openDocument", PDF).getBoolean("success"));
        Intent view = app.chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.quavezo.ai.fileprovider", view.getData().getAuthority());
        assertArrayEquals(BYTES, HostedApp.read(view.getData()));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertTrue(app.send("QuavezoDocuments", "clearOpenedFiles", "{}").getBoolean("success"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "quavezo-documents").exists());
    }

    @Test
    public void rejectsMissingBadAndEmptyPayloads() {
        HostedApp app = new HostedApp();
        assertEquals("NO_PAYLOAD", app.errorCode("QuavezoDocuments", "saveToDownloads", "{}"));
        assertEquals("BAD_PAYLOAD", app.errorCode("QuavezoDocuments", "openDocument", "{\"base64\":\"A\"}"));
        assertEquals("BAD_PAYLOAD", app.errorCode("QuavezoDocuments", "openDocument", "{\"base64\":\"data:text/plain\"}"));
        assertEquals("EMPTY_FILE", app.errorCode("QuavezoDocuments", "saveToDownloads", "{\"base64\":\"data:text/plain;base64,\"}"));
        assertEquals(null, app.chosen());
    }
}
