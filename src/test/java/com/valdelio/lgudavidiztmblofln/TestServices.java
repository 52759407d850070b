/*
 * Shared helpers for the Robolectric tests: the application, main-looper idling, running started
 * IntentServices synchronously and recording local broadcasts. runStarted drains the application's
 * queue of started services and passes each IntentService intent to handle. handle builds the
 * service with that intent, calls its onHandleIntent on the calling thread and idles the looper.
 * Services started during that work join the same queue, so the loop runs them as well. listen
 * registers on the static LocalBroadcastManager instance, so tests call forgetEarlierReceivers
 * before it.
 */
package com.valdelio.lgudavidiztmblofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the app's worker services under Robolectric: each IntentService
 * that was started is created with its intent and handles it, and the main looper is idled so
 * local broadcasts arrive.
 */
final class TestServices {
    private TestServices() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * LocalBroadcastManager keeps its receivers in a static instance, which outlives a test: the
     * services of earlier tests would still answer.
     */
    static void forgetEarlierReceivers() throws Exception {
        // Nulling the static field makes the next getInstance create a manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        // Runs every task posted to the main looper so far, including the delivery of pending
        // local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the started worker services, and those they start in turn, except the skipped class. */
    static void runStarted(Class<?> skipped) throws Exception {
        // Idles first so posted work that may start services has run before the queue is read.
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // Intents for services that are not IntentServices, or for the skipped class, are
            // taken off the queue and dropped, not kept for later.
            if (IntentService.class.isAssignableFrom(type) && type != skipped) {
                handle(intent);
            }
        }
    }

    static void runStarted() throws Exception {
        runStarted(null);
    }

    /** Creates the worker service named by the intent and has it handle the intent. */
    static IntentService handle(Intent intent) throws Exception {
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        IntentService service = (IntentService) Robolectric.buildService(type, intent).create().get();
        // Looked up on IntentService because onHandleIntent is protected there; invoking it still
        // runs the subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Runs on the caller's thread, so the intent is fully handled when handle returns; an
        // exception it throws comes wrapped in InvocationTargetException.
        onHandleIntent.invoke(service, intent);
        // Idles so broadcasts the service sent are delivered before the caller asserts.
        idle();
        return service;
    }

    /** Records every local broadcast of the given actions. */
    static List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must list every category a broadcast carries, so DEFAULT is added for
        // broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered, which happens when the looper is idled.
        return received;
    }
}
