package jp.co.rensalio.chicken.domain.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.realm.Realm;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ChickenConnectionModelTest {

    @Test(timeout = 60000)
    public void pairingRegistersTheAppsTokenOnTheChickenAndSetsItsClock() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();

        assertTrue(device.isPaired());
        assertArrayEquals(chicken.getToken(), device.getToken());
        assertArrayEquals(chicken.getId(), device.getId());
        assertEquals(WeekDay.fromDateTime(System.currentTimeMillis()).getRawValue(), device.getClock()[0]);
    }

    @Test(timeout = 60000)
    public void aChickenRefusesTheLoginOfAWrongTokenAndTheAppMarksIt() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            realm.where(ChickenObject.class).findFirst().setToken(new byte[16]);
            realm.commitTransaction();
        }
        device.powerOff();
        device.powerOn();

        ChickenModel chickens = Container.getInstance(RuntimeEnvironment.getApplication()).getChickenModel();
        TestPhone.await(() -> chickens.getChickens().getValue().get(0).getState() == ConnectionState.CONNECTION_ERROR);
        assertArrayEquals(chicken.getToken(), device.getToken());
    }
}
