/*
 * Tutorial step that plays an instructional video while the view model scans for a new device and
 * connects to it. While resumed, it listens for a new connection, which moves the activity to
 * STEP_CONNECTED, and for a connection error, which opens connection help; then it starts the
 * scan. Pausing stops connecting and drops the listeners. Stopping pauses the video and asks the
 * view model to reconnect. Destroying releases the video.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialHelpActivity;
import jp.co.rensalio.chicken.presentation.ui.TutorialVideoView;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class TutorialConnectingFragment extends Fragment {

    /* ========================= instances ========================= */
    // UI
    private View mSelfView = null;

    // ViewModel
    private TutorialViewModel mViewModel;
    /**
     * Replaced on each resume and cleared on pause and destroy.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    // reference
    private TutorialActivity mTutorialActivity = null;

    /**
     * Null until onActivityCreated, hence the null checks in onStop and onDestroy.
     */
    private TutorialVideoView mVideoView = null;

    /* ========================= life cycle ========================= */
    @NonNull
    public static TutorialConnectingFragment newInstance() {
        return new TutorialConnectingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof TutorialActivity) {
            mTutorialActivity = (TutorialActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_connecting, container, false);
        return mSelfView;
    }

    @Override
    public void onActivityCreated(
            @Nullable
                    Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = mTutorialActivity.getViewModel();

        // Built once per onActivityCreated and appended to llContent.
        mVideoView = new TutorialVideoView(getContext(), R.raw.step03);
        ((LinearLayout) mSelfView.findViewById(R.id.llContent)).addView(mVideoView);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts the video from the beginning on every start, including on return from the help
        // screen.
        mVideoView.startFromTop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners are attached before scanAndConnectNewChicken is called, so events raised
        // by that scan reach them.
        mCompositeSubscription = new CompositeSubscription();
        mCompositeSubscription.addAll(
                mViewModel.getNewChickenConnected()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> {
                            mTutorialActivity.nextStep(TutorialActivity.STEP_CONNECTED);
                        }),
                mViewModel.getConnectionError()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(e -> {
                            // Opening help pauses this fragment, which stops connecting. Resuming
                            // on return attaches the listeners again and starts a new scan.
                            TutorialHelpActivity.startConnectionHelp(mTutorialActivity);
                        }));

        mViewModel.scanAndConnectNewChicken();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Connecting is paused before the listeners are dropped.
        mViewModel.pauseConnecting();
        mCompositeSubscription.clear();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mVideoView != null) mVideoView.pause();

        // Called on every stop, after the video has been paused.
        mViewModel.reconnectChickens();
    }

    @Override
    public void onDestroy() {

        // The composite is cleared here too, before super.onDestroy.
        if (mVideoView != null) mVideoView.clear();

        mCompositeSubscription.clear();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mTutorialActivity = null;
    }

}
