/*
 * Checks the help screen for the action test against a paired device. A RIGHT position is stored
 * first, then taps for wrong direction, more power and reversing back must reach both the device
 * and the stored chicken. Writes go through Async and the device, so every check polls with
 * TestPhone.await instead of asserting at once. The last part reads every dialog shown during the
 * test, in order, to check which ones appeared and in what sequence.
 */
package jp.co.rensalio.chicken.presentation.activity.tutorial.help;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.lib.Async;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class TutorialActionHelpActivityTest {

    @After
    public void tearDown() throws Exception {
        // Switches the device off after every test, including failed ones.
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void wrongDirectionSwapsTheSidesAndSaysSoButMorePowerSaysNothingOfDirection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeChicken device = TestPhone.switchOn();
        // Returns the paired chicken. Its uuid is what the help screen is opened with.
        Chicken chicken = TestPhone.pair();
        // The position the tutorial's action test saved before the help was asked for.
        ChickenModel chickens = Container.getInstance(app).getChickenModel();
        chicken.setPosition(ChickenPosition.RIGHT);
        // Async.global runs the update off the test thread. The await on the next line holds the
        // test until the store has RIGHT, so the screen reads the saved position.
        Async.global(() -> chickens.update(chicken));
        TestPhone.await(() -> TestPhone.storedChicken().getPositionRaw() == ChickenPosition.RIGHT.getRawValue());

        // The screen finds its chicken by this uuid, so the chicken must already be stored.
        Intent intent = new Intent(app, TutorialActionHelpActivity.class).putExtra(TutorialActionHelpActivity.EXTRA_CHICKEN_UUID, chicken.getUuid());
        TutorialActionHelpActivity activity = Robolectric.buildActivity(TutorialActionHelpActivity.class, intent).setup().get();
        activity.findViewById(R.id.tvReverse).performClick();
        // The first tap picks the wrong-direction answer and the second applies its change.
        activity.findViewById(R.id.tvReverseChange).performClick();

        // The device is sent LEFT, the mirror of the stored RIGHT.
        TestPhone.await(() -> device.getPositionRaw() == ChickenPosition.LEFT.getRawValue());
        // The view model flips the listed chicken in place before the write, so the store is read.
        TestPhone.await(() -> TestPhone.storedChicken().isReversed());
        // The stored raw position stays RIGHT while the reversed flag is set. The side swap is
        // therefore kept in the flag in storage and shows only in the position sent to the device.
        assertEquals(ChickenPosition.RIGHT.getRawValue(), TestPhone.storedChicken().getPositionRaw());

        // Cannot open: one level more power, with the direction left as it is.
        ChickenMovement stronger = ChickenMovement.fromLevel(chicken.getMovement().getLevel() + 1);
        // The expected power is one level above the paired chicken's level, so a chicken at level
        // 2 expects the raw value of level 3.
        activity.findViewById(R.id.tvNotOpen).performClick();
        activity.findViewById(R.id.tvPowerUp).performClick();
        TestPhone.await(() -> TestPhone.storedChicken().getMovementRaw() == stronger.getRawValue());
        // The device gets the same raw movement value as the store.
        assertEquals(stronger.getRawValue(), device.getMovementRaw());

        // The direction back: its dialog comes after any the power change would have shown.
        activity.findViewById(R.id.tvReverseChange).performClick();
        // Waits for both the cleared flag and at least two dialogs. The assertion then requires
        // exactly these two titles in this order, so any dialog from the power change would make
        // it fail.
        TestPhone.await(() -> !TestPhone.storedChicken().isReversed() && dialogTitles().size() >= 2);
        assertEquals(Arrays.asList(app.getString(R.string.chicken_edit_reversed_title),
                app.getString(R.string.chicken_edit_not_reversed_title)), dialogTitles());
    }

    /**
     * Collects the titles in the order the dialogs were shown, read from each dialog's tvTitle
     * view. A shown dialog without that view makes getText throw.
     */
    private static List<String> dialogTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }
}
