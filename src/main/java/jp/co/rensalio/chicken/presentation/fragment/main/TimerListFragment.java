/*
 * Shows the timers of all chickens in a list page and keeps it in step with a TimerListViewModel
 * taken from the hosting MainActivity. onAttach captures the activity and builds the adapter, and
 * onActivityCreated binds the layout, wires pull-to-refresh and builds the snackbar manager. Rx
 * subscriptions are opened in onResume or when the page is unpaused, and closed in onPause or when
 * the page is paused. The streams fill the adapter, stop the refresh spinner, show save, delete
 * and connection-status bars, and show error and help dialogs. Row taps are routed to activity
 * navigation, and switch toggles are routed to the view model.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Stream;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentTimerListBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.adapter.TimerListRecyclerAdapter;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;
import jp.co.rensalio.chicken.presentation.view_model.TimerListViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.BleUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements the adapter's listener, so row taps and switch changes come back to onClicked and
 * onSwitchChanged.
 */
public class TimerListFragment extends PageFragment implements TimerListRecyclerAdapter.OnListener {
    public static final String TAG = TimerListFragment.class.getSimpleName();
    /**
     * Holds every live stream subscription; subscribe replaces it with a new instance and
     * unsubscribe empties it.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Stays null until onAttach sees a MainActivity host, and is null again after onDetach; the
     * navigation and dialog code all go through it.
     */
    private MainActivity mActivity = null;
    private FragmentTimerListBinding mBinding;
    private TimerListViewModel mViewModel;
    private Snackbar mSnacBar = null;
    private TimerListRecyclerAdapter mRecyclerAdapter;

