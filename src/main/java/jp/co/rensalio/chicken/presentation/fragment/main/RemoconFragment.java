/*
 * Remote-control page for up to four chickens. Taps on the chicken icons, the power-mode toggle
 * and the open, close and stop buttons are passed to RemoconViewModel. The view model's streams
 * are drawn on the main thread: the selection icons, whether the buttons are enabled, the open and
 * close animations, the power-mode state, help and firmware dialogs, errors and a prioritised
 * status snackbar. One CompositeSubscription, built in subscribe(), holds every subscription and
 * is cleared on pause or when the page is paused. mIsOpening and mIsClosing record which animation
 * should be running, so it can be restored after a pause. onActivityCreated must run before
 * subscribe(), because it sets the view model and the binding.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.annimon.stream.Stream;
import com.jakewharton.rxbinding.view.RxView;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentRemoconBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenSelect;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;
import jp.co.rensalio.chicken.presentation.ui.ChickenIconNameView;
import jp.co.rensalio.chicken.presentation.view_model.RemoconViewModel;
import jp.co.rensalio.chicken.util.app.BleUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Remoconメインフラグメント
 */
public class RemoconFragment extends PageFragment {

    public static final String TAG = RemoconFragment.class.getSimpleName();

    private ChickenIconNameView mIconView1;
    private ChickenIconNameView mIconView2;
    private ChickenIconNameView mIconView3;
    private ChickenIconNameView mIconView4;

    /**
     * Records whether the open or close animation is currently wanted. It survives onPause so
     * resumeAction can restart the animation, and it stops showAction from restarting an animation
     * that is already running.
     */
    private boolean mIsOpening = false;
    private boolean mIsClosing = false;

    private RemoconViewModel mViewModel;
    private FragmentRemoconBinding mBinding;

    /**
     * Holds every subscription made by subscribe(). It is replaced by a new instance each time
     * subscribe() actually subscribes.
     */
    private CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Set only when the host is a MainActivity; otherwise it stays null.
     */
    private MainActivity mActivity = null;
    private Snackbar mSnacBar = null;

    @NonNull
    public static RemoconFragment newInstance() {
        return new RemoconFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(TAG, "onAttach -");
        // With any other host, mActivity is left null. The view model lookup, the dialogs and the
        // navigation all go through it.
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        mActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_remocon, container, false);
        mIconView1 = (ChickenIconNameView) view.findViewById(R.id.ic_chicken_name1);
        mIconView2 = (ChickenIconNameView) view.findViewById(R.id.ic_chicken_name2);
        mIconView3 = (ChickenIconNameView) view.findViewById(R.id.ic_chicken_name3);
        mIconView4 = (ChickenIconNameView) view.findViewById(R.id.ic_chicken_name4);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated");
        // The view model comes from the activity, so its state is kept when this fragment's view
        // is recreated.
        mViewModel = mActivity.getRemoconViewModel();
        mBinding = FragmentRemoconBinding.bind(getView());

