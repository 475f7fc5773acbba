package com.welsabex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsabex.android.api.OnWampCallListener;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.gcm.MyFcmListenerService;
import com.welsabex.android.login.LoginConnectActivity;
import com.welsabex.android.mainactivity.MainActivity;
import com.welsabex.server.ChatServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import de.tavendo.autobahn.WebSocketConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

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
        ChatServer.reset();
    }

    /** The screens started so far; as on a device, a finishing screen is paused, stopped, destroyed. */
    private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<>();

    /** What a test left open ends with it: its screens and the app's connection. */
    @After
    public void closeApp() {
        // Runs what the last taps posted, e.g. ButterKnife's process-wide re-enabling of clicks.
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> controller : sScreens) {
            controller.pause().stop().destroy();
        }
        sScreens.clear();
        WelsaBexAPI.getInstance().reset();
    }

    /** Starts a screen as the host would, with the intent it was started with. */
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        sScreens.add(controller);
        return controller.get();
    }

    /**
     * Starts a screen as the host would, and the user leaves it for another app before the main
     * looper runs, so what it asked the server for is still unanswered; the caller ends it.
     */
    protected static <T extends Activity> ActivityController<T> startAndLeave(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().pause().stop();
    }

    /** Back to screen once the one above it has finished: it was paused and stopped meanwhile, then resumes. */
    protected static void returnTo(Activity screen) {
        endFinishedScreens();
        for (ActivityController<? extends Activity> controller : sScreens) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().resume();
            }
        }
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

    /**
     * Logs user in as LoginConnectActivity does after the password step (server URL, the token the
     * server gave, socket, user and organisation), then opens the chat list it opens.
     */
    protected static MainActivity logIn(String username) {
        WelsaBexAPI api = WelsaBexAPI.getInstance();
        api.setServerUrl("localhost");
        api.setAuthToken(ChatServer.tokenFor(username));
        AtomicBoolean done = new AtomicBoolean();
        api.connectToWelsaBexWebSocketServerAfterLogin(new WelsaBexAPI.WelsaBexConnectionListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onOpen() {
                api.initializeUserAndOrganizations(new OnWampCallListener() {
                    @Override
                    public void onWampCallStart() {
                    }

                    @Override
                    public void onWampCallError(Object result) {
                    }

                    @Override
                    public void onWampCallResult(Object result) {
                        done.set(result == null || LoginConnectActivity.INITIALIZED_AN_ORGANIZATION_COMPLETED.equals(result));
                    }
                });
            }

            @Override
            public void onClose(WebSocketConnection.Status status) {
            }
        });
        await(username + "'s organisation", done::get);
        MainActivity main = launch(MainActivity.class, null);
        await("the overview", () -> !api.isGetOverviewScheduled());
        return main;
    }

    /**
     * The next activity the app started, checked against the expected screen and built with a
     * parcelled copy of its intent, as the system hands it over on a device.
     */
    protected static <T extends Activity> T nextActivity(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + screen.getSimpleName() + " to start, got " + intent);
        }
        endFinishedScreens();
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent handedOver = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return launch(screen, handedOver);
    }

    /** Taps a view and runs what the tap posted (ButterKnife re-enables taps on the main looper). */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown TextView under view whose text is text, or null. */
    protected static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Firebase's part: starts the push service with the message and waits until it is handled. */
    protected static void deliver(Bundle data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFcmListenerService.class).putExtras(data);
        ServiceController<MyFcmListenerService> service = Robolectric.buildService(MyFcmListenerService.class, intent)
                .create().startCommand(0, 1);
        await("the push handled", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
