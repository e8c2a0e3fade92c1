/*
 * Shows an alert dialog with a text field prefilled from the arguments, checks the text on every
 * edit, and reports the final text to a listener on OK or a cancel on Cancel or Back.
 * isChickenName picks which of two validation models checks the text. The dialog listens to the
 * merged success and error streams of both models: an error shows a message and disables OK, and
 * success hides the message and enables OK. These subscriptions are made in onCreateDialog and
 * cleared in onDestroyView. show waits 250 ms before displaying and skips display if the activity
 * is finishing by then.
 */
package jp.co.rensalio.chicken.presentation.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.InternalChickenValidException;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.ValidNameEmptyLengthException;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.ValidNameOverLengthException;
import jp.co.rensalio.chicken.domain.model.ChickenTimerValidModel;
import jp.co.rensalio.chicken.domain.model.ChickenValidModel;
import jp.co.rensalio.chicken.util.app.Container;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

@SuppressLint("ValidFragment")
public class TextEditDialog extends DialogFragment {
    /**
     * Argument keys written by the argument constructor and read back in onCreateDialog.
     */
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_INIT_TEXT = "extra_init_text";
    private static final String EXTRA_IS_CHICKEN_NAME = "extra_is_chicken_name";
    /**
     * Kept for enablePositiveButton, which the validation subscriptions call.
     */
    private AlertDialog mdialog = null;
    private onDialogEventListener mListenr = null;
    private Activity mcsActivity = null;
    /**
     * Created in the argument constructor on the calling thread's looper; show posts the delayed
     * display through it.
     */
    private Handler handler = null;
    private View mView = null;
    /**
     * When true, names are checked by ChickenValidModel; when false, by ChickenTimerValidModel.
     */
    private boolean mIsChickenName;

    private ChickenValidModel mChickenValidModel;
    private ChickenTimerValidModel mChickenTimerValidModel;
    /**
     * clear in onDestroyView unsubscribes the three streams but leaves the composite usable, so a
     * later onCreateDialog can add new ones.
     */
    private CompositeSubscription mSubscription = new CompositeSubscription();

    private String mTitleText;
    private String mInitText;

    public interface onDialogEventListener{
        void onOK( String text );
        void onCancel();
    }

    /**
     * For the framework, which re-creates a shown dialog from its arguments; the listener is not
     * kept, so its buttons then only close it.
     */
    public TextEditDialog() {
    }

    /**
     * The title resource is turned into a string here because the Bundle stores the title as a
     * String.
     */
    public TextEditDialog( Activity tCSActivity, @StringRes int title, String initText, boolean isChickenName) {
        Bundle args = new Bundle();
        args.putString(EXTRA_INIT_TEXT, initText);
        args.putString(EXTRA_TITLE, tCSActivity.getString(title));
        args.putBoolean(EXTRA_IS_CHICKEN_NAME, isChickenName);
        setArguments(args);
        handler = new Handler();
        mcsActivity = tCSActivity;
    }

    public void setListner( onDialogEventListener listenr ){
        mListenr = listenr;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mInitText = getArguments().getString(EXTRA_INIT_TEXT);
        mTitleText = getArguments().getString(EXTRA_TITLE);
        mIsChickenName = getArguments().getBoolean(EXTRA_IS_CHICKEN_NAME);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_text, null);
        EditText etText = (EditText)mView.findViewById(R.id.etText);
        etText.setText(mInitText);

        builder.setTitle(mTitleText);
        builder.setView(mView);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText etText = (EditText)(mView.findViewById(R.id.etText));
                // Falls back to an empty string when the field has no Editable; the text is passed
                // as typed, without trimming.
                String str = etText.getText() != null ? etText.getText().toString() : "";
                if (mListenr != null) {
                    mListenr.onOK(str);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mListenr != null) {
                    mListenr.onCancel();
                }
            }
        });


        mdialog = builder.create();

        // The fullscreen flag keeps the status bar hidden while the dialog is up.
        mdialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // バックキーでキャンセル扱いにして閉じる
        mdialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK){
                    if (mListenr != null) {
                        mListenr.onCancel();
                    }
                    dismiss();
                    // Returning true consumes Back, so the dialog's own cancel path does not run
                    // after the listener has been told.
                    return true;
                }else{
                    return false;
                }
            }
        });

        // Both models are fetched, whatever the flag says, because the streams below merge results
        // from both.
        mChickenValidModel = Container.getInstance(getActivity()).getChickenValidModel();
        mChickenTimerValidModel = Container.getInstance(getActivity()).getChickenTimerValidModel();

        TextView error = (TextView) mView.findViewById(R.id.tvError);

        // RxTextView.textChanges emits the current text on subscribe and again after each edit.
        // observeOn delivers every result on the main thread, where the widgets may be touched.
        mSubscription.addAll(
            RxTextView.textChanges((EditText) mView.findViewById(R.id.etText))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> validateName(charSequence.toString())),

            Observable
                .merge(mChickenValidModel.getNameOk(), mChickenTimerValidModel.getNameOk())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(v -> {
                    // Example: a valid edit emits on a nameOk stream, the error line is hidden and
                    // OK becomes enabled.
                    error.setVisibility(View.GONE);
                    enablePositiveButton(true);
                }),

            Observable
                .merge(mChickenValidModel.getNameError(), mChickenTimerValidModel.getNameError())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> {
                    // The message is chosen by getErrorText from the exception's type; OK stays
                    // disabled until a later edit passes.
                    error.setText(getErrorText(e));
                    error.setVisibility(View.VISIBLE);
                    enablePositiveButton(false);
                })
        );

        // Checks the prefilled text, so the error line and OK reflect it before the user types.
        validateName(mInitText);

        return mdialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The display is delayed 250 ms, and isFinishing is checked when the post fires, so an
        // activity that began finishing during the delay gets no dialog.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // 表示時の例外は無視する
                try {
                    if (mcsActivity.isFinishing() == false) {
                        // The qualified super is needed: inside the anonymous Runnable, a plain
                        // super would name Object, which has no show.
                        TextEditDialog.super.show(manager, tag);
                    }
                } catch (Exception e){
                }
            }
        },250 );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView; after this, validation results no longer reach this
        // dialog's widgets.
        mSubscription.clear();
    }

    @NonNull
    private String getErrorText(@Nullable InternalChickenValidException exception) {
        // Rethrowing and catching sorts the exception by subtype. Only the empty-name and
        // over-length subtypes map to a message. Any other subtype leaves the method as an
        // exception, and a null argument raises NullPointerException from the throw.
        try {
            throw exception;
        } catch (ValidNameEmptyLengthException e) {
            return getString(R.string.chicken_valid_name_empty);
        } catch (ValidNameOverLengthException e) {
            return getString(R.string.chicken_valid_name_over_length);
        }
    }

    private void validateName(@NonNull String name) {
        // The result comes back asynchronously through the merged nameOk and nameError streams,
        // not as a return value.
        if (mIsChickenName) {
            mChickenValidModel.validateName(name);
        } else {
            mChickenTimerValidModel.validateName(name);
        }
    }

    private void enablePositiveButton(boolean enabled) {
        // Relies on mdialog having been created in onCreateDialog.
        mdialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }
}
