/*
 * Drives the screen for creating a new timer or editing an existing one, chosen by whether a timer
 * uuid came in the launching intent. onCreate builds a TimerEditViewModel from the Container's
 * models, then routes clicks on the chicken icons and the action, time, weekday, memo and save
 * rows into view model update calls. It also redraws the screen from the view model's timer,
 * chickens and selected uuids, and reacts on the main thread to the view model's close,
 * confirmation and error streams. All of these subscriptions share one CompositeSubscription,
 * which is cleared in onDestroy after the view model. Validation is rechecked on every resume, and
 * its outcome decides whether the save button is enabled and which error bar is shown.
 */
package jp.co.rensalio.chicken.presentation.activity.main;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TimePicker;

import com.jakewharton.rxbinding.view.RxView;

import java.util.List;
import java.util.Locale;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityTimerEditBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.BluetoothStateOffException;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.EmptyChickenTargetException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.InvalidTimeException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationPermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyInLocalException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyOnChickenException;
import jp.co.rensalio.chicken.domain.exception.standard.NotEnoughIntervalFiringNonRepeatTimerException;
import jp.co.rensalio.chicken.domain.exception.standard.SameTimerAlreadySavedException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerNotExistException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;
import jp.co.rensalio.chicken.presentation.ui.ChickenIconView;
import jp.co.rensalio.chicken.presentation.ui.CustomDialog;
import jp.co.rensalio.chicken.presentation.ui.SelectActionDialog;
import jp.co.rensalio.chicken.presentation.ui.SelectWeekDaysDialog;
import jp.co.rensalio.chicken.presentation.ui.TextEditDialog;
import jp.co.rensalio.chicken.presentation.view_model.TimerEditViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.Container;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Timer Edit Activity.
 */
public class TimerEditActivity extends AppCompatActivity {

    /**
     * With a null uuid the extra is left out, so onCreate reads null and opens in creating mode; a
     * non-null uuid makes the screen load that timer for editing.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @Nullable String timerUuid) {
        Intent intent = new Intent(context, TimerEditActivity.class);
        if (timerUuid != null) intent.putExtra(EXTRA_TIMER_UUID, timerUuid);
        return intent;
    }

    public static final int REQUEST_CODE_TIMER_EDIT = 1113;
    /**
     * Whether this extra is present is the only thing that decides between new-timer and edit
     * mode.
     */
    public static final String EXTRA_TIMER_UUID = "extra_timer_uuid";

    /**
     * Holds the three latest view model values together so combineLatest can emit them as one
     * object for show().
     */
    private class TimerInfo {
        @NonNull ChickenTimer timer;
        @NonNull List<Chicken> allChickens;
        @NonNull List<String> selectedCUuids;
        TimerInfo(@NonNull ChickenTimer timer,
            @NonNull List<Chicken> allChickens,
            @NonNull List<String> selectedCUuids) {
            this.timer = timer;
            this.allChickens = allChickens;
            this.selectedCUuids = selectedCUuids;
        }
    }



    private ActivityTimerEditBinding mBinding;
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * Created once in onCreate with empty text and LENGTH_INDEFINITE, then handed to the
     * SnackBarManager, which shows and hides it.
     */
    private Snackbar mSnacBarError;
    private SnackBarManager mSnackBarManager;
    private TimerEditViewModel mViewModel;

    /**
     * Refers to this activity so the anonymous dialog listeners can pass it to the Analytics
     * calls.
     */
    private TimerEditActivity mActivity;
    /**
     * The four fixed icon slots; slot n shows the chicken at index n of the view model's chicken
     * list, and a click on slot n reports index n.
     */
    private ChickenIconView mIconView1;
    private ChickenIconView mIconView2;
    private ChickenIconView mIconView3;
    private ChickenIconView mIconView4;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Data binding inflates the layout and sets it as the content view, so every later
        // mBinding access depends on this call running first.
        this.mBinding =
            DataBindingUtil.setContentView(this, R.layout.activity_timer_edit);
        this.mActivity = this;

        //Intent から渡された値を取得
        String timerUuid = getIntent().getStringExtra(EXTRA_TIMER_UUID);


        // Initialize view model
        this.mViewModel = new TimerEditViewModel(Container.getInstance(this).getBleStateModel(),
            Container.getInstance(this).getChickenModel(),
            Container.getInstance(this).getChickenTimerModel(),
            Container.getInstance(this).getChickenTimerValidModel()
        );

