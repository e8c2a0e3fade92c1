/*
 * Tutorial step in which the user tests the device's movement after setup. Next opens an attention
 * dialog, and only its OK swaps the test layout for the confirm layout, shows the step video and
 * asks the view model to save and open the chicken. Yes advances the tutorial to its finish, and
 * No opens the action help screen for the chicken's UUID. The video exists only when the view
 * model has a chicken value. The lifecycle keeps the view model in step with the screen: it
 * subscribes on resume and unsubscribes on pause, stops the chicken on stop, and restarts video
 * and chicken on resume once the confirm stage is showing.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialActionHelpActivity;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.ui.ImageViewDialog;
import jp.co.rensalio.chicken.presentation.ui.TutorialVideoView;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * チュートリアル 前後の確認画面のFragment
 */
public class TutorialActionTestCheckFragment extends Fragment {

    /**
     * Holds only the error-stream subscription, cleared in onDestroy.
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private TutorialViewModel mViewModel;
    /**
     * Kept from onCreateView because every view lookup happens later, in onActivityCreated.
     */
    private View mSelfView = null;
    private TutorialActivity mTutorialActivity = null;
    private LinearLayout mMoveConfirmLayout = null;
    private LinearLayout mTestMoveLayout = null;
    private ImageView mTutorialImage = null;
    /**
     * Stays null when the view model had no chicken value, so every use is null-checked.
     */
    private TutorialVideoView mTutorialVideoView = null;
    private TextView mTextView = null;

    public static TutorialActionTestCheckFragment newInstance(){
        return new TutorialActionTestCheckFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if(!(getActivity() instanceof TutorialActivity)){
            return;
        }
        mTutorialActivity = (TutorialActivity)getActivity();
    }

