package com.welsabex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welsabex.server.ChatServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: the app under Robolectric against the replacement server, back at its seed
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        ChatServer.start();
    }

    @Before
    public void resetServer() {
        sScreens.clear();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ChatServer.reset();
    }

    /** The screens started so far; as on a device, a finishing screen is paused, stopped, destroyed. */
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();

    /** Starts a screen as the host would, with the intent it was started with. */
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sScreens.add(controller);
        return controller.get();
    }

    private static void endFinishedScreens() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(sScreens)) {
            if (controller.get().isFinishing()) {
                sScreens.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The app's own delays (animations, retries) run on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            endFinishedScreens();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, checked against the expected screen and built. */
    protected static <T extends Activity> T nextActivity(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + screen.getSimpleName() + " to start, got " + intent);
        }
        endFinishedScreens();
        return launch(screen, intent);
    }
}