        // setEditingTimer runs only in edit mode; the title and the save button label follow the
        // same choice.
        if (timerUuid == null) {
            this.setTitle(getString(R.string.title_timer_new));
            mBinding.tvSave.setText(R.string.timer_save);
        } else {
            this.mViewModel.setEditingTimer(timerUuid);
            this.setTitle(getString(R.string.title_timer_edit));
            mBinding.tvSave.setText(R.string.timer_update);
        }

        // The bar stays up until the SnackBarManager hides it, because its duration is indefinite.
        this.mSnacBarError =
            Snackbar.make(mBinding.rootView, "", Snackbar.LENGTH_INDEFINITE);
        this.mSnacBarError.getView()
            .setBackgroundColor(ContextCompat.getColor(this, R.color.notification));
        this.mSnackBarManager = new SnackBarManager(this, this.mSnacBarError);

        //戻るボタンを設定する
        ActionBar bar = getSupportActionBar();
        // The action bar can be null, depending on the theme. The up arrow is handled in
        // onOptionsItemSelected, where it calls cancel on the view model instead of finishing
        // directly.
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        mIconView1 = (ChickenIconView) findViewById(R.id.ic_chicken1);
        mIconView2 = (ChickenIconView) findViewById(R.id.ic_chicken2);
        mIconView3 = (ChickenIconView) findViewById(R.id.ic_chicken3);
        mIconView4 = (ChickenIconView) findViewById(R.id.ic_chicken4);


