/*
 * Shows the help topics for the action test and acts on the user's choices through the view model
 * that its host activity owns. onAttach keeps the host, and onActivityCreated reads the view model
 * from it. It then wires each tap to an analytics event plus a view-model call, and subscribes to
 * the chicken and to its direction. Each end button calls mViewModel.endHelp, and the activity
 * finishes when the view model's getHelpEnded emits. onDetach drops the host and onDestroy clears
 * the subscriptions.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialActionHelpActivity;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.view_model.TutorialActionHelpViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The four things that go wrong in the action test: not moving, moving the wrong way, a magnet
 * holding too hard, and too little power to open. A tap on a topic opens its advice.
 */
public class TutorialActionHelpFragment extends Fragment {

    /**
     * Holds the two subscriptions made in onActivityCreated. They are cleared in onDestroy.
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private TutorialActionHelpActivity mActivity = null;
    /**
     * Created by the activity, which also unsubscribes it in its own onDestroy; this fragment only
     * borrows it.
     */
    private TutorialActionHelpViewModel mViewModel;

    /**
     * Takes no arguments, because the chicken to help reaches the view model through the
     * activity's intent instead.
     */
    public static TutorialActionHelpFragment newInstance() {
        return new TutorialActionHelpFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host leaves mActivity null. This fragment therefore works only inside
        // TutorialActionHelpActivity, whose view model onActivityCreated reads.
        if (getActivity() instanceof TutorialActionHelpActivity) {
            mActivity = (TutorialActionHelpActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to content_frame
        // itself.
        return inflater.inflate(R.layout.fragment_tutorial_action_help, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here because the activity's onCreate, which sets the view model, has finished by
        // the time this runs, including after a restore.
        mViewModel = mActivity.getViewModel();
        // Non-null at this point, since onCreateView returned the inflated layout.
        View view = getView();

        // Topics
        view.findViewById(R.id.tvNotAct).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpListNotActEvent(mActivity);
            // Topics only open. Nothing here hides a section again, so several can be open at
            // once.
            view.findViewById(R.id.llNotAct).setVisibility(View.VISIBLE);
        });
        view.findViewById(R.id.tvReverse).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpListReverseEvent(mActivity);
            view.findViewById(R.id.llReverse).setVisibility(View.VISIBLE);
        });
        view.findViewById(R.id.tvMagnet).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpListMagnetEvent(mActivity);
            view.findViewById(R.id.llMagnet).setVisibility(View.VISIBLE);
        });
        view.findViewById(R.id.tvNotOpen).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpListNotOpenEvent(mActivity);
            view.findViewById(R.id.llNotOpen).setVisibility(View.VISIBLE);
        });

        // Not moving
        view.findViewById(R.id.tvNotActCheck).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpNotActCheckEvent(mActivity);
            // Ends the help with no setting changed, so the test runs again as it was.
            mViewModel.endHelp();
        });
        view.findViewById(R.id.tvNotActUnResolve).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpNotActUnResolveEvent(mActivity);
            // Opens the support page for breakage while the help stays open behind it.
            startActivity(AppInfoWebActivity.createIntent(mActivity, AppInfoWebActivity.PAGE_SUPPORT_BREAK));
        });

        // Wrong direction. The update waits for the chicken over BLE, so it runs off the UI thread.
        view.findViewById(R.id.tvReverseChange).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpReverseChangeEvent(mActivity);
            Async.global(mViewModel::updateReverse);
        });
        view.findViewById(R.id.tvReverseCheck).setOnClickListener(v -> {
            Analytics.sendTutorialActionHelpReverseCheckEvent(mActivity);
            mViewModel.endHelp();
        });

        // Cannot open: one level more power per tap. The button is hidden at the top level.
        view.findViewById(R.id.tvPowerUp).setOnClickListener(v -> {
            // Reads the current level at tap time; for example, level 2 asks for fromLevel(3). The
            // chicken subscription below hides this button when fromLevel(level + 1) is null,
            // which keeps movement non-null on a tap.
            ChickenMovement movement = ChickenMovement.fromLevel(mViewModel.getChickenValue().getMovement().getLevel() + 1);
            Analytics.sendTutorialActionHelpNotOpenEditMovementEvent(mActivity, movement);
            Async.global(() -> mViewModel.updateMovement(movement));
        });

        // Ends the help like the check buttons, but sends no analytics event.
        view.findViewById(R.id.tvRetry).setOnClickListener(v -> mViewModel.endHelp());

        // Each stream moves to the main thread before it touches views or shows a dialog.
        // onBackpressureLatest keeps only the newest value if the main thread falls behind.
        mCompositeSubscription.addAll(
                mViewModel.getChicken()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(chicken -> {
                            int level = chicken.getMovement().getLevel();
                            ((TextView) view.findViewById(R.id.tvPower)).setText(getString(R.string.action_help_power_format, level));
                            // At level 2 the text shows 2, and the button stays only if a level 3
                            // exists. At the top level fromLevel returns null and the button is
                            // removed with GONE.
                            view.findViewById(R.id.tvPowerUp).setVisibility(ChickenMovement.fromLevel(level + 1) != null ? View.VISIBLE : View.GONE);
                        }),
                // Tells the direction the chicken now turns, as the position settings page does.
                // Every update emits the direction, so only a change from the last one shows it.
                mViewModel.isReversed()
                        .startWith(mViewModel.getChickenValue().isReversed())
                        .distinctUntilChanged()
                        .skip(1)
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(isReversed -> DialogManager.showDialogOk(
                                getString(isReversed ? R.string.chicken_edit_reversed_title : R.string.chicken_edit_not_reversed_title),
                                getString(R.string.chicken_edit_reverse_desc),
                                mActivity,
                                null))
        );
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the activity once it is detached.
        mActivity = null;
    }

    @Override
    public void onDestroy() {
        // Stops both subscriptions, so no view update or direction dialog runs after the fragment
        // is destroyed.
        mCompositeSubscription.clear();
        super.onDestroy();
    }
}
