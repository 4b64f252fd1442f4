/*
 * Sets the app's host up before each test and tears it down after, so AccountTest, AddDeviceTest
 * and AppStart all start alike. Time moves only through idle, which runs the paused main looper
 * for the real time since its last call, so both delayed posts and replies from the app's own
 * threads progress. waitFor alternates idle with a condition until the condition holds or a
 * deadline passes. The text helpers walk the view tree of the activity or the top dialog. endApp
 * and relaunch act out a process ending and restarting, while CloudServer and DeviceSimulator keep
 * their state.
 */
package com.zalvavel.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvavel.smartswitch.application.SmartSwitchApplication;
import com.zalvavel.smartswitch.main.DeviceListFragment;
import com.zalvavel.smartswitch.main.MainActivity;
import com.zalvavel.smartswitch.services.SmartSwitchService;
import com.zalvavel.smartswitch.utils.API;
import com.zalvavel.smartswitch.utils.DbMgr;
import com.zalvavel.smartswitch.utils.OTAVersionChecker;
import com.zalvavel.smartswitch.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.device.DeviceSimulator;

/**
 * Runs the app in its host as a phone does (the JDK's own TLS, which the stand-in server needs): the stand-ins for the server and the devices, the app's
 * service bound the way Android binds it, and MainActivity launched. Helpers find what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    protected Application app;
    protected SmartSwitchService service;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Wall-clock time of the last idle. launch sets it so the first step after a launch is short.
     */
    private long mLastIdle;

    @Before
    public void startHost() {
        CloudServer.start();
        // reset follows start so every test sees the server's starting data, whatever earlier
        // tests changed.
        CloudServer.reset();
        DeviceSimulator.get().reset();
        app = RuntimeEnvironment.getApplication();
        startService();
    }

    /** The app's service, bound the way Android binds it. */
    private void startService() {
        service = Robolectric.buildService(SmartSwitchService.class).create().get();
        // Registering the binder means a bindService call from the app connects straight to this
        // service instance, which the tests then inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartSwitchService.class), service.onBind(new Intent(app, SmartSwitchService.class)));
    }

    @After
    public void stopHost() {
        endApp();
        DeviceSimulator.get().reset();
    }

    /**
     * What the end of the app's process does on a phone: its screens, threads and connections end,
     * what it queued on the main thread never runs, and the statics it kept (database, firmware
     * catalogue, log level) go with it.
     */
    private void endApp() {
        if (controller != null && !activity.isDestroyed()) {
            try {
                // The order pause, stop, destroy matches the order in which the platform calls
                // them.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // The test left the activity part-way through its lifecycle.
            }
        }
        if (service != null) {
            service.stopEventSource();
            service.stopWorkerThread();
        }
        Utils.stopTimerExecutor();
        Utils.stopPingCheckExecutor();
        // A device query that an event started runs on a thread of its own: it is let end, with
        // the main thread not run, so that what it posts goes with the queue too.
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s, checking every 20 ms, while the activity's query flag stays set.
        while (activity != null && deviceQuerying() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(20_000_000);
        }
        // Empties the main queue with the frame its Choreographer waits for, as Robolectric does
        // between tests; emptying the queue alone would leave no frame for the next start.
        ShadowPausedLooper.resetLoopers();
        DbMgr.deinit();
        OTAVersionChecker.deInit();
        SmartSwitchApplication.LOG_VALUE = 0;
    }

    /** The app closed and started again, as a new process: what it stored stays, and so do the devices. */
    protected void relaunch() {
        endApp();
        startService();
        // The service is rebuilt before launch so the new activity binds to a fresh instance.
        launch();
    }

    /** Launches MainActivity and lets its start run. */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Resetting mLastIdle here makes the first idle run only about 1 ms, not the time spent
        // before launch.
        mLastIdle = System.currentTimeMillis();
        idle();
        return activity;
    }

    /** Ticks the consent dialog's agreement box and confirms it. */
    protected void acceptConsent() {
        waitFor("the consent dialog", () -> dialog() != null && dialog().findViewById(R.id.agreement_check_box) != null);
        ((CheckBox) dialog().findViewById(R.id.agreement_check_box)).setChecked(true);
        tapInDialog(R.id.btn2);
    }

    /** From a fresh start: consent, then the sign-in form filled and sent. */
    protected void signIn(String username, String password) {
        launch();
        acceptConsent();
        waitFor("the sign-in screen", () -> activity.findViewById(R.id.request_signin_btn) != null);
        ((EditText) activity.findViewById(R.id.signin_username_field)).setText(username);
        ((EditText) activity.findViewById(R.id.signin_password)).setText(password);
        tap(R.id.request_signin_btn);
    }

    /**
     * Signs the data file's demo account in and waits until the app is at rest on the device list, as a user sees it
     * before the next tap: the list built and its builder's last posts run, its session running, the event stream
     * open and the device query its opening starts over (that query restarts a stopped session and empties the
     * list's queue when it ends).
     */
    protected DeviceListFragment signInToDeviceList() {
        signIn("demo", "Demo1234");
        // The 40 s limit covers the sign-in, the list's build and the device query together.
        waitFor("the device list", () -> deviceList() != null && screenShows("Desk Lamp") && screenShows("Hallway Sensor")
                && !listBuilding() && deviceList().isDeviceListViewFragmentAlreadyLoaded() && service.isUserSessionStarted()
                && eventStreamOpen() && !deviceQuerying(), 40000);
        // One more idle step runs whatever was posted between the last check and now.
        idle();
        return deviceList();
    }

    /**
     * Reads a private field by reflection, from the object's own class only and not its
     * superclasses. A missing field fails the test with an AssertionError.
     */
    private static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the service's event stream is open. */
    private boolean eventStreamOpen() {
        Object handler = field(service, "mSSEHandler");
        // A null handler counts as a closed stream. The Boolean cast unboxes, so the flag field
        // must hold a value.
        return handler != null && (Boolean) field(handler, "mIsSSEOpen");
    }

    /** Whether the activity's device query thread is still at work (its own flag). */
    private boolean deviceQuerying() {
        return (Boolean) field(activity, "mIsDeviceDataRequestedToServer");
    }

    /** Whether the device list's builder thread is still at work (its own flag). */
    private boolean listBuilding() {
        return (Boolean) field(deviceList(), "mCreateNewDeviceListRequested");
    }

    /** The demo account's password changed to Changed99 on another phone: the mail asked for and its link opened. */
    protected void changePasswordElsewhere() {
        assertEquals(1, API.requestChangePasswordVerificationMail("localhost", CloudServer.hashString("demo"), "Demo1234",
                "demo@example.com", "demo").optInt("result"));
        assertEquals(CloudServer.PASSWORD_CHANGE, CloudServer.confirmPendingVerification("demo", "Changed99"));
    }

    protected DeviceListFragment deviceList() {
        Fragment fragment = activity.getFragmentManager().findFragmentByTag("devicelist");
        // Only a resumed fragment counts, so a list that is not in the resumed state reads as
        // null.
        return fragment instanceof DeviceListFragment && fragment.isResumed() ? (DeviceListFragment) fragment : null;
    }

    /**
     * Runs the main thread for the real time that has passed, so its clock keeps step with the app's
     * threads; at most 200 ms a step, so that a reply from another thread comes before a retry.
     */
    protected void idle() {
        long now = System.currentTimeMillis();
        // Example: 530 ms since the last call runs 200 ms of looper time, and 0 ms runs 1 ms, so
        // each step moves the clock. The unrun remainder is not carried over, because mLastIdle
        // takes the current time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(200, now - mLastIdle))));
        mLastIdle = now;
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    protected void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            // idle runs before each check so queued work lands first. Between checks the test
            // thread sleeps 20 ms so the app's other threads can progress.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message carries the screen and dialog text, showing where the app
                // stopped.
                fail("timed out waiting for " + what + "; screen shows: " + screenText());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog on top, if one is showing. */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog that is no longer showing, hence the isShowing
        // check.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    protected boolean dialogShows(String text) {
        Dialog dialog = dialog();
        return dialog != null && visibleText(dialog.getWindow().getDecorView()).contains(text);
    }

    protected boolean screenShows(String text) {
        return visibleText(activity.getWindow().getDecorView()).contains(text);
    }

    protected String screenText() {
        String text = activity == null ? "" : visibleText(activity.getWindow().getDecorView());
        Dialog dialog = dialog();
        // Example: a screen showing Home plus a dialog showing OK gives Home, a newline, then " |
        // dialog: OK" and a newline.
        return dialog == null ? text : text + " | dialog: " + visibleText(dialog.getWindow().getDecorView());
    }

    protected String string(int id, Object... args) {
        return app.getString(id, args);
    }

    /** The text of every shown TextView under a view, in layout order. */
    public static String visibleText(View view) {
        StringBuilder builder = new StringBuilder();
        collect(view, builder);
        return builder.toString();
    }

    private static void collect(View view, StringBuilder builder) {
        // A view that is not VISIBLE hides its whole subtree, so the walk stops there; both
        // INVISIBLE and GONE end it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each non-empty text is followed by a newline, so a search text without a newline only
        // ever matches inside one view's text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            builder.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), builder);
            }
        }
    }

    /** The card of the device with that name on the device list. */
    protected View card(String name) {
        View view = viewWithText(activity.getWindow().getDecorView(), name);
        // Climbs from the name's TextView to the first ancestor holding btn_container. If the name
        // is absent, viewWithText returns null and this throws NullPointerException.
        while (view.findViewById(R.id.btn_container) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The first TextView under a view with exactly that text, or null. */
    protected static View viewWithText(View view, String text) {
        // contentEquals compares characters whatever the CharSequence type; a partial match does
        // not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The search is depth-first with children in index order, so the first match in layout
        // order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on a view the dialog on top holds. */
    protected void tapInDialog(int id) {
        // Throws NullPointerException when no dialog is showing or the dialog has no view with
        // that id. The idle after the click runs what the click posted.
        dialog().findViewById(id).performClick();
        idle();
    }

    protected void tap(int id) {
        // performClick runs the listener at once, and the idle that follows lets the posted work
        // run before the next step.
        activity.findViewById(id).performClick();
        idle();
    }
}
