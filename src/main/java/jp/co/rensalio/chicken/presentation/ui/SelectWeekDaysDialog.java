/*
 * Lets the user pick a set of weekdays, held as an int bit set, in a full-screen dialog and
 * returns it to an onDialogEventListener. The constructor stores the title and the starting set in
 * the arguments. onCreateDialog reads them and subscribes to clicks on the none button and the
 * seven day buttons. Each click runs changeWeekDaySelection, which updates mWeekDays and repaints
 * every button through updateWeekDays. OK passes the final bit set, and show posts the real show
 * after 250 milliseconds.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;

import rx.subscriptions.CompositeSubscription;

@SuppressLint("ValidFragment")
public class SelectWeekDaysDialog extends DialogFragment {
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_WEEK_DAYS = "extra_week_days";

    @NonNull
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private onDialogEventListener mListenr = null;
    private Activity mcsActivity = null;
    private Handler handler = null;
    private View mView = null;
    private String mTitle = "";
    /**
     * The selected days, as the bit values given by WeekDay.getRawValue.
     */
    private int mWeekDays = 0;
    /**
     * The set the everyday toggle restores. It follows every none or single-day change but not the
     * everyday change itself.
     */
    private int mPreviousWeekDaysForEveryDay;

    /**
     * For the framework, which re-creates a shown dialog from its arguments; the listener is not
     * kept, so its buttons then only close it.
     */
    public SelectWeekDaysDialog() {
    }

    public SelectWeekDaysDialog(@NonNull Activity ntActivity, @StringRes int titleId,
                                int defaultDayOfWeek) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, ntActivity.getString(titleId));
        // defaultDayOfWeek is stored as the starting bit set and seeds mWeekDays directly.
        args.putInt(EXTRA_WEEK_DAYS, defaultDayOfWeek);
        setArguments(args);
        handler = new Handler();
        mcsActivity = ntActivity;
    }

    public void setListner(onDialogEventListener mListenr) {
        this.mListenr = mListenr;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // As with the title, the selection restarts from the arguments, so taps not confirmed with
        // OK are lost if the dialog is re-created.
        mWeekDays = getArguments().getInt(EXTRA_WEEK_DAYS);
        mTitle = getArguments().getString(EXTRA_TITLE);
        // Seeding the saved set here means that turning everyday off, with no other taps, returns
        // to the opening selection.
        mPreviousWeekDaysForEveryDay = mWeekDays;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_select_youbi, null);
        mCompositeSubscription.addAll(
                RxView.clicks(mView.findViewById(R.id.tvNone)).subscribe(x -> changeWeekDaySelection(WeekDay.NONE)),
                RxView.clicks(mView.findViewById(R.id.tvMonday)).subscribe(x -> changeWeekDaySelection(WeekDay.MONDAY)),
                RxView.clicks(mView.findViewById(R.id.tvTududay)).subscribe(x -> changeWeekDaySelection(WeekDay.TUESDAY)),
                RxView.clicks(mView.findViewById(R.id.tvWenuday)).subscribe(x -> changeWeekDaySelection(WeekDay.WEDNESDAY)),
                RxView.clicks(mView.findViewById(R.id.tvThersday)).subscribe(x -> changeWeekDaySelection(WeekDay.THURSDAY)),
                RxView.clicks(mView.findViewById(R.id.tvFriday)).subscribe(x -> changeWeekDaySelection(WeekDay.FRIDAY)),
                RxView.clicks(mView.findViewById(R.id.tvTutaday)).subscribe(x -> changeWeekDaySelection(WeekDay.SATURDAY)),
                RxView.clicks(mView.findViewById(R.id.tvSunday)).subscribe(x -> changeWeekDaySelection(WeekDay.SUNDAY))
        );
        // Paints the starting selection before the dialog is shown.
        updateWeekDays();
        builder.setTitle(mTitle);
        builder.setView(mView);

        // OK passes the current bit set. Both buttons and the back key skip the listener while none
        // is set.
        builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
            if (mListenr != null) mListenr.onOK(mWeekDays);
        });
        builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
            if (mListenr != null) mListenr.onCancel();
        });

        Dialog mdialog = builder.create();

        mdialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Back reports onCancel, as the Cancel button does, and then dismisses. Returning true
        // consumes the key; other keys pass on.
        mdialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 基本処理を呼ばず終了
                if (mListenr != null) mListenr.onCancel();
                dismiss();
                return true;
            }
            return false;
        });
        return mdialog;
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // The finishing check runs inside the delayed task, and a failure there is caught and only
        // printed.
        handler.postDelayed(() -> {
            try {
                if (!mcsActivity.isFinishing()) {
                    // The qualified super call reaches DialogFragment.show rather than posting
                    // this override again.
                    SelectWeekDaysDialog.super.show(fragmentManager, tag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 250);
    }

    private void changeWeekDaySelection(@NonNull WeekDay day) {
        // Example with MONDAY and FRIDAY selected: tapping FRIDAY XORs its bit off and leaves
        // MONDAY, and tapping it again sets the bit back. Tapping none replaces the whole set with
        // NONE's raw value. Single-day and none changes also update the saved set for the everyday
        // toggle.
        if (day == WeekDay.NONE) {
            mWeekDays = WeekDay.NONE.getRawValue();
            mPreviousWeekDaysForEveryDay = mWeekDays;
        } else if (day == WeekDay.EVERYDAY) {
            // Everyday acts as a toggle: if WeekDay.contains reports it in the set, the saved set
            // comes back; otherwise the set becomes EVERYDAY's raw value.
            if (WeekDay.contains(WeekDay.EVERYDAY, mWeekDays)) {
                mWeekDays = mPreviousWeekDaysForEveryDay;
            } else {
                mWeekDays = WeekDay.EVERYDAY.getRawValue();
            }
        } else {
            mWeekDays = mWeekDays ^ day.getRawValue();
            mPreviousWeekDaysForEveryDay = mWeekDays;
        }

        updateWeekDays();
    }

    private void updateWeekDays() {
        // The none button lights only when the set equals NONE's raw value exactly; each day
        // button lights according to WeekDay.contains.
        updateButtonLayout(R.id.tvNone, mWeekDays == WeekDay.NONE.getRawValue());
        updateButtonLayout(R.id.tvMonday, WeekDay.contains(WeekDay.MONDAY, mWeekDays));
        updateButtonLayout(R.id.tvTududay, WeekDay.contains(WeekDay.TUESDAY, mWeekDays));
        updateButtonLayout(R.id.tvWenuday, WeekDay.contains(WeekDay.WEDNESDAY, mWeekDays));
        updateButtonLayout(R.id.tvThersday, WeekDay.contains(WeekDay.THURSDAY, mWeekDays));
        updateButtonLayout(R.id.tvFriday, WeekDay.contains(WeekDay.FRIDAY, mWeekDays));
        updateButtonLayout(R.id.tvTutaday, WeekDay.contains(WeekDay.SATURDAY, mWeekDays));
        updateButtonLayout(R.id.tvSunday, WeekDay.contains(WeekDay.SUNDAY, mWeekDays));
    }

    /**
     * Selected buttons get the select background and white text; the others get the off background
     * and primary black text.
     */
    private void updateButtonLayout(@IdRes int buttonId, boolean isOn) {
        TextView button = ((TextView) mView.findViewById(buttonId));
        if (isOn) {
            button.setBackgroundResource(R.drawable.btn_youbi_select);
            button.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.white));
        } else {
            button.setBackgroundResource(R.drawable.btn_youbi_select_off);
            button.setTextColor(ContextCompat.getColor(mView.getContext(), R.color.txt_black_primary));
        }
    }

    public interface onDialogEventListener {
        void onOK(int days);

        void onCancel();
    }

}
