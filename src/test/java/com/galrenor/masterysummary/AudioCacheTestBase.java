/*
 * Sets up each AudioCacheService test in a fixed order: the network is marked online, a local
 * receiver starts recording the service's broadcasts, and only then is the service created and
 * given its START intent. Afterwards the service is destroyed and the receiver dropped. Tests send
 * further commands through command(), read the newest matching broadcast with broadcast(), and run
 * the services the service queued with runNextService or runStartedServices. Those two build each
 * queued service and drain the IntentService worker loopers and then the main looper, so results
 * and broadcasts are in place when they return.
 */
package com.galrenor.masterysummary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts AudioCacheService as Android would, records its AudioCache broadcasts, and runs the
 * services that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {
    /**
     * Prefix of the actions the service accepts, e.g. ACTION + "START" below or ACTION +
     * "DOWNLOAD" in tests.
     */
    static final String ACTION = "com.galrenor.masterysummary.AudioCache.action.";
    /**
     * Prefix of extra keys, e.g. EXTRA + "FROM_URI".
     */
    static final String EXTRA = "com.galrenor.masterysummary.extra.";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    /**
     * Every recorded broadcast in arrival order; it is never cleared within a test, so broadcast()
     * searches all of it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        // Runs before the service exists, so the service is created with a connected network.
        setOnline(true);
        IntentFilter filter = new IntentFilter();
        // Only these nine actions under the broadcast prefix are recorded; any other action does
        // not match the filter.
        for (String name : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "CANCELLED", "DELETED",
                "ALREADY_IN_CACHE", "ERROR", "DOWNLOADING", "DOWNLOADED"}) {
            filter.addAction("com.galrenor.masterysummary.AudioCache.broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so broadcasts
        // carrying the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"));
        // create() and startCommand(flags 0, startId 1) run onCreate and onStartCommand with
        // START; get() returns the live instance that tests call directly.
        service = controller.create().startCommand(0, 1).get();
    }

    /** LocalBroadcastManager outlives a test: its receivers must go with the test. */
    @After
    public void stopService() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /** Tells NetworkStatus, through a connectivity change, whether a network is up. */
    final void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected wifi network is reported.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow alone notifies no one; this broadcast does, and idle() delivers it
        // before returning.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Delivers what was posted to the main thread, local broadcasts among them. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    final void command(Intent intent) {
        // Goes straight to the same service instance, with the same flags and startId as at
        // startup; idle() then delivers the broadcasts the command posted.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The last AudioCache broadcast of that name, or null. */
    final Intent broadcast(String name) {
        Intent result = null;
        for (Intent intent : broadcasts) {
            // Each match overwrites result, so the last wins: with two DOWNLOADED broadcasts the
            // second is returned.
            if (intent.getAction().equals("com.galrenor.masterysummary.AudioCache.broadcast." + name)) {
                result = intent;
            }
        }
        return result;
    }

    /** The map saved in the app's file of that name. */
    final AudioCacheMap readFile(String name) throws Exception {
        // Built with the service's default size and null, then filled from the file of that name
        // in the app's files directory.
        AudioCacheMap result = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        result.load(app.getFileStreamPath(name));
        return result;
    }

    /** Runs the next service that was started, to its end, and gives its class's simple name. */
    @SuppressWarnings("unchecked")
    final String runNextService() throws Exception {
        // Started services are queued rather than run; this takes the oldest, or null once the
        // queue is empty.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        // The unchecked cast assumes the component names a Service subclass.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // An IntentService handles its intent on a worker looper that stays paused in tests;
        // idling each looper whose thread is named IntentService[...] runs that work, and the main
        // looper is idled after to deliver what the work posted.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ((looper != Looper.getMainLooper()) && (looper.getThread().getName().startsWith("IntentService["))) {
                shadowOf(looper).idle();
            }
        }
        idle();
        return type.getSimpleName();
    }

    /** Runs every started service, and those that they start, and gives their names in order. */
    final List<String> runStartedServices() throws Exception {
        List<String> result = new ArrayList<>();
        // Services started by a run join the queue and are picked up by later calls, so the loop
        // ends only when the queue is empty.
        for (String name = runNextService(); name != null; name = runNextService()) {
            result.add(name);
        }
        return result;
    }

    /** Waits for work off the main thread (an AsyncTask), delivering what it posts back. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten-second cap; the loop ends when the condition holds or time runs out, with no failure
        // raised either way, so callers must assert afterwards.
        long end = System.currentTimeMillis() + 10000;
        do {
            // The sleep lets the background thread progress before the main looper is drained
            // again.
            Thread.sleep(5);
            idle();
        } while ((!condition.call()) && (System.currentTimeMillis() < end));
    }
}
