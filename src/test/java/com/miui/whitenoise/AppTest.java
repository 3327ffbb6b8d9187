/*
 * Base for app tests: each test starts on cleared state with a fresh Host, and ends with the
 * Host's services destroyed.
 */
package com.miui.whitenoise;

import org.junit.After;
import org.junit.Before;

/**
 * A test of the running app: the app's leftovers of earlier tests are cleared, and the Host plays
 * Android's part.
 */
public abstract class AppTest {

    protected Host mHost;

    @Before
    public void setUpHost() {
        // Clearing comes before the Host is made, because the Host's constructor already creates
        // and binds the timer service.
        TestSupport.reset();
        mHost = new Host();
    }

    @After
    public void tearDownHost() throws Exception {
        mHost.destroy();
    }
}
