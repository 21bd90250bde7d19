/*
 * Acts as the Android system for the tests. start keeps one Robolectric ServiceController per
 * service class, creating it on first use and delivering each intent with an increasing start id.
 * A receiver registered in the constructor collects local broadcasts of the given actions. until
 * keeps running the main looper and any services the code started until a condition holds, and
 * await uses it to take the next matching broadcast. Construct the host before starting services,
 * and call close at the end.
 */
package com.Dalbetec.goodapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts as Android would, one instance a class, and keeps the
 * local broadcasts of the given actions.
 */
final class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because the receiver adds while await iterates and removes. Iteration runs
     * over a snapshot, so removing during the loop does not throw.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    /**
     * Keyed by class name, so a second intent to the same service reuses the running instance
     * instead of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Shared across all services and pre-incremented, so the first start id is 1.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    ServiceHost(String... actions) {
        // What Android does when it starts the app: temporary files go to its cache folder, and
        // the system reports that the network is up.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the connectivity broadcast before the constructor returns.
        shadowOf(Looper.getMainLooper()).idle();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Ends the services and stops listening, as the end of the app's process would. */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }

    /** Delivers the intent to its service, creating the service first if it is not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        // Only explicit intents are accepted, because the component's class name picks the
        // service.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (null == controller) {
            try {
                // create runs onCreate once per class. A missing class fails the test as an
                // AssertionError.
                controller = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        // Flags are 0, and each delivery gets the next start id, as a real start would.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Unchecked cast: the caller chooses T and must match the service class.
        return (T) controller.get();
    }

    /** Delivers the intents that were sent to services so far. */
    void runStarted() {
        // Pops intents passed to startService from the shadow application until none are left,
        // routing each one through start.
        for (Intent next; null != (next = shadowOf(app).getNextStartedService()); ) {
            start(next);
        }
    }

    /** Runs the main thread and the started services until the condition holds. */
    void until(BooleanSupplier condition) {
        // The deadline is 10 seconds. Each round idles the main looper to deliver posted work and
        // local broadcasts, runs newly started services, then sleeps 5 ms to let worker threads
        // progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs work posted during the final check before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next broadcast with the action, and takes it. */
    Intent await(final String action) {
        // A one-element array, because the anonymous class can only capture a final reference.
        final Intent[] found = new Intent[1];
        until(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Takes the earliest matching broadcast and removes it. Broadcasts of other
                // actions stay queued for later awaits.
                for (Intent intent : broadcasts) {
                    if (action.equals(intent.getAction())) {
                        broadcasts.remove(intent);
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }
}
