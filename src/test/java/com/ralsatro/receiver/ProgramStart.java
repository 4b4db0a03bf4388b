/*
 * Runs the app under Robolectric the way a launcher starts it, then keeps the main looper going
 * and does what the system would for the app's requests. Each round of run sleeps and idles the
 * looper. It then opens queued activity intents in the order they were started, creates or reuses
 * services for start requests and destroys them for stop requests. Last, it prints the shown
 * screen's visible texts if they changed. Between rounds, only the services map and the screen
 * last shown are carried over.
 */
package com.ralsatro.receiver;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralsatro.receiver.standin.AndroidKeyStoreStandIn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start in its host here, Robolectric (not a test; the default test run leaves it out):
 * the application from the manifest, the launcher activity opened as a launcher opens it, then the main
 * looper kept running until stdin closes or for -Dstart.seconds, starting the activities and services
 * that the program starts, printing the log and the shown screen's visible texts as they change.
 * See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStart {
    /**
     * One controller per service class, so a second start request reaches the running instance and
     * a stop request finds the one to destroy.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /** The host's keystore, in place before the application starts. */
    @BeforeClass
    public static void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void run() throws Exception {
        // Sends the app's log output to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent for this package, the same one a launcher would use.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = open(launch);
        long seconds = Long.getLong("start.seconds", 0L);
        // With start.seconds unset or 0, end is Long.MAX_VALUE and only stdin closing ends the
        // loop. A value of 30, for example, sets the deadline to now plus 30000 ms.
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        AtomicBoolean stdinOpen = new AtomicBoolean(true);
        Thread reader = new Thread(() -> {
            try {
                // read returns -1 at end of input, which ends the loop; an exception ends it as
                // well.
                while (System.in.read() >= 0) { }
            } catch (Exception ignored) { }
            stdinOpen.set(false);
        });
        // As a daemon, the reader does not keep the JVM alive if stdin stays open after the test
        // ends.
        reader.setDaemon(true);
        reader.start();
        String lastTexts = null;
        // With a time limit, stdin is ignored; without one, the loop runs until the reader sees
        // stdin close.
        while (System.currentTimeMillis() < end && (seconds > 0 || stdinOpen.get())) {
            Thread.sleep(100);
            // The looper's clock advances 100 ms per round, matching the 100 ms of real sleep, so
            // delayed messages fall due at about the real pace.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // The host hands started activities back newest first: they are opened in the order started.
            List<Intent> started = new ArrayList<>();
            // Inserting each intent at index 0 reverses the order the host returns them in.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
            for (Intent next : started) {
                Activity opened = open(next);
                // An activity that finished in onCreate gives null and leaves the previous screen
                // shown.
                if (opened != null) shown = opened;
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
            while ((service = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> running = services.remove(componentClass(service));
                // A stop for a service that was never started here is ignored.
                if (running != null) running.destroy();
            }
            // Empty when nothing is shown; otherwise the screen's class name, then its texts
            // joined by " | ".
            String texts = shown == null ? "" : "[screen " + shown.getClass().getSimpleName() + "] "
                    + String.join(" | ", visibleTexts(shown.getWindow().getDecorView()));
            // Printing only on change keeps a still screen from filling the output every 100 ms.
            if (!texts.equals(lastTexts)) {
                System.out.println(texts);
                lastTexts = texts;
            }
            // A finishing screen is dropped, so the next round prints an empty line unless another
            // activity was opened.
            if (shown != null && shown.isFinishing()) shown = null;
        }
        // Runs whatever is still queued on the main looper before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // Implicit intents are not resolved to a class here, so they are only logged.
        if (intent == null || intent.getComponent() == null) {
            System.out.println("[start] not opened here: " + intent);
            return null;
        }
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("[start] " + type.getSimpleName() + " " + intent);
        // As on a device, an activity that finishes in onCreate is not started or resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) return null;
        // visible attaches the window, so its decor view holds the content that visibleTexts
        // reads.
        return controller.start().postCreate(null).resume().visible().get();
    }

    private void startService(Intent intent) throws ClassNotFoundException {
        Class<?> type = componentClass(intent);
        // A service intent without a component is skipped without being logged.
        if (type == null) return;
        System.out.println("[start] service " + type.getSimpleName() + " " + intent);
        ServiceController<? extends Service> running = services.get(type);
        if (running == null) {
            running = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
            services.put(type, running);
        }
        // Each request is delivered with flags 0 and start id 1, and repeated starts go through
        // the same controller.
        running.withIntent(intent).startCommand(0, 1);
    }

    private static Class<?> componentClass(Intent intent) throws ClassNotFoundException {
        return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE hides its whole subtree, and empty
     * texts are left out.
     */
    private static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts.addAll(visibleTexts(group.getChildAt(i)));
        }
        return texts;
    }
}