        // One empty, short Snackbar is made per view and handed to the manager, which fills in its
        // content when a status is shown.
        mSnacBar = Snackbar.make(mBinding.firstCoordinatorLayout, "", Snackbar.LENGTH_SHORT);
        mSnackBarManager = new SnackBarManager(getActivity(), mSnacBar);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        subscribe();
        // Restarts any animation that onPause stopped, using the saved flags. The snackbar manager
        // stays paused if the page itself is still paused.
        resumeAction();
        mSnackBarManager.setPaused(mIsPaused);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Animations are stopped and the snackbar manager is paused before the streams are
        // dropped. The opening and closing flags are kept for onResume.
        pauseAction();
        mSnackBarManager.setPaused(true);
        unsubscribe();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy --");
    }

    @Override
    public void setPagePaused(boolean isPaused) {
        super.setPagePaused(isPaused);
        // Before onActivityCreated there is no view model or binding, so only the paused state
        // passed to super is recorded.
        if (mViewModel == null) {
            return;
        }
        if (isPaused) {
            unsubscribe();
        } else {
            subscribe();
            // After leaving the paused state, the view model is asked to check the status and the
            // help state again, once the streams are listening.
            mViewModel.checkStatus();
            mViewModel.checkHelp();
        }
    }

    private void subscribe() {
        // Prevents a second subscription when both onResume and setPagePaused(false) call this.
        // After unsubscribe() clears the composite, the check passes again.
        if (mCompositeSubscription.hasSubscriptions()) {
            return;
        }
        mCompositeSubscription.clear();
        // The power-mode click sends the inverse of the button's selected state, which the
        // isHighSpeedMode stream keeps up to date. For example, a selected button sends false.
        // Each view-model stream keeps only its latest value under backpressure and is delivered
        // on the main thread, because each handler touches views or shows dialogs.
        mCompositeSubscription = new CompositeSubscription(
                // 鶏選択ボタンクリック監視
                RxView.clicks(mIconView1)
                        .subscribe(v -> mViewModel.changeChickenSelection(0)),
                RxView.clicks(mIconView2)
                        .subscribe(v -> mViewModel.changeChickenSelection(1)),
                RxView.clicks(mIconView3)
                        .subscribe(v -> mViewModel.changeChickenSelection(2)),
                RxView.clicks(mIconView4)
                        .subscribe(v -> mViewModel.changeChickenSelection(3)),

                // パワーモードボタンクリック監視
                RxView.clicks(mBinding.ivPowerMode)
                        .subscribe((next) -> mViewModel.switchHighSpeedMode(!mBinding.ivPowerMode.isSelected())),

                // リモコン操作ボタンクリック監視
                RxView.clicks(mBinding.ivOpen)
                        .subscribe(next -> mViewModel.open()),
                RxView.clicks(mBinding.ivClose)
                        .subscribe(next -> mViewModel.close()),
                RxView.clicks(mBinding.ivStop)
                        .subscribe(next -> mViewModel.stop()),

                // リモコン表示
                mViewModel.getChickenSelects()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showChickens),

                // リモコン操作
                mViewModel.isChickenControllable()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::enableActionButtons),
                mViewModel.isOpening()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(isShow -> showAction(ActionType.OPEN, isShow)),
                mViewModel.isClosing()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(isShow -> showAction(ActionType.CLOSE, isShow)),
                mViewModel.isHighSpeedMode()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(mBinding.ivPowerMode::setSelected),

                // ステータスバーの表示
                mViewModel.getShowStatusBar()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((bar) -> showStatusBar(bar.chickens, bar.isBleOn)),

                // パワーモードの説明
                mViewModel.getShowHighSpeedModeHelp()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> showHighSpeedModeHelp()),

                // リモコン選択画面の説明
                mViewModel.getShowSelectionHelp()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> showSelectionHelp()),

                // ファームウェアのアップデートの説明
                mViewModel.getShowFirmwareHelp()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showFirmwareHelp),

                mViewModel.getError()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showError)
        );
    }

    private void unsubscribe() {
        // clear() unsubscribes every member and empties the composite, so hasSubscriptions()
        // becomes false and the next subscribe() builds a new set.
        mCompositeSubscription.clear();
    }

    /**
     * アクションボタンの有効化
     *
     * @param isEnable true:有効 / false:無効
     */
    private void enableActionButtons(boolean isEnable) {
        // All three action buttons share one controllable state; none of them is enabled on its
        // own.
        mBinding.ivOpen.setEnabled(isEnable);
        mBinding.ivClose.setEnabled(isEnable);
        mBinding.ivStop.setEnabled(isEnable);
    }

    /**
     * リモコン選択欄の描画
     */
    private void showChickens(@NonNull List<ChickenSelect> chickens) {

        // All four slots are hidden first, so any slot beyond the list size stays invisible. For
        // example, two chickens show only slots 0 and 1.
        for (ChickenIconNameView iconView : getIconViews()) {
            iconView.setVisibility(View.INVISIBLE);
        }

        // List position i is drawn in icon slot i, the same index that a tap on that slot passes
        // to changeChickenSelection. The list therefore has to have at most four entries.
        for (int i = 0; i < chickens.size(); i++) {
            ChickenSelect chicken = chickens.get(i);

            getIconViews()[i].setVisibility(View.VISIBLE);
            getIconViews()[i].showIcon(
                    chicken.getIcon(),
                    chicken.getName(),
                    chicken.isSelected(),
                    false,
                    chicken.getState()
            );

        }
    }

    /**
     * 鶏アイコン順
     *
     * @return ChickenIconView群
     */
    private ChickenIconNameView[] getIconViews() {
        // A new array is built on every call, ordered from slot 0 to slot 3.
        return new ChickenIconNameView[]{
                mIconView1, mIconView2, mIconView3, mIconView4,
        };
    }

    /**
     * 高速モードヘルプ画面を表示。
     */
    private void showHighSpeedModeHelp() {
        // A request that arrives while paused is dropped. No dialog is shown and the view model is
        // not told the help has ended.
        if (mIsPaused) {
            return;
        }
        DialogManager.showHighSpeedModeHelp(mActivity, new DialogManager.OkCancelHandler() {

            @Override
            public void onOk() {
                // OK and cancel both end the help in the same way.
                mViewModel.endHighSpeedModeHelp();
            }

            @Override
            public void onCancel() {
                mViewModel.endHighSpeedModeHelp();
            }
        });
    }

    /**
     * リモコン選択画面のヘルプを表示。
     */
    private void showSelectionHelp() {
        // Same paused rule as the power-mode help: while paused, nothing is shown and nothing is
        // reported back.
        if (mIsPaused) {
            return;
        }
        DialogManager.showRemoconSelectionDialog(mActivity, new DialogManager.OkCancelHandler() {
            @Override
            public void onOk() {
                mViewModel.endSelectionHelp();
            }

            @Override
            public void onCancel() {
                mViewModel.endSelectionHelp();
            }
        });
    }

    /**
     * ファームウェアアップデートヘルプ画面を表示。
     *
     * @param chickens ファームウェアアップデート対象のチキンリスト
     */
    private void showFirmwareHelp(@NonNull List<Chicken> chickens) {

        if (mIsPaused) {
            return;
        }

        // An empty list means there is nothing to update, so no dialog is shown.
        if (chickens.isEmpty()) {
            return;
        }

        DialogManager.showFirmwareUpdateDialog(mActivity, new DialogManager.OkCancelHandler() {
            @Override
            public void onOk() {
                // A single target goes straight to its firmware page by UUID. Two or more open the
                // chicken list instead.
                if (chickens.size() == 1) {
                    mActivity.goToFirmwarePage(chickens.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            }

            @Override
            public void onCancel() {
                // Cancel asks the view model to bring the prompt back later rather than ending it.
                mViewModel.requestFirmwareHelpLater();
            }
        });
    }


    /**
     * 内部エラーのエラーダイアログ表示。
     *
     * @param error 発生したエラー
     */
    private void showError(@NonNull final InternalException error) {
        if (mIsPaused) {
            return;
        }

        // No handler is passed, so closing the dialog reports nothing back to the view model.
        DialogManager.showError(error, mActivity, null);
    }


    // ***********************************************************
    //           ANIMATION
    // ***********************************************************
    private void showAction(@NonNull ActionType actionType, boolean isShow) {
        // The flag makes repeated true values have no further effect: the animation starts only
        // when the flag changes from false to true. For example, true, true starts it once. A
        // false value always clears the flag and stops and hides the animation.
        if (actionType == ActionType.OPEN) {
            if (isShow) {
                if (!mIsOpening) {
                    startAnimation(mBinding.ivOpenAnim);
                }
                mIsOpening = true;
            } else {
                mIsOpening = false;
                stopAnimation(mBinding.ivOpenAnim);
            }
        }

        if (actionType == ActionType.CLOSE) {
            if (isShow) {
                if (!mIsClosing) {
                    startAnimation(mBinding.ivCloseAnim);
                }
                mIsClosing = true;
            } else {
                mIsClosing = false;
                stopAnimation(mBinding.ivCloseAnim);
            }
        }
    }

    /**
     * リモコン操作アニメーションを停止する。
     */
    private void pauseAction() {
        // The flags are left as they are, so resumeAction can restart whichever animations were
        // running.
        stopAnimation(mBinding.ivOpenAnim);
        stopAnimation(mBinding.ivCloseAnim);
    }

    /**
     * リモコン操作アニメーションを再開する。
     */
    private void resumeAction() {
        // Open and close are checked separately, so both animations can be restored if both flags
        // are set.
        if (mIsOpening) {
            startAnimation(mBinding.ivOpenAnim);
        }

        if (mIsClosing) {
            startAnimation(mBinding.ivCloseAnim);
        }
    }

    /**
     * リモコン操作アニメーションを開始する。
     *
     * @param imageView アニメーションさせたい imageView
     */
    private void startAnimation(@NonNull ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        // A new Animation is loaded from the resource on every start, using the application
        // context.
        Animation anim = AnimationUtils.loadAnimation(
                mActivity.getApplicationContext(), R.anim.controller_btn_animation
        );
        imageView.startAnimation(anim);
    }

    /**
     * リモコン操作アニメーションを停止する。
     *
     * @param imageView アニメーションを停止させたい imageView
     */
    private void stopAnimation(@NonNull ImageView imageView) {
        // A translate with zero length and zero distance replaces whatever animation is running on
        // the view, which ends the looping one. The view is then hidden.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, 0.0f);
        anim.setDuration(0);
        anim.setInterpolator(new CycleInterpolator(0));
        anim.setRepeatCount(0);

        imageView.startAnimation(anim);
        imageView.setVisibility(View.INVISIBLE);
    }


    // ***********************************************************
    //           SNACKBAR
    // ***********************************************************
    private void showStatusBar(@NonNull List<Chicken> chickens, boolean isBleOn) {

        Log.v(TAG, "Show Status Bar");

        // Bluetooth がOFFの場合
        if (!isBleOn) {
            // The checks run in a fixed priority order, and the first match shows its bar and
            // returns: Bluetooth off, location permission, available updates, connection errors,
            // low battery, then location services. Only when none of them match is the bar hidden.
            mSnackBarManager.showBluetoothOff(mActivity);
            return;
        }

        // 位置情報が許可されていない場合
        if (!BleUtils.isLocationGranted(mActivity.getApplicationContext())) {
            mSnackBarManager.showLocationNotGranted(mActivity);
            return;
        }


        // アップデートがある場合
        List<Chicken> updateList = new ArrayList<>();
        for (Chicken chicken : chickens) {
            // Only connected chickens that have an update are counted. A chicken that has an
            // update but is not connected is skipped.
            if (!chicken.hasUpdate() || chicken.getState() != ConnectionState.CONNECTED) {
                continue;
            }
            updateList.add(chicken);
        }

        if (!updateList.isEmpty()) {
            mSnackBarManager.showHasUpdated(() -> {
                // One chicken opens its detail page. For example, two connected chickens with
                // updates open the chicken list instead.
                if (updateList.size() == 1) {
                    mActivity.goToChickenDetailPage(updateList.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            });
            return;
        }

        // 接続エラーの場合
        List<Chicken> connectionErrorList = new ArrayList<>();
        for (Chicken chicken : chickens) {
            // Reached only when no update bar was shown. Every chicken in the CONNECTION_ERROR
            // state is counted, whatever its update or battery status.
            if (chicken.getState() != ConnectionState.CONNECTION_ERROR) {
                continue;
            }
            connectionErrorList.add(chicken);
        }

        if (!connectionErrorList.isEmpty()) {
            mSnackBarManager.showInvalidPairing(() -> {
                if (connectionErrorList.size() == 1) {
                    mActivity.goToChickenDetailPage(connectionErrorList.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            });
            return;
        }

        // バッテリー残量が低い場合
        List<Chicken> batteryList = new ArrayList<>();
        for (Chicken chicken : chickens) {
            // Low battery is reported only for connected chickens.
            if (!ChickenManager.isBatteryLow(chicken) ||
                    chicken.getState() != ConnectionState.CONNECTED) {
                continue;
            }
            batteryList.add(chicken);
        }

        if (!batteryList.isEmpty()) {
            mSnackBarManager.showLessBattery(() -> {
                if (batteryList.size() == 1) {
                    mActivity.goToChickenDetailPage(batteryList.get(0).getUuid());
                } else {
                    mActivity.goToChickenListPage();
                }
            });
            return;
        }

        // 未接続の鶏があり、位置情報をONにする必要がある場合
        long chickensNotConnectedCount =
                Stream.of(chickens)
                        .filterNot(chicken -> chicken.getState() == ConnectionState.CONNECTED)
                        .count();
        // Any chicken not in the CONNECTED state, together with BleUtils.needLocationOn, shows the
        // location-off bar. An empty list counts zero here and falls through to hiding the bar.
        if (chickensNotConnectedCount > 0 && BleUtils.needLocationOn(mActivity)) {
            mSnackBarManager.showLocationOff(mActivity);
            return;
        }

        // Hiding the bar is the outcome when no condition above matched.
        mSnackBarManager.hideBar();
    }

}
