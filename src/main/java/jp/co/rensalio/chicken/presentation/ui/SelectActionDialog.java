/*
 * Lets the user choose between the open and close actions in a full-screen dialog and returns the
 * choice to an onDialogEventListener. The constructor stores the title and the starting ActionType
 * in the arguments. onCreateDialog reads them back, wires the two icons to update mMoveType and
 * redraw through changeAction, and passes mMoveType to onOK. show posts the real show through a
 * Handler after 250 milliseconds and skips it if the activity is finishing by then.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ActionType;

@SuppressLint("ValidFragment")
public class SelectActionDialog extends DialogFragment {
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_MOVE_TYPE = "extra_move_type";

    /**
     * Nullable because it is set after construction through setListner and is absent on a
     * framework-made instance.
     */
    @Nullable
    private onDialogEventListener mListenr = null;
    private Activity mcsActivity = null;
    private Handler handler = null;
    private View mView = null;
    private String mTitle = "";
    /**
     * The current choice. onCreateDialog overwrites it from the arguments, and the icon taps
     * change it.
     */
    private ActionType mMoveType = ActionType.OPEN;

    /**
     * For the framework, which re-creates a shown dialog from its arguments; the listener is not
     * kept, so its buttons then only close it.
     */
    public SelectActionDialog() {
    }

    /**
     * Resolves the title resource with the activity and delegates to the string constructor.
     */
    public SelectActionDialog(@NonNull Activity ntActivity, @NonNull @StringRes int titleId,
                              @NonNull ActionType defaultMove) {
        this(ntActivity, ntActivity.getString(titleId), defaultMove);
    }

    public SelectActionDialog(@NonNull Activity ntActivity, @NonNull String title,
                              @NonNull ActionType defaultMove) {
        // The title and default action go into the arguments so onCreateDialog can read them, even
        // on an instance the framework re-creates.
        Bundle args = new Bundle();
        args.putString(EXTRA_TITLE, title);
        args.putSerializable(EXTRA_MOVE_TYPE, defaultMove);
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
        // The choice always restarts from the argument value, because taps change only the field
        // and never the bundle. A re-created dialog therefore loses a tap that was not confirmed.
        mMoveType = (ActionType) getArguments().getSerializable(EXTRA_MOVE_TYPE);
        mTitle = getArguments().getString(EXTRA_TITLE);

        // This builder is the platform AlertDialog, not the support version used by the other
        // dialogs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        mView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_select_action, null);
        mView.findViewById(R.id.ivOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMoveType = ActionType.OPEN;
                changeAction();
            }
        });
        mView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMoveType = ActionType.CLOSE;
                changeAction();
            }
        });
        // Draws the starting choice before the dialog is shown; without this call the icons would
        // not match the default until the first tap.
        changeAction();

        builder.setTitle(mTitle);
        builder.setView(mView);

        // OK reports the current choice; tapping an icon on its own reports nothing.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mListenr != null) {
                    mListenr.onOK(mMoveType);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mListenr != null) {
                    mListenr.onCancel();
                }
            }
        });

        Dialog mdialog = builder.create();

        mdialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Back reports onCancel, as the Cancel button does, and then dismisses. Returning true
        // consumes the key.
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
        // The finishing check happens when the delayed task runs, not at the call, so an activity
        // that starts finishing within those 250 milliseconds gets no dialog. Exceptions inside
        // the task are caught and dropped.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (!mcsActivity.isFinishing()) {
                        // The qualified super call reaches DialogFragment.show; a plain show call
                        // would post this override again instead of showing.
                        SelectActionDialog.super.show(fragmentManager, tag);
                    }
                } catch (Exception e) {
                }
            }
        }, 250);
    }

    /**
     * Needs mView from onCreateDialog. OPEN lights the open icon and dims the close icon; CLOSE,
     * or any other value, does the reverse.
     */
    public void changeAction() {
        if (mMoveType == ActionType.OPEN) {
            ((ImageView) mView.findViewById(R.id.ivOpen)).
                    setImageResource(R.drawable.timer_edit_actionselect_open);
            ((ImageView) mView.findViewById(R.id.ivClose))
                    .setImageResource(R.drawable.timer_edit_actionselect_close_disable);
        } else {
            ((ImageView) mView.findViewById(R.id.ivOpen)).
                    setImageResource(R.drawable.timer_edit_actionselect_open_disable);
            ((ImageView) mView.findViewById(R.id.ivClose))
                    .setImageResource(R.drawable.timer_edit_actionselect_close);
        }
    }

    public interface onDialogEventListener {
        void onOK(ActionType moveType);

        void onCancel();
    }

}
