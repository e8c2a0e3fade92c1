/*
 * Help screen for connection trouble that can sit in any FragmentActivity. On each resume it shows
 * a snackbar for the first unmet Bluetooth or location condition. It finishes the host when next
 * is pressed or when the connection model reports a newly connected device. The unresolved link
 * opens the support FAQ page. The connection model comes straight from Container, and its
 * subscription runs from onActivityCreated to onDestroy, so a connection made while paused still
 * closes the screen.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.model.ChickenConnectionModel;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;
import jp.co.rensalio.chicken.util.app.BleUtils;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class TutorialConnectionHelpFragment extends Fragment {

    /* ========================= instances ========================= */
    // UI
    private SnackBarManager mSnackBarManager;
    private View mSelfView = null;
    /**
     * Accepts any host activity; nothing here needs a TutorialActivity.
     */
    private FragmentActivity mActivity = null;

    // model
    private ChickenConnectionModel mConnectionModel;

    /**
     * Never replaced; it is cleared only in onDestroy.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /* ========================= life cycle ========================= */
    public static TutorialConnectionHelpFragment newInstance() {
        return new TutorialConnectionHelpFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_connection_help, container, false);

        mSelfView.findViewById(R.id.tvNext).setOnClickListener(v -> {
            mActivity.finish();
        });
        mSelfView.findViewById(R.id.tvUnResolve).setOnClickListener(v -> {
            // Opened from the fragment, with the host activity as the Intent's context.
            startActivity(AppInfoWebActivity.createIntent(mActivity, AppInfoWebActivity.PAGE_SUPPORT_FAQ));
        });

        // An indefinite snackbar with empty text, created once per view and driven by the manager.
        Snackbar snackbar = Snackbar.make(mSelfView.findViewById(R.id.root_view), "", Snackbar.LENGTH_INDEFINITE);
        mSnackBarManager = new SnackBarManager(mActivity, snackbar);

        return mSelfView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Container container = Container.getInstance(mActivity);
        // Taken from the shared Container rather than from a view model, since no TutorialActivity
        // is assumed.
        mConnectionModel = container.getChickenConnectionModel();

        // Stays subscribed through pause and resume; only onDestroy drops it.
        mCompositeSubscription.add(mConnectionModel.getConnectedNew()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chicken -> {
                    // A new connection closes the host just as pressing next does.
                    mActivity.finish();
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check runs before the manager is unpaused, matching TutorialAttentionFragment.
        checkBleState();
        mSnackBarManager.setPaused(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSnackBarManager.setPaused(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCompositeSubscription.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /* ========================= public ========================= */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /* ========================= private ========================= */
    private void checkBleState() {
        // Uses the same check order as TutorialAttentionFragment, and only the first failing
        // condition gets a bar. There is no button to enable here.
        if (!BleUtils.isBlePoweredOn(mActivity.getApplicationContext())) {
            mSnackBarManager.showBluetoothOff(mActivity);
        } else if (!BleUtils.isLocationGranted(mActivity.getApplicationContext())) {
            mSnackBarManager.showLocationNotGranted(mActivity);
        } else if (BleUtils.needLocationOn(mActivity)) {
            mSnackBarManager.showLocationOff(mActivity);
        } else {
            mSnackBarManager.hideBar();
        }
    }

}
