/*
 * Drives one Snackbar, supplied at construction, for every status message on an activity. Each
 * show call rewrites its duration, text, background colour, action and dismiss callback before
 * showing it. Event bars use a dark background and may report dismissal. Error bars use the
 * notification colour and either report dismissal or offer an action button. While paused, no show
 * call does anything, but hideBar still dismisses.
 */
package jp.co.rensalio.chicken.presentation.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.app.LocationRequestActivity;

public class SnackBarManager {
    /**
     * Request code passed to startActivityForResult when asking to turn Bluetooth on. The calling
     * activity's onActivityResult receives it.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 3333;

    public interface DismissListener {
        void onDismissed();
    }

    public interface DetailListener {
        void onClickedDetail();
    }

    @NonNull private Snackbar mSnackbar;
    @NonNull  private FragmentActivity mActivity;
    /**
     * Set by the owner through setPaused. While true, showEventBar and both showErrorBar forms
     * return at once, and so do every wrapper built on them.
     */
    private boolean mIsPaused = false;

    public SnackBarManager(@NonNull final FragmentActivity activity, @NonNull final Snackbar snackbar) {
        mActivity = activity;
        mSnackbar = snackbar;
        // The action text colour is set once here. Later calls only change the background, so
        // every bar keeps white action text.
        mSnackbar.setActionTextColor(ContextCompat.getColor(mActivity, R.color.white));
    }

    public void setPaused(final boolean isPaused) {
        mIsPaused = isPaused;
    }

    /**
     * Strings and the settings action use the activity passed in, while colour and logging use the
     * one held since construction.
     */
    public void showBluetoothOff(@NonNull final FragmentActivity activity) {
        showErrorBar(activity.getString(R.string.snack_bar_bluetooth_off_title),
                activity.getString(R.string.snack_bar_action_settings),
                () -> activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH));
    }

    public void showLocationNotGranted(@NonNull final FragmentActivity activity) {
        showLocationNotGranted(activity, -1);
    }

    /**
     * A requestCode of -1 starts the location request screen without waiting for a result. Any
     * other value uses startActivityForResult with that code.
     */
    public void showLocationNotGranted(@NonNull final FragmentActivity activity, final int requestCode) {
        showErrorBar(activity.getString(R.string.snack_bar_location_not_granted_title),
                activity.getString(R.string.snack_bar_action_settings),
                () -> {
            if (requestCode == -1) {
                activity.startActivity(LocationRequestActivity.createIntent(activity));
            } else {
                activity.startActivityForResult(LocationRequestActivity.createIntent(activity), requestCode);
            }
        });
    }

    public void showLocationOff(@NonNull final FragmentActivity activity) {
        showErrorBar(activity.getString(R.string.snack_bar_location_off_title),
                activity.getString(R.string.snack_bar_action_settings),
                () -> activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }

    /**
     * Indefinite bars with no listener stay up until hideBar or another show call replaces them.
     */
    public void showNotConnectedOneOfOne() {
        showEventBar(mActivity.getString(R.string.snack_bar_not_connected_one_of_one_title),
                Snackbar.LENGTH_INDEFINITE, null);
    }

    public void showNotConnectedSome() {
        showEventBar(mActivity.getString(R.string.snack_bar_not_connected_some_title),
                Snackbar.LENGTH_INDEFINITE, null);
    }

    public void showNotConnectedAll() {
        showEventBar(mActivity.getString(R.string.snack_bar_not_connected_all_title),
                Snackbar.LENGTH_INDEFINITE, null);
    }

    public void showTimerSaved(@NonNull final DismissListener listener) {
        showEventBar(mActivity.getString(R.string.snack_bar_timer_saved_title), Snackbar.LENGTH_SHORT, listener);
    }

    public void showTimerDeleted(@NonNull final DismissListener listener) {
        showEventBar(mActivity.getString(R.string.snack_bar_timer_deleted_title), Snackbar.LENGTH_SHORT, listener);
    }

    public void showHasUpdated(@Nullable final DetailListener listener) {
        showErrorBar(mActivity.getString(R.string.snack_bar_has_fw_update_title), mActivity.getString(R.string.snack_bar_action_detail), listener);
    }

    public void showInvalidPairing(@Nullable final DetailListener listener) {
        showErrorBar(mActivity.getString(R.string.snack_bar_invalid_pairing_title), mActivity.getString(R.string.snack_bar_action_detail), listener);
    }

    public void showLessBattery(@Nullable final DetailListener listener) {
        showErrorBar(mActivity.getString(R.string.snack_bar_less_battery_title), mActivity.getString(R.string.snack_bar_action_detail), listener);
    }

    /**
     * Clearing the action with setAction(null, null) stops a button left over from an earlier
     * error bar from staying on this one. setCallback replaces the previous callback, so only the
     * latest listener hears the dismissal.
     */
    public void showEventBar(@NonNull final String message, final int duration, @Nullable final DismissListener listener) {
        if (mIsPaused) return;

        Log.d(getClass().getSimpleName(), "show event status bar - " + message + " - on: " + mActivity.getClass().getSimpleName());
        mSnackbar.setDuration(duration);
        mSnackbar.setText(message);
        mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blk_main));
        mSnackbar.setAction(null, null);
        mSnackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (listener != null) listener.onDismissed();
            }
        });
        mSnackbar.show();
    }

    public void showErrorBar(@NonNull final String message, final int duration, @Nullable final DismissListener listener) {
        if (mIsPaused) return;
        // Keeps a timed bar that is on screen from being replaced by an indefinite one. A timed
        // new bar, or an indefinite bar already showing, is still replaced.
        if (mSnackbar.isShown() && (mSnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE) && (duration == Snackbar.LENGTH_INDEFINITE)) return;
        Log.i(getClass().getSimpleName(), "show error status bar - " + message + " - on: " + mActivity.getClass().getSimpleName());

        mSnackbar.setDuration(duration);
        mSnackbar.setText(message);
        mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.notification));
        mSnackbar.setAction(null, null);
        mSnackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (listener != null) listener.onDismissed();
            }
        });

        Log.i(getClass().getSimpleName(), "SnackBar isShown: " + mSnackbar.isShown() + ", isShownOrQueued: " + mSnackbar.isShownOrQueued());
        // If the bar is already visible, show keeps it on screen with the new text and colour and
        // times it again by the new duration.
        mSnackbar.show();
    }

    public void showErrorBar(@NonNull final String message, @Nullable final String actionText, @Nullable final DetailListener listener) {
        if (mIsPaused) return;
        // This form is always indefinite, so any timed bar on screen, such as a timer-saved
        // message, is kept instead.
        if (mSnackbar.isShown() && (mSnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE)) return;
        Log.i(getClass().getSimpleName(), "show error status bar - " + message + " - on: " + mActivity.getClass().getSimpleName());

        mSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        mSnackbar.setText(message);
        mSnackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.notification));
        // The listener may be null. The button still shows and then does nothing on click.
        mSnackbar.setAction(actionText, v -> {
            if (listener != null) listener.onClickedDetail();
        });
        // Removes the callback from an earlier event bar, so dismissing this error bar notifies no
        // DismissListener.
        mSnackbar.setCallback(null);
        mSnackbar.show();
    }

    public void hideBar() {
        Log.v(getClass().getSimpleName(), "hide status bar");
        // Dismissing fires whatever callback the last show installed, so an event bar's
        // DismissListener runs here too. Unlike the show methods, this also runs while paused.
        mSnackbar.dismiss();
    }
}
