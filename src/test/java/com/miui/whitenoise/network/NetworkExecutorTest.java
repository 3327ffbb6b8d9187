/*
 * Tests the request executor against a local MockWebServer. It covers results for text, a failed
 * status and a refused connection, audio and file downloads written to their folders, and the
 * order in which queued requests run by priority. The listener records each result and progress
 * value in synchronized lists, because callbacks can come from worker threads. It also counts down
 * a latch that each test sizes to its number of expected results.
 */
package com.miui.whitenoise.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.miui.whitenoise.interfaces.ResponseListener;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.MediaBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class NetworkExecutorTest {

    private MockWebServer mServer;
    private final List<String> mResults = Collections.synchronizedList(new ArrayList<String>());
    private final List<Long> mProgress = Collections.synchronizedList(new ArrayList<Long>());
    private CountDownLatch mDone;

    @Before
    public void setUp() throws Exception {
        mServer = new MockWebServer();
        // Answers by path: /slow waits 400 ms before answering, /missing gets a 404, and any other
        // path gets a body naming the path.
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String path = request.getPath();
                if (path.startsWith("/slow")) {
                    Thread.sleep(400);
                }
                if (path.startsWith("/missing")) {
                    return new MockResponse().setResponseCode(404);
                }

                return new MockResponse().setBody("body of " + path);
            }
        });
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    private ResponseListener listener() {
        return new ResponseListener() {
            @Override
            public void onResponseProgress(String url, long current, long count, boolean done) {
                // Only the byte count so far is kept, so the list holds every download's progress
                // in the order reported.
                mProgress.add(current);
            }

            @Override
            public void onResult(String url, ResultCode resultCode, Object info) {
                mResults.add(resultCode + " " + info);
                // Each test creates mDone before starting requests, since this countdown would
                // fail on a null latch.
                mDone.countDown();
            }
        };
    }

    private void await() throws InterruptedException {
        // Five seconds bounds every test, so a request that never reports fails here instead of
        // hanging.
        assertTrue("requests finished", mDone.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void textGivesTheBodyAndAFailedStatusOrConnectionGivesFailure() throws Exception {
        MockWebServer gone = new MockWebServer();
        // The URL is taken first and the server shut down, so connecting to that port is refused.
        String refused = gone.url("/appInfo").toString();
        gone.shutdown();
        mDone = new CountDownLatch(3);
        // One request carries three URLs, and each reports its own result in order: the body for
        // the 200 answer, and FAILURE with empty info for both the 404 and the refusal.
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.TEXT, listener(),
                mServer.url("/appInfo").toString(), mServer.url("/missing").toString(), refused));
        await();
        assertEquals("SUCCESS body of /appInfo", mResults.get(0));
        assertEquals("FAILURE ", mResults.get(1));
        assertEquals("FAILURE ", mResults.get(2));
    }

    @Test
    public void theElementListReportsAFailedConnection() throws Exception {
        // No content server runs, so the connection is refused.
        mDone = new CountDownLatch(1);
        NetworkTaskManager.dowloadSceneLineElements(listener());
        await();
        // A refused element list reports null as its info, unlike the empty info of a text
        // request.
        assertEquals("FAILURE null", mResults.get(0));
    }

    @Test
    public void audioAndFilesAreWrittenToTheirFolders() throws Exception {
        mDone = new CountDownLatch(2);
        String audioUrl = mServer.url("/audio/written.mp3").toString();
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.AUDIO, listener(), audioUrl));
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.FILE, listener(),
                mServer.url("/file/update.apk").toString()));
        await();

        // The audio is stored under its name without the extension, which getAudioPathFromSd turns
        // into the file's path.
        File audio = new File(AudioUtils.getAudioPathFromSd("written"));
        assertEquals("body of /audio/written.mp3", new String(Files.readAllBytes(audio.toPath()), StandardCharsets.UTF_8));
        assertTrue(AudioUtils.isAudioCached(audioUrl));
        assertEquals("SUCCESS " + audioUrl, mResults.get(0));
        // A file keeps the last part of its URL as its name under the file root, and its result
        // info is the absolute path.
        File apk = new File(MediaBase.getFileRootPath() + "update.apk");
        assertEquals("SUCCESS " + apk.getAbsolutePath(), mResults.get(1));
        assertTrue(apk.exists());
        // The next-to-last progress entry equals the audio file's length, the final count of its
        // download.
        assertEquals(Long.valueOf(audio.length()), mProgress.get(mProgress.size() - 2));
    }

    @Test
    public void highPriorityJumpsTheQueue() throws Exception {
        mDone = new CountDownLatch(4);
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.TEXT, listener(),
                mServer.url("/slow").toString()));
        // The others come while the first is under way.
        mServer.takeRequest();
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.TEXT, listener(),
                mServer.url("/normal").toString()));
        WNRequest high = new WNRequest(NetworkExecutor.RequestType.TEXT, listener(), mServer.url("/high").toString());
        // HIGH priority moves this request ahead of the normal one queued before it.
        high.setPriority(WNRequest.PRIORITY.HIGH);
        NetworkExecutor.executeRequest(high);
        await();
        assertEquals("SUCCESS body of /slow", mResults.get(0));
        assertEquals("SUCCESS body of /high", mResults.get(1));
        assertEquals("SUCCESS body of /normal", mResults.get(2));
        // The request that was cut short goes again behind the others.
        assertEquals("SUCCESS body of /slow", mResults.get(3));
    }
}
