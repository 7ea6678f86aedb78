package com.quararex.tts;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (README): launches the launcher activity of the manifest, or the one named with
 * -Dactivity=..., follows what it starts as a phone would, and writes target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StubServer.start(new File("stubs/data"));
        Host host = new Host();
        host.launch(host.launchIntent(System.getProperty("activity", "")));
        Activity shown = host.top();
        File png = host.screenshot(shown, shown.getClass().getSimpleName());
        System.out.println("Started " + shown.getClass().getName() + "; screen: " + png.getAbsolutePath());
    }
}
