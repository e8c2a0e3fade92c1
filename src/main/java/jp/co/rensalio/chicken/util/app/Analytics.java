/*
 * Sends user-interface events to Firebase Analytics. Every public send method except the two
 * tutorial begin/complete methods maps one screen action to a fixed pair of strings. The first is
 * a content type naming the screen or dialog, and the second is an item id naming the choice;
 * sendSelectContentEvent logs the pair under the event name select_content. sendEvent is the one
 * place that builds the parameter bundle and logs it, so the parameter keys live only there. The
 * class keeps no state, and each call looks up the analytics instance again.
 */
package jp.co.rensalio.chicken.util.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;

public class Analytics {
    // Tutorial
    // >>> Welcome
    public static void sendTutorialSignUpFirstEvent(@NonNull Context context) {
        // Shares its content type with sendTutorialAlreadyUseEvent, so the two welcome choices
        // show up as item ids first and already_using under a single content type.
        sendSelectContentEvent(context, "signup_first_or_already_using", "first");
    }

    public static void sendTutorialAlreadyUseEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "signup_first_or_already_using", "already_using");
    }
    // >>> Guide
    public static void sendTutorialLedBlinkingOkEvent(@NonNull Context context) {
        // The answer to whether the LED blinks on tutorial step 1: next when it does,
        // lamp_not_working when it does not.
        sendSelectContentEvent(context, "tutorial_step01", "next");
    }

    public static void sendTutorialLedBlinkingNgEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "tutorial_step01", "lamp_not_working");
    }

    public static void sendTutorialLedHelpUnResolveEvent(@NonNull Context context) {
        // Logged when the LED help on step 2 does not solve the problem.
        sendSelectContentEvent(context, "tutorial_step02", "cannot_solve");
    }
    // >>> Connected
    public static void sendTutorialConnectedWithoutUpdateEvent(@NonNull Context context) {
        // The two connected events use different content types, so whether an update was offered
        // is told apart by content type, not only by item id.
        sendSelectContentEvent(context, "step06_connected", "ok");
    }

    public static void sendTutorialConnectedWithUpdateEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "step06_connected_and_dfu", "update");
    }
    // >>> Try Action
    public static void sendTutorialAttachmentHintEvent(@NonNull Context context) {
        // Logged when the attachment hint is opened on step 10.
        sendSelectContentEvent(context, "tutorial_step10", "help");
    }

    public static void sendTutorialActionOkEvent(@NonNull Context context) {
        // The OK and NG results of the try-action step share one content type and differ only by
        // item id.
        sendSelectContentEvent(context, "tutorial_step13_curtain_moving", "curtain_moving");
    }

    public static void sendTutorialActionNgEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "tutorial_step13_curtain_moving", "curtain_not_moving");
    }
    // >>> Help
    public static void sendTutorialActionHelpListNotActEvent(@NonNull Context context) {
        // The four help-list choices share one content type, each with its own item id such as
        // not_moving or wrong_direction.
        sendSelectContentEvent(context, "tutorial_error_mornin_not_working", "not_moving");
    }

    public static void sendTutorialActionHelpListReverseEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "tutorial_error_mornin_not_working", "wrong_direction");
    }

    public static void sendTutorialActionHelpListMagnetEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "tutorial_error_mornin_not_working", "magnet_too_strong");
    }

    public static void sendTutorialActionHelpListNotOpenEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "tutorial_error_mornin_not_working", "cannot_open_curtain");
    }
    // >>> Not Moving
    public static void sendTutorialActionHelpNotActCheckEvent(@NonNull Context context) {
        // check and not_solved record how the not-moving help page ended.
        sendSelectContentEvent(context, "tutorial_error_mornin_not_moving", "check");
    }

    public static void sendTutorialActionHelpNotActUnResolveEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "tutorial_error_mornin_not_moving", "not_solved");
    }
    // >>> Not Open
    public static void sendTutorialActionHelpNotOpenEditMovementEvent(@NonNull Context context, @NonNull ChickenMovement movement) {
        // The item id is the movement's raw value in decimal, e.g. a raw value of 3 becomes "3",
        // so each chosen movement counts as a separate item.
        sendSelectContentEvent(context, "tutorial_error_cannot_open_curtain_power_change", String.valueOf(movement.getRawValue()));
    }
    // >>> Reverse
    public static void sendTutorialActionHelpReverseChangeEvent(@NonNull Context context) {
        // Changing the motor direction and checking again share the wrong-direction content type.
        sendSelectContentEvent(context, "tutorial_error_mornin_wrong_direction", "change_motor_direction");
    }

    public static void sendTutorialActionHelpReverseCheckEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "tutorial_error_mornin_wrong_direction", "check");
    }
    // Main
    // >>> MenuItemSelect
    public static void sendMainMenuSelectHomeEvent(@NonNull Context context) {
        // The four menu entries share menu_item_select; the chicken settings entry is sent as
        // mornin_settings.
        sendSelectContentEvent(context, "menu_item_select", "home");
    }

    public static void sendMainMenuSelectChickenEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "menu_item_select", "mornin_settings");
    }

    public static void sendMainMenuSelectShareEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "menu_item_select", "share");
    }

    public static void sendMainMenuSelectAboutEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "menu_item_select", "about");
    }
    // >>> List
    public  static void sendTimerListToAddEvent(@NonNull Context context) {
        // Adding a timer is the only list action logged here.
        sendSelectContentEvent(context, "timer_tab_action", "add");
    }
    // >>> Edit
    public static void sendTimerEditDeleteConfirmOkEvent(@NonNull Context context) {
        // delete and cancel record the answer to the timer delete confirmation.
        sendSelectContentEvent(context, "timer_delete_error_action", "delete");
    }

    public static void sendTimerEditDeleteConfirmCancelEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "timer_delete_error_action", "cancel");
    }

    public static void sendTimerEditDeleteForceConfirmOkEvent(@NonNull Context context) {
        // The forced-delete confirmation is logged under timer_add_error_not_connected_action,
        // with check for OK and cancel for Cancel.
        sendSelectContentEvent(context, "timer_add_error_not_connected_action", "check");
    }

    public static void sendTimerEditDeleteForceConfirmCancelEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "timer_add_error_not_connected_action", "cancel");
    }
    // Chicken
    // >>> List
    public static void sendChickenListShareSenderEvent(@NonNull Context context) {
        // Creating and reading a QR code share the content type share_mornin_action.
        sendSelectContentEvent(context, "share_mornin_action", "create_qr");
    }

    public static void sendChickenListShareReceiverEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "share_mornin_action", "read_qr");
    }
    // >>> Edit
    public static void sendChickenEditIconEvent(@NonNull Context context, @NonNull ChickenIcon icon) {
        // As with movement, the icon's raw value is sent as a decimal string.
        sendSelectContentEvent(context, "mornin_settings_change_icon", String.valueOf(icon.getRawValue()));
    }

    public static void sendChickenEditNameEvent(@NonNull Context context, @NonNull String name) {
        // The name is sent as given, so the item id is whatever free text the user entered.
        sendSelectContentEvent(context, "mornin_settings_change_name", name);
    }

    public static void sendChickenEditPositionEvent(@NonNull Context context, @NonNull ChickenPosition position) {
        // Only RIGHT is reported as right; every other position is reported as left.
        sendSelectContentEvent(context, "mornin_settings_active_position", (position == ChickenPosition.RIGHT) ? "right" : "left");
    }

    public static void sendChickenEditMovementEvent(@NonNull Context context, @NonNull ChickenMovement movement) {
        sendSelectContentEvent(context, "mornin_settings_power", String.valueOf(movement.getRawValue()));
    }

    public static void sendChickenEditDurationEvent(@NonNull Context context, int duration) {
        // The duration goes out as its decimal text, e.g. 30 becomes "30", in whatever unit the
        // caller passes.
        sendSelectContentEvent(context, "mornin_settings_active_duration", String.valueOf(duration));
    }
    // QR
    // >>> Receiver
    public static void sendShareReceiverShowEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "read_qr", "share_mornin_qr_read_action");
    }

    public static void sendShareReceiverStartReceivingEvent(@NonNull Context context) {
        // Starting to read a code and asking for help share one content type on the QR reader
        // screen.
        sendSelectContentEvent(context, "share_mornin_qr_read_action", "read_qr");
    }

    public static void sendShareReceiverHelpEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "share_mornin_qr_read_action", "cannnot_read_qr");
    }
    // About
    // >>> Supports
    public static void sendAboutSupportFaqEvent(@NonNull Context context) {
        // The support links and the other about-screen entries below all share about_action and
        // differ only by item id.
        sendSelectContentEvent(context, "about_action", "faq");
    }

    public static void sendAboutSupportBreakEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "about_action", "might_be_broken");
    }

    public static void sendAboutSupportAttentionEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "about_action", "notes");
    }
    // >>> Others
    public static void sendAboutOpinionEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "about_action", "opinion");
    }

    public static void sendAboutCompanyEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "about_action", "company");
    }

    public static void sendAboutRegulatoryEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "about_action", "certifications");
    }

    /**
     * The app initialise entry is logged as app_format.
     */
    public static void sendAboutInitializeEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "about_action", "app_format");
    }
    // Dialog
    // >>> Movement
    public static void sendDialogMovementOkEvent(@NonNull Context context) {
        // adjust and later record the answer to the movement tips dialog.
        sendSelectContentEvent(context, "timer_tips", "adjust");
    }

    public static void sendDialogMovementCancelEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "timer_tips", "later");
    }
    // >>> Rate
    public static void sendRateAmazonEvent(@NonNull Context context) {
        // The four answers of the rate dialog share the content type rate_dialog.
        sendSelectContentEvent(context, "rate_dialog", "review_amazon");
    }

    public static void sendRateGooglePlayEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "rate_dialog", "review_google_play");
    }

    public static void sendRateOpinionEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "rate_dialog", "send_opinion");
    }

    public static void sendRateCancelEvent(@NonNull Context context) {
        sendSelectContentEvent(context, "rate_dialog", "cancel");
    }

    public static void sendTutorialBeginEvent(@NonNull Context context) {
        // Tutorial begin and complete are logged under their own event names with empty content
        // type and item id, not as select_content.
        sendEvent(context, "", "", "tutorial_begin");
    }

    public static void sendTutorialCompleteEvent(@NonNull Context context) {
        sendEvent(context, "", "", "tutorial_complete");
    }

    // SelectContent
    public static void sendSelectContentEvent(@NonNull Context context, @NonNull String contentType, @NonNull String itemId) {
        // Fixes the event name to select_content; contentType and itemId become the bundle
        // parameters in sendEvent.
        sendEvent(context, contentType, itemId, "select_content");
    }

    public static void sendEvent(@NonNull Context context, @NonNull String contentType, @NonNull String itemId, @NonNull String event) {
        // Looked up on every call from the application context, whatever context the caller
        // passes, such as an Activity.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        Bundle bundle = new Bundle();
        // Both parameters are always set, even when empty, so every event carries the content_type
        // and item_id keys.
        bundle.putString("content_type", contentType);
        bundle.putString("item_id", itemId);
        // The event name comes from the caller: select_content for screen actions, or
        // tutorial_begin or tutorial_complete for the tutorial milestones.
        firebaseAnalytics.logEvent(event, bundle);
    }
}
