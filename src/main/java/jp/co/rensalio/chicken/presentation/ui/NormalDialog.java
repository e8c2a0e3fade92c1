/*
 * Shows a full-screen alert dialog with a title, message and button texts read from the fragment
 * arguments. It has one or two buttons and reports OK, Cancel and the back key to a
 * DialogEventListener. The caller constructs it with an activity, sets arguments and a listener,
 * and calls show, which shows the dialog only while the activity is not finishing. onCreateDialog
 * builds everything from the arguments each time, so no instance state needs saving.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.WindowManager;

import jp.co.rensalio.chicken.R;

@SuppressLint("ValidFragment")
public class NormalDialog extends DialogFragment {
    /**
     * Argument keys. onCreateDialog dereferences getArguments() directly, so arguments must be set
     * before the dialog is shown.
     */
    public static final String EXTRA_DIALOG_MODE = "extra_dialog_mode";
    public static final String EXTRA_DIALOG_BUTTON = "extra_dialog_button";
    public static final String EXTRA_DIALOG_OK_TEXT = "extra_ok_text";
    public static final String EXTRA_DIALOG_CANCEL_TEXT = "extra_cancel_text";
    public static final String EXTRA_DIALOG_MESSAGE = "extra_dialog_message";
    public static final String EXTRA_DIALOG_TITLE = "extra_dialog_title";
    /**
     * DIALOG_BUTTON_OK gives a single OK button; any other value, or a missing key, gives OK and
     * Cancel.
     */
    public static final int DIALOG_BUTTON_OK = 1;
    public static final int DIALOG_BUTTON_OK_CANCEL = 2;

    private Dialog mdialog = null;
    private DialogEventListener mListenr = null;
    /**
     * Set only by the one-argument constructor; show checks it for isFinishing.
     */
    private Activity mcsActivity = null;
    private Handler handler = null;

    /**
     * For the framework, which re-creates a shown dialog from its arguments; the listener is not
     * kept, so its buttons then only close it.
     */
    public NormalDialog() {
    }

    public NormalDialog(Activity ntActivity) {
        handler = new Handler();
        mcsActivity = ntActivity;
    }

    public void setListner(DialogEventListener listener) {
        mListenr = listener;
    }

    public interface DialogEventListener {
        void onOK();

        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArguments().getInt(EXTRA_DIALOG_MODE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Missing texts fall back to the app's ok and cancel strings. getString here needs the
        // fragment to be attached, which is the case when onCreateDialog runs.
        String okText = getArguments().getString(EXTRA_DIALOG_OK_TEXT,getString(R.string.ok));
        String cancelText = getArguments().getString(EXTRA_DIALOG_CANCEL_TEXT,getString(R.string.cancel));

        // Example: EXTRA_DIALOG_BUTTON of 1 takes the first branch and shows only OK; 2, 0 or no
        // entry takes the else branch and shows both buttons.
        if (getArguments().getInt(EXTRA_DIALOG_BUTTON, DIALOG_BUTTON_OK_CANCEL) == DIALOG_BUTTON_OK) {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListenr != null) {
                        mListenr.onOK();
                    }
                }
            });
        } else {
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListenr != null) {
                        mListenr.onOK();
                    }
                }
            });

            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mListenr != null) {
                        mListenr.onCancel();
                    }
                }
            });
        }

        // An empty or missing title or message is not set, leaving no title or message area.
        String title = getArguments().getString(EXTRA_DIALOG_TITLE, "");
        if (title.length() != 0) {
            builder.setTitle(title);
        }

        String message = getArguments().getString(EXTRA_DIALOG_MESSAGE, "");
        if (message.length() != 0) {
            builder.setMessage(message);
        }

        mdialog = builder.create();

        // The full-screen flag on the dialog window hides the status bar while the dialog is open.
        mdialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The back key handler, like the buttons, tolerates a missing listener. Returning true
        // stops the default cancel.
        mdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // 基本処理を呼ばず終了
                    if (mListenr != null) {
                        mListenr.onCancel();
                    }
                    dismiss();
                    return true;
                } else {
                    return false;
                }
            }
        });
        return mdialog;
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // The finishing check keeps the dialog off an activity that is closing. Any exception from
        // the check or from showing is caught and dropped, so nothing is shown and nothing is
        // reported.
        try {
            if (!mcsActivity.isFinishing()) {
                super.show(fragmentManager, tag);
            }
        } catch (Exception e) {
        }
    }
}
