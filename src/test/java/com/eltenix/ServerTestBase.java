/*
 * Base for Robolectric tests that run the SDK against a local stub server. Every test starts the
 * server, sets the balancer URL property to it, counts each AsyncTask through an overridden
 * executor and resets the SDK singletons, and newProcess repeats that reset to simulate a restart
 * inside one test. Helpers read back what the server received, by path, and unpack the worker's
 * metric posts into events and aggregate entries. settle is the sync point: most helpers call it
 * before acting, so no task from earlier work lands in the middle of a new step.
 */
package com.eltenix;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.eltenix.core.logic.SdkController;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.network.Requests;
import com.eltenix.push.PushManager;

import org.cocos2dx.javascript.UtilsHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubs.server.ElteNixServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the SDK as the game does, against the server replacement on 127.0.0.1: an activity, the
 * INTERNET permission an install grants, UtilsHelper.init, and the main looper run while the
 * network works. Each test starts as a new process of the app, and ends, as a process does before
 * the next one starts, once the work it started is done.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected ElteNixServer server;
    protected Application app;
    protected ActivityController<Activity> activity;
    /** The AsyncTasks (requests, id lookups, pushes) started and not yet run to their end. */
    private final AtomicInteger running = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        // Each task is counted before it is queued and uncounted in finally, so settle sees it as
        // running from submission until it ends, even if it throws.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            // SERIAL_EXECUTOR runs the tasks one after another off the main looper, so their
            // network calls proceed while the test thread idles the looper.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // The server's own output is discarded through a PrintStream over a null stream.
        server = new ElteNixServer(0, new PrintStream(OutputStream.nullOutputStream()));
        server.setSecret("YOUR_ELTENIX_SECRET_KEY");
        server.start();
        // Set before newProcess and any game start, so the property is in place before any SDK
        // singleton exists.
        System.setProperty("eltenix.balancer.url", server.getBalancerUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Robolectric runs tests in one JVM, so static singletons left by an earlier test are
        // cleared here.
        newProcess();
    }

    @After
    public void stopServer() {
        // Waits for work still under way, so a late request neither hits a stopped server nor
        // leaks into the next test.
        settle();
        server.stop();
        // Cleared so the next test sets the URL of its own server.
        System.clearProperty("eltenix.balancer.url");
    }

    /** The game's start: its activity inits the bridge; returns once all init sends arrived. */
    protected void startGame() {
        // setup drives the activity through create, start, postCreate, resume and visible, as a
        // launch would.
        activity = Robolectric.buildActivity(Activity.class).setup();
        UtilsHelper.getInstance().init(activity.get());
        settle();
    }

    /** The app's process ends, once its work is done: the singletons go, the app's files stay. */
    protected void newProcess() throws Exception {
        // Settles first, so no task of the old process completes against the new singletons.
        settle();
        Object controller = get(SdkController.class, "instance", null);
        if (controller != null) {
            // The old controller's lifecycle callbacks are unregistered; left registered, they
            // would keep reacting to activity events after its instance is dropped.
            app.unregisterActivityLifecycleCallbacks(get(SdkController.class, "lifecycleCallbacks", controller));
        }
        set(SdkController.class, "instance", null);
        set(UtilsHelper.class, "instance", null);
        set(PushManager.class, "instance", null);
        set(Requests.class, "instance", null);
        // These static fields of DeviceUtils would otherwise carry ids over from one simulated
        // process to the next.
        DeviceUtils.advertisingId = null;
        DeviceUtils.lastUserId = null;
    }

    /** Sends what is pending, after the sends under way, and waits until the worker answered. */
    protected void sendNow() {
        settle();
        // Counted after settle, so only posts caused by the flush below count as new.
        int before = posts().size();
        // With nothing pending the flush sends nothing and the assertion below fails the test.
        SdkController.getInstance().flushIfPending();
        settle();
        assertTrue("nothing was sent", posts().size() > before);
    }

    /**
     * Runs the main looper until every task started has run and what it handed to the main thread
     * has been handled there, with no new task started by it.
     */
    protected void settle() {
        await(() -> {
            // The looper is not idled while tasks run, because the results they post would then be
            // handled while others are still in flight.
            if (running.get() > 0) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Checked again after the idle, because handling a result on the main thread may start
            // a new task; await then repeats until one idle starts none.
            return running.get() == 0;
        });
    }

    protected List<ElteNixServer.Received> received(String path) {
        List<ElteNixServer.Received> result = new ArrayList<>();
        for (ElteNixServer.Received request : server.getReceived()) {
            // The path must match exactly, so "/worker/core" does not also pick up other worker
            // paths.
            if (request.path.equals(path)) {
                result.add(request);
            }
        }
        return result;
    }

    /** The bodies of the worker's metric posts. */
    protected List<JSONObject> posts() {
        List<JSONObject> posts = new ArrayList<>();
        for (ElteNixServer.Received post : received("/worker/core")) {
            try {
                posts.add(new JSONObject(post.body));
            } catch (JSONException e) {
                // A body that is not JSON fails the test, with the body as the message.
                throw new AssertionError(post.body, e);
            }
        }
        return posts;
    }

    /** Every metric of that code the worker got, in any level: each event, or the aggregate. */
    protected List<JSONObject> events(String code) {
        return events(code, null);
    }

    /** The same, of one level only (null: any). */
    protected List<JSONObject> events(String code, String level) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject post : posts()) {
            // Each top-level key of a post is a level whose object holds metrics by code.
            for (Iterator<String> levels = post.keys(); levels.hasNext(); ) {
                String key = levels.next();
                Object metric = post.optJSONObject(key).opt(code);
                // && binds tighter than ||, so a level is skipped when a level was asked for and
                // this one differs, or when the code is absent.
                if (level != null && !level.equals(key) || metric == null) {
                    continue;
                }
                // An array holds one object per event; a single object is the aggregate form and
                // is added as it is.
                if (metric instanceof JSONArray) {
                    for (int i = 0; i < ((JSONArray) metric).length(); i++) {
                        events.add(((JSONArray) metric).optJSONObject(i));
                    }
                } else {
                    events.add((JSONObject) metric);
                }
            }
        }
        return events;
    }

    /** The entries of an aggregate ("ce", "rp") under that name, from every post. */
    protected List<JSONObject> entries(String code, String name) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject aggregate : events(code)) {
            JSONArray groups = aggregate.optJSONArray("entries");
            // Each group has a name and its own entries; matching groups from every post are
            // collected, so one name sent in two posts appears twice.
            for (int i = 0; i < groups.length(); i++) {
                if (groups.optJSONObject(i).optString("name").equals(name)) {
                    JSONArray entries = groups.optJSONObject(i).optJSONArray("entries");
                    for (int j = 0; j < entries.length(); j++) {
                        result.add(entries.optJSONObject(j));
                    }
                }
            }
        }
        return result;
    }

    /** Runs the main looper, as the device's main thread would, until the condition holds. */
    protected static void await(BooleanSupplier condition) {
        // The limit is 15 seconds of real time, not looper time, so delays skipped by idleFor do
        // not count against it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }
            // Between checks the looper is idled for about 20 ms, so work posted to the main
            // thread runs while background tasks go on.
            pump(20);
        }
    }

    protected static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while idles at least once even for 0 ms, and each pass sleeps 10 ms to give
        // background threads time.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T get(Class<?> type, String name, Object owner) throws Exception {
        // getDeclaredField only sees fields declared by that exact class, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked cast: a wrong T fails where the caller uses the value, not here.
        return (T) field.get(owner);
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null owner means only static fields can be set this way.
        field.set(null, value);
    }
}
