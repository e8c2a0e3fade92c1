/*
 * Resolves a layout's binding class in two steps: getLayoutId turns a root view's tag string into
 * a layout resource id, and getDataBinder passes that id and the view to the matching class's
 * static bind. The two switches list the same 23 layouts in the same order, so any id getLayoutId
 * returns has a case in getDataBinder. A layout added to one switch but not the other would give a
 * nonzero id that still yields a null binding. The results 0 and null are the not-found signals.
 * convertBrIdToString turns a variable id back into its name.
 */
package android.databinding;

import android.view.View;

import jp.co.rensalio.chicken.BR;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityChickenEditBinding;
import jp.co.rensalio.chicken.databinding.ActivityChickenEditDurationAndMovementBinding;
import jp.co.rensalio.chicken.databinding.ActivityChickenEditIconBinding;
import jp.co.rensalio.chicken.databinding.ActivityChickenFirmwareBinding;
import jp.co.rensalio.chicken.databinding.ActivityChickenRecoveryFindBinding;
import jp.co.rensalio.chicken.databinding.ActivityMainBinding;
import jp.co.rensalio.chicken.databinding.ActivityShareSenderQrBinding;
import jp.co.rensalio.chicken.databinding.ActivityTimerEditBinding;
import jp.co.rensalio.chicken.databinding.FragmentAppAboutBinding;
import jp.co.rensalio.chicken.databinding.FragmentChickenEditDurationBinding;
import jp.co.rensalio.chicken.databinding.FragmentChickenEditMovementBinding;
import jp.co.rensalio.chicken.databinding.FragmentChickenListBinding;
import jp.co.rensalio.chicken.databinding.FragmentHomePagerBinding;
import jp.co.rensalio.chicken.databinding.FragmentLocationPermissionBinding;
import jp.co.rensalio.chicken.databinding.FragmentPositionChangeBinding;
import jp.co.rensalio.chicken.databinding.FragmentRemoconBinding;
import jp.co.rensalio.chicken.databinding.FragmentShareAboutBinding;
import jp.co.rensalio.chicken.databinding.FragmentShareReceiverQrBinding;
import jp.co.rensalio.chicken.databinding.FragmentTimerListBinding;
import jp.co.rensalio.chicken.databinding.FragmentTutorialLedBinding;
import jp.co.rensalio.chicken.databinding.RowChickenIconListBinding;
import jp.co.rensalio.chicken.databinding.RowChickenListBinding;
import jp.co.rensalio.chicken.databinding.RowTimerListBinding;

/**
 * Maps each layout with a binding class to that class; DataBindingUtil creates it once.
 */
class DataBinderMapper {
    /**
     * ViewDataBinding keeps the binding under the R.id.dataBinding tag when this is 14 or more.
     */
    static final int TARGET_MIN_SDK = 21;

    /**
     * No fields are held; every answer comes from constants, so one instance can serve any number
     * of lookups.
     */
    public DataBinderMapper() {
    }

