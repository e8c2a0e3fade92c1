package jp.co.rensalio.chicken;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.StartedServices;
import jp.co.rensalio.chicken.util.app.Container;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone under the Bluetooth tests: the location permission given and one stand-in chicken
 * powered on nearby.
 */
public final class TestPhone {

    public static final String ADDRESS = "C0:FF:EE:00:00:01";

    private static FakeChicken sDevice = null;

    /**
     * Gives the location permission and powers on a stand-in chicken nearby; the app runs as
     * PhoneApplication.
     */
    public static FakeChicken switchOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The device an earlier test in this JVM left belongs to that test's application.
        if (sDevice != null) sDevice.powerOff();
        sDevice = new FakeChicken(app, ADDRESS);
        sDevice.powerOn();
        return sDevice;
    }

    /**
     * Pauses the screens the test left open and takes the chicken nearby away; call it after each
     * test that switched it on. Else its radio thread may deadlock with the start of the next test,
     * and a screen left resumed goes on showing status bars there: the design library has one
     * snack bar for the whole process, so two resumed screens would take it from each other forever.
     */
    public static void switchOff() throws InterruptedException {
        for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        }
        if (sDevice != null) sDevice.dispose();
        sDevice = null;
    }

    /**
     * Pairs the chicken nearby through the tutorial's model, and ends the tutorial.
     */
    public static Chicken pair() throws Exception {
        Container c = Container.getInstance(RuntimeEnvironment.getApplication());
        TutorialViewModel tutorial = new TutorialViewModel(c.getAppModel(), c.getBleStateModel(), c.getChickenModel(),
                c.getChickenConnectionModel(), c.getRemoconModel(), c.getSharingModel());
        tutorial.scanAndConnectNewChicken();
        // The app gives a new connection 20 s. A pairing still open after that has stopped, and
        // what every thread is at then is printed, to find out where.
        long stopped = System.currentTimeMillis() + 25_000;
        await(() -> tutorial.getChickenValue() != null || System.currentTimeMillis() > stopped);
        if (tutorial.getChickenValue() == null) printThreads();
        await(() -> tutorial.getChickenValue() != null);
        tutorial.endTutorial();
        await(() -> c.getAppModel().isTutorialEnded().getValue());
        tutorial.unsubscribe();
        return tutorial.getChickenValue();
    }

    private static void printThreads() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            System.err.println("\"" + thread.getKey().getName() + "\" " + thread.getKey().getState());
            for (StackTraceElement frame : thread.getValue()) System.err.println("\tat " + frame);
        }
    }

    /**
     * The chicken as the store holds it, or null when none is stored.
     */
    public static ChickenObject storedChicken() {
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(ChickenObject.class).findFirst();
        }
    }

    /**
     * Taps the view once it is shown and enabled, running the main looper until then.
     */
    public static void tap(View view) throws Exception {
        while (!view.isShown() || !view.isEnabled()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        view.performClick();
    }

    /**
     * The first TextView in the view's tree that shows the text, or null.
     */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    /**
     * Runs the main looper, and the services the app started, along with the clock until the
     * condition holds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        while (!condition.call()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            StartedServices.run(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * Waits until the condition holds, leaving the main looper alone: an endless view animation
     * (the remote control's while a chicken moves) keeps it from ever going idle.
     */
    public static void poll(Callable<Boolean> condition) throws Exception {
        while (!condition.call()) {
            Thread.sleep(50);
        }
    }

    private TestPhone() {
    }
}
