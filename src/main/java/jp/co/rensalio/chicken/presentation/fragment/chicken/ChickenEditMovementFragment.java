/*
 * Lets the user pick a chicken's movement level from a spinner, open a move-test dialog, or return
 * to the duration page. The view model is taken from the host activity. A spinner selection is
 * mapped to a ChickenMovement and pushed to the view model. Each chicken the view model emits sets
 * the spinner back to that level and sends an analytics event. The first time the chosen level
 * reaches the motor-protection threshold, an informational dialog appears. Subscriptions are
 * cleared in onDestroy.
 */
package jp.co.rensalio.chicken.presentation.fragment.chicken;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentChickenEditMovementBinding;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditDurationAndMovementActivity;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.ui.MoveTestDialog;
import jp.co.rensalio.chicken.presentation.view_model.ChickenEditViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ChickenEditMovementFragment extends Fragment {
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private FragmentChickenEditMovementBinding mBinding;
    private ChickenEditViewModel mViewModel;
    /**
     * Null unless the host is ChickenEditDurationAndMovementActivity. onActivityCreated needs it,
     * to obtain the view model.
     */
    private ChickenEditDurationAndMovementActivity mActivity = null;

    /**
     * A per-instance flag: once the motor-protection dialog has been shown, it is not shown again
     * for this fragment's lifetime. The flag is not saved to the bundle, so a recreated fragment
     * starts at false again.
     */
    private Boolean mIsAlreadyShownMotorProtectionDialog = false;

    public static ChickenEditMovementFragment newInstance() {
        return new ChickenEditMovementFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(getActivity() instanceof ChickenEditDurationAndMovementActivity)) return;

        mActivity = (ChickenEditDurationAndMovementActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chicken_edit_movement, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = mActivity.getViewModel();

        mBinding = FragmentChickenEditMovementBinding.bind(getView());

        // Title
        mBinding.tvTitle.setText(R.string.chicken_edit_movement_page_title);

        // Arial Power
        mBinding.tvUnResolve.setVisibility(View.GONE);

        // Movement Spinnerの選択イベント
        mBinding.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // Spinner positions start at zero and levels start at one. For example, position 0
                // becomes level 1 and position 2 becomes level 3. If fromLevel returns null, the
                // selection is ignored entirely.
                ChickenMovement movement = ChickenMovement.fromLevel(i + 1);
                if (movement != null) {
                    // モーター保護機能表示のダイアログを表示
                    if (mIsAlreadyShownMotorProtectionDialog == false && movement.getLevel() >= ChickenMovement.MOTOR_PROTECTION_ENABLED_LEVEL) {
                        showMotorProtectionEnabledDialog();
                        mIsAlreadyShownMotorProtectionDialog = true;
                    }

                    // The movement is sent to the view model whether or not the dialog was just
                    // shown.
                    mViewModel.updateMovement(movement); // Levelに応じたmovementの設定
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // These subscriptions stay active until onDestroy clears them.
        mCompositeSubscription.addAll(
                // MoveTestダイアログの表示
                RxView.clicks(mBinding.tvMoveTest).subscribe(x -> showMoveTestDialog()),
                // Durationページへ戻るボタン押下時の処理
                RxView.clicks(mBinding.tvDuration).subscribe(x -> mActivity.showDurationPage()),

                // ViewModelで変更があったChickenの変更を監視(LoBackPressure and MainThread)
                mViewModel.getChicken().onBackpressureLatest().observeOn(AndroidSchedulers.mainThread()).subscribe(
                        chicken -> {
                            // Fires on every chicken emission, not only after a spinner choice.
                            Analytics.sendChickenEditMovementEvent(mActivity, chicken.getMovement());

                            // The reverse of the mapping above: level 3 becomes position 2. If
                            // this differs from the current position, the spinner reports it
                            // through onItemSelected, which passes the same level to
                            // updateMovement.
                            mBinding.spinner.setSelection(chicken.getMovement().getLevel() - 1); // Selected item : Level -> 0 start Num
                        }
                )
        );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unsubscribes the clicks and the chicken stream before the fragment goes away.
        mCompositeSubscription.clear();
        Log.v(this.getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    private void showMotorProtectionEnabledDialog() {
        // The dialog gets no listener, so nothing runs when it is dismissed.
        DialogManager.showDialogOk(
                mActivity.getString(R.string.dialog_motor_protection_enabled_title),
                mActivity.getString(R.string.dialog_motor_protection_enabled_detail),
                mActivity,
                null
        );
    }

    private void showMoveTestDialog() {
        // Uses the same dialog-to-action mapping as the duration page: onOK and onStop both send
        // STOP.
        DialogManager.showMoveTestDialog(mActivity, new MoveTestDialog.DialogEventListener() {

                    @Override
                    public void onOpen() {
                        mViewModel.act(ActionType.OPEN);
                    }

                    @Override
                    public void onClose() {
                        mViewModel.act(ActionType.CLOSE);
                    }

                    @Override
                    public void onStop() {
                        mViewModel.act(ActionType.STOP);
                    }

                    @Override
                    public void onOK() {
                        mViewModel.act(ActionType.STOP);
                    }
                }
        );
    }
}
