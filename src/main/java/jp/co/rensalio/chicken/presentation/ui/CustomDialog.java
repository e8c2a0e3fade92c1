/*
 * A DialogFragment that builds a title-less, full-screen, transparent-backed dialog from
 * dialog_common and fills it from its arguments bundle: button mode, OK and cancel labels, message
 * and title. The OK button calls onOK, while the cancel button and the back key call onCancel,
 * each only when a listener is set, and all three then dismiss. Callers need to set arguments
 * before showing, because onCreateDialog reads getArguments() directly. They also need the
 * Activity constructor, because show reads that activity.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

/**
 * The constructor that takes an Activity is for the callers; the framework re-creates the dialog
 * through the empty one. The ValidFragment lint check would report the first without this
 * suppression.
 */
@SuppressLint("ValidFragment")
public class CustomDialog extends DialogFragment {

    /**
     * Argument keys read in onCreateDialog. Bundle.getString returns the given default when a key
     * is missing.
     */
    public static final String EXTRA_DIALOG_MESSAGE = "extra_dialog_message";
    public static final String EXTRA_DIALOG_TITLE = "extra_dialog_title";
    public static final String EXTRA_DIALOG_BUTTON = "extra_dialog_button";
    public static final String EXTRA_DIALOG_OK_TEXT = "extra_ok_text";
    public static final String EXTRA_DIALOG_CANCEL_TEXT = "extra_cancel_text";

    /**
     * Values for EXTRA_DIALOG_BUTTON. A missing key means OK_CANCEL, and any value other than
     * DIALOG_BUTTON_OK keeps both buttons.
     */
    public static final int DIALOG_BUTTON_OK = 1;
    public static final int DIALOG_BUTTON_OK_CANCEL = 2;

    private	Dialog mdialog = null;
    private DialogEventListener mListenr = null;
    /**
     * Read only by show. It stays null after the empty constructor, and show's check then throws
     * inside its try, so nothing appears.
     */
    private Activity mcsActivity = null;
    private CustomDialog mMyDialog = null;

    /**
     * onOK comes from the positive button; onCancel comes from the negative button or the back
     * key.
     */
    public interface DialogEventListener {
        void onOK();
        void onCancel();
    }

    /**
     * For the framework, which re-creates a shown dialog from its arguments; the listener is not
     * kept, so its buttons then only close it.
     */
    public CustomDialog() {
    }

    /**
     * コンストラクタ
     */
    public CustomDialog(Activity activity) {

        this.mMyDialog = this;
        this.mcsActivity = activity;
    }

    /**
     * イベントリスナー設定
     * @param listener
     */
    public void setListner(DialogEventListener listener) {
        // The click handlers read the field when a click happens, so the listener may be set at
        // any time before then.
        this.mListenr = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.mdialog = new Dialog(getActivity());

        // タイトルなし
        this.mdialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Content is set only after the no-title feature was requested, because
        // Window.requestFeature fails once content exists.
        this.mdialog.setContentView(R.layout.dialog_common);

        this.mdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.mdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // OKボタン
        this.mdialog.findViewById(R.id.ivPositive).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListenr != null) {
                    mListenr.onOK();
                }
                // The dialog is dismissed whether or not a listener is set.
                dismiss();
            }

        });

        // キャンセルボタン
        this.mdialog.findViewById(R.id.ivNegative).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListenr != null) {
                    mListenr.onCancel();
                }
                dismiss();
            }

        });

        // [戻る]ハンドリング
        this.mdialog.setOnKeyListener(new Dialog.OnKeyListener(){

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    if (mListenr != null) {
                        mListenr.onCancel();
                    }
                    dismiss();
                    // Returning true consumes the back key, so the dialog's default back handling
                    // does not also run; other keys return false and keep their usual handling.
                    return true;
                }
                return false;
            }
        });

        // ボタン1つの場合
        int buttonType = getArguments().getInt(EXTRA_DIALOG_BUTTON, CustomDialog.DIALOG_BUTTON_OK_CANCEL);
        // Single-button mode hides the cancel button and the border view. The OK label set here is
        // then overwritten below by the OK-text argument, or by the same default.
        if (buttonType == CustomDialog.DIALOG_BUTTON_OK) {
            ((TextView)this.mdialog.findViewById(R.id.ivPositive)).setText(R.string.ok);
            this.mdialog.findViewById(R.id.ivNegative).setVisibility(View.GONE);
            this.mdialog.findViewById(R.id.llBorder).setVisibility(View.GONE);
        }

        // ボタン文言 OK
        String okText = getArguments().getString(EXTRA_DIALOG_OK_TEXT, getContext().getString(R.string.ok));
        ((TextView)this.mdialog.findViewById(R.id.ivPositive)).setText(okText);

        // ボタン文言 Cancel
        String cancelText = getArguments().getString(EXTRA_DIALOG_CANCEL_TEXT, getContext().getString(R.string.cancel));
        ((TextView)this.mdialog.findViewById(R.id.ivNegative)).setText(cancelText);

        // メッセージ
        String messageText = getArguments().getString(EXTRA_DIALOG_MESSAGE, "");
        ((TextView)this.mdialog.findViewById(R.id.tvMessage)).setText(messageText);
        // An empty or missing message removes the view (GONE), so no blank space is left; the
        // title follows the same rule.
        if (messageText.isEmpty()) {
            this.mdialog.findViewById(R.id.tvMessage).setVisibility(View.GONE);
        }

        // タイトル
        String titileText = getArguments().getString(EXTRA_DIALOG_TITLE, "");
        ((TextView)this.mdialog.findViewById(R.id.tvTitle)).setText(titileText);
        if (titileText.isEmpty()) {
            this.mdialog.findViewById(R.id.tvTitle).setVisibility(View.GONE);
        }

        return this.mdialog;
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        try {
            // A finishing activity skips showing. Any exception from show is swallowed, and the
            // dialog simply does not appear.
            if (this.mcsActivity.isFinishing() == false) {
                super.show(fragmentManager, tag);
            }
        } catch (Exception e) {
            // IllegalState例外はエラーにせずここでキャッチ
        }
    }
}
