/*
 * Runs one firmware-transfer screen in two modes chosen by an intent extra. Update mode targets a
 * chicken already known by UUID. Recovery mode has no UUID and starts from a "device found" page.
 * onCreate builds a ChickenFirmwareViewModel from Container models, sets its mode, and wires the
 * start, cancel and finish buttons. It also subscribes to the view model's streams for latest
 * version, start, progress, completion, abort and errors, and each stream repaints the same layout
 * through the show* helpers. onResume and onPause pair the progress listener with resume and
 * pause, and onDestroy clears every subscription and tears the view model down.
 */
package jp.co.rensalio.chicken.presentation.activity.chicken;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityChickenFirmwareBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.DfuException;
import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.ui.NormalDialog;
import jp.co.rensalio.chicken.presentation.view_model.ChickenFirmwareViewModel;
import jp.co.rensalio.chicken.util.app.Container;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ChickenFirmwareActivity extends AppCompatActivity {

    /**
     * 発行するintentのkey定義。
     */
    private static final String EXTRA_CHICKEN_UUID = "extra_chicken_uuid";
    private static final String EXTRA_DFU_MODE = "extra_dfu_mode";
    /**
     * Values stored under EXTRA_DFU_MODE. onCreate treats a missing extra as DFU_MODE_UPDATE and
     * any value other than DFU_MODE_UPDATE as recovery.
     */
    private static final int DFU_MODE_UPDATE = 0;
    private static final int DFU_MODE_RECOVERY = 1;

    /**
     * Subscriptionリスト
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /**
     * View関連
     * ファームウェア更新と復帰フローでは、同じレイアウトが異なる表示モードで表示される。
     */
    private ActivityChickenFirmwareBinding mBinding;
    private Snackbar mSnacBar = null;
    /**
     * Long-duration snackbar with the notification background, filled in and shown by the error
     * subscription for every error the view model reports.
     */
    private Snackbar mSnacBarError = null;

    /**
     * 機能関連
     */
    private ChickenFirmwareViewModel mViewModel;

    /**
     * Update-mode intent. The UUID is required because update mode never looks the chicken up by
     * other means; onCreate hands it straight to the view model.
     */
    @NonNull
    public static Intent createIntent(@NonNull final Context context,
                                      @NonNull final String chickenUuid) {
        final Intent intent = new Intent(context, ChickenFirmwareActivity.class);
        intent.putExtra(EXTRA_CHICKEN_UUID, chickenUuid);
        intent.putExtra(EXTRA_DFU_MODE, DFU_MODE_UPDATE);

        return intent;
    }

    /**
     * Recovery-mode intent with no UUID, used once the recovery guide has connected to a device.
     */
    @NonNull
    public static Intent createIntent(@NonNull final Context context) {
        final Intent intent = new Intent(context, ChickenFirmwareActivity.class);
        intent.putExtra(EXTRA_DFU_MODE, DFU_MODE_RECOVERY);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //=============================================================
        // DataBinding
        //=============================================================
        // DataBindingを設定
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_chicken_firmware);

        //=============================================================
        // ViewModel
        //=============================================================
        mViewModel = new ChickenFirmwareViewModel(Container.getInstance(this).getBleStateModel(),
                                                  Container.getInstance(this).getChickenModel(),
                                                  Container.getInstance(this).getDfuVersionModel(),
                                                  Container.getInstance(this).getDfuModel());

        // Read once and reused below to choose the title, the start-button behaviour and the
        // initial page, so every mode-dependent choice agrees with the view model's mode.
        final int dfuMode = getIntent().getIntExtra(EXTRA_DFU_MODE, DFU_MODE_UPDATE);
        if (dfuMode == DFU_MODE_UPDATE) {
            // ChickenのUUIDを取得（ファーム更新では、動作対象のChickenが既知の為、予めセット）
            final String targetChickenUuid = getIntent().getStringExtra(EXTRA_CHICKEN_UUID);
            mViewModel.setTargetChickenUuid(targetChickenUuid);
            mViewModel.setMode(ChickenFirmwareViewModel.Mode.UPDATE);
        } else {
            mViewModel.setMode(ChickenFirmwareViewModel.Mode.RECOVERY);
        }

        // Passes the application context, which is not bound to this activity's lifecycle, because
        // the view model outlives nothing but is torn down in onDestroy.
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

            if(dfuMode == DFU_MODE_UPDATE) {
                actionBar.setTitle(R.string.firmware_info_title);
            } else {
                actionBar.setTitle(R.string.recovery_title);
                // Recovery mode shows the found page and start button at once. Update mode instead
                // waits for the combined chicken and latest-version stream to fill the page
                // through showFirmwareUpdate.
                showRecoveryTargetDiscovered();
            }
        }

        // Keeps the display awake for the whole time the screen is open so a long transfer is not
        // interrupted by sleep; onDestroy clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Matches the percent scale from getDfuProgressPercent, so a value of 42 fills 42 of 100.
        // intValue drops any fraction, so 42.7 would also show 42.
        mBinding.pbProgress.setMax(100);

        // Snackbar設定
        mSnacBar = Snackbar.make(mBinding.rootView, "", Snackbar.LENGTH_SHORT);
        mSnacBarError = Snackbar.make(mBinding.rootView, "", Snackbar.LENGTH_LONG);
        // The error snackbar is recoloured once here; its text is replaced each time an error
        // arrives.
        mSnacBarError.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.notification));

        //=============================================================
        // Listener Setup
        //=============================================================
        if (dfuMode == DFU_MODE_UPDATE) {
            // 電池残量が少ない場合は確認ダイアログを表示する
            mCompositeSubscription.add(RxView.clicks(mBinding.btStartDfu)
                                             .withLatestFrom(mViewModel.getChicken(), (aVoid, chicken) -> ChickenManager.isBatteryLow(chicken))
                                             .subscribe(isBatteryLow -> {
                                                 // withLatestFrom pairs each tap with the most recent
                                                 // chicken, and taps made before getChicken has
                                                 // emitted anything are dropped. A low battery routes
                                                 // through a confirmation dialog; otherwise the
                                                 // transfer starts immediately.
                                                 if (isBatteryLow) { showBatteryLowDialog(); }
                                                 else { mViewModel.startDfu(); }
                                             }));
        } else {
            // In recovery the button is disabled at once so repeat taps cannot start a second
            // transfer. It becomes enabled again only through the error subscription or
            // showStartDfuButton.
            mCompositeSubscription.add(RxView.clicks(mBinding.btStartDfu).subscribe(aVoid -> {
                mBinding.btStartDfu.setEnabled(false);
                mViewModel.startDfu();
            }));
        }

        // DFUのキャンセル
        mCompositeSubscription.addAll(RxView.clicks(mBinding.btCancel).subscribe(aVoid -> {
                    // 誤操作防止の為、ボタンを無効化して、ダイアログを表示する。
                    mBinding.btCancel.setEnabled(false);
                    // The dialog method re-enables the cancel button itself before showing, so the
                    // disable above only covers the moment between tap and dialog.
                    showConfirmCancelDfuDialog();
                }),

                // DFU完了後の処理
                RxView.clicks(mBinding.btFinish).subscribe(aVoid -> finish()),

                //=============================================================
                //  画面表示関連
                //=============================================================
                // 最新ファームウェアの情報を表示
                Observable.combineLatest(mViewModel.getChicken(), mViewModel.getLatestFirmwareVersion(), ChickenFirmwareViewObject::new)
                        .filter(d -> mViewModel.getMode() == ChickenFirmwareViewModel.Mode.UPDATE)
                        .subscribe(d -> showFirmwareUpdate(d.latestVersion, d.chicken.getVersion(), d.chicken.hasUpdate(), d.chicken.getBatteryLevel())),

                // DFU開始
                mViewModel.getDfuStarted().onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(progress -> showDfuProcessing()),

                // DFUの進捗表示
                mViewModel.getDfuProgressPercent().onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(progress -> mBinding.pbProgress.setProgress(progress.intValue())),

                // DFU完了
                mViewModel.getDfuCompleted().onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(aButton -> showDfuCompleted()),

                // DFU中断
                mViewModel.getDfuAborted().onBackpressureLatest()
                          .observeOn(AndroidSchedulers.mainThread())
                          .subscribe(aButton -> finish()),

                // エラー表示
                mViewModel.getError().onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(exception -> {
                            // エラーが発生したら、ボタンは復帰する。
                            mBinding.btStartDfu.setEnabled(true);

                            // エラーを表示
                            mSnacBarError.setText(DialogManager.getErrorTitle(exception, this)).show();

                            // DFUの致命的エラーの場合は、画面を終了する。
                            if (exception instanceof DfuException) {
                                // A DfuException closes the screen after the snackbar is shown.
                                // Any other error leaves the screen open with the start button
                                // enabled so the user can retry.
                                finish();
                            }
                        }));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The progress listener is registered before resuming so progress from the resumed
        // transfer is not missed.
        mViewModel.registerProgressListener();
        mViewModel.resumeDfu();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Mirror of onResume: the transfer is paused first, then the listener is removed.
        mViewModel.pauseDfu();
        mViewModel.unregisterProgressListener();
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Unsubscribes every stream before tearDown so no callback touches the binding or view
        // model after teardown.
        mCompositeSubscription.clear();
        mViewModel.tearDown();

        Log.v(getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    //*************************************************************
    //
    // Options ActionBar
    //
    //*************************************************************
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // DFU中は、DFUのキャンセルダイアログを表示する
                if (mViewModel.isInDfuProcessing()) {
                    showConfirmCancelDfuDialog();
                } else {
                    finish();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the Up button: Back during a transfer opens the cancel confirmation;
        // otherwise it uses the default Back handling.
        if (mViewModel.isInDfuProcessing()) {
            showConfirmCancelDfuDialog();
        } else {
            super.onBackPressed();
        }
    }

    //*************************************************************
    //
    // Screen State Updates
    //
    //*************************************************************
    private void showFirmwareUpdate(@NonNull FirmwareVersion latest,
                                    @NonNull final FirmwareVersion current,
                                    final boolean hasUpdate,
                                    final int batteryLevel) {
        // 最新のファームウェアバージョンと、Chickenのファームウェアバージョンで新しい方を表示する
        if (latest.getVersionRaw() <= current.getVersionRaw()) {
            // Shows whichever raw version is higher. For example, latest raw 5 and device raw 7
            // shows 7, and equal values show the device's own version.
            latest = current;
        }

        //=============================================================
        // 表示タイトル
        //=============================================================
        final ChickenManager.BatteryType battery = ChickenManager.getBatteryType(batteryLevel);

        // 状態判定
        if (hasUpdate) {
            // 更新情報がある場合
            mBinding.tvTitle.setText(String.format(getString(R.string.firmware_info_has_update), latest.toString()));
            // アップデートボタン表示
            showStartDfuButton(getString(R.string.firmware_update_it));

            // 電池状態
            if (battery == ChickenManager.BatteryType.LOW) {
                // A low battery does not hide the update button. It only swaps the message to a
                // warning in the notification colour, and the tap handler then shows the
                // confirmation dialog.
                mBinding.tvMessage.setText(R.string.firmware_update_with_less_battery);
                mBinding.tvMessage.setTextColor(ContextCompat.getColor(this, R.color.notification));
            } else {
                mBinding.tvMessage.setText(getString(R.string.firmware_info_has_update_desc));
                mBinding.tvMessage.setTextColor(ContextCompat.getColor(this, R.color.txt_gray));
            }

        } else {
            // ファームが最新の場合
            mBinding.tvTitle.setText(String.format(getString(R.string.firmware_info_is_latest), latest.toString()));
            mBinding.tvMessage.setText("");
            // With no update available, every button is hidden and its label cleared, leaving only
            // the title.
            hideAllButtons();
        }
    }

    /**
     * Confirmation shown when the battery is low. OK starts the transfer anyway. Cancel does
     * nothing, and because update-mode taps never disable the start button, the user can tap it
     * again.
     */
    private void showBatteryLowDialog() {
        final NormalDialog dialog = new NormalDialog(this);
        final Bundle b = new Bundle();
        b.putInt(NormalDialog.EXTRA_DIALOG_BUTTON, NormalDialog.DIALOG_BUTTON_OK_CANCEL);
        b.putString(NormalDialog.EXTRA_DIALOG_TITLE, getString(R.string.firmware_less_battery_title));
        b.putString(NormalDialog.EXTRA_DIALOG_MESSAGE, getString(R.string.firmware_less_battery_desc));
        b.putString(NormalDialog.EXTRA_DIALOG_OK_TEXT, getString(R.string.firmware_update_continue));
        b.putString(NormalDialog.EXTRA_DIALOG_CANCEL_TEXT, getString(R.string.cancel));
        dialog.setArguments(b);

        dialog.setListner(new NormalDialog.DialogEventListener() {
            @Override
            public void onOK() {
                mViewModel.startDfu();
            }

            @Override
            public void onCancel() {
            }
        });

        dialog.show(getSupportFragmentManager(), "battery low");
    }

    /**
     * Initial recovery page. The start button gets the notification background here, which no
     * later page resets.
     */
    private void showRecoveryTargetDiscovered() {
        mBinding.tvTitle.setText(R.string.recovery_found_title);
        mBinding.tvMessage.setText(R.string.recovery_found_desc);
        mBinding.ivMorninImage.setImageResource(R.drawable.img_setup_00);
        mBinding.btStartDfu.setBackgroundResource(R.drawable.bg_btn_notification);
        showStartDfuButton(getString(R.string.firmware_recover_it));
    }

    /**
     * Switches to the in-progress layout when getDfuStarted emits. The cancel button replaces the
     * start button, and its label and the texts depend on the mode.
     */
    private void showDfuProcessing() {
        mBinding.tvMessage.setTextColor(ContextCompat.getColor(this, R.color.notification));
        mBinding.ivMorninImage.setImageResource(R.drawable.img_firmware_updating);
        mBinding.pbProgress.setVisibility(View.VISIBLE);

        if(mViewModel.getMode() == ChickenFirmwareViewModel.Mode.UPDATE) {
            mBinding.tvTitle.setText(R.string.firmware_updating_title);
            mBinding.tvMessage.setText(getString(R.string.firmware_updating_note));
            showCancelDfuButton(getString(R.string.firmware_cancel_updating));
        } else {
            mBinding.tvTitle.setText(R.string.firmware_recovering_title);
            mBinding.tvMessage.setText(getString(R.string.firmware_recovering_note));
            showCancelDfuButton(getString(R.string.firmware_cancel_recovering));
        }
    }

    private void showDfuCompleted() {
        // The tutorial, which starts this screen for a result, stops offering the update.
        setResult(RESULT_OK);
        // The progress bar is made INVISIBLE rather than GONE, so it keeps its space and the
        // layout does not shift.
        mBinding.tvMessage.setTextColor(ContextCompat.getColor(this, R.color.blk_2nd));
        mBinding.ivMorninImage.setImageResource(R.drawable.img_setup_00);
        mBinding.pbProgress.setVisibility(View.INVISIBLE);

        showFinishDfuButton(getString(R.string.close));

        // Update mode clears the message. Recovery mode shows a completion description.
        if(mViewModel.getMode() == ChickenFirmwareViewModel.Mode.UPDATE) {
            mBinding.tvTitle.setText(R.string.firmware_updated_title);
            mBinding.tvMessage.setText("");
        } else {
            mBinding.tvTitle.setText(R.string.firmware_recovered_title);
            mBinding.tvMessage.setText(R.string.firmware_recovered_desc);
        }
    }

    /**
     * Shared by the cancel button, Up and Back. The OK label names the action being cancelled,
     * update or recovery, and the prompt text is the same for both.
     */
    private void showConfirmCancelDfuDialog() {
        final String text = getString(R.string.firmware_confirm_cancel);
        final String okText = mViewModel.getMode() == ChickenFirmwareViewModel.Mode.UPDATE ?
                getString(R.string.firmware_cancel_updating) :
                getString(R.string.firmware_cancel_recovering);

        // ボタンを戻す
        mBinding.btCancel.setEnabled(true);

        // OK disables the cancel button and asks the view model to abort; the screen closes when
        // getDfuAborted emits. Cancel leaves the transfer running and the button enabled.
        DialogManager.showDialog(okText, text, this, new DialogManager.OkCancelHandler() {
            @Override
            public void onOk() {
                // ボタンを無効化
                mBinding.btCancel.setEnabled(false);

                // DFU中断
                mViewModel.abortDfu();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    //*************************************************************
    //
    // View Interaction Utils
    //
    //*************************************************************
    /**
     * ボタン類をすべて非表示にする
     */
    private void hideAllButtons() {
        mBinding.btStartDfu.setVisibility(View.INVISIBLE);
        mBinding.btCancel.setVisibility(View.INVISIBLE);
        mBinding.btFinish.setVisibility(View.INVISIBLE);

        mBinding.tvStartDfu.setText("");
        mBinding.tvCancelBtn.setText("");
        mBinding.tvFinishBtn.setText("");
    }

    /**
     * Each show*Button helper first hides all three buttons, so exactly one button is visible and
     * enabled afterwards.
     */
    private void showStartDfuButton(@NonNull final String text) {
        hideAllButtons();
        mBinding.btStartDfu.setVisibility(View.VISIBLE);
        mBinding.btStartDfu.setEnabled(true);
        mBinding.tvStartDfu.setText(text);
    }

    private void showCancelDfuButton(@NonNull final String text) {
        hideAllButtons();
        mBinding.btCancel.setVisibility(View.VISIBLE);
        mBinding.btCancel.setEnabled(true);
        mBinding.tvCancelBtn.setText(text);
    }

    private void showFinishDfuButton(@NonNull final String text) {
        hideAllButtons();
        mBinding.btFinish.setVisibility(View.VISIBLE);
        mBinding.btFinish.setEnabled(true);
        mBinding.tvFinishBtn.setText(text);
    }

    /**
     * Holder for one combineLatest result. combineLatest emits again whenever either the chicken
     * or the latest version changes, pairing it with the other's most recent value.
     */
    private class ChickenFirmwareViewObject {
        final Chicken chicken;
        final FirmwareVersion latestVersion;

        ChickenFirmwareViewObject(@NonNull final Chicken chicken, @NonNull final FirmwareVersion latestVersion) {
            this.chicken = chicken;
            this.latestVersion = latestVersion;
        }
    }
}
