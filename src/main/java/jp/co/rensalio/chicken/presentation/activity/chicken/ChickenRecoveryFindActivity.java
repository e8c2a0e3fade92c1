/*
 * Guides the user through recovery steps in a single layout. The current step is kept in
 * mCurrentOparation, and each show*Page method repaints text, image and main button for its step.
 * The main button moves about → blinking → find → finding, and finding starts a scan only when
 * location permission is granted. The secondary link leads from the blinking check to a reset page
 * that returns to find. Back and Up step backwards through goBackPage. When the view model reports
 * a connection, the screen opens ChickenFirmwareActivity in recovery mode and finishes.
 */
package jp.co.rensalio.chicken.presentation.activity.chicken;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityChickenRecoveryFindBinding;
import jp.co.rensalio.chicken.domain.exception.standard.TimeoutException;
import jp.co.rensalio.chicken.presentation.activity.app.LocationRequestActivity;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.ui.NormalDialog;
import jp.co.rensalio.chicken.presentation.view_model.ChickenFirmwareViewModel;
import jp.co.rensalio.chicken.util.app.BleUtils;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ChickenRecoveryFindActivity extends AppCompatActivity {

    /**
     * Enums
     */
    private enum Operation {
        ABOUT_RECOVERY,
        BLINKING,    // Chickenが点滅しているかのチェック
        FIND,        // Chickenの検索開始の案内
        FINDING,     // Chickenを発見（Scan&Connect）中
        RESET,       // Chickenのリセットを促す
    }

    /**
     * Subscriptionリスト
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /**
     * View Components
     */
    private ActivityChickenRecoveryFindBinding mBinding;
    /**
     * Starts at the first step. Every show*Page method updates this, and both the main-button
     * handler and goBackPage branch on it.
     */
    private Operation mCurrentOparation = Operation.ABOUT_RECOVERY;

    /**
     * 機能関連
     */
    private ChickenFirmwareViewModel mViewModel;

    @NonNull
    public static Intent createIntent(@NonNull final Context context) {
        return new Intent(context, ChickenRecoveryFindActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //=============================================================
        // DataBinding
        //=============================================================
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_chicken_recovery_find);

        //=============================================================
        // ViewModel
        //=============================================================
        mViewModel = new ChickenFirmwareViewModel(Container.getInstance(this).getBleStateModel(),
                                                  Container.getInstance(this).getChickenModel(),
                                                  Container.getInstance(this).getDfuVersionModel(),
                                                  Container.getInstance(this).getDfuModel());

        // This screen always runs in recovery mode with no target UUID; the device is found by
        // scanning instead.
        mViewModel.setMode(ChickenFirmwareViewModel.Mode.RECOVERY);
        mViewModel.setContext(getApplicationContext());

        //=============================================================
        // UI Setup
        //=============================================================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.recovery_mode_title);

        //=============================================================
        // Listener Setup
        //=============================================================
        mCompositeSubscription.addAll(
                // 動作手順の表示
                RxView.clicks(mBinding.tvOperationBtn)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> {
                            // Step transitions for the single main button. RESET and BLINKING both
                            // lead to FIND, and FINDING acts as cancel.
                            if (mCurrentOparation == Operation.ABOUT_RECOVERY) {
                                showBlinkingPage();
                            } else if (mCurrentOparation == Operation.BLINKING) {
                                showFindPage();
                            } else if (mCurrentOparation == Operation.RESET) {
                                showFindPage();
                            } else if (mCurrentOparation == Operation.FIND) {
                                // Without location permission the scan is not started and the step
                                // stays FIND. The permission screen opens, and the user taps again
                                // after returning.
                                if (BleUtils.isLocationGranted(getApplicationContext())) {
                                    showFindingPage();
                                    mViewModel.scanRecoveryDevice();
                                } else {
                                    startActivity(LocationRequestActivity.createIntent(this));
                                }

                            } else if (mCurrentOparation == Operation.FINDING) {
                                // The page is switched back to FIND before cancelling, so a later
                                // tap starts a fresh scan.
                                showFindPage();
                                mViewModel.cancelScanningRecoveryDevice();
                            }
                        }),

                // 手動Reset
                RxView.clicks(mBinding.tvFistTenmetu)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> showResetPage()),

                // Chickenの発見
                mViewModel.getConnected().onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aVoid -> startDfuActivity()),

                // エラー処理
                mViewModel.getError().onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(exception -> {
                            // A scan timeout shows the not-found dialog and steps back once; from
                            // FINDING that returns to FIND and cancels scanning.
                            if (exception instanceof TimeoutException) {
                                // リカバリーモード中のスキャンタイムアウトの場合
                                showDeviceNotFoundDialog();
                                goBackPage();
                            } else {
                                // Any other error is shown as a dialog and the current step is
                                // kept.
                                DialogManager.showError(exception, this);
                            }
                        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only clear() runs here. tearDown is called by the Back and Up handlers when leaving from
        // the first step, not when leaving through startDfuActivity.
        mCompositeSubscription.clear();
        mViewModel.clear();

        Log.v(getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    //*************************************************************
    //
    // Options ActionBar
    //
    //*************************************************************
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // A successful step back keeps the activity open. Only at the first step is the
                // view model torn down and the screen finished.
                if (goBackPage()) {
                    return super.onOptionsItemSelected(item);
                }

                // ここまできているということはすでに、一番戻った状態
                mViewModel.tearDown();
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the guide and only performs the default Back action from the first
        // step, after tearing down the view model.
        if (!goBackPage()) {
            mViewModel.tearDown();
            super.onBackPressed();
        }
    }

    /**
     * 戻るページの処理
     *
     * @return 前のページに戻った場合true、これ以上戻れない場合false
     */
    private boolean goBackPage() {
        // Returns false at the first step so the caller closes the screen. RESET and FIND both
        // return to the blinking check, and FINDING returns to FIND and stops the scan.
        if (mCurrentOparation == Operation.ABOUT_RECOVERY) {
            return false;
        }

        if (mCurrentOparation == Operation.BLINKING) {
            showAboutRecoveryPage();
        } else if (mCurrentOparation == Operation.RESET) {
            showBlinkingPage();
        } else if (mCurrentOparation == Operation.FIND) {
            showBlinkingPage();
        } else if (mCurrentOparation == Operation.FINDING) {
            showFindPage();
            mViewModel.cancelScanningRecoveryDevice();
        } else {
            return false;
        }

        return true;
    }

    //*************************************************************
    //
    // Screen State Updates
    //
    //*************************************************************
    private void showAboutRecoveryPage() {
        mCurrentOparation = Operation.ABOUT_RECOVERY;
        mBinding.tvOperationBtn.setText(R.string.next);
        // The reset link is visible only on the blinking-check page.
        mBinding.tvFistTenmetu.setVisibility(View.GONE);
        mBinding.ivMorninImage.setImageResource(R.drawable.img_recovery_01);
        mBinding.tvTitle.setText(R.string.recovery_about_title);
        mBinding.tvMessage.setText(R.string.recovery_about_desc);
    }

    private void showBlinkingPage() {
        mCurrentOparation = Operation.BLINKING;
        mBinding.tvOperationBtn.setText(R.string.yes);
        mBinding.tvFistTenmetu.setVisibility(View.VISIBLE);
        mBinding.ivMorninImage.setImageResource(R.drawable.img_recovery_02);
        mBinding.tvTitle.setText(R.string.recovery_blinking_check_title);
        mBinding.tvMessage.setText(R.string.recovery_blinking_check_desc);
    }

    private void showResetPage() {
        mCurrentOparation = Operation.RESET;
        mBinding.tvOperationBtn.setText(R.string.next);
        mBinding.tvFistTenmetu.setVisibility(View.GONE);
        mBinding.ivMorninImage.setImageResource(R.drawable.img_reset);
        mBinding.tvTitle.setText(R.string.recovery_not_blinking_title);
        mBinding.tvMessage.setText(R.string.recovery_not_blinking_desc);
    }

    private void showFindPage() {
        mCurrentOparation = Operation.FIND;
        mBinding.tvOperationBtn.setText(R.string.next);
        // Only FIND and FINDING set the main button's background. The other pages keep whichever
        // background was applied last, so going back from FIND leaves it sea green.
        mBinding.tvOperationBtn.setBackgroundResource(R.drawable.bg_btn_sea_green);
        mBinding.tvFistTenmetu.setVisibility(View.GONE);
        mBinding.ivMorninImage.setImageResource(R.drawable.img_recovery_02);
        mBinding.tvTitle.setText(R.string.recovery_find_title);
        mBinding.tvMessage.setText(R.string.recovery_find_desc);
    }

    private void showFindingPage() {
        mCurrentOparation = Operation.FINDING;
        // During a scan the main button becomes a grey cancel button, handled by the FINDING
        // branch of the click handler.
        mBinding.tvOperationBtn.setText(R.string.cancel);
        mBinding.tvOperationBtn.setBackgroundResource(R.drawable.bg_btn_gray);
        mBinding.tvFistTenmetu.setVisibility(View.GONE);
        mBinding.ivMorninImage.setImageResource(R.drawable.img_recovery_04);
        mBinding.tvTitle.setText(R.string.recovery_finding_title);
        mBinding.tvMessage.setText(R.string.recovery_finding_desc);
    }

    /**
     * OK-only dialog with no listener; dismissing it is its only effect.
     */
    private void showDeviceNotFoundDialog() {
        final NormalDialog dialog = new NormalDialog(this);
        final Bundle b = new Bundle();
        b.putInt(NormalDialog.EXTRA_DIALOG_BUTTON, NormalDialog.DIALOG_BUTTON_OK);
        b.putString(NormalDialog.EXTRA_DIALOG_TITLE, getString(R.string.recovery_find_failed_title));
        b.putString(NormalDialog.EXTRA_DIALOG_MESSAGE, getString(R.string.recovery_find_failed_desc));
        b.putString(NormalDialog.EXTRA_DIALOG_OK_TEXT, getString(R.string.ok));
        dialog.setArguments(b);

        dialog.show(getSupportFragmentManager(), "mornin");
    }

    /**
     * Opens the firmware screen in recovery mode, with no UUID, and finishes this guide so Back
     * from that screen does not return here.
     */
    private void startDfuActivity() {
        startActivity(ChickenFirmwareActivity.createIntent(this));
        finish();
    }
}
