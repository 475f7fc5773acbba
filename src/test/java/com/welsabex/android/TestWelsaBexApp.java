package com.welsabex.android;

import com.facebook.soloader.SoLoader;

/**
 * The app as the JVM host (Robolectric) runs it: SoLoader looks up no native libraries, which the
 * JVM lacks; everything else is WelsaBexApp's own start.
 */
public class TestWelsaBexApp extends WelsaBexApp {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
