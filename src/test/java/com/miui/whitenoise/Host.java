/*
 * Stands in for Android's service handling in Robolectric tests. Services are created once per
 * class name and kept in a map. Each bound service's binder is registered so bindService gets it,
 * and deliver hands queued startService intents to onStartCommand, idling the main looper around
 * each one. waitFor repeats deliver with real sleeps until a condition holds, so work on the app's
 * own threads can finish. destroy ends the services and drains the shared network queue so nothing
 * leaks into the next test.
 */
package com.miui.whitenoise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;

import com.miui.whitenoise.bean.DotGridItem;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.view.GridItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to its user: services are made when first asked
 * for, a bound service hands over its binder, and each startService intent reaches the service's
 * onStartCommand.
 */
public final class Host {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The application's shadow records both the binder answers for bindService and the intents
     * passed to startService.
     */
    private final ShadowApplication mShadow = shadowOf(mApp);
    /**
     * One live instance per service class name. service() fills it and destroy() empties it, so
     * everything in a test talks to the same service object.
     */
    private final Map<String, Service> mServices = new HashMap<>();
    /**
     * Counts across every delivery, so the first onStartCommand gets start id 1, the next 2, and
     * so on, as the system would number them.
     */
    private int mStartId;

    /**
     * Every Host first fixes media lengths, then creates the timer service so that binds made
     * during activity setup are answered.
     */
    public Host() {
        // Robolectric plays no media: every clip it is handed counts as one second long.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Bound by the home screen and the play screen.
        service(TimerService.class.getName());
    }

    /**
     * Returns the cached instance, or creates one and registers it. The registration matches the
     * intent built here, an explicit component by class name. An unknown class name becomes an
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String name) {
        Service service = mServices.get(name);
        if (service == null) {
            try {
                Intent intent = new Intent().setClassName(mApp, name);
                service = Robolectric.buildService((Class<T>) Class.forName(name), intent).create().get();
                // The binder comes from the service's own onBind, so an activity binding this
                // intent receives the same object the test reads.
                mShadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(mApp, name),
                        service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            mServices.put(name, service);
        }
        return (T) service;
    }

    /** Whether the app has started or bound this service. */
    public boolean hasService(String name) {
        return mServices.containsKey(name);
    }

    /**
     * Ends the services, as the end of the process would: their players and background tasks
     * stop.
     */
    public void destroy() throws InterruptedException {
        // onDestroy runs for each service before the map is cleared. The next service() call for
        // that name builds a new instance.
        for (Service service : mServices.values()) {
            service.onDestroy();
        }
        mServices.clear();
        // The request queue outlives the test: what is left is dropped, and the request under
        // way finishes before the next test, so that no answer reaches a later test's looper.
        ((List<?>) TestSupport.staticField(NetworkExecutor.class, "sQueue")).clear();
        // Waits at most 500 × 10 ms, about 5 s, for the request under way to end. After that it
        // returns even if the task is still set.
        for (int i = 0; i < 500 && TestSupport.staticField(NetworkExecutor.class, "sRequestTask") != null; i++) {
            Thread.sleep(10);
        }
    }

    /**
     * Hands every intent started so far to its service, then runs what that posted.
     */
    public void deliver() {
        // Idling first runs posted work that may itself call startService, so those intents are
        // seen by the loop below.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = mShadow.getNextStartedService()) != null) {
            // A service not yet created is created here, and it is given the next start id.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++mStartId);
            // Idling after each call lets intents started by the service itself join the same
            // loop, which ends only when the queue is empty.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs the app until the condition holds: started services get their intents, the main
     * looper its messages, and the app's own threads (network, players) real time.
     */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of at least 10 ms each give the app roughly 4 s or more before the test fails
        // with the given description.
        for (int i = 0; i < 400; i++) {
            deliver();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
            // Advancing the looper's clock by 10 ms lets messages posted with a short delay come
            // due.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The active network: a ConnectivityManager.TYPE_*, or -1 for none. */
    public void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network. Any other type becomes a connected, available
        // network of that type.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Taps the grid cell (a GridItem or DotGridItem) of the element with this English title, then
     * runs what the tap started.
     */
    public void tapCell(GridView grid, String title) throws InterruptedException {
        TestSupport.play(20);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (cell instanceof GridItem || cell instanceof DotGridItem) {
                // The cell's element is read from its private field, because the title is matched
                // on the English title rather than on the shown text.
                ElementDetails element = TestSupport.field(cell, "elementDetails");
                if (title.equals(element.getEngTitle())) {
                    // Only visible rows are children, so the adapter position is the first visible
                    // position plus the child index; with first visible 3 and child 2, the click
                    // goes to position 5.
                    int position = grid.getFirstVisiblePosition() + i;
                    grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
                    deliver();
                    return;
                }
            }
        }
        // Reached when no visible cell carries the title, including cells scrolled off screen.
        throw new AssertionError("no cell " + title);
    }
}
