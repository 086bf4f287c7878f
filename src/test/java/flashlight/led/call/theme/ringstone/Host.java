/*
 * Plays the system's part for tests under Robolectric. It starts the stub server once, routes the
 * JVM's http and https proxies to it, and gives the device an id and paused frames. It starts
 * activities from explicit or recorded intents, and hands started services their intents. Time
 * moves only through idle, which advances the main looper in 100 ms steps and runs newly started
 * services after each step. waitFor adds real sleeps for code that runs on background threads.
 * Activities built here are not linked to their starters, so results must be delivered by the
 * caller.
 */
package flashlight.led.call.theme.ringstone;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: the stub server as the app's network (through the JVM's http and https proxy
 * settings), the launcher, and the activity manager that opens each screen an activity starts.
 */
public final class Host {
    /**
     * One server for the whole JVM; tests read its request log through this field.
     */
    public static StubServer server;
    /**
     * Service controllers keyed by class name, so each service class is created only once per
     * Application.
     */
    private static final java.util.Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    /**
     * The Application the service map belongs to; a different one means the map is stale.
     */
    private static Application servicesApp;

    private Host() {
    }

    /** Starts the stub server once and points the JVM's http and https proxies at it. */
    public static StubServer startServer() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; port() reports the one actually bound.
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // https too, so that nothing leaves this machine: the stub server refuses to tunnel it.
            for (String scheme : new String[]{"http", "https"}) {
                // Proxy properties are set only when the server first starts; later calls leave
                // them as they are.
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", String.valueOf(server.port()));
            }
        }
        return server;
    }

    /** Starts the activity the intent names, as the system would. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // Device state is set before each launch, so an Application new to this test gets the same
        // setup.
        device();
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        // setup() takes the activity through create, start, post-create, resume and visible, as a
        // launch would.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The device's part: the network is the stub server, the device has an id, frames come with the clock. */
    private static void device() {
        startServer();
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The id is written only when none is set, so a value already present stays unchanged.
        if (android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
            android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "5e7a1c0d2b3f4a69");
        }
        // As on a device, so the app's endless shimmer animations don't stall idle().
        ShadowChoreographer.setPaused(true);
    }

    /** SplashActivity as the launcher starts it. */
    public static Activity launchFromLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return launch(flashlight.led.call.theme.ringstone.activity.SplashActivity.class, intent);
    }

    /** Opens the next screen that was started, or returns null when none was. */
    @SuppressWarnings("unchecked")
    public static Activity openNext() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns null when nothing was started or the start names no component, such as a web
        // link; only explicit starts can be built.
        if (next == null || next.getComponent() == null) {
            return null;
        }
        device();
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The new activity is independent of the screen that started it; its result must be
            // delivered by hand.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper's clock run on, a tenth of a second at a time, and runs the services started meanwhile. */
    public static void idle(long ms) {
        // Steps of 100 ms, the last one shorter: idle(250) runs 100, 100 and 50. idle(0) advances
        // nothing and runs no services.
        for (long step = 0; step < ms; step += 100) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - step)));
            // Services started during a step get their start command before the clock moves on.
            runServices();
        }
    }

    /** Lets background threads work for real while the main looper's clock runs along, until done or ms pass. */
    public static boolean waitFor(java.util.function.BooleanSupplier done, long ms) {
        // The deadline is on the wall clock, not the looper's clock, because background threads
        // run in real time.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each round moves the looper 20 ms and then sleeps 20 ms of real time.
            idle(20);
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // Checked once more at the deadline, so work that finished during the last sleep still
        // counts.
        return done.getAsBoolean();
    }

    /** Hands each started service's intent to its one running instance, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // A different Application means earlier controllers belong to an old run, so they are
        // dropped.
        if (servicesApp != app) {
            servicesApp = app;
            services.clear();
        }
        Intent intent;
        // Drains every queued start, including starts that running a service adds.
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    // Only the first intent for a class creates the service; later intents go to
                    // the same instance, as on a device.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The start id passed is the number of known services.
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Each visible view's id and text, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        dump(activity.getWindow().getDecorView(), out, "");
        return out.toString();
    }

    private static void dump(View view, StringBuilder out, String indent) {
        // Invisible views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (NO_ID is -1) get no name.
        String id = view.getId() > 0 ? name(view) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        // A view with neither a name nor text prints nothing, and its children keep the parent's
        // indent.
        boolean shown = id != null || (text != null && text.length() > 0);
        if (shown) {
            out.append(indent).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text).append('"');
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out, shown ? indent + "  " : indent);
            }
        }
    }

    private static String name(View view) {
        try {
            // Ids made at runtime have no resource entry; the lookup throws a RuntimeException and
            // the view is treated as unnamed.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
