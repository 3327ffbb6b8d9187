package com.miui.whitenoise;

import com.miui.whitenoise.interfaces.ResponseListener;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.network.WNRequest;
import com.miui.whitenoise.util.UpdateHelper;
import com.miui.whitenoise.util.Util;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.util.concurrent.atomic.AtomicReference;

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

    /** What update/check answers for this build, handed to UpdateHelper as the app would. */
    protected void checkForUpdate() throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.TEXT, new ResponseListener() {
            @Override
            public void onResponseProgress(String url, long current, long count, boolean done) {
            }

            @Override
            public void onResult(String url, ResultCode resultCode, Object info) {
                answer.set(info.toString());
            }
        }, String.format(NetworkExecutor.URL_GET_UPDATE_INFO, Util.getVersionCode())));
        mHost.waitFor("update/check", () -> answer.get() != null);
        UpdateHelper.handleUpdateResponse(answer.get());
        mHost.deliver();
    }
}
