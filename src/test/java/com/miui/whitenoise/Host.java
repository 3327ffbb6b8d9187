package com.miui.whitenoise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.miui.whitenoise.service.TimerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * The part of Android that Robolectric leaves to its user: services are made when first asked
 * for, a bound service hands over its binder, and each startService intent reaches the service's
 * onStartCommand.
 */
public final class Host {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ShadowApplication mShadow = shadowOf(mApp);
    private final Map<String, Service> mServices = new HashMap<>();
    private int mStartId;

    public Host() {
        // Bound by the home screen and the play screen.
        service(TimerService.class.getName());
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(String name) {
        Service service = mServices.get(name);
        if (service == null) {
            try {
                Intent intent = new Intent().setClassName(mApp, name);
                service = Robolectric.buildService((Class<T>) Class.forName(name), intent).create().get();
                mShadow.setComponentNameAndServiceForBindService(new ComponentName(mApp, name),
                        service.onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            mServices.put(name, service);
        }
        return (T) service;
    }

    /**
     * Ends the services, as the end of the process would: their players and background tasks
     * stop.
     */
    public void destroy() {
        for (Service service : mServices.values()) {
            service.onDestroy();
        }
        mServices.clear();
    }

    /**
     * Hands every intent started so far to its service, then runs what that posted.
     */
    public void deliver() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = mShadow.getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++mStartId);
            ShadowLooper.idleMainLooper();
        }
    }
}
