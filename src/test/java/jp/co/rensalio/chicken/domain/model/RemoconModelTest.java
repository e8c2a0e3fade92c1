package jp.co.rensalio.chicken.domain.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class RemoconModelTest {

    @Test(timeout = 60000)
    public void openAndCloseReachTheChicken() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        List<String> uuids = Collections.singletonList(TestPhone.pair().getUuid());
        RemoconModel remocon = Container.getInstance(RuntimeEnvironment.getApplication()).getRemoconModel();

        remocon.open(uuids);
        TestPhone.await(() -> device.getAction() == ActionType.OPEN.ordinal());
        remocon.close(uuids);
        TestPhone.await(() -> device.getAction() == ActionType.CLOSE.ordinal());
    }
}
