package com.meldelia;

import com.meldelia.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.AppServer;

/**
 * The app's start (README: `mvn -B test -Dtest=AppStart`): Robolectric is the app's host here. Starts the
 * app's stand-in server on this machine, then the app from its launcher activity, lets it run its own flow
 * (company code, splash, log-in) and prints the screen it reached and what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The server is started before the app launches, because the app's first screens call it.
        // The finally block stops it even when the wait or the printing throws.
        AppServer server = AppServer.start();
        try {
            AppDriver driver = new AppDriver();
            driver.launch();
            // The result is not checked. Whatever screen is current once this returns, after at
            // most 30 seconds, is printed.
            driver.runUntilScreen(LoginActivity.class, Duration.ofSeconds(30));
            System.out.println("Screen reached: " + driver.current.getClass().getName());
            for (String text : driver.visibleTexts()) System.out.println("  " + text);
        } finally {
            server.stop();
        }
    }
}
