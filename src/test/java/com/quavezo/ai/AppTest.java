package com.quavezo.ai;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** MainActivity's bridge holds the three plug-ins, and each answers a call from the web layer. */
    @Test
    public void startsWithTheThreePlugins() throws Exception {
        HostedApp app = new HostedApp();
        assertTrue(app.send("QuavezoDocuments", "clearOpenedFiles", "{}").getBoolean("success"));
        assertTrue(app.send("QuavezoShare", "clearSharedFiles", "{}").getBoolean("success"));
        assertTrue(app.send("QuavezoScreenCapture", "stop", "{}").getBoolean("success"));
    }
}
