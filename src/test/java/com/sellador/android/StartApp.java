package com.sellador.android;

import android.app.Activity;

import com.sellador.android.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The start (README): the stand-in server, then the manifest's launcher activity as Android would
 * launch it, until the splash timer has run out; prints the screen that shows and writes both as
 * PNG files under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.server();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Showing SplashActivity: " + Backend.snap(splash, "splash"));
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        Backend.waitFor(splash::isFinishing);
        Activity screen = Backend.next(splash);
        System.out.println("Showing " + screen.getClass().getSimpleName() + ": "
                + Backend.snap(screen, screen.getClass().getSimpleName()));
    }
}
