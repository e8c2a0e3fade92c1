/*
 * Shows a full-screen dialog for a movement test, with open, close and stop icons and an end
 * button, each forwarded to a DialogEventListener passed at construction. The end button and the
 * back key both call onOK. show goes ahead only while the activity is set and not finishing.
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

import jp.co.rensalio.chicken.R;

@SuppressLint("ValidFragment")
public class MoveTestDialog extends DialogFragment {

    private DialogEventListener mListenr  = null;
    /**
     * Null on the framework-made instance, which makes show do nothing for it.
     */
    private final Activity mActivity;

    /**
     * For the framework, which re-creates a shown dialog; the listener is not kept, so its icons
     * then do nothing, and the end button and back only close it.
     */
    public MoveTestDialog() {
        mActivity = null;
    }

    /**
     * The listener comes only through the constructor; every handler skips it while it is null.
     */
    public MoveTestDialog(@NonNull Activity activity, @NonNull DialogEventListener listener) {
        mActivity = activity;
        mListenr = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The end button is the only dialog button, and it closes the dialog after onOK.
        builder.setPositiveButton(R.string.chicken_move_test_end_action, (dialog, which) -> {
            if (mListenr != null) mListenr.onOK();
        });

        builder.setTitle(R.string.chicken_move_test_title);

        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_move_test, null);
        // Icon taps only forward to the listener; they do not close the dialog.
        contentView.findViewById(R.id.ivOpen).setOnClickListener(v -> {
            if (mListenr != null) mListenr.onOpen();
        });
        contentView.findViewById(R.id.ivClose).setOnClickListener(v -> {
            if (mListenr != null) mListenr.onClose();
        });
        contentView.findViewById(R.id.ivStop).setOnClickListener(v -> {
            if (mListenr != null) mListenr.onStop();
        });
        builder.setView(contentView);
        Dialog mdialog = builder.create();

        mdialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Back ends the test the same way the end button does, by calling onOK rather than a
        // cancel, and then dismisses. Returning true consumes the key.
        mdialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // 基本処理を呼ばず終了
                if (mListenr != null) mListenr.onOK();
                dismiss();
                return true;
            } else {
                return false;
            }
        });
        return mdialog;
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // There is no catch here, so an exception from showing reaches the caller.
        if(mActivity != null && !mActivity.isFinishing()){
            super.show(fragmentManager, tag);
        }
    }


    public interface DialogEventListener {
        /**
         * onOK is the only callback that closes the dialog; the listener has no cancel.
         */
        void onOK();

        void onOpen();
        void onClose();
        void onStop();
    }
}
