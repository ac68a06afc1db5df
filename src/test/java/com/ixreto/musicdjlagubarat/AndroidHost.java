/*
 * Robolectric only records startService calls, so the host drains them with startServices and
 * drives each service through a ServiceController, one per class, so later starts reach the same
 * instance. Its receiver, registered in the constructor, appends matching broadcasts to broadcasts
 * as the main looper delivers them. runUntil alternates starting services, idling the main looper
 * and short real sleeps, which gives the services' worker threads time to run. Tests read outcomes
 * with last and await.
 */
package com.ixreto.musicdjlagubarat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the example: starts each service that the code starts,
 * runs the main looper, and records the AudioCache broadcasts. As a rule it destroys what it
 * started after each test: LocalBroadcastManager outlives a test, with its receivers.
 */
final class AndroidHost extends ExternalResource {
    static final String ACTION = "com.ixreto.musicdjlagubarat.AudioCache.action.";
    static final String BROADCAST = "com.ixreto.musicdjlagubarat.AudioCache.broadcast.";
    static final String EXTRA = "com.ixreto.musicdjlagubarat.extra.";
    /**
     * Only these names, prefixed with BROADCAST and carrying category DEFAULT, are recorded; any
     * other action goes unrecorded.
     */
    static final String[] BROADCASTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
            "DELETED", "ERROR", "LOADED", "SAVED", "CANCELLED"};

    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final List<String> startedServices = new ArrayList<>();
    /**
     * Keyed by class name; after destroys these, and destroy removes one so it isn't destroyed
     * twice.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Counts up across all starts, so the first start command gets 1.
     */
    private int startId;

    AndroidHost() {
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @Override
    protected void after() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Sends the action to AudioCacheService as a caller does, and runs what it starts.
     */
    void send(String action, Object... extras) {
        Intent intent = new Intent(context, AudioCacheService.class).setAction(ACTION + action);
        // Extras come as name-value pairs, with names lacking the EXTRA prefix: send("DOWNLOAD",
        // "FROM_URI", url) sets com.ixreto.musicdjlagubarat.extra.FROM_URI to url. A value that is
        // neither Boolean nor String must be Parcelable.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof String) {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (Parcelable) extras[i + 1]);
            }
        }
        context.startService(intent);
        startServices();
    }

    /**
     * Starts AudioCacheService and binds it, as a client in the package does.
     */
    AudioCacheService startAndBind() {
        send("START");
        // The START intent created the controller, so get returns the service instance; onBind is
        // then called directly rather than through bindService.
        AudioCacheService service = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(context, AudioCacheService.class));
        return binder.getService();
    }

    void destroy(Class<? extends Service> type) {
        running.remove(type.getName()).destroy();
    }

    /**
     * Starts each recorded service intent: a running service gets it through onStartCommand.
     * Returns whether there was any.
     */
    @SuppressWarnings("unchecked")
    boolean startServices() {
        boolean started = false;
        // getNextStartedService hands out the recorded intents one by one, in order, until null;
        // started turns true once any was taken.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; started = true) {
            String name = intent.getComponent().getClassName();
            startedServices.add(name);
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    // create runs onCreate once, on the first intent for that class.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException exception) {
                    throw new AssertionError(exception);
                }
                running.put(name, controller);
            }
            // Flags 0; every intent, the first included, is delivered through onStartCommand.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return started;
    }

    /**
     * Starts services and runs the main looper until done holds; fails after about ten seconds
     * (counted in real sleeps: Robolectric's clock stands still).
     */
    void runUntil(BooleanSupplier done) {
        for (int i = 0; ; i++) {
            boolean started = startServices();
            shadowOf(Looper.getMainLooper()).idle();
            // done is trusted only after a pass that started nothing, so work set off by a fresh
            // start gets at least one more pass.
            if (!started && done.getAsBoolean()) return;
            // About 2000 passes, each with a 5 ms sleep, make the ten seconds.
            if (i > 2000) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // Keeps overwriting, so the latest match wins; null when none arrived.
            if (intent.getAction().equals(BROADCAST + action)) found = intent;
        }
        return found;
    }

    /**
     * Runs until the broadcast arrives and returns it.
     */
    Intent await(String action) {
        // A matching broadcast recorded earlier in the test also satisfies this, which is why
        // tests clear broadcasts first.
        runUntil(() -> last(action) != null);
        return last(action);
    }
}
