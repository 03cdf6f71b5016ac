/*
 * Runs the SDK under Robolectric as the game would on a device, driven by a text file of commands.
 * run() sets up a resumed activity and inits the UtilsHelper bridge. It then reads each line and
 * hands it to run(line), which either drives the activity lifecycle, moves the looper clock,
 * restarts the process state, fires Firebase token and push callbacks, or calls a UtilsHelper
 * static method through call(). After each line, pump() drains the main looper in real time so
 * background work can post back before any new toast is printed. The activity field is the one
 * shared piece of state, and restart() replaces it.
 */
package com.eltenix.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.eltenix.core.logic.SdkController;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.network.Requests;
import com.eltenix.push.PushManager;
import com.eltenix.push.logic.DTDFcmInstanceIdService;
import com.eltenix.push.logic.DTDFcmMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.javascript.UtilsHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: does the game's part under Robolectric, which stands in for the device. It
 * starts an activity, inits the bridge as the game's activity does, then runs the calls file
 * (-Dcalls, one call a line) as the game's script would: a UtilsHelper static method with its
 * arguments, dvdLevelUp(4, 300). Besides calls it knows: stop and start (the activity goes to the
 * background and back, as on a device: onRestart, onStart, onResume), restart (the app's process
 * ends and starts again with its files), wait N (N seconds pass on the main looper's clock, so the
 * SDK's timers fire), sleep N (N real seconds), token (Firebase refreshes the push token) and push
 * {json} (a push arrives with that data; the notification shown is printed). A line that shows
 * a toast prints the latest one.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * Controller of the current activity; stop and start drive it, and restart() replaces it with
     * a new one.
     */
    private ActivityController<Activity> activity;

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so the SDK's log lines appear between the "> "
        // and "< " lines of the run.
        ShadowLog.stream = System.out;
        // Grants INTERNET to the application, so a permission check by the SDK finds it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup() takes the activity through create, start and resume, so the bridge inits against
        // a resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup();
        UtilsHelper.getInstance().init(activity.get());
        // Gives the init three seconds of real time, draining the main looper every 20 ms.
        pump(3000);
        // Without -Dcalls the file is example/calls.txt, resolved against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The count is taken before the line runs, so only a toast from this line is printed;
            // if the line shows several toasts, only the latest is printed.
            int toasts = ShadowToast.shownToastCount();
            run(line);
            // Lets posted work and network replies land before the toast check.
            pump(700);
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("< toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        // Final drain, so sends started by the last lines can finish before the test returns.
        pump(2000);
    }

    private void run(String line) throws Exception {
        // Splits at the first space only: "wait 30" gives ["wait", "30"], and "push {...}" keeps
        // the JSON whole. A call line is passed on whole, so its spaces do not matter.
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "stop":
                // Pause then stop, the order a device uses when the activity goes to the
                // background.
                activity.pause().stop();
                return;
            case "start":
                // restart() runs onRestart and onStart, then resume() runs onResume.
                activity.restart().resume();
                return;
            case "restart":
                restart();
                return;
            case "wait":
                // Advances the looper's fake clock and runs the messages that fall due: "wait 60"
                // fires the timers due within the next minute without any real time passing. A
                // missing N throws.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(words[1])));
                return;
            case "sleep":
                // Seconds become milliseconds: "sleep 5" pumps for 5000 ms of real time.
                pump(Long.parseLong(words[1]) * 1000);
                return;
            case "token":
                // Each token line builds and creates a new service instance and calls
                // onTokenRefresh on it directly.
                Robolectric.buildService(DTDFcmInstanceIdService.class).create().get().onTokenRefresh();
                return;
            case "push":
                // The rest of the line must be one JSON object, for example push {"title":"Hi"}.
                push(new JSONObject(words[1]));
                return;
            default:
                // Any other first word is taken as a UtilsHelper call.
                call(line);
        }
    }

    /** Invokes a UtilsHelper static method by name, the arguments converted to its parameters. */
    private void call(String line) throws Exception {
        // The name is the text before the first '('. A line with no '(' makes indexOf return -1,
        // and substring then throws.
        String name = line.substring(0, line.indexOf('(')).trim();
        // The text between the first '(' and the last ')' is wrapped in brackets and parsed as a
        // JSON array: "dvdLevelUp(4, 300)" becomes [4, 300].
        JSONArray args = new JSONArray("[" + line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')) + "]");
        for (Method method : UtilsHelper.class.getMethods()) {
            // An overload is chosen only by name, by being static and by argument count. Parameter
            // types are not checked, so the first such method that getMethods returns is used.
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == args.length()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object arg = args.get(i);
                    // Each argument is converted from its text. "4" fits int, but "4.5" throws
                    // NumberFormatException. A boolean is true only for the text "true", ignoring
                    // case. Any other parameter type receives the text itself.
                    if (types[i] == int.class) {
                        values[i] = Integer.parseInt(arg.toString());
                    } else if (types[i] == float.class) {
                        values[i] = Float.parseFloat(arg.toString());
                    } else if (types[i] == boolean.class) {
                        values[i] = Boolean.parseBoolean(arg.toString());
                    } else {
                        values[i] = arg.toString();
                    }
                }
                // The receiver is null because only static methods match.
                Object result = method.invoke(null, values);
                // Only a non-void result is printed, as "< " plus its string form.
                if (method.getReturnType() != void.class) {
                    System.out.println("< " + result);
                }
                return;
            }
        }
        // The exception leaves run() and ends the test, so no later line runs.
        throw new IllegalArgumentException("No UtilsHelper method for " + line);
    }

    /** The app's process ends and starts again: the SDK's objects go, the app's files stay. */
    private void restart() throws Exception {
        // Destroys the old activity fully before the SDK state is dropped.
        activity.pause().stop().destroy();
        // The controller is read before its field is cleared, because its lifecycle callbacks must
        // be found through it.
        Object controller = field(SdkController.class, "instance").get(null);
        // Unregisters the old controller's callbacks so they don't receive the new activity's
        // lifecycle events.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(
                (Application.ActivityLifecycleCallbacks) field(SdkController.class, "lifecycleCallbacks").get(controller));
        // Sets the static instance fields of these four classes to null, as a new process would
        // start with them.
        for (Field singleton : new Field[]{field(SdkController.class, "instance"), field(UtilsHelper.class, "instance"),
                field(PushManager.class, "instance"), field(Requests.class, "instance")}) {
            singleton.set(null, null);
        }
        // Static device values are reset too, while files in the app's files directory stay, such
        // as the device id.
        DeviceUtils.advertisingId = null;
        DeviceUtils.lastUserId = null;
        // The same startup as run(): build a resumed activity, init the bridge and drain for three
        // seconds.
        activity = Robolectric.buildActivity(Activity.class).setup();
        UtilsHelper.getInstance().init(activity.get());
        pump(3000);
    }

    /**
     * getDeclaredField finds only fields declared on that class itself, and throws
     * NoSuchFieldException for any other name. setAccessible lets a private static field be read
     * and set.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void push(JSONObject json) throws Exception {
        // RemoteMessage data is a map of string keys to string values, so each JSON value is read
        // as a string.
        Map<String, String> data = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.getString(key));
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The count is taken before the message, so only notifications posted by this push are
        // printed.
        int shown = shadowOf(manager).size();
        // A new service instance receives the message directly, with no Firebase delivery
        // involved.
        Robolectric.buildService(DTDFcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Gives the message's handling 1.5 s of real time to post its notification.
        pump(1500);
        if (shadowOf(manager).size() == shown) {
            System.out.println("< no notification shown");
        }
        // Notifications from index shown up to the current size are the ones added by this push.
        for (Notification n : shadowOf(manager).getAllNotifications().subList(shown, shadowOf(manager).size())) {
            StringBuilder actions = new StringBuilder();
            // A notification whose actions array is null is printed with an empty list.
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                actions.append(i > 0 ? ", " : "").append(n.actions[i].title);
            }
            // Title and text come from the notification's extras; the channel is its channel id.
            System.out.println("< notification: title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " channel=" + n.getChannelId()
                    + " actions=[" + actions + "]");
        }
    }

    /** Runs the main looper as the device's main thread would, while the network works. */
    private static void pump(long millis) throws InterruptedException {
        // The loop runs in real time: each round runs everything due on the main looper now, then
        // sleeps 20 ms so network threads can post back. pump(700) gives about 35 rounds.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
