/*
 * Shows a modal alert dialog that lists the given chickens as tappable rows and reports the chosen
 * ones to a listener. Each tap flips that chicken's selected flag on the caller's own
 * ChickenSelect object and shows or hides its check mark. getSelectedChickens reads those flags,
 * both to enable OK and to build the list that OK passes to the listener. Cancel or Back reports
 * onCancel. show displays nothing once the stored activity is gone or finishing, and onDestroy
 * drops that activity.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.entity.ChickenSelect;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;

/**
 * Arguments come in through the constructor. The title goes on in the fragment arguments Bundle;
 * the chickens and the listener are kept in fields, so a dialog the framework re-creates through
 * the empty constructor lists none and its buttons only close it.
 */
@SuppressLint("ValidFragment")
public class SelectionChickenDialog extends DialogFragment {
    /**
     * Key for the title in the arguments Bundle. It is written by the argument constructor and
     * read back in onCreateDialog.
     */
    private static final String EXTRA_TITLE = "extra_title";

    /**
     * Kept so layoutOkButton can reach the positive button later; null until onCreateDialog runs.
     */
    private AlertDialog mdialog = null;
    private OnListener mListenr = null;
    private Activity mActivity = null;
    private View mView = null;

    private String mTitle;
    /**
     * Starts empty, so a dialog built with the empty constructor adds no rows and
     * getSelectedChickens returns an empty list.
     */
    private List<ChickenSelect> mChickenSelects = new ArrayList<>();

    public interface OnListener {
        void onSelected(List<ChickenSelect> selected);
        void onCancel();
    }

    public SelectionChickenDialog() {
    }

    /**
     * The activity is kept only for the finishing check in show. The list is stored as given, so
     * row taps change the caller's objects.
     */
    public SelectionChickenDialog(@NonNull Activity tCSActivity, @NonNull String title, @NonNull List<ChickenSelect> chickenSelects) {
        mActivity = tCSActivity;
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        setArguments(args);
        mChickenSelects = chickenSelects;
    }

    public void setListner( OnListener listenr ){
        mListenr = listenr;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTitle = getArguments().getString(EXTRA_TITLE);
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_chicken_select, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mTitle);
        builder.setView(mView);
        // OK passes a new list of the rows flagged at the moment of the press; with no listener
        // set, the press only closes the dialog.
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            if (mListenr != null) mListenr.onSelected(getSelectedChickens());
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
            if (mListenr != null) mListenr.onCancel();
        });

        mdialog = builder.create();
        // Without this, an outside tap would close the dialog with no listener callback.
        mdialog.setCanceledOnTouchOutside(false);  //枠外タッチで消えなくする

        // The fullscreen flag keeps the status bar hidden while the dialog is up.
        mdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The positive button exists only once the dialog is shown, so the first enable check
        // waits for the show event. With no row preselected, OK starts disabled.
        mdialog.setOnShowListener(dialog -> layoutOkButton());

        // Back is consumed here: the listener gets onCancel and the fragment is dismissed.
        // Returning true stops the default cancel, and other keys return false so they get normal
        // handling.
        mdialog.setOnKeyListener((dialog, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                if (mListenr != null) mListenr.onCancel();
                dismiss();
                return true;
            }

            return false;
        });

        for (ChickenSelect select : mChickenSelects) {
            View rowView = LayoutInflater.from(getActivity()).inflate(R.layout.raw_share_chicken_select_dialog, null);
            rowView.setTag(select);
            TextView tvMorninName = (TextView)rowView.findViewById(R.id.tvMorninName);
            tvMorninName.setText(select.getName());
            ImageView ivMorninIcon = (ImageView)rowView.findViewById(R.id.ivMorninIcon);
            ivMorninIcon.setImageResource(ChickenManager.getIconResource(select.getIcon()));
            ImageView ivCheckMark = (ImageView)rowView.findViewById(R.id.ivCheckMark);
            // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not change
            // when it is toggled.
            ivCheckMark.setVisibility(select.isSelected() ? View.VISIBLE : View.INVISIBLE);

            // Example: with two rows checked, unchecking one leaves one selected and OK stays
            // enabled; unchecking the other leaves zero and disables OK.
            rowView.setOnClickListener(v -> {
                select.setSelected(!select.isSelected());
                ivCheckMark.setVisibility(select.isSelected() ? View.VISIBLE : View.INVISIBLE);
                layoutOkButton();
            });

            // All rows are appended to the same container in list order.
            LinearLayout llMorninList = (LinearLayout) mView.findViewById(R.id.llMorninList);
            llMorninList.addView(rowView);
        }

        return mdialog;
    }

    @Override
    public void onDestroy() {
        // Once this is null, show never displays this instance.
        mActivity = null;
        super.onDestroy();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        //Activityがなければ表示しない
        if( mActivity != null && mActivity.isFinishing() == false){
            super.show(manager, tag);
        }
    }

    private void layoutOkButton() {
        // OK is enabled exactly when at least one row is selected.
        mdialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(getSelectedChickens().size() > 0);
    }

    @NonNull
    private List<ChickenSelect> getSelectedChickens() {
        // Builds a new list on each call, in the input order; it is empty when nothing is
        // selected.
        List<ChickenSelect> selectedChickens = new ArrayList<>();
        for (ChickenSelect select : mChickenSelects) {
            if (select.isSelected()) {
                selectedChickens.add(select);
            }
        }
        return selectedChickens;
    }
}
