package com.meldelia;

import org.junit.After;
import org.junit.Before;

import stubserver.AppServer;

/** The app's tests run the app (AppDriver) against the app's server stand-in, started anew for each test. */
public abstract class AppTestBase {
    protected AppServer server;
    protected final AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }
}
