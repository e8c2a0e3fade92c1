/*
 * Shows the app's dialogs on a FragmentActivity: error dialogs picked by the type of an
 * InternalException or InternalSharingException, plain OK and OK/cancel prompts, image hint
 * dialogs, a chooser for adding chickens, and a rating request. Most public entry points first
 * return quietly when the activity is null, finishing or destroyed, then fill a Bundle of
 * arguments, attach a listener that forwards button presses to the caller's handler, and show the
 * fragment under a tag. Error dispatch rethrows the exception inside a try so the catch clauses
 * select a helper, and every error helper funnels into one private builder that refuses to stack a
 * second error dialog.
 */
package jp.co.rensalio.chicken.presentation.manager;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.List;

import jp.co.brilator.android.rmp_appiraterkit.AppiraterDialogBuilder;
import jp.co.brilator.android.rmp_appiraterkit.AppiraterUtils;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.entity.ChickenSelect;
import jp.co.rensalio.chicken.domain.exception.sharing.InternalSharingException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingCk2VersionException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingEmptyChickenException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingEmptySendableChickenException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingInvalidDataException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingNotConvertibleAppVersionException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingOverChickensException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingProgramException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingTimeoutDataException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingUnexpectedException;
import jp.co.rensalio.chicken.domain.exception.standard.BluetoothStateOffException;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.DevicePermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceWorkingInProgressException;
import jp.co.rensalio.chicken.domain.exception.standard.DfuException;
import jp.co.rensalio.chicken.domain.exception.standard.EmptyChickenTargetException;
import jp.co.rensalio.chicken.domain.exception.standard.FirmwareNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.InvalidTimeException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationOffException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationPermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyInLocalException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyOnChickenException;
import jp.co.rensalio.chicken.domain.exception.standard.NotEnoughIntervalFiringNonRepeatTimerException;
import jp.co.rensalio.chicken.domain.exception.standard.RecoveryChickenNotFoundException;
import jp.co.rensalio.chicken.domain.exception.standard.SameTimerAlreadySavedException;
import jp.co.rensalio.chicken.domain.exception.standard.TimeoutException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerPermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerTargetNotExistException;
import jp.co.rensalio.chicken.presentation.activity.app.LocationRequestActivity;
import jp.co.rensalio.chicken.presentation.ui.CustomDialog;
import jp.co.rensalio.chicken.presentation.ui.ImageViewDialog;
import jp.co.rensalio.chicken.presentation.ui.MoveTestDialog;
import jp.co.rensalio.chicken.presentation.ui.NormalDialog;
import jp.co.rensalio.chicken.presentation.ui.SelectionChickenDialog;
import jp.co.rensalio.chicken.util.app.Analytics;

/**
 * Holds only static methods and nested types, so callers use it without an instance; the activity
 * passed in on each call supplies the FragmentManager, the strings and the target for any activity
 * it starts.
 */
public class DialogManager {

    // ダイアログタグ
    private static final String OK_DIALOG_TAG = "ok_dialog";
    /**
     * Tag for the add-chicken chooser; like the OK and help tags it is only used to show a
     * fragment and is never looked up, so repeated calls can stack several dialogs with the same
     * tag.
     */
    private static final String OTHER_DIALOG_TAG = "other_dialog";
    /**
     * The only tag that is looked up before showing: the core error builder returns early while a
     * fragment with this tag exists, which keeps at most one error dialog on screen at a time.
     */
    private static final String ERROR_DIALOG_TAG = "error_dialog";
    /**
     * Shared by the hint dialogs, the move test, the low-battery firmware prompt and the chicken
     * selection list; nothing checks it first, so two of these can be open at once.
     */
    private static final String HELP_DIALOG_TAG = "help_dialog";

    @SuppressWarnings("unused")
    private DialogManager mSharedManager;

    /**
     * Two-way callback used by the OK/cancel dialogs; in the error paths that have only an OK
     * action, the cancel side is wired to an empty body.
     */
    public interface OkCancelHandler {
        void onOk();

        void onCancel();
    }

    /**
     * One-way callback; in the error methods it serves as the "dismissed" hook, and for the
     * settings-style errors it is fired from the cancel button rather than the OK button.
     */
    public interface OkHandler {
        void onOk();
    }

    /**
     * Callbacks for the add-chicken chooser: the first list item maps to onConnectNew, any other
     * item to onShare, and cancelling the dialog to onCancel.
     */
    public interface HowAddingChickensHandler {
        void onConnectNew();

        void onShare();

        void onCancel();
    }

    /**
     * Passed as the request code when the location-permission error starts
     * LocationRequestActivity, so a host activity can recognise that result in onActivityResult.
     */
    public static final int REQUEST_CODE_GRANT_LOCATION = 1010;

    /**
     * Same as the three-argument form with no dismiss callback, so the dialog just closes when its
     * button is pressed.
     */
    public static void showError(@NonNull InternalException e, @Nullable FragmentActivity activity) {
        showError(e, activity, null);
    }