    /**
     * Returns null for a layout without a binding class, such as activity_location_request.
     */
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // A switch on R.layout values compiles only because those fields are compile-time
        // constants.
        switch (layoutId) {
            case R.layout.activity_chicken_edit:
                // Each case passes the view and component through unchanged; the bind method it
                // calls decides whether the view fits.
                return ActivityChickenEditBinding.bind(view, bindingComponent);
            case R.layout.activity_chicken_edit_duration_and_movement:
                return ActivityChickenEditDurationAndMovementBinding.bind(view, bindingComponent);
            case R.layout.activity_chicken_edit_icon:
                return ActivityChickenEditIconBinding.bind(view, bindingComponent);
            case R.layout.activity_chicken_firmware:
                return ActivityChickenFirmwareBinding.bind(view, bindingComponent);
            case R.layout.activity_chicken_recovery_find:
                return ActivityChickenRecoveryFindBinding.bind(view, bindingComponent);
            case R.layout.activity_main:
                return ActivityMainBinding.bind(view, bindingComponent);
            case R.layout.activity_share_sender_qr:
                // Example: a view tagged "layout/activity_share_sender_qr_0" maps to this id, and
                // ActivityShareSenderQrBinding.bind accepts it. That bind compares against the
                // same string and throws a RuntimeException on any other tag.
                return ActivityShareSenderQrBinding.bind(view, bindingComponent);
            case R.layout.activity_timer_edit:
                return ActivityTimerEditBinding.bind(view, bindingComponent);
            case R.layout.fragment_app_about:
                return FragmentAppAboutBinding.bind(view, bindingComponent);
            case R.layout.fragment_chicken_edit_duration:
                return FragmentChickenEditDurationBinding.bind(view, bindingComponent);
            case R.layout.fragment_chicken_edit_movement:
                return FragmentChickenEditMovementBinding.bind(view, bindingComponent);
            case R.layout.fragment_chicken_list:
                return FragmentChickenListBinding.bind(view, bindingComponent);
            case R.layout.fragment_home_pager:
                return FragmentHomePagerBinding.bind(view, bindingComponent);
            case R.layout.fragment_location_permission:
                // FragmentLocationPermissionBinding.inflate hands
                // R.layout.fragment_location_permission to DataBindingUtil, so a binding created
                // that way is resolved by this case.
                return FragmentLocationPermissionBinding.bind(view, bindingComponent);
            case R.layout.fragment_position_change:
                return FragmentPositionChangeBinding.bind(view, bindingComponent);
            case R.layout.fragment_remocon:
                // FragmentRemoconBinding.bind throws when the view's tag is not
                // "layout/fragment_remocon_0". A layout id that doesn't match the view therefore
                // fails loudly instead of returning null.
                return FragmentRemoconBinding.bind(view, bindingComponent);
            case R.layout.fragment_share_about:
                return FragmentShareAboutBinding.bind(view, bindingComponent);
            case R.layout.fragment_share_receiver_qr:
                return FragmentShareReceiverQrBinding.bind(view, bindingComponent);
            case R.layout.fragment_timer_list:
                return FragmentTimerListBinding.bind(view, bindingComponent);
            case R.layout.fragment_tutorial_led:
                return FragmentTutorialLedBinding.bind(view, bindingComponent);
            case R.layout.row_chicken_icon_list:
                return RowChickenIconListBinding.bind(view, bindingComponent);
            case R.layout.row_chicken_list:
                return RowChickenListBinding.bind(view, bindingComponent);
            case R.layout.row_timer_list:
                return RowTimerListBinding.bind(view, bindingComponent);
        }
        // Unlisted ids, including the 0 that getLayoutId returns for unknown tags, fall through to
        // null rather than throwing, so callers must check for null.
        return null;
    }

    /**
     * No layout has a merge root, so no binding spans several views.
     */
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Returns null for every input, whatever the array's length or content.
        return null;
    }

    /**
     * Maps the root tag "layout/<name>_0" to R.layout.<name>; 0 means the view has no binding.
     */
    int getLayoutId(String tag) {
        // Handles an untagged view before the switch, because a Java switch on a null String
        // throws NullPointerException.
        if (tag == null) {
            return 0;
        }
        // String cases match by exact, case-sensitive equality. A tag lacking the "_0" suffix,
        // such as "layout/activity_main", falls through to 0.
        switch (tag) {
            case "layout/activity_chicken_edit_0":
                return R.layout.activity_chicken_edit;
            case "layout/activity_chicken_edit_duration_and_movement_0":
                return R.layout.activity_chicken_edit_duration_and_movement;
            case "layout/activity_chicken_edit_icon_0":
                return R.layout.activity_chicken_edit_icon;
            case "layout/activity_chicken_firmware_0":
                return R.layout.activity_chicken_firmware;
            case "layout/activity_chicken_recovery_find_0":
                return R.layout.activity_chicken_recovery_find;
            // Example: "layout/activity_main_0" yields R.layout.activity_main, and getDataBinder
            // then builds ActivityMainBinding. That class clears the root tag after binding, so
            // looking up the same view again afterwards returns 0 here.
            case "layout/activity_main_0":
                return R.layout.activity_main;
            case "layout/activity_share_sender_qr_0":
                return R.layout.activity_share_sender_qr;
            case "layout/activity_timer_edit_0":
                return R.layout.activity_timer_edit;
            case "layout/fragment_app_about_0":
                return R.layout.fragment_app_about;
            case "layout/fragment_chicken_edit_duration_0":
                return R.layout.fragment_chicken_edit_duration;
            case "layout/fragment_chicken_edit_movement_0":
                return R.layout.fragment_chicken_edit_movement;
            case "layout/fragment_chicken_list_0":
                return R.layout.fragment_chicken_list;
            case "layout/fragment_home_pager_0":
                return R.layout.fragment_home_pager;
            case "layout/fragment_location_permission_0":
                return R.layout.fragment_location_permission;
            case "layout/fragment_position_change_0":
                return R.layout.fragment_position_change;
            // The same literal appears in FragmentRemoconBinding.bind; renaming the layout
            // requires changing both strings together.
            case "layout/fragment_remocon_0":
                return R.layout.fragment_remocon;
            case "layout/fragment_share_about_0":
                return R.layout.fragment_share_about;
            case "layout/fragment_share_receiver_qr_0":
                return R.layout.fragment_share_receiver_qr;
            case "layout/fragment_timer_list_0":
                return R.layout.fragment_timer_list;
            case "layout/fragment_tutorial_led_0":
                return R.layout.fragment_tutorial_led;
            case "layout/row_chicken_icon_list_0":
                return R.layout.row_chicken_icon_list;
            case "layout/row_chicken_list_0":
                return R.layout.row_chicken_list;
            case "layout/row_timer_list_0":
                return R.layout.row_timer_list;
        }
        // Any tag that names no known layout ends here. 0 is never a valid resource id, so it
        // cannot collide with a real layout.
        return 0;
    }

    /**
     * BR declares only _all.
     */
    String convertBrIdToString(int id) {
        // Only BR._all has a name here; every other id, including unknown ones, yields null.
        if (id == BR._all) {
            return "_all";
        }
        return null;
    }
}