    @Override
    public @Nullable View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mSelfView = inflater.inflate(R.layout.fragment_test_move, container, false);
        return mSelfView;
    }

    @Override
    public void onActivityCreated(final @Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = mTutorialActivity.getViewModel();

        mTestMoveLayout = mSelfView.findViewById(R.id.llTestMove);
        mMoveConfirmLayout = mSelfView.findViewById(R.id.llMoveConfirm);
        mTutorialImage = mSelfView.findViewById(R.id.ivTutorialImage);
        mTextView = mSelfView.findViewById(R.id.tvText);

        final View nextButton = mSelfView.findViewById(R.id.tvNext);
        // Nothing changes until the attention dialog's OK is pressed; cancelling leaves the test
        // layout as it was.
        nextButton.setOnClickListener(view -> {
            showAttentionDialogWithOkListener(() -> {
                mTutorialImage.setVisibility(View.GONE);
                mTestMoveLayout.setVisibility(View.GONE);
                mTextView.setText(R.string.tutorial_move_test_desc);
                mMoveConfirmLayout.setVisibility(View.VISIBLE);
                // mTutorialVideoView is only created below when the chicken value is non-null.
                // Without a chicken, saveAndOpenChicken reports the error.
                if (mTutorialVideoView != null) {
                    mTutorialVideoView.setVisibility(View.VISIBLE);
                    mTutorialVideoView.startFromTop();
                }
                mViewModel.saveAndOpenChicken();
            });
        });

        final View yesButton = mSelfView.findViewById(R.id.tvYes);
        yesButton.setOnClickListener(view -> {
            Analytics.sendTutorialActionOkEvent(mTutorialActivity);
            mTutorialActivity.nextStep(TutorialActivity.STEP_FINISH);
        });

        final View noButton = mSelfView.findViewById(R.id.tvNo);
        noButton.setOnClickListener(view -> {
            // Without a chicken there is nothing to help with; OK has already reported the error.
            if (mViewModel.getChickenValue() == null) return;
            Analytics.sendTutorialActionNgEvent(mTutorialActivity);
            final Intent intent = new Intent(mTutorialActivity, TutorialActionHelpActivity.class);
            // The help screen is keyed by the chicken's UUID, which is why the null check above
            // must come first.
            intent.putExtra(TutorialActionHelpActivity.EXTRA_CHICKEN_UUID, mViewModel.getChickenValue().getUuid());
            mTutorialActivity.startActivity(intent);
        });

        if(mViewModel.getChickenValue() != null) {
            // Only RIGHT selects the right-hand assets; LEFT and any other position, such as
            // NOT_CONFIGURED, fall to the left image and video.
            final boolean isRight = mViewModel.getChickenValue().getPosition() == ChickenPosition.RIGHT;
            mTutorialImage.setImageResource(
                isRight ? R.drawable.img_setup_10_right : R.drawable.img_setup_10_left
            );

            // Built in code rather than in the layout so the raw video resource can depend on the
            // position.
            mTutorialVideoView = new TutorialVideoView(
                mTutorialActivity,
                isRight ? R.raw.step13_right : R.raw.step13_left
            );
        }

        // Added hidden under llContent; it becomes visible only after the attention dialog's OK.
        if (mTutorialVideoView != null) {
            mTutorialVideoView.setVisibility(View.GONE);
            ((LinearLayout)mSelfView.findViewById(R.id.llContent)).addView(mTutorialVideoView);
        }

        //ダミークリックイベント
        mSelfView.findViewById(R.id.root_view).setOnClickListener(new View.OnClickListener() {
            // The empty listener makes the root view clickable, so taps on blank parts of the
            // screen are consumed here instead of reaching whatever lies beneath.
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });

        // Errors are moved to the main thread before DialogManager shows them, because the dialog
        // is UI work.
        mCompositeSubscription.add(
            mViewModel.getError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(e -> DialogManager.showError(e, mTutorialActivity, null))
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unsubscribeForActionTest in onPause, so the action test is observed only
        // while the screen is in the foreground.
        mViewModel.subscribeForActionTest();

        // The video is visible only after the attention dialog's OK. Returning to the screen at
        // that stage replays it and reopens the chicken, undoing the pause and stopChicken done in
        // onStop.
        if (mTutorialVideoView != null && mTutorialVideoView.getVisibility() == View.VISIBLE) {
            //上からの再生を強制
            mTutorialVideoView.startFromTop();
            mViewModel.saveAndOpenChicken();
        }
    }

    @Override
    public void onPause() {
        mViewModel.unsubscribeForActionTest();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mTutorialVideoView != null) {
            mTutorialVideoView.pause();
        }

        // Runs on every stop, whether or not the confirm stage was reached.
        mViewModel.stopChicken();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once detached; the handlers and lifecycle methods above
        // dereference it.
        mTutorialActivity = null;
    }

    @Override
    public void onDestroy() {
        // The video view is released here, after onStop has already paused it.
        if (mTutorialVideoView != null) {
            mTutorialVideoView.clear();
        }

        mViewModel.unsubscribe();
        mCompositeSubscription.clear();
        super.onDestroy();
    }

    /**
     * Builds an image dialog with a single OK button, an OK label and the attention title, then
     * forwards only OK to the caller's listener.
     */
    private void showAttentionDialogWithOkListener(@NonNull final OkListener listener) {
        final ImageViewDialog dialog = new ImageViewDialog(mTutorialActivity, ImageViewDialog.ImageType.MOVE_ATTANTION_HINT);
        final Bundle args = new Bundle();
        args.putInt(ImageViewDialog.EXTRA_DIALOG_BUTTON, ImageViewDialog.DIALOG_BUTTON_OK);
        args.putString(ImageViewDialog.EXTRA_DIALOG_OK_TEXT, getString(R.string.ok));
        args.putString(ImageViewDialog.EXTRA_DIALOG_TITLE, getString(R.string.dialog_attention_title));
        dialog.setArguments(args);
        // Cancel is deliberately a no-op, so dismissing the dialog does not advance the step.
        dialog.setListner(new ImageViewDialog.DialogEventListener() {
            @Override
            public void onOK() {
                listener.onOk();
            }

            @Override
            public void onCancel() {
                // nothing.
            }
        });
        dialog.show(mTutorialActivity.getSupportFragmentManager(), "mornin tutorial");
    }

    /**
     * Narrow callback, so callers supply only the OK action instead of the dialog's full listener.
     */
    private interface OkListener {
        void onOk();
    }
}
