/*
 * The app's only activity: Capacitor's BridgeActivity hosts the web layer, and the three Quavezo
 * plug-ins are registered before super.onCreate, which builds the bridge from them.
 */
package com.quavezo.ai;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(QuavezoDocumentsPlugin.class);
        registerPlugin(QuavezoSharePlugin.class);
        registerPlugin(QuavezoScreenCapturePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
