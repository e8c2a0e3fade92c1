package jp.co.rensalio.chicken.presentation.fragment.main;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditActivity;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerListFragmentTest {

    @Test(timeout = 60000)
    public void withBluetoothOffTheBarsActionAsksToTurnItOn() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        Container container = Container.getInstance(app);
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }
        container.getAppModel().endTutorial(true);
        container.refreshForMigration();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        main.findViewById(R.id.snackbar_action).performClick();

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(SnackBarManager.REQUEST_ENABLE_BLUETOOTH, request.requestCode);
    }

    @Test(timeout = 60000)
    @Config(application = PhoneApplication.class)
    public void aConnectedChickenBringsTheMovementHelpWhoseOkOpensItsMovementPage() throws Exception {
        TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        Application app = RuntimeEnvironment.getApplication();
        Container container = Container.getInstance(app);
        TestPhone.await(() -> container.getChickenModel().getChickens().getValue().get(0).getState() == ConnectionState.CONNECTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The timer page comes back into view.
        ViewPager pager = main.findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ChickenEditActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(chicken.getUuid(), page.getStringExtra("extra_chicken_uuid"));
        assertEquals(ChickenEditActivity.PAGE_MOVEMENT, page.getIntExtra("extra_request_page", -1));
        TestPhone.await(() -> container.getAppModel().isMovementHelpEnded().getValue());
    }
}
