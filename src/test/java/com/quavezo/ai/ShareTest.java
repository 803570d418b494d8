package com.quavezo.ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final File shareFolder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "quavezo-share");

    /** A file, given as base64 or as a data URL, is shared from the share folder, which clearing removes. */
    @Test
    public void sharesFilesThenClearsThem() throws Exception {
        HostedApp app = new HostedApp();
        for (String base64 : new String[] {"bm90ZXM=", "data:text/plain;base64,bm90ZXM="}) {
            assertTrue(app.send("QuavezoShare", "share", "{\"base64\":\"" + base64 + "\",\"filename\":\"../notes.txt\","
                + "\"mimeType\":\"text/plain\",\"title\":\"Notes\",\"text\":\"see attached\"}").getBoolean("success"));
            Intent send = app.chosen();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals("see attached", send.getStringExtra(Intent.EXTRA_TEXT));
            Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            assertEquals("com.quavezo.ai.fileprovider", stream.getAuthority());
            assertEquals(stream, send.getClipData().getItemAt(0).getUri());
            assertArrayEquals("notes".getBytes(), HostedApp.read(stream));
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertArrayEquals(new String[] {"_notes.txt"}, shareFolder.list());
        }
        assertTrue(app.send("QuavezoShare", "clearSharedFiles", "{}").getBoolean("success"));
        assertFalse(shareFolder.exists());
    }

    /** Text and a link go out together as plain text; either alone goes as it is. */
    @Test
    public void sharesTextAndLinks() throws Exception {
        HostedApp app = new HostedApp();
        assertTrue(app.send("QuavezoShare", "share", "{\"text\":\"hi\",\"url\":\"https://example.org\",\"title\":\"T\"}")
            .getBoolean("success"));
        Intent send = app.chosen();
        assertEquals("text/plain", send.getType());
        assertEquals("hi\nhttps://example.org", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        app.send("QuavezoShare", "share", "{\"url\":\"https://example.org\",\"text\":\"\"}");
        assertEquals("https://example.org", app.chosen().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rejectsNothingBadAndEmptyShares() {
        HostedApp app = new HostedApp();
        assertEquals("NOTHING_TO_SHARE", app.errorCode("QuavezoShare", "share", "{}"));
        assertEquals("NOTHING_TO_SHARE", app.errorCode("QuavezoShare", "share", "{\"text\":\"  \",\"url\":\"\"}"));
        assertEquals("BAD_PAYLOAD", app.errorCode("QuavezoShare", "share", "{\"base64\":\"A\"}"));
        assertEquals("EMPTY_FILE", app.errorCode("QuavezoShare", "share", "{\"base64\":\"data:,\"}"));
        assertEquals(null, app.chosen());
    }
}
