/*
 * Checks every data-bound layout against its generated binding class. Each row of BOUND_LAYOUTS
 * pairs a layout resource with the class that DataBindingUtil must return when binding the
 * inflated root. The test then reads each public View field of that binding by reflection, to make
 * sure the view it stands for was found. A layout without a binding is checked to give null. A new
 * bound layout is covered only once it has its own row here.
 */
package jp.co.rensalio.chicken.databinding;

import android.app.Application;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import jp.co.rensalio.chicken.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {
    /**
     * Rows of layout id and expected binding class; Object[] lets one array hold both, so the test
     * unboxes the id with a cast.
     */
    private static final Object[][] BOUND_LAYOUTS = {
            {R.layout.activity_chicken_edit, ActivityChickenEditBinding.class},
            {R.layout.activity_chicken_edit_duration_and_movement, ActivityChickenEditDurationAndMovementBinding.class},
            {R.layout.activity_chicken_edit_icon, ActivityChickenEditIconBinding.class},
            {R.layout.activity_chicken_firmware, ActivityChickenFirmwareBinding.class},
            {R.layout.activity_chicken_recovery_find, ActivityChickenRecoveryFindBinding.class},
            {R.layout.activity_main, ActivityMainBinding.class},
            {R.layout.activity_share_sender_qr, ActivityShareSenderQrBinding.class},
            {R.layout.activity_timer_edit, ActivityTimerEditBinding.class},
            {R.layout.fragment_app_about, FragmentAppAboutBinding.class},
            {R.layout.fragment_chicken_edit_duration, FragmentChickenEditDurationBinding.class},
            {R.layout.fragment_chicken_edit_movement, FragmentChickenEditMovementBinding.class},
            {R.layout.fragment_chicken_list, FragmentChickenListBinding.class},
            {R.layout.fragment_home_pager, FragmentHomePagerBinding.class},
            {R.layout.fragment_location_permission, FragmentLocationPermissionBinding.class},
            {R.layout.fragment_position_change, FragmentPositionChangeBinding.class},
            {R.layout.fragment_remocon, FragmentRemoconBinding.class},
            {R.layout.fragment_share_about, FragmentShareAboutBinding.class},
            {R.layout.fragment_share_receiver_qr, FragmentShareReceiverQrBinding.class},
            {R.layout.fragment_timer_list, FragmentTimerListBinding.class},
            {R.layout.fragment_tutorial_led, FragmentTutorialLedBinding.class},
            {R.layout.row_chicken_icon_list, RowChickenIconListBinding.class},
            {R.layout.row_chicken_list, RowChickenListBinding.class},
            {R.layout.row_timer_list, RowTimerListBinding.class},
    };

    /**
     * Each bound layout inflates, its root tag leads the mapper back to the layout, and every view
     * the binding casts is there with its class.
     */
    @Test
    public void everyBoundLayoutBindsToItsClass() throws IllegalAccessException {
        // Inflating through the app theme lets theme attributes in the layouts resolve as they
        // would in a running activity.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        for (Object[] layout : BOUND_LAYOUTS) {
            // bind picks the binding class from the root view's tag, so a wrong or missing tag
            // shows up here as a wrong class or a failure.
            ViewDataBinding binding = DataBindingUtil.bind(inflater.inflate((int) layout[0], null, false));
            assertEquals(layout[1], binding.getClass());
            // getFields returns only public fields, inherited ones included; every one whose type
            // is a View must have been filled in by the binding.
            for (Field field : binding.getClass().getFields()) {
                if (View.class.isAssignableFrom(field.getType())) {
                    // The message names the class and the field, so a failure says which view went
                    // missing.
                    assertNotNull(layout[1] + "." + field.getName(), field.get(binding));
                }
            }
        }
        // A layout without a binding class passes through setContentView with a null binding.
        assertNull(DataBindingUtil.inflate(inflater, R.layout.activity_location_request, null, false));
    }
}
