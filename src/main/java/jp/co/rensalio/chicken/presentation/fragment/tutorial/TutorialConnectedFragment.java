/*
 * Tutorial step shown once a device is connected. It observes whether a firmware update is needed
 * and switches its texts and buttons to match. Next starts the firmware activity when an update is
 * needed and otherwise moves the activity to STEP_ATTENTION. The later link asks through a dialog,
 * where OK also starts the update and cancel moves on. A RESULT_OK from the firmware activity is
 * reported to the view model, whose update flag drives the observed labels. The subscription lives
 * from onStart to onStop.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenFirmwareActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.TextViewUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class TutorialConnectedFragment extends Fragment {

    /* ========================= instance ========================= */

    private static final int REQUEST_CODE_FIRM_UPDATE = 3321;

    // UI
    private View mSelfView = null;

    // ViewModel
    private TutorialViewModel mViewModel;
    /**
     * Replaced in onStart. The initial instance means onStop and onDestroy always have a composite
     * to clear.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    // reference
    private TutorialActivity mTutorialActivity = null;

    /* ========================= life cycle ========================= */
    public static TutorialConnectedFragment newInstance() {
        TutorialConnectedFragment fragment = new TutorialConnectedFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof TutorialActivity) {
            mTutorialActivity = (TutorialActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_connected, container, false);
        return mSelfView;
    }

    @Override
    public void onActivityCreated(
            @Nullable
                    Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mViewModel = mTutorialActivity.getViewModel();

        mSelfView.findViewById(R.id.tvNext).setOnClickListener(view -> {
            // Reads the current value synchronously from the same source the onStart subscription
            // uses for the labels, so the action matches the button text.
            if (mViewModel.isNeedFirmwareUpdate().getValue()) {
                // The boolean result is ignored, so with no device value the click does nothing.
                goToFirmwarUpdatePage();
            } else {
                goToNextPage();
            }
        });

        TextViewUtils.underline(((TextView) mSelfView.findViewById(R.id.tvLater)));
        mSelfView.findViewById(R.id.tvLater).setOnClickListener(view -> {
            // OK leads to the firmware update and cancel to the next step, the same two outcomes
            // as the next button.
            DialogManager.showFirmwareUpdateDialog(mTutorialActivity, new DialogManager.OkCancelHandler() {
                @Override
                public void onOk() {
                    goToFirmwarUpdatePage();
                }

                @Override
                public void onCancel() {
                    goToNextPage();
                }
            });
        });

        // Requested once for each onActivityCreated call, that is, each time the view is built.
        mViewModel.reconnectChickens();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh composite on each start. onStop clears it, so label updates reach the views only
        // while the fragment is started.
        mCompositeSubscription = new CompositeSubscription();
        mCompositeSubscription.add(mViewModel.isNeedFirmwareUpdate()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFirmwareUpdateExist));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed update leaves nothing to offer.
        if (requestCode == REQUEST_CODE_FIRM_UPDATE && resultCode == Activity.RESULT_OK) {
            // Any other request code or result, including a cancel, leaves the view model's state
            // unchanged.
            mViewModel.setFirmwareUpdated();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mCompositeSubscription.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing an already cleared composite again has no further effect.
        mCompositeSubscription.clear();
    }

    @Override
    public void onDetach() {
        mTutorialActivity = null;
        super.onDetach();
    }

    /* ========================= private ========================= */

    /**
     * ファームアップデートの有無で表示を切り替える
     */
    private void showFirmwareUpdateExist(boolean updateRequired) {
        // Only the update branch changes tvText1 and puts back the firmware text that the other
        // branch blanks; the other branch puts tvNext back to plain next.
        if (updateRequired) {
            ((TextView) mSelfView.findViewById(R.id.tvText1)).setText(R.string.tutorial_connected_title);
            ((TextView) mSelfView.findViewById(R.id.tvText2)).setText(R.string.label_firmware_found);
            ((TextView) mSelfView.findViewById(R.id.tvNext))
                    .setText(R.string.tutorial_firmware_update_action);

            // The later link is shown only when an update is needed.
            mSelfView.findViewById(R.id.tvLater).setVisibility(View.VISIBLE);
        } else {
            ((TextView) mSelfView.findViewById(R.id.tvText2)).setText("");
            ((TextView) mSelfView.findViewById(R.id.tvNext)).setText(R.string.next);
            // INVISIBLE, unlike GONE, keeps the link's space in the layout, so the other views do
            // not shift.
            mSelfView.findViewById(R.id.tvLater).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns false with no analytics and no navigation when the view model holds no device.
     * Callers here do not use the result.
     */
    private boolean goToFirmwarUpdatePage() {
        if (mViewModel.getChickenValue() == null) return false;

        Analytics.sendTutorialConnectedWithUpdateEvent(mTutorialActivity);
        Intent intent = ChickenFirmwareActivity.createIntent(mTutorialActivity, mViewModel.getChickenValue().getUuid());
        // Started from the fragment, so the result for REQUEST_CODE_FIRM_UPDATE arrives at this
        // fragment's onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_FIRM_UPDATE);
        return true;
    }

    private void goToNextPage() {
        Analytics.sendTutorialConnectedWithoutUpdateEvent(mTutorialActivity);
        // Reached from the next button when no update is needed, or from the dialog's cancel.
        mTutorialActivity.nextStep(TutorialActivity.STEP_ATTENTION);
    }

}
