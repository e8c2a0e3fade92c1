/*
 * Shows a full-screen alert dialog with a hint picture chosen by ImageType, plus a title, message
 * and one or two buttons read from the fragment arguments. The caller builds it with an activity
 * and an image type, must set arguments before it is shown, and may set a listener. show goes
 * ahead only while the activity is not finishing. onCreateDialog then reads the arguments, picks
 * the drawable, and wires OK, Cancel and the back key to the listener. onSaveInstanceState keeps
 * the image type so that a re-created instance shows the same picture.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import jp.co.rensalio.chicken.R;

/**
 * The constructor takes the activity and image type directly, which is why the
 * fragment-constructor lint check is suppressed. If the framework recreates the fragment, it does
 * so through the empty constructor with the arguments and the saved image type; the listener is
 * not kept.
 */
@SuppressLint("ValidFragment")
public class ImageViewDialog extends DialogFragment
{
    /**
     * Keys for the argument bundle. onCreateDialog reads each of them through getArguments() with
     * no null check, so a dialog without arguments fails when it is built.
     */
    public static final String EXTRA_DIALOG_MODE = "extra_dialog_mode";
    public static final String EXTRA_DIALOG_BUTTON = "extra_dialog_button";
    public static final String EXTRA_DIALOG_OK_TEXT = "extra_ok_text";
    public static final String EXTRA_DIALOG_CANCEL_TEXT = "extra_cancel_text";
    public static final String EXTRA_DIALOG_MESSAGE = "extra_dialog_message";
    public static final String EXTRA_DIALOG_TITLE = "extra_dialog_title";
    /**
     * Key under which onSaveInstanceState stores imageType and onCreateDialog reads it back.
     */
    private static final String STATE_IMAGE_TYPE = "state_image_type";
    /**
     * Value for EXTRA_DIALOG_BUTTON that gives only an OK button; any other value, including a
     * missing key, gives OK and Cancel.
     */
    public static final int DIALOG_BUTTON_OK = 1;
    public static final int DIALOG_BUTTON_OK_CANCEL = 2;
    /**
     * Each constant selects one drawable in the switch in onCreateDialog; a constant without its
     * own case there leaves the image view as the layout defines it.
     */
    public enum ImageType{
        TUTORIAL_END_HINT,
        REMOCON_SELECTION_HINT,
        MOVE_ATTANTION_HINT,
        MOVE_HISPEED_HINT,
        FIRMWARE_UPDATE_HINT,
    }

    private Dialog mdialog = null;
    private DialogEventListener mListenr  = null;
    private Activity mcsActivity = null;
    private Handler handler = null;
    /**
     * Starts as the tutorial end hint until the two-argument constructor or saved state replaces
     * it.
     */
    private ImageType imageType = ImageType.TUTORIAL_END_HINT;

    public ImageViewDialog() {
    }

    public ImageViewDialog(Activity ntActivity, ImageType type) {
        handler = new Handler();
        mcsActivity = ntActivity;
        imageType = type;
    }

    /**
     * Every callback in this class skips the listener while none is set.
     */
    public void setListner( DialogEventListener listener ) {
        mListenr = listener;
    }

    public interface DialogEventListener {
        void onOK();

        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArguments().getInt(EXTRA_DIALOG_MODE);
        // Saved state wins over the constructor value, because the framework re-creates the
        // fragment through the empty constructor, which leaves the default type.
        if (savedInstanceState != null) {
            imageType = (ImageType) savedInstanceState.getSerializable(STATE_IMAGE_TYPE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Missing button texts fall back to the app's ok and cancel strings.
        String okText = getArguments().getString(EXTRA_DIALOG_OK_TEXT, getContext().getString(R.string.ok));
        String cancelText = getArguments().getString(EXTRA_DIALOG_CANCEL_TEXT, getContext().getString(R.string.cancel));

        // Example: EXTRA_DIALOG_BUTTON set to 1 gives only the OK button; 2, 0 or no entry takes
        // the else branch and adds Cancel as well.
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

        // An empty or missing title or message is left unset, so the dialog has no title or
        // message area for it.
        String title = getArguments().getString(EXTRA_DIALOG_TITLE, "");
        if (title.length() != 0) {
            builder.setTitle(title);
        }

        String message = getArguments().getString(EXTRA_DIALOG_MESSAGE, "");
        if (message.length() != 0) {
            builder.setMessage(message);
        }
        // The picture is set on the ivImage view of the inflated layout according to imageType,
        // and that layout becomes the dialog's content.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_image_view, null);
        switch (imageType){
            case TUTORIAL_END_HINT : {
                ((ImageView)contentView.findViewById(R.id.ivImage)).setImageResource(R.drawable.dialog_hint_1st);
                break;
            }
            case REMOCON_SELECTION_HINT : {
                ((ImageView)contentView.findViewById(R.id.ivImage)).setImageResource(R.drawable.dialog_hint_2nd_devices);
                break;
            }
            case MOVE_ATTANTION_HINT : {
                ((ImageView)contentView.findViewById(R.id.ivImage)).setImageResource(R.drawable.dialog_setup_caution);
                break;
            }
            case MOVE_HISPEED_HINT : {
                ((ImageView)contentView.findViewById(R.id.ivImage)).setImageResource(R.drawable.dialog_hint_hispeed);
                break;
            }
            case FIRMWARE_UPDATE_HINT : {
                ((ImageView)contentView.findViewById(R.id.ivImage)).setImageResource(R.drawable.dialog_firmware_update);
                break;
            }
        }
        builder.setView(contentView);

        mdialog = builder.create();

        // The full-screen flag on the dialog window keeps the status bar hidden while the dialog
        // is open.
        mdialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Back reports onCancel, as the Cancel button does, and then dismisses. Returning true
        // consumes the key so the default cancel does not also run; other keys pass through.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the image type so that the empty-constructor instance made on re-creation shows
        // the same picture.
        outState.putSerializable(STATE_IMAGE_TYPE, imageType);
    }

    @Override
    public void show(final FragmentManager fragmentManager, final String tag) {
        // Shows the dialog only while the activity is not finishing. Any exception from the check
        // or from showing is caught and dropped, so a failed call leaves no dialog and reports
        // nothing.
        try {
            if (!mcsActivity.isFinishing()) {
                super.show(fragmentManager, tag);
            }
        } catch (Exception e) {
        }
    }
}
