package com.sellador.android;

import android.app.Activity;

import com.sellador.android.activities.LoginActivity;
import com.sellador.android.activities.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Account and home jobs: launch, login, PIN, home drawer, settings and re-login.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        Backend.server();
    }

    private Activity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        Backend.waitFor(splash::isFinishing);
        return Backend.next(splash);
    }

    @Test
    public void launchWithNobodyLoggedInEndsOnLogin() {
        assertTrue(launch() instanceof LoginActivity);
    }
}