    public static TimerListFragment newInstance() {
        TimerListFragment fragment = new TimerListFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(TAG, "onAttach - " + this);
        // With any other host activity, both mActivity and the adapter are left null.
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        mActivity = (MainActivity) getActivity();
        // The adapter is created at attach time, so it already exists when onActivityCreated sets
        // it on the RecyclerView.
        mRecyclerAdapter = new TimerListRecyclerAdapter(getContext(), this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timer_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated " + this);
        super.onActivityCreated(savedInstanceState);
        mViewModel = mActivity.getTimerListViewModel();
        mBinding = FragmentTimerListBinding.bind(getView());
        mBinding.listTimer.setLayoutManager(new LinearLayoutManager(getContext()));
        mBinding.listTimer.setAdapter(mRecyclerAdapter);
        // A pull starts a refresh of timers from connected chickens; the spinner is stopped by the
        // refreshed-or-error subscription in subscribe.
        mBinding.refresh.setOnRefreshListener(mViewModel::refreshAllTimersFromConnectedChickens);
        // The snackbar is made with empty text; SnackBarManager supplies the message for each kind
        // of bar it shows.
        mSnacBar = Snackbar.make(mBinding.firstCoordinatorLayout, "", Snackbar.LENGTH_SHORT);
        mSnackBarManager = new SnackBarManager(getActivity(), mSnacBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume - " + this);
        subscribe();
        // Bars are allowed only while the page itself is not paused, so a resumed activity on
        // another page shows none.
        mSnackBarManager.setPaused(mIsPaused);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause - " + this);
        // Bars are blocked before the subscriptions that trigger them are dropped.
        mSnackBarManager.setPaused(true);
        unsubscribe();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy - " + this);
    }

    @Override
    public void onDetach() {
        Log.v(TAG, "onDetach - " + this);
        // Dropping the reference keeps the fragment from holding the activity after detach.
        mActivity = null;
        super.onDetach();
    }

    @Override
    public void setPagePaused(boolean paused) {
        super.setPagePaused(paused);
        // The pager can report pause state before onActivityCreated has fetched the view model;
        // nothing is done until it has.
        if(mViewModel == null){
            return;
        }
        if (paused) {
            unsubscribe();
        } else {
            subscribe();
            // On becoming visible the rows are redrawn, and status and help checks run again so
            // their streams can emit to the fresh subscriptions.
            mRecyclerAdapter.notifyDataSetChanged();
            mViewModel.checkStatus();
            mViewModel.checkHelp();
        }
    }

    @Override
    public void onClicked(@NonNull ChickenTimer timer) {
        mActivity.goToEditTimerPage(timer.getUuid());
    }

    @Override
    public void onSwitchChanged(@NonNull ChickenTimer timer, boolean activated) {
        mViewModel.activateTimer(timer, activated);
    }

    private void subscribe() {
        // Both onResume and setPagePaused(false) call this, so the second call returns here rather
        // than opening a duplicate set of subscriptions.
        if (mCompositeSubscription.hasSubscriptions()) {
            return;
        }
        mCompositeSubscription.clear();
        // A fresh composite is used for each subscribe.
        mCompositeSubscription = new CompositeSubscription();
        // Ten streams are opened. Each one moves delivery to the main thread, and most keep only
        // the latest item if the UI falls behind.
        mCompositeSubscription.addAll(
                RxView
                        .clicks(mBinding.firstFab)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> {
                            Analytics.sendTimerListToAddEvent(mActivity);
                            mActivity.goToAddTimerPage();
                        }),
                mViewModel
                        .getTimerItems()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(set -> {
                            mRecyclerAdapter.setValues(set.chickens, set.timers);
                            mRecyclerAdapter.notifyDataSetChanged();
                        }),
                Observable.merge(
                        mViewModel.getRefreshedAll(),
                        mViewModel.getRefreshAllError().map(e -> null)
                )
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> {
                            mBinding.refresh.setRefreshing(false);
                        }),
                Observable.merge(
                        mViewModel.getCreated(),
                        mViewModel.getSaved(),
                        mViewModel.getActivated()
                )
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> showSaved()),
                Observable.merge(
                        mViewModel.getInactivated(),
                        mViewModel.getDeleted()
                )
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> showDeleted()),
                mViewModel
                        .getTimers()
                        .onBackpressureLatest()
                        .map(list -> {
                            // An empty timer list shows the no-timer message. INVISIBLE rather
                            // than GONE keeps its layout space.
                            return list.isEmpty() ? View.VISIBLE : View.INVISIBLE;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mBinding.ivNoTimerMessage::setVisibility),
                mViewModel
                        .getShowStatusBar()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(bar -> showStatusBar(bar.chickens, bar.isBleOn)),
                mViewModel
                        .getError()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showError),
                mViewModel
                        .getShowMovementHelp()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showMovementHelp),
                mViewModel
                        .getShowFirmwareHelp()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showFirmwareHelp)
        );
    }

    private void unsubscribe() {
        // clear unsubscribes everything but leaves the composite empty, so the next subscribe
        // passes its hasSubscriptions check.
        mCompositeSubscription.clear();
    }

    private void showSaved() {
        // The view model's checkStatus is handed to the manager as the callback for the saved bar.
        mSnackBarManager.showTimerSaved(mViewModel::checkStatus);
    }

    private void showDeleted() {
        mSnackBarManager.showTimerDeleted(mViewModel::checkStatus);
    }

    private void showMovementHelp(@NonNull List<Chicken> chickens) {
        // While paused, or with no chickens, no dialog is shown and endMovementHelp is not called.
        if (mIsPaused) {
            return;
        }
        if (chickens.isEmpty()) {
            return;
        }
        DialogManager.showEditMovementDialog(mActivity, new DialogManager.OkCancelHandler() {
            @Override
            public void onOk() {
                mViewModel.endMovementHelp();
                // Only the first chicken in the list is opened on the movement page.
                mActivity.goToMovementPage(chickens.get(0).getUuid());
            }

            @Override
            public void onCancel() {
                mViewModel.endMovementHelp();
            }
        });
    }

    private void showFirmwareHelp(@NonNull List<Chicken> chickens) {

        if (mIsPaused) {
            return;
        }
        if (chickens.isEmpty()) {
            return;
        }
        DialogManager.showFirmwareUpdateDialog(mActivity, new DialogManager.OkCancelHandler() {
            @Override
            public void onOk() {
                // One chicken opens its firmware page directly, and several open the chicken list.
                // Unlike movement help, OK does not call back into the view model.
                if (chickens.size() == 1) {
                    mActivity.goToFirmwarePage(chickens.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            }

            @Override
            public void onCancel() {
                // Cancel asks the view model to offer firmware help again later.
                mViewModel.requestFirmwareHelpLater();
            }

        });
    }

    /**
     * Picks one status bar, in priority order: Bluetooth off, location permission missing,
     * connected chickens with updates, connection errors, connected chickens with low battery,
     * then a connection summary. The first case that matches shows its bar and returns.
     */
    private void showStatusBar(@NonNull List<Chicken> list, boolean bleOn) {
        Log.v(getClass().getSimpleName(), "Show Status Bar: " + this.hashCode());
        if (!bleOn) {
            mSnackBarManager.showBluetoothOff(mActivity);
            return;
        }
        if (!BleUtils.isLocationGranted(mActivity)) {
            mSnackBarManager.showLocationNotGranted(mActivity);
            return;
        }
        // Only chickens that are both connected and have an update count here. Tapping the bar
        // opens the detail page of a single chicken, or the chicken list for several.
        final List<Chicken> updatedChickens = new ArrayList<>();
        for (Chicken chicken : list) {
            if (chicken.hasUpdate() && chicken.getState() == ConnectionState.CONNECTED) {
                updatedChickens.add(chicken);
            }
        }
        if (!updatedChickens.isEmpty()) {
            mSnackBarManager.showHasUpdated(() -> {
                if (updatedChickens.size() == 1) {
                    mActivity.goToChickenDetailPage(updatedChickens.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            });
            return;
        }
        // Chickens in CONNECTION_ERROR are listed here whatever their update or battery state,
        // since the update case has already returned.
        final List<Chicken> errorChickens = new ArrayList<>();
        for (Chicken chicken : list) {
            if (chicken.getState() == ConnectionState.CONNECTION_ERROR) {
                errorChickens.add(chicken);
            }
        }
        if (!errorChickens.isEmpty()) {
            mSnackBarManager.showInvalidPairing(() -> {
                if (errorChickens.size() == 1) {
                    mActivity.goToChickenDetailPage(errorChickens.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            });
            return;
        }
        final List<Chicken> batteryLowChickens = new ArrayList<>();
        for (Chicken chicken : list) {
            // Low battery counts only for connected chickens, so a disconnected chicken with a low
            // reading falls through to the connection summary.
            if (ChickenManager.isBatteryLow(chicken)
                    && chicken.getState() == ConnectionState.CONNECTED) {
                batteryLowChickens.add(chicken);
            }
        }
        if (!batteryLowChickens.isEmpty()) {
            mSnackBarManager.showLessBattery(() -> {
                if (batteryLowChickens.size() == 1) {
                    mActivity.goToChickenDetailPage(batteryLowChickens.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            });
            return;
        }
        // With no chickens at all, and the earlier checks passed, the bar is hidden.
        if (list.isEmpty()) {
            mSnackBarManager.hideBar();
            return;
        }
        // Counts chickens not in CONNECTED state. With three chickens and one connected, the count
        // is 2, which is below 3, so showNotConnectedSome runs. With all three disconnected,
        // showNotConnectedAll runs. With a single disconnected chicken, showNotConnectedOneOfOne
        // runs.
        long count = Stream.of(list)
                .filterNot(chicken -> chicken.getState() == ConnectionState.CONNECTED)
                .count();

        if (count > 0) {
            // Location services are checked only when some chicken is disconnected, and that bar
            // takes priority over the connection summary.
            if (BleUtils.needLocationOn(mActivity)) {
                mSnackBarManager.showLocationOff(mActivity);
                return;
            }
            if (count == list.size()) {
                if (list.size() == 1) {
                    mSnackBarManager.showNotConnectedOneOfOne();
                } else {
                    mSnackBarManager.showNotConnectedAll();
                }
            } else {
                mSnackBarManager.showNotConnectedSome();
            }
        } else {
            mSnackBarManager.hideBar();
        }
    }

    private void showError(@NonNull InternalException e) {
        // Rows are redrawn from the adapter's current values before the error dialog is shown.
        mRecyclerAdapter.notifyDataSetChanged();
        DialogManager.showError(e, mActivity);
    }
}