        // Keeping every subscription in one composite lets onDestroy release them all with a
        // single clear().
        this.mCompositeSubscription.addAll(

            // Listen clicks
            RxView.clicks(mIconView1)
                .subscribe(it -> this.mViewModel.changeChickenSelection(0)),
            RxView.clicks(mIconView2)
                .subscribe(it -> this.mViewModel.changeChickenSelection(1)),
            RxView.clicks(mIconView3)
                .subscribe(it -> this.mViewModel.changeChickenSelection(2)),
            RxView.clicks(mIconView4)
                .subscribe(it -> this.mViewModel.changeChickenSelection(3)),


            // Listen clicks Action Type
            RxView.clicks(this.mBinding.llAction)
                .withLatestFrom(this.mViewModel.getTimer(), (aVoid, timer) -> timer)
                .subscribe(timer -> {
                    // OK pushes the chosen action into the view model; the timer stream then
                    // re-emits, and the combineLatest subscription below redraws the row.
                    SelectActionDialog dialog = new SelectActionDialog(this,
                            R.string.timer_edit_action_desc, timer.getActionType());
                    dialog.setListner(new SelectActionDialog.onDialogEventListener() {
                        @Override
                        public void onOK(ActionType actionType) {
                            TimerEditActivity.this.mViewModel.updateActionType(actionType);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show(getSupportFragmentManager(), "tag_action_type");
                }),

            // Listen clicks Time
            RxView.clicks(this.mBinding.llTime)
                .withLatestFrom(this.mViewModel.getTimer(), (aVoid, timer) -> timer)
                .subscribe(timer -> {
                    // The final true argument selects 24-hour mode, and the picker opens at the
                    // timer's current hour and minute.
                    TimePickerDialog dialog =
                        new TimePickerDialog(this, (TimePicker view, int hourOfDay,
                            int minute) -> TimerEditActivity.this.mViewModel
                            .updateDate(hourOfDay, minute), timer.getHour(), timer.getMinute(),
                            true);
                    dialog.show();
                }),

            // Listen clicks Youbi
            RxView.clicks(this.mBinding.llYoubi)
                .withLatestFrom(this.mViewModel.getTimer(), (aVoid, timer) -> timer)
                .subscribe(timer -> {
                    // The current weekday value seeds the dialog, and OK hands the new int back to
                    // updateWeekDays.
                    SelectWeekDaysDialog dialog = new SelectWeekDaysDialog(this,
                            R.string.timer_edit_weekdays_desc, timer.getWeekDays());
                    dialog.setListner(new SelectWeekDaysDialog.onDialogEventListener() {
                        @Override
                        public void onOK(int days) {
                            TimerEditActivity.this.mViewModel.updateWeekDays(days);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show(getSupportFragmentManager(), "tag_week_days");
                }),

            RxView.clicks(this.mBinding.llMemo)
                .withLatestFrom(this.mViewModel.getTimer(), (aVoid, timer) -> timer)
                .subscribe(timer -> {
                    // The memo dialog opens with the timer's current name, and OK passes the
                    // entered text to updateName.
                    TextEditDialog dialog = new TextEditDialog(this, R.string.timer_edit_memo_desc
                        , timer.getName()
                        , false);
                    dialog.setListner(new TextEditDialog.onDialogEventListener() {
                        @Override
                        public void onOK(String memo) {
                            TimerEditActivity.this.mViewModel.updateName(memo);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show(getSupportFragmentManager(), "tag_name");
                }),


            // Listen clicks Save
            RxView.clicks(this.mBinding.tvSave)
                .subscribe(aVoid -> {
                    // The button is disabled before save starts so repeated taps cannot trigger a
                    // second save; showValidError enables it again when the view model reports a
                    // validation result.
                    this.enableSaveButton(false);
                    this.mViewModel.save();
                }),


            // Show timer and chickens whenever they change.
            Observable.combineLatest(
                this.mViewModel.getTimer(),
                this.mViewModel.getChickens(),
                this.mViewModel.getSelectedChickenUuids(),
                (timer, chickens, cUuids) -> new TimerInfo(timer, chickens, cUuids))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(timerInfo -> {
                    this.show(timerInfo.timer, timerInfo.allChickens, timerInfo.selectedCUuids);
                }),


            // Close screen when timer is saved, created, deleted or cancelled.
            Observable.merge(
                this.mViewModel.getCancelled(),
                this.mViewModel.getCreated(),
                this.mViewModel.getSaved(),
                this.mViewModel.getDeleted())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aVoid -> {
                this.dismiss();
            }),


            // Show confirmation dialog when user cancel edit while unsaved update exists.
            this.mViewModel.getNeedCancelOrSave().onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aVoid -> {
                this.confirmSavingBeforeCancel();
            }),


            // Hide error bar when no error exist.
            this.mViewModel.getValidOk().onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aVoid -> {
                this.showValidError(null);
            }),


            // Show error bar when errors are occurred.
            this.mViewModel.getValidError().onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> {
                this.showValidError(e);
            }),

            // Show delete confirmation when errors are occurred.
            this.mViewModel.getDeleteConfirmError().onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> {
                this.showDeleteConfirmError(e);
            }),

            // Show error dialog when internal error exist.
            this.mViewModel.getError().onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> {
                this.showError(e);
            })

        );
    }

    /**
     * Validation runs again on every return to the screen, because conditions such as Bluetooth
     * state or connection may have changed in the meantime; the snack bar manager is told it can
     * show bars again.
     */
    @Override protected void onResume() {
        super.onResume();
        this.mViewModel.checkTimerValidation();
        this.mSnackBarManager.setPaused(false);
    }

    /**
     * Marks the snack bar manager as paused while the screen is not in the foreground.
     */
    @Override protected void onPause() {
        super.onPause();
        this.mSnackBarManager.setPaused(true);
    }

    @Override protected void onDestroy() {
        // The view model is cleared first, then the UI subscriptions that listen to it are
        // dropped.
        mViewModel.clear();
        this.mCompositeSubscription.clear();
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The delete menu is inflated only in edit mode, because a timer that has not been saved
        // yet has nothing to delete.
        if (!this.mViewModel.isCreatingMode().getValue()) {
            inflater.inflate(R.menu.timer_edit_menu, menu);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnFlg;
        switch (item.getItemId()) {

            case android.R.id.home:
                // The view model decides what happens next: it emits cancelled, which closes the
                // screen, or needCancelOrSave, which shows the confirmation dialog.
                this.mViewModel.cancel();
                returnFlg = true;
                break;

            case R.id.action_delete:

                // On OK, delete() runs. If it succeeds, the deleted stream closes the screen; if
                // it fails, the deleteConfirmError stream offers a forced delete.
                CustomDialog dialog = new CustomDialog(this);
                Bundle args = new Bundle();
                args.putString(CustomDialog.EXTRA_DIALOG_TITLE, getString(R.string.timer_confirm_delete_title));
                args.putString(CustomDialog.EXTRA_DIALOG_MESSAGE, getString(R.string.timer_confirm_delete_desc));
                dialog.setArguments(args);
                dialog.setListner(new CustomDialog.DialogEventListener() {

                    @Override
                    public void onOK() {
                        Analytics.sendTimerEditDeleteConfirmOkEvent(mActivity);
                        TimerEditActivity.this.mViewModel.delete();
                    }

                    @Override
                    public void onCancel() {
                        Analytics.sendTimerEditDeleteConfirmCancelEvent(mActivity);
                    }
                });
                dialog.show(getSupportFragmentManager(), "tag_delete");

                returnFlg = true;

                break;

            default:
                // Menu items not handled here fall back to the default handling.
                returnFlg = super.onOptionsItemSelected(item);
                break;

        }

        return returnFlg;
    }

    @NonNull
    @UiThread
    private ChickenIconView[] getIconViews() {
        // A new array is built on each call, in the order 0 to 3 that matches the chicken list
        // indices.
        ChickenIconView[] views = {
            this.mIconView1, this.mIconView2, this.mIconView3, this.mIconView4
        };
        return views;
    }

    @UiThread
    private void enableSaveButton(boolean isEnabled) {
        // Both flags are set, so a disabled button also stops accepting clicks.
        this.mBinding.tvSave.setEnabled(isEnabled);
        this.mBinding.tvSave.setClickable(isEnabled);
    }

    @UiThread
    private void show(@NonNull ChickenTimer timer,
                      @NonNull List<Chicken> allChickens, @NonNull List<String> selectedChickens) {
        // The whole screen is redrawn from one snapshot each time the combined stream emits.
        this.setDate(timer.getHour(), timer.getMinute());
        this.setActionType(timer.getActionType());
        this.setRepeatWeekDays(timer.getWeekDays());
        this.setName(timer.getName());
        this.setChickens(allChickens, selectedChickens);
    }



    @UiThread
    private void setDate(int hour, int minutes) {
        // Locale.US keeps the digits ASCII; for example, hour 7 and minute 5 become "07:05".
        this.mBinding.tvTime.setText(
            String.format(Locale.US, "%02d:%02d", hour, minutes));
    }


    @UiThread
    private void setActionType(@NonNull ActionType actionType) {
        // Any action type other than OPEN gets the close background and tag.
        if (actionType == ActionType.OPEN) {
            this.mBinding.llActionBackground.setBackgroundResource(R.drawable.timer_card_bg_open);
            this.mBinding.ivAction.setImageResource(R.drawable.timer_tag_open);
        } else {
            this.mBinding.llActionBackground.setBackgroundResource(R.drawable.timer_card_bg_close);
            this.mBinding.ivAction.setImageResource(R.drawable.timer_tag_close);
        }
    }

    @UiThread
    private void setRepeatWeekDays(int days) {
        this.mBinding.tvYoubi.setText(WeekDay.toString(days, this));
    }

    @UiThread
    private void setName(@NonNull String name) {
        this.mBinding.tvMemo.setText(name);
    }

    @UiThread
    private void setChickens(@NonNull List<Chicken> allChickens,
                             @NonNull List<String> selectedChickens) {
        // Hide all.
        for (ChickenIconView view : getIconViews()) {
            view.setVisibility(View.INVISIBLE);
        }
        // All slots are hidden first so that slots beyond the list size stay hidden when the list
        // shrinks. With two chickens, slots 0 and 1 become visible and slots 2 and 3 stay
        // invisible. A slot counts as selected when its chicken's uuid is in the selected list.
        for (int i = 0 ; i < allChickens.size() ; i++) {
            Chicken chicken = allChickens.get(i);
            boolean isSelected = selectedChickens.contains(chicken.getUuid());
            this.getIconViews()[i].setVisibility(View.VISIBLE);
            this.getIconViews()[i].showIcon(chicken.getIcon(), isSelected, false, chicken.getState());
        }
    }

    @UiThread
    private void showError(@NonNull InternalException e) {
        DialogManager.showError(e, this);
    }

    /**
     * Shown when a normal delete has failed; the user can cancel or force the deletion.
     */
    @UiThread
    private void showDeleteConfirmError(@NonNull InternalException e) {
        CustomDialog dialog = new CustomDialog(this);
        Bundle args = new Bundle();
        args.putString(CustomDialog.EXTRA_DIALOG_TITLE, getString(R.string.timer_delete_failed_title));
        args.putString(CustomDialog.EXTRA_DIALOG_MESSAGE, getString(R.string.timer_delete_failed_desc));
        dialog.setArguments(args);
        dialog.setListner(new CustomDialog.DialogEventListener() {

            @Override
            public void onOK() {
                Analytics.sendTimerEditDeleteForceConfirmOkEvent(mActivity);
                // After the first attempt reported an error, this deletes anyway, ignoring the
                // chickens that can't be reached.
                TimerEditActivity.this.mViewModel.deleteForce();
            }

            @Override
            public void onCancel() {
                Analytics.sendTimerEditDeleteForceConfirmCancelEvent(mActivity);
            }
        });
        dialog.show(getSupportFragmentManager(), "tag_confirm_delete");
    }

    @UiThread
    private void showValidError(@Nullable InternalException e) {

        // e == null の場合はエラーがない状態
        // NotEnoughIntervalFiringNonRepeatTimerException の場合は保存ボタンを Disable せずに OK とする。
        if (e != null && !(e instanceof NotEnoughIntervalFiringNonRepeatTimerException)) {
            this.enableSaveButton(false);
            this.showErrorBar(e);
            Log.v(this.getClass().getSimpleName(), "Valid Error: " + e);
        } else {
            this.enableSaveButton(true);
            this.hideErrorBar();
        }
    }

    /**
     * OK closes the screen directly without saving, and no view model call is made; Cancel leaves
     * the screen open.
     */
    private void confirmSavingBeforeCancel() {
        DialogManager.showDialog(
            getString(R.string.timer_confirm_cancel_without_save_title),
            getString(R.string.timer_confirm_cancel_without_save_desc),
            this,
            new DialogManager.OkCancelHandler() {
                @Override public void onOk() {
                    TimerEditActivity.this.dismiss();
                }
                @Override public void onCancel() {}
            });
    }

    /**
     * Every close path on this screen ends here.
     */
    private void dismiss() {
        this.finish();
    }


    @UiThread
    private void showErrorBar(@NonNull InternalException e) {
        // 優先度高いバーを表示
        if (e instanceof BluetoothStateOffException) {
            this.mSnackBarManager.showBluetoothOff(this);
            return;
        }
        if (e instanceof LocationPermissionException) {
            this.mSnackBarManager.showLocationNotGranted(this);
            return;
        }
        // それ以外のバーを表示
        String text = this.getValidErrorTitle(e);
        // Other errors get a plain bar with a title text only, and both extra arguments are null.
        this.mSnackBarManager.showErrorBar(text, null, null);
    }

    @UiThread
    private void hideErrorBar() {
        this.mSnackBarManager.hideBar();
    }

    @NonNull
    private String getValidErrorTitle(@NonNull InternalException e) {
        String title;
        try {
            // Rethrowing e lets the catch clauses dispatch on its runtime type. The specific
            // subclasses must come before the InternalException catch, which catches every
            // remaining subtype and gives it the unexpected-error text.
            throw e;
        } catch (BluetoothStateOffException ex) {
            title = this.getString(R.string.timer_valid_error_bluetooth_off);
        } catch (DeviceNotConnectedException ex) {
            title = this.getString(R.string.timer_valid_error_device_not_connected);
        } catch (ChickenNotExistException ex) {
            title = this.getString(R.string.timer_valid_error_invalid_chicken_selected);
        } catch (EmptyChickenTargetException ex) {
            title = this.getString(R.string.timer_valid_error_empty_chickens);
        } catch (TimerNotExistException ex) {
            title = this.getString(R.string.timer_valid_error_timer_not_exist);
        } catch (SameTimerAlreadySavedException ex) {
            title = this.getString(R.string.timer_valid_error_already_saved);
        } catch (InvalidTimeException ex) {
            title = this.getString(R.string.timer_valid_error_invalid_timer);
        } catch (NoTimerVacancyInLocalException ex) {
            title = this.getString(R.string.timer_valid_error_no_timer_vacancy_in_local);
        } catch (NoTimerVacancyOnChickenException ex) {
            title = this.getString(R.string.timer_valid_error_no_timer_vacancy_on_chicken);
        } catch (InternalException ex) {
            title = this.getString(R.string.timer_valid_error_unexpected);
        }
        return title;
    }
}
