/*
 * Final tutorial step. It plays the closing video and tells the view model to stop the device as
 * soon as the activity is created. Pressing next sends the completion analytics event and then
 * calls endTutorial on the view model. The video is built and started in onActivityCreated and
 * released in onDestroyView.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.ui.TutorialVideoView;
import jp.co.rensalio.chicken.presentation.view_model.TutorialViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;

public class TutorialFinishFragment extends Fragment {

    /* ========================= instance ========================= */
    // reference
    private TutorialActivity mTutorialActivity = null;
    /**
     * Taken from the host TutorialActivity in onActivityCreated.
     */
    private TutorialViewModel mViewModel = null;

    // UI
    private View mSelfView = null;
    private TutorialVideoView mVideoView = null;

    /* ========================= life cycle ========================= */
    public static TutorialFinishFragment newInstance() {
        TutorialFinishFragment fragment = new TutorialFinishFragment();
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
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_finish, container, false);
        return mSelfView;
    }

    @Override
    public void onActivityCreated(
            @Nullable
                    Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on onAttach having stored a TutorialActivity.
        mViewModel = mTutorialActivity.getViewModel();

        mSelfView.findViewById(R.id.tvNext).setOnClickListener(v -> {
            Analytics.sendTutorialCompleteEvent(mTutorialActivity);
            // Analytics is sent first, so the event goes out before the tutorial ends.
            mViewModel.endTutorial();
        });

        // Unlike the connecting step, the video starts once here rather than on every onStart.
        mVideoView = new TutorialVideoView(getContext(), R.raw.step15);
        ((LinearLayout) mSelfView.findViewById(R.id.llContent)).addView(mVideoView);

        mVideoView.startFromTop();

        // Runs every time onActivityCreated runs, so each rebuild of the view stops the device
        // again.
        mViewModel.stopChicken();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The video view belongs to this view, so its player is released with it.
        if (mVideoView != null) {
            mVideoView.clear();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach, so the fragment holds no reference to a detached activity.
        mTutorialActivity = null;
    }

}
