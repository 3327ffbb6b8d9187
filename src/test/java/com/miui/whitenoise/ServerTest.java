/*
 * Starts one content server before any test of a subclass runs, so that every test of the class
 * can reach it, and stops it once the class has finished.
 */
package com.miui.whitenoise;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stub.ContentServer;

/**
 * A test of the running app with the stand-in content server up, from before the application
 * starts.
 */
public abstract class ServerTest extends AppTest {

    private static ContentServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }
}
