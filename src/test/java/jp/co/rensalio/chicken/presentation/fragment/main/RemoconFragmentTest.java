package jp.co.rensalio.chicken.presentation.fragment.main;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.PhoneHelper;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class RemoconFragmentTest {

    @Test(timeout = 60000)
    public void openAndCloseOnTheRemoteControlPageReachTheChicken() throws Exception {
        FakeChicken device = PhoneHelper.switchOn();
        PhoneHelper.pair();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), MainActivity.PAGE_REMOCON)).setup().get();

        PhoneHelper.tap(main.findViewById(R.id.ivOpen));
        PhoneHelper.await(() -> device.getAction() == ActionType.OPEN.ordinal());
        PhoneHelper.tap(main.findViewById(R.id.ivClose));
        PhoneHelper.await(() -> device.getAction() == ActionType.CLOSE.ordinal());
    }
}
