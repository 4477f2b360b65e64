/*
 * Runs the app's services by hand in tests. Intents that Robolectric's shadow application records
 * are taken one at a time, sent to one lazily created instance per service class, and run through
 * onStartCommand with rising start ids. When the cache service is first created, it is also
 * registered for binding, so the activity's bind gets that instance's binder. until repeats
 * delivery and main-looper idling until a condition holds, and destroy must run after each test.
 */
package com.norverex.dangdutorgen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services: Robolectric records startService without running
 * it, so each recorded intent is delivered here to its service, created once as Android would.
 */
final class Host {
    /**
     * Keyed by class name, because a delivered intent names its component as a string and must
     * reach the same instance that service(Class) created.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final ShadowApplication application =
        shadowOf((Application) RuntimeEnvironment.getApplication());
    /**
     * Pre-incremented on each delivery, so the first start id is 1 and ids never repeat within one
     * Host.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate once, and every later lookup reuses this instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
            if (type == AudioCacheService.class) {
                // Registered only on first creation, so the binding always hands out the binder of
                // the one cached instance.
                application.setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), type),
                    service.onBind(new Intent()));
            }
        }
        return (T) service;
    }

    /** destroys the services, so their receivers leave the process-wide LocalBroadcastManager */
    void destroy() {
        // The map is not cleared, so a Host is meant to be used for one test only.
        for (Service service : services.values()) service.onDestroy();
    }

    /** delivers every intent started so far to its service */
    void deliver() {
        Intent intent;
        // Services started from inside onStartCommand join the queue and are delivered in the same
        // call, before the loop sees null.
        while ((intent = application.getNextStartedService()) != null) {
            // Robolectric records the activity's bind intent as started too; Android would not
            // start the service with it.
            if (intent.getAction() == null
                && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded ends the test as an assertion failure.
                throw new AssertionError(e);
            }
        }
    }

    /** delivers intents and idles the main looper until the condition holds */
    void until(BooleanSupplier condition) {
        // The deadline is ten seconds of wall-clock time, counted from the first call.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            // Idling runs posted main-thread work such as local broadcasts and callbacks, which
            // may start further services; those are delivered on the next pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out");
            try {
                // The short sleep lets background threads make progress between polls.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