    /**
     * Picks the error dialog for e's runtime type and shows it; when the activity is unusable
     * nothing is shown, nothing is logged and onDismiss is never called, so callers must not wait
     * on that callback alone.
     */
    public static void showError(@NonNull InternalException e, @Nullable FragmentActivity activity, @Nullable final OkHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Logs with the activity's simple class name as the tag, so the log line shows which
        // screen raised the error.
        Log.e(activity.getClass().getSimpleName(), e.toString());
        e.printStackTrace();

        // Rethrowing e lets Java's catch matching act as a type switch: the first clause whose
        // type e is an instance of runs. A subtype listed after its supertype would be rejected by
        // the compiler as unreachable, so new specific exception types must go above the
        // InternalException clause.
        try {
            throw e;

        } catch (BluetoothStateOffException subException) {
            // The Bluetooth, location-permission and location-off cases show a two-button dialog
            // whose OK opens a system screen; for them onDismiss fires only on cancel.
            showBluetoothOffError(activity, onDismiss);

        } catch (LocationPermissionException subException) {
            // Uses the public request code so the permission screen's result comes back to this
            // activity under a known number.
            showLocationNotGrantedError(activity, REQUEST_CODE_GRANT_LOCATION, onDismiss);

        } catch (LocationOffException subException) {
            showLocationOffError(activity, onDismiss);

        } catch (DeviceWorkingInProgressException subException) {
            showDeviceWorkingInProgressError(activity, onDismiss);

        } catch (DeviceNotConnectedException subException) {
            showChickenNotConnectedError(activity, onDismiss);

        } catch (DevicePermissionException subException) {
            showDevicePermissionError(activity, onDismiss);

        } catch (TimeoutException subException) {
            showTimeoutError(activity, onDismiss);

        } catch (ChickenNotExistException subException) {
            showChickenNotExistError(activity, onDismiss);

        } catch (RecoveryChickenNotFoundException subException) {
            showRecoveryChickenNotFoundError(activity, onDismiss);

        } catch (EmptyChickenTargetException subException) {
            showEmptyChickenTargetError(activity, onDismiss);

        } catch (TimerNotExistException subException) {
            showTimerNotExistError(activity, onDismiss);

        } catch (TimerTargetNotExistException subException) {
            showTimerTargetNotExistError(activity, onDismiss);

        } catch (SameTimerAlreadySavedException subException) {
            showSameTimerAlreadySavedError(activity, onDismiss);

        } catch (NotEnoughIntervalFiringNonRepeatTimerException subException) {
            showNotEnoughIntervalFiringNonRepeatTimerError(activity, onDismiss);

        } catch (InvalidTimeException subException) {
            showInvalidTimeError(activity, onDismiss);

        } catch (NoTimerVacancyInLocalException subException) {
            showNoTimerVacancyInLocalError(activity, onDismiss);

        } catch (NoTimerVacancyOnChickenException subException) {
            showNoTimerVacancyOnChickenError(activity, onDismiss);

        } catch (TimerPermissionException subException) {
            showTimerPermissionError(activity, onDismiss);

        } catch (FirmwareNotExistException subException) {
            showFirmwareNotExistError(activity, onDismiss);

        } catch (DfuException subException) {
            // The only branch that hands the exception to its helper, because the dialog text
            // includes the exception's code.
            showDfuError(subException, activity, onDismiss);

        } catch (InternalException subException) {
            // Catch-all for every InternalException not matched above, so this method never lets e
            // escape; the generic title and detail are shown.
            showUnexpectedError(subException, activity, onDismiss);
        }
    }

    /**
     * Gives the title string showShowError would show for the same exception, without showing
     * anything, for callers that need only text; the catch order mirrors showError and both lists
     * must be changed together to stay consistent.
     */
    @NonNull
    public static String getErrorTitle(@NonNull InternalException e, @NonNull Context context) {
        // Same rethrow-as-type-switch as showError: the first matching clause returns its string,
        // and the final InternalException clause guarantees a non-null result for any input.
        try {
            throw e;

        } catch (BluetoothStateOffException subException) {
            return context.getString(R.string.error_bluetooth_state_off_title);

        } catch (LocationPermissionException subException) {
            return context.getString(R.string.error_location_not_granted_title);

        } catch (LocationOffException subException) {
            return context.getString(R.string.error_location_off_title);

        } catch (DeviceWorkingInProgressException subException) {
            return context.getString(R.string.error_device_working_in_progress_title);

        } catch (DeviceNotConnectedException subException) {
            return context.getString(R.string.error_device_not_connected_title);

        } catch (DevicePermissionException subException) {
            return context.getString(R.string.error_device_permission_error_title);

        } catch (TimeoutException subException) {
            return context.getString(R.string.error_timeout_title);

        } catch (ChickenNotExistException subException) {
            return context.getString(R.string.error_chicken_not_exist_title);

        } catch (RecoveryChickenNotFoundException subException) {
            return context.getString(R.string.error_recovery_chicken_not_found_title);

        } catch (EmptyChickenTargetException subException) {
            return context.getString(R.string.error_empty_chicken_target_title);

        } catch (TimerNotExistException subException) {
            return context.getString(R.string.error_timer_not_exist_title);

        } catch (TimerTargetNotExistException subException) {
            return context.getString(R.string.error_timer_target_not_exist_title);

        } catch (SameTimerAlreadySavedException subException) {
            return context.getString(R.string.error_same_timer_already_saved_title);

        } catch (NotEnoughIntervalFiringNonRepeatTimerException subException) {
            return context.getString(R.string.error_not_enough_interval_firing_non_repeat_timer_title);

        } catch (InvalidTimeException subException) {
            return context.getString(R.string.error_invalid_time_title);

        } catch (NoTimerVacancyInLocalException subException) {
            return context.getString(R.string.error_no_timer_vacancy_in_local_title);

        } catch (NoTimerVacancyOnChickenException subException) {
            return context.getString(R.string.error_no_timer_vacancy_on_chicken_title);

        } catch (TimerPermissionException subException) {
            return context.getString(R.string.error_timer_permission_error_title);

        } catch (FirmwareNotExistException subException) {
            return context.getString(R.string.error_firmware_not_exist_title);

        } catch (DfuException subException) {
            return context.getString(R.string.error_dfu_error_title);

        } catch (InternalException subException) {
            return context.getString(R.string.error_unexpected_title);
        }
    }

