/*
 * Shows eight dialog fragments of different kinds, recreates the activity as a configuration
 * change would, and checks that each one comes back under its tag, still showing its text. The two
 * DialogManager calls are looked up under the tags "ok_dialog" and "help_dialog", and the rest
 * under the tags given to show. Each restored dialog must then close on the back key.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import jp.co.rensalio.chicken.Fakes;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void aShownDialogComesBackWhenTheScreenIsRecreatedAndBackClosesIt() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        DialogManager.showDialog("Delete?", "It goes for good.", activity, null);
        DialogManager.showFirmwareUpdateDialog(activity, null);
        // These dialogs take their title through the constructor. Recreation builds new fragment
        // instances, so the check below passes only if the title was also kept in the fragment's
        // saved state.
        new SelectWeekDaysDialog(activity, R.string.timer_edit_weekdays_desc, WeekDay.MONDAY.getRawValue())
                .show(activity.getSupportFragmentManager(), "week_days");
        NormalDialog normal = new NormalDialog(activity);
        Bundle args = new Bundle();
        // NormalDialog takes its title from the fragment arguments, which the fragment manager
        // keeps across recreation.
        args.putString(NormalDialog.EXTRA_DIALOG_TITLE, "Not found");
        normal.setArguments(args);
        normal.show(activity.getSupportFragmentManager(), "normal");
        new SelectActionDialog(activity, R.string.timer_edit_action_desc, ActionType.CLOSE)
                .show(activity.getSupportFragmentManager(), "action");
        new TextEditDialog(activity, R.string.chicken_edit_name_desc, "Hall", true)
                .show(activity.getSupportFragmentManager(), "name");
        new SelectionChickenDialog(activity, "Share which?", new ArrayList<>())
                .show(activity.getSupportFragmentManager(), "share");
        new MoveTestDialog(activity, Fakes.fake(MoveTestDialog.DialogEventListener.class, (method, a) -> null))
                .show(activity.getSupportFragmentManager(), "move");
        // Runs 300 ms of main-looper time so that the work each show posted has run before the
        // activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);

        // recreate destroys the activity and builds a new one from its saved state, so the old
        // reference is stale and is fetched again below.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        activity = controller.get();
        // Each row pairs a fragment tag with text that must appear in that dialog's window.
        String[][] shown = {
                {"ok_dialog", "Delete?"},
                {"help_dialog", activity.getString(R.string.dialog_firmware_update_title)},
                {"week_days", activity.getString(R.string.timer_edit_weekdays_desc)},
                {"normal", "Not found"},
                {"action", activity.getString(R.string.timer_edit_action_desc)},
                {"name", activity.getString(R.string.chicken_edit_name_desc)},
                {"share", "Share which?"},
                {"move", activity.getString(R.string.chicken_move_test_title)},
        };
        for (String[] tagAndTitle : shown) {
            // A tag that did not come back gives a null fragment. The test then stops with a
            // NullPointerException instead of an assertion message naming the tag.
            Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tagAndTitle[0])).getDialog();
            assertTrue(tagAndTitle[0], dialog.isShowing());
            assertNotNull(tagAndTitle[0], TestPhone.findText(dialog.getWindow().getDecorView(), tagAndTitle[1]));
            if (tagAndTitle[0].equals("help_dialog")) {
                // Robolectric's drawable shadow reports which resource the image was loaded from.
                // Only the firmware dialog is checked for its picture.
                assertEquals(R.drawable.dialog_firmware_update,
                        shadowOf(((ImageView) dialog.findViewById(R.id.ivImage)).getDrawable()).getCreatedFromResId());
            }
            // The listener did not come back with it.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(tagAndTitle[0], dialog.isShowing());
        }
    }

}
