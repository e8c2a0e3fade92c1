package jp.co.rensalio.chicken;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.stubs.FakeChicken;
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
     * Takes the chicken nearby away; call it after each test that switched it on, or its radio
     * thread may deadlock with the start of the next test.
     */
    public static void switchOff() throws InterruptedException {
        if (sDevice != null) sDevice.dispose();
        sDevice = null;
    }

    /**
     * Pairs the chicken nearby as the tutorial does: connect a new one, then end the tutorial.
     */
    public static Chicken pair() throws Exception {
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        Chicken[] paired = new Chicken[1];
        container.getChickenConnectionModel().getConnectedNew().subscribe(chicken -> paired[0] = chicken);
        container.getChickenConnectionModel().resumeConnecting();
        container.getChickenConnectionModel().connectNew();
        await(() -> paired[0] != null);
        container.getChickenConnectionModel().reconnect();
        container.getAppModel().endTutorial(true);
        return paired[0];
    }

    /**
     * Runs the main looper along with the clock until the condition holds.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        while (!condition.call()) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    private TestPhone() {
    }
}