    /**
     * OK asks the system to turn Bluetooth on; the request code is
     * SnackBarManager.REQUEST_ENABLE_BLUETOOTH, so the host's onActivityResult sees the outcome
     * under that code, not under one defined here.
     */
    private static void showBluetoothOffError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_bluetooth_state_off_title),
                activity.getString(R.string.error_bluetooth_state_off_detail),
                activity.getString(R.string.settings),
                activity.getString(R.string.cancel),
                activity,
                new OkCancelHandler() {
                    @Override
                    public void onOk() {
                        // ACTION_REQUEST_ENABLE shows the system prompt to enable Bluetooth; the
                        // user's answer arrives later through onActivityResult, not through
                        // onDismiss.
                        final Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        activity.startActivityForResult(intent, SnackBarManager.REQUEST_ENABLE_BLUETOOTH);
                    }

                    @Override
                    public void onCancel() {
                        // Cancel is reported to the caller as onOk because OkHandler has no cancel
                        // method; a caller cannot tell cancel from a normal dismissal here.
                        if (onDismiss != null) {
                            onDismiss.onOk();
                        }
                    }
                }
        );
    }

    /**
     * requestCode is taken as a parameter, but showError always passes
     * REQUEST_CODE_GRANT_LOCATION.
     */
    private static void showLocationNotGrantedError(@NonNull final FragmentActivity activity, final int requestCode, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_location_not_granted_title),
                activity.getString(R.string.error_location_not_granted_detail),
                activity.getString(R.string.settings),
                activity.getString(R.string.cancel),
                activity,
                new DialogManager.OkCancelHandler() {
                    @Override
                    public void onOk() {
                        // Started for a result so the permission outcome comes back to the
                        // activity; onDismiss is not called on this path.
                        activity.startActivityForResult(LocationRequestActivity.createIntent(activity), requestCode);
                    }

                    @Override
                    public void onCancel() {
                        if (onDismiss != null) {
                            onDismiss.onOk();
                        }
                    }
                }
        );
    }

    /**
     * OK opens the system location-source settings with startActivity, so unlike the two cases
     * above no result is delivered back.
     */
    private static void showLocationOffError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_location_off_title),
                activity.getString(R.string.error_location_off_detail),
                activity.getString(R.string.settings),
                activity.getString(R.string.cancel),
                activity,
                new DialogManager.OkCancelHandler() {
                    @Override
                    public void onOk() {
                        // No result code exists for this screen, so the activity has to re-check
                        // location state itself, for example when it resumes.
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }

                    @Override
                    public void onCancel() {
                        if (onDismiss != null) {
                            onDismiss.onOk();
                        }
                    }
                }
        );
    }

    /**
     * From here on, each plain error helper passes a title and detail from string resources to the
     * four-argument showError, giving one OK button; onDismiss runs on OK and cancelling does
     * nothing.
     */
    private static void showDeviceWorkingInProgressError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_device_working_in_progress_title),
                activity.getString(R.string.error_device_working_in_progress_detail),
                activity,
                onDismiss
        );
    }

    private static void showChickenNotConnectedError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_device_not_connected_title),
                activity.getString(R.string.error_device_not_connected_detail),
                activity,
                onDismiss
        );
    }

    private static void showDevicePermissionError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_device_permission_error_title),
                activity.getString(R.string.error_device_permission_error_detail),
                activity,
                onDismiss
        );
    }

    /**
     * A timeout gets its own fixed text; no timing value from the exception appears in the dialog.
     */
    private static void showTimeoutError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_timeout_title),
                activity.getString(R.string.error_timeout_detail),
                activity,
                onDismiss
        );
    }

    private static void showChickenNotExistError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_chicken_not_exist_title),
                activity.getString(R.string.error_chicken_not_exist_detail),
                activity,
                onDismiss
        );
    }

    private static void showRecoveryChickenNotFoundError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_recovery_chicken_not_found_title),
                activity.getString(R.string.error_recovery_chicken_not_found_detail),
                activity,
                onDismiss
        );
    }

    private static void showEmptyChickenTargetError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_empty_chicken_target_title),
                activity.getString(R.string.error_empty_chicken_target_detail),
                activity,
                onDismiss
        );
    }

    private static void showTimerNotExistError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_timer_not_exist_title),
                activity.getString(R.string.error_timer_not_exist_detail),
                activity,
                onDismiss
        );
    }

    private static void showTimerTargetNotExistError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_timer_target_not_exist_title),
                activity.getString(R.string.error_timer_target_not_exist_detail),
                activity,
                onDismiss
        );
    }

    private static void showSameTimerAlreadySavedError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_same_timer_already_saved_title),
                activity.getString(R.string.error_same_timer_already_saved_detail),
                activity,
                onDismiss
        );
    }

    /**
     * Like the others in this group, the exception object is not passed, so the message cannot
     * name the timer involved.
     */
    private static void showNotEnoughIntervalFiringNonRepeatTimerError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_not_enough_interval_firing_non_repeat_timer_title),
                activity.getString(R.string.error_not_enough_interval_firing_non_repeat_timer_detail),
                activity,
                onDismiss
        );
    }

    private static void showInvalidTimeError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_invalid_time_title),
                activity.getString(R.string.error_invalid_time_detail),
                activity,
                onDismiss
        );
    }

    private static void showNoTimerVacancyInLocalError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_no_timer_vacancy_in_local_title),
                activity.getString(R.string.error_no_timer_vacancy_in_local_detail),
                activity,
                onDismiss
        );
    }

    private static void showNoTimerVacancyOnChickenError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_no_timer_vacancy_on_chicken_title),
                activity.getString(R.string.error_no_timer_vacancy_on_chicken_detail),
                activity,
                onDismiss
        );
    }

    private static void showTimerPermissionError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_timer_permission_error_title),
                activity.getString(R.string.error_timer_permission_error_detail),
                activity,
                onDismiss
        );
    }

    private static void showFirmwareNotExistError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_firmware_not_exist_title),
                activity.getString(R.string.error_firmware_not_exist_detail),
                activity,
                onDismiss
        );
    }

    /**
     * The detail is a format string filled with e.getCode(); if getCode returned 3, the resource's
     * placeholder would be replaced by 3, letting one string cover every DFU failure code.
     */
    private static void showDfuError(@NonNull final DfuException e, @NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_dfu_error_title),
                activity.getString(R.string.error_dfu_error_detail_fmt, e.getCode()),
                activity,
                onDismiss
        );
    }

    /**
     * The exception is accepted but its content is not shown; every InternalException that reaches
     * the catch-all gets the same generic title and detail.
     */
    private static void showUnexpectedError(@NonNull InternalException e, @NonNull FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_unexpected_title),
                activity.getString(R.string.error_unexpected_detail),
                activity,
                onDismiss
        );
    }

    /**
     * Dispatches sharing errors the same way showError does, with the same guard on the activity;
     * there is no final catch for InternalSharingException, so a type not listed below passes out
     * of this method uncaught.
     */
    public static void showSharingError(@NonNull InternalSharingException e, @Nullable FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Only the program and unexpected branches print a stack trace; the other sharing errors
        // leave just this one log line.
        Log.e(activity.getClass().getSimpleName(), e.toString());

        try {
            // Rethrow used as a type switch again: the first clause whose type matches e runs, so
            // subtypes must stay above any supertype.
            throw e;

        } catch (SharingEmptyChickenException subException) {
            showSharingEmptyChickenError(activity, onDismiss);

        } catch (SharingEmptySendableChickenException subException) {
            showSharingEmptySendableChickenError(activity, onDismiss);

        } catch (SharingInvalidDataException subException) {
            showSharingInvalidDataError(activity, onDismiss);

        } catch (SharingNotConvertibleAppVersionException subException) {
            showSharingNotConvertibleAppVersionError(activity, onDismiss);

        } catch (SharingOverChickensException subException) {
            showSharingOverChickensError(activity, onDismiss);

        } catch (SharingProgramException subException) {
            // Prints e, which is the same object as subException, so the trace is the one for the
            // caught exception.
            e.printStackTrace();
            showSharingProgramError(subException, activity, onDismiss);

        } catch (SharingTimeoutDataException subException) {
            showSharingTimeoutDataError(activity, onDismiss);

        } catch (SharingCk2VersionException subException) {
            // Caught like the others and mapped to its own title and detail strings.
            showSharingCk2VersionError(activity, onDismiss);

        } catch (SharingUnexpectedException subException) {
            e.printStackTrace();
            showSharingUnexpectedError(subException, activity, onDismiss);
        }
    }

    private static void showSharingEmptyChickenError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_empty_chicken_title),
                activity.getString(R.string.error_sharing_empty_chicken_detail),
                activity,
                onDismiss
        );
    }

    private static void showSharingEmptySendableChickenError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_empty_sendable_chicken_title),
                activity.getString(R.string.error_sharing_empty_sendable_chicken_detail),
                activity,
                onDismiss
        );
    }

    private static void showSharingInvalidDataError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_invalid_data_title),
                activity.getString(R.string.error_sharing_invalid_data_detail),
                activity,
                onDismiss
        );
    }

    private static void showSharingNotConvertibleAppVersionError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_not_convertible_title),
                activity.getString(R.string.error_sharing_not_convertible_detail),
                activity,
                onDismiss
        );
    }

    private static void showSharingOverChickensError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_over_chickens_title),
                activity.getString(R.string.error_sharing_over_chickens_detail),
                activity,
                onDismiss
        );
    }

    /**
     * Shows a title with an empty message string, because the core builder's message parameter is
     * non-null; the exception itself is not shown to the user.
     */
    private static void showSharingProgramError(@NonNull SharingProgramException e, @NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_program_error_title),
                "",
                activity,
                onDismiss
        );
    }

    private static void showSharingTimeoutDataError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_timeout_data_title),
                activity.getString(R.string.error_sharing_timeout_data_detail),
                activity,
                onDismiss
        );
    }

    private static void showSharingCk2VersionError(@NonNull final FragmentActivity activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_ck2_version_title),
                activity.getString(R.string.error_sharing_ck2_version_detail),
                activity,
                onDismiss
        );
    }

    /**
     * Same shape as the program-error helper: a fixed title, an empty message and the exception
     * left unused.
     */
    private static void showSharingUnexpectedError(@NonNull SharingUnexpectedException e, @NonNull final FragmentActivity
            activity, @Nullable final DialogManager.OkHandler onDismiss) {
        DialogManager.showError(
                activity.getString(R.string.error_sharing_unexpected_title),
                "",
                activity,
                onDismiss
        );
    }

    /**
     * Core builder behind every error dialog. It re-checks the activity state, because the private
     * helpers can be reached without the public guard, then sets up a CustomDialog and tags it so
     * later errors can detect it.
     */
    private static void showError(@Nullable String title, @NonNull String message, @Nullable String okText, @Nullable String cancelText, @NonNull final FragmentActivity activity, @Nullable final DialogManager.OkCancelHandler onDismiss) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final FragmentManager manager = activity.getSupportFragmentManager();
        // If an error dialog is already attached, this one is dropped entirely and its onDismiss
        // will never fire; callers chaining work on that callback can stall while another error is
        // open.
        Fragment savedDialog = manager.findFragmentByTag(ERROR_DIALOG_TAG);
        if (savedDialog != null) {
            return;
        }

        // Every error uses CustomDialog in DIALOG_BUTTON_OK mode; whether a cancel text passed
        // below becomes visible is up to CustomDialog.
        CustomDialog dialog = new CustomDialog(activity);
        Bundle args = new Bundle();
        args.putInt(CustomDialog.EXTRA_DIALOG_BUTTON, CustomDialog.DIALOG_BUTTON_OK);
        // Title and button texts are added only when non-null, so those keys are simply missing
        // from the bundle when a caller passes null.
        if (title != null) {
            args.putString(CustomDialog.EXTRA_DIALOG_TITLE, title);
        }
        if (okText != null) {
            args.putString(CustomDialog.EXTRA_DIALOG_OK_TEXT, okText);
        }
        if (cancelText != null) {
            args.putString(CustomDialog.EXTRA_DIALOG_CANCEL_TEXT, cancelText);
        }
        // Message is always set; the plain error helpers pass resource text and the sharing
        // helpers pass an empty string.
        args.putString(CustomDialog.EXTRA_DIALOG_MESSAGE, message);
        dialog.setArguments(args);
        // Forwards the dialog's OK and cancel to the caller's handler, doing nothing when the
        // handler is null.
        dialog.setListner(new CustomDialog.DialogEventListener() {
            @Override
            public void onOK() {
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            @Override
            public void onCancel() {
                if (onDismiss != null) {
                    onDismiss.onCancel();
                }
            }
        });
        // Tagging with ERROR_DIALOG_TAG is what makes the lookup above find this dialog on the
        // next error call.
        dialog.show(manager, ERROR_DIALOG_TAG);
    }

    /**
     * Adapts a one-way OkHandler to the core builder: button texts are null so the dialog's
     * defaults apply, OK forwards to onDismiss, and cancel is ignored.
     */
    private static void showError(@Nullable String title, @NonNull String message, @NonNull final
    FragmentActivity activity, @Nullable final OkHandler onDismiss) {
        DialogManager.showError(
                title,
                message,
                null,
                null,
                activity,
                new OkCancelHandler() {
                    @Override
                    public void onOk() {
                        if (onDismiss != null) {
                            onDismiss.onOk();
                        }
                    }

                    // Left empty so that cancelling a plain error dialog does not report a
                    // dismissal to the caller.
                    @Override
                    public void onCancel() {

                    }
                }
        );
    }

    /**
     * Cancellable by default; use the five-argument form to keep the user from backing out of it.
     */
    public static void showDialogOk(@Nullable String title, @Nullable String message, @Nullable FragmentActivity activity, @Nullable OkHandler onDismiss) {
        DialogManager.showDialogOk(title, message, activity, true, onDismiss);
    }

    /**
     * One-button dialog whose OK forwards to onDismiss; unlike the error path it does no tag
     * lookup, so each call adds another dialog.
     */
    public static void showDialogOk(@Nullable String title, @Nullable String message, @Nullable final FragmentActivity activity, boolean isCanceledOnTouchOutside, @Nullable final OkHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // twoButtons false makes getDialog put DIALOG_BUTTON_OK into the arguments.
        CustomDialog dialog = getDialog(title, message, activity, false, isCanceledOnTouchOutside);
        dialog.setListner(new CustomDialog.DialogEventListener() {
            @Override
            public void onOK() {
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            // Cancel, including back or an outside tap when cancellable, does not reach the caller
            // in this variant.
            @Override
            public void onCancel() {

            }
        });
        // Shares OK_DIALOG_TAG with showDialog; since the tag is never looked up, that sharing has
        // no effect on behaviour.
        dialog.show(activity.getSupportFragmentManager(), OK_DIALOG_TAG);
    }

    /**
     * Cancellable by default, the same as showDialogOk.
     */
    public static void showDialog(@Nullable String title, @Nullable String message, @Nullable FragmentActivity activity, @Nullable final OkCancelHandler onDismiss) {
        DialogManager.showDialog(title, message, activity, true, onDismiss);
    }

    /**
     * Two-button dialog that reports both OK and cancel to the handler, with the same activity
     * guard and no duplicate check.
     */
    public static void showDialog(@Nullable String title, @Nullable String message, @Nullable final FragmentActivity activity, boolean isCanceledOnTouchOutside, @Nullable final OkCancelHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // twoButtons true leaves EXTRA_DIALOG_BUTTON out of the arguments altogether.
        CustomDialog dialog = getDialog(title, message, activity, true, isCanceledOnTouchOutside);
        dialog.setListner(new CustomDialog.DialogEventListener() {
            @Override
            public void onOK() {
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            @Override
            public void onCancel() {
                // Reached when the user presses cancel or, when the dialog is cancellable,
                // dismisses it by back or outside tap, depending on how CustomDialog reports
                // those.
                if (onDismiss != null) {
                    onDismiss.onCancel();
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), OK_DIALOG_TAG);
    }

    /**
     * タイトルメッセージつきダイアログの取得
     *
     * @param title                    ダイアログタイトル
     * @param message                  ダイアログメッセージ
     * @param activity                 ダイアログを生成するActivity
     * @param twoButtons               falseならボタン1つのダイアログにする
     * @param isCanceledOnTouchOutside ダイアログをキャンセル可能にするか
     * @return CustomDialog
     */
    @NonNull
    private static CustomDialog getDialog(
            @Nullable String title,
            @Nullable String message,
            @NonNull FragmentActivity activity,
            boolean twoButtons,
            boolean isCanceledOnTouchOutside) {
        // Builds the dialog without showing it; callers attach their listener and call show
        // themselves, so the listener is set before the fragment is added.
        final FragmentManager manager = activity.getSupportFragmentManager();
        CustomDialog dialog = new CustomDialog(activity);
        Bundle b = new Bundle();
        if (!twoButtons) {
            b.putInt(CustomDialog.EXTRA_DIALOG_BUTTON, CustomDialog.DIALOG_BUTTON_OK);
        }
        if (title != null) {
            b.putString(CustomDialog.EXTRA_DIALOG_TITLE, title);
        }
        if (message != null) {
            b.putString(CustomDialog.EXTRA_DIALOG_MESSAGE, message);
        }
        dialog.setArguments(b);
        // DialogFragment.setCancelable controls both the back key and taps outside, so passing
        // false blocks both, not just outside touches.
        dialog.setCancelable(isCanceledOnTouchOutside);
        return dialog;
    }

    /**
     * Hint dialog with an image, prompting to set movement now or later; each button logs an
     * analytics event before calling the handler.
     */
    public static void showEditMovementDialog(@Nullable final FragmentActivity activity, @Nullable OkCancelHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // The ImageType decides which picture the dialog shows; the texts come from the bundle
        // below.
        ImageViewDialog dialog = new ImageViewDialog(activity, ImageViewDialog.ImageType.TUTORIAL_END_HINT);
        Bundle b = new Bundle();
        b.putString(ImageViewDialog.EXTRA_DIALOG_OK_TEXT, activity.getString(R.string.dialog_movement_set_now));
        b.putString(ImageViewDialog.EXTRA_DIALOG_CANCEL_TEXT, activity.getString(R.string.dialog_action_later));
        b.putString(ImageViewDialog.EXTRA_DIALOG_TITLE, activity.getString(R.string.dialog_movement_settings_title));
        dialog.setArguments(b);

        dialog.setListner(new ImageViewDialog.DialogEventListener() {
            @Override
            public void onOK() {
                // The event is sent before onDismiss runs, so it is recorded even if the handler
                // then starts another screen.
                Analytics.sendDialogMovementOkEvent(activity);
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            @Override
            public void onCancel() {
                Analytics.sendDialogMovementCancelEvent(activity);
                if (onDismiss != null) {
                    onDismiss.onCancel();
                }
            }
        });
        // Shown under the shared help tag with no prior lookup.
        dialog.show(activity.getSupportFragmentManager(), HELP_DIALOG_TAG);

    }

    /**
     * Same layout as the movement hint but with the firmware-update image and texts and no
     * analytics events.
     */
    public static void showFirmwareUpdateDialog(@Nullable final FragmentActivity activity, @Nullable OkCancelHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        ImageViewDialog dialog = new ImageViewDialog(activity, ImageViewDialog.ImageType.FIRMWARE_UPDATE_HINT);
        Bundle b = new Bundle();
        b.putString(ImageViewDialog.EXTRA_DIALOG_OK_TEXT, activity.getString(R.string.dialog_firmware_update_now));
        b.putString(ImageViewDialog.EXTRA_DIALOG_CANCEL_TEXT, activity.getString(R.string.dialog_action_later));
        b.putString(ImageViewDialog.EXTRA_DIALOG_TITLE, activity.getString(R.string.dialog_firmware_update_title));
        dialog.setArguments(b);

        dialog.setListner(new ImageViewDialog.DialogEventListener() {
            @Override
            public void onOK() {
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            @Override
            public void onCancel() {
                if (onDismiss != null) {
                    onDismiss.onCancel();
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), HELP_DIALOG_TAG);

    }

    /**
     * The caller's listener goes straight into the MoveTestDialog constructor; no adapter or null
     * handling is added here.
     */
    public static void showMoveTestDialog(@Nullable final FragmentActivity activity, @NonNull MoveTestDialog.DialogEventListener listener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        MoveTestDialog dialog = new MoveTestDialog(activity, listener);
        dialog.show(activity.getSupportFragmentManager(), HELP_DIALOG_TAG);
    }

    /**
     * Single OK button; the OK text is set explicitly even though only one button is requested.
     */
    public static void showRemoconSelectionDialog(@Nullable final FragmentActivity activity, @Nullable OkCancelHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        ImageViewDialog dialog = new ImageViewDialog(activity, ImageViewDialog.ImageType.REMOCON_SELECTION_HINT);
        Bundle b = new Bundle();
        // One-button mode here, while the two ImageViewDialog prompts above leave this key out and
        // set a cancel text.
        b.putInt(ImageViewDialog.EXTRA_DIALOG_BUTTON, ImageViewDialog.DIALOG_BUTTON_OK);
        b.putString(ImageViewDialog.EXTRA_DIALOG_OK_TEXT, activity.getString(R.string.ok));
        b.putString(ImageViewDialog.EXTRA_DIALOG_TITLE, activity.getString(R.string.dialog_remocon_usage_title));
        dialog.setArguments(b);

        dialog.setListner(new ImageViewDialog.DialogEventListener() {
            @Override
            public void onOK() {
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            @Override
            public void onCancel() {
                if (onDismiss != null) {
                    onDismiss.onCancel();
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), HELP_DIALOG_TAG);

    }

    /**
     * Identical to the remote-control help apart from the image type and the title.
     */
    public static void showHighSpeedModeHelp(@Nullable final FragmentActivity activity, @Nullable OkCancelHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        ImageViewDialog dialog = new ImageViewDialog(activity, ImageViewDialog.ImageType.MOVE_HISPEED_HINT);
        Bundle b = new Bundle();
        b.putInt(ImageViewDialog.EXTRA_DIALOG_BUTTON, ImageViewDialog.DIALOG_BUTTON_OK);
        b.putString(ImageViewDialog.EXTRA_DIALOG_OK_TEXT, activity.getString(R.string.ok));
        b.putString(ImageViewDialog.EXTRA_DIALOG_TITLE, activity.getString(R.string.dialog_hi_speed_mode_title));
        dialog.setArguments(b);

        dialog.setListner(new ImageViewDialog.DialogEventListener() {
            @Override
            public void onOK() {
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            @Override
            public void onCancel() {
                if (onDismiss != null) {
                    onDismiss.onCancel();
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), HELP_DIALOG_TAG);

    }

    /**
     * Uses NormalDialog with an explicit OK_CANCEL button mode, so continuing or cancelling the
     * low-battery update both reach the handler.
     */
    public static void showFirmwareUpdateWithLowBatteryDialog(@Nullable final FragmentActivity activity, @Nullable OkCancelHandler onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        NormalDialog dialog = new NormalDialog(activity);
        Bundle b = new Bundle();
        b.putInt(NormalDialog.EXTRA_DIALOG_BUTTON, NormalDialog.DIALOG_BUTTON_OK_CANCEL);
        b.putString(NormalDialog.EXTRA_DIALOG_TITLE, activity.getString(R.string.dialog_firmware_update_with_less_battery_title));
        b.putString(NormalDialog.EXTRA_DIALOG_MESSAGE, activity.getString(R.string.dialog_firmware_update_with_less_battery_desc));
        b.putString(NormalDialog.EXTRA_DIALOG_OK_TEXT, activity.getString(R.string.dialog_firmware_update_continue));
        b.putString(NormalDialog.EXTRA_DIALOG_CANCEL_TEXT, activity.getString(R.string.cancel));
        dialog.setArguments(b);

        dialog.setListner(new NormalDialog.DialogEventListener() {
            @Override
            public void onOK() {
                if (onDismiss != null) {
                    onDismiss.onOk();
                }
            }

            @Override
            public void onCancel() {
                if (onDismiss != null) {
                    onDismiss.onCancel();
                }
            }
        });
        dialog.show(activity.getSupportFragmentManager(), HELP_DIALOG_TAG);

    }

    /**
     * The entity list and listener are passed to SelectionChickenDialog as is; the title is fixed
     * to the sharing-selection text.
     */
    public static void showChickenSelectionDialog(@Nullable final FragmentActivity activity, @NonNull List<ChickenSelect> entities, @NonNull SelectionChickenDialog.OnListener listener) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        SelectionChickenDialog dialog = new SelectionChickenDialog(activity, activity.getString(R.string.dialog_select_sharing_chickens_title), entities);
        dialog.setListner(listener);
        dialog.show(activity.getSupportFragmentManager(), HELP_DIALOG_TAG);
    }

    /**
     * Shows the add-chicken chooser under OTHER_DIALOG_TAG; the handler is required because the
     * chooser does nothing useful without it.
     */
    public static void showHowAddingChickensDialog(@Nullable final FragmentActivity activity, @NonNull final HowAddingChickensHandler handler) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // newInstance and setListener chain, so the handler is set before show adds the fragment.
        DialogFragment dialog = DialogManager.HowAddingChickensDialog
                .newInstance()
                .setListener(handler);

        dialog.show(activity.getSupportFragmentManager(), OTHER_DIALOG_TAG);
    }

    /**
     * A list dialog with two actions; it must stay a public static class so the framework can
     * re-create it through its no-argument constructor.
     */
    public static class HowAddingChickensDialog extends DialogFragment {

        /**
         * Held only in this field, not in the arguments, so an instance re-created by the
         * framework has no handler and the null checks below make its taps do nothing.
         */
        @Nullable
        private HowAddingChickensHandler onHandler;

        public static HowAddingChickensDialog newInstance() {
            return new HowAddingChickensDialog();
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The order of this array defines the indexes checked in the click handler: index 0 is
            // adding a new chicken, index 1 is receiving a sharing code.
            final CharSequence[] items = new CharSequence[]{
                    getString(R.string.dialog_add_new_chicken),
                    getString(R.string.dialog_receive_sharing_code)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.dialog_add_new_chicken_action);
            // which is the index of the tapped item; the dialog closes itself after an item is
            // tapped.
            builder.setItems(items, (dialog, which) -> {
                if (onHandler == null) {
                    return;
                }
                // Any index other than 0 goes to onShare, so a third item added to the array would
                // also call onShare unless this check is extended.
                if (which == 0) {
                    onHandler.onConnectNew();
                } else {
                    onHandler.onShare();
                }
            });
            AlertDialog dialog = builder.create();
            // Forwards cancellation to the handler when one is set.
            dialog.setOnCancelListener(dialog1 -> {
                if (onHandler == null) {
                    return;
                }
                onHandler.onCancel();
            });
            return dialog;
        }

        @Override
        public void onPause() {
            super.onPause();
            // Dismissing on pause closes the chooser whenever the host leaves the foreground, so
            // it is not left on screen without a handler after the activity comes back.
            dismiss();
        }

        /**
         * Returns this so it can be chained after newInstance before show is called.
         */
        public HowAddingChickensDialog setListener(@NonNull HowAddingChickensHandler onHandler) {
            this.onHandler = onHandler;
            return this;
        }
    }

    /**
     * Rating prompt built with AppiraterDialogBuilder; unlike the other entry points it does not
     * check whether the activity is finishing, so the caller must pass a live one.
     */
    public static void showRateRequestDialog(@NonNull final FragmentActivity activity, @NonNull OkCancelHandler handler) {
        final AppiraterDialogBuilder builder = new AppiraterDialogBuilder(activity);

        // Four buttons, each logging its own analytics event; the first three open an outside page
        // or store listing and report onOk, the last only closes and reports onCancel.
        builder.setTitle("ご愛用いただき\nありがとうございます。")
                .setMessage("よろしければ、mornin'を応援していただけますと幸いです。")
                .addButton("Amazonで応援する", dialog -> {
                    // Each button runs its steps in the same order: log the event, start the
                    // external screen, dismiss, then notify the handler, so the handler runs after
                    // the dialog is already closed.
                    Analytics.sendRateAmazonEvent(activity);
                    Uri uri = Uri.parse("https://www.amazon.co.jp/review/create-review?ie=UTF8&asin=B01ERLNK72&channel=awUDPv3&ref_=cm_cr_arp_mb_wr_but&#");
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    dialog.dismiss();
                    handler.onOk();
                })
                .addButton("Google Playで応援する", dialog -> {
                    Analytics.sendRateGooglePlayEvent(activity);
                    // The store page is opened by the library helper instead of a hand-built
                    // intent.
                    AppiraterUtils.launchStore(activity);
                    dialog.dismiss();
                    handler.onOk();
                })
                .addButton("運営に気になる点や苦情を伝える", dialog -> {
                    // Opens a feedback form in the browser with an ACTION_VIEW intent; like the
                    // other link buttons it counts as onOk for the handler.
                    Analytics.sendRateOpinionEvent(activity);
                    Uri uri = Uri.parse("https://docs.google.com/forms/d/e/FEEDBACK_FORM_ID/viewform");
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    dialog.dismiss();
                    handler.onOk();
                })
                .addButton("しない", dialog -> {
                    // The decline button is the only path that calls onCancel.
                    Analytics.sendRateCancelEvent(activity);
                    dialog.dismiss();
                    handler.onCancel();
                });

        // Shown directly rather than through the FragmentManager, so no tag is involved and
        // nothing stops two rating dialogs from being open at once.
        builder.create().show();
    }
}
