/*
 * Lets the user edit a chicken's running duration in a text field, open a move-test dialog, or
 * switch to the movement page. The host activity supplies the view model in onActivityCreated.
 * When the keyboard action is pressed, the typed text goes out through updateDurationWithStr, and
 * every chicken the view model emits writes its duration back into the same field. Buttons in the
 * move-test dialog become view model actions. All Rx subscriptions are held in one composite and
 * cleared in onDestroy.
 */
package jp.co.rensalio.chicken.presentation.fragment.chicken;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentChickenEditDurationBinding;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditDurationAndMovementActivity;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.ui.MoveTestDialog;
import jp.co.rensalio.chicken.presentation.view_model.ChickenEditViewModel;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ChickenEditDurationFragment extends Fragment {
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private FragmentChickenEditDurationBinding mBinding;
    private ChickenEditViewModel mViewModel;
    /**
     * Set only when the host is ChickenEditDurationAndMovementActivity. onActivityCreated and the
     * click handlers dereference it, so the fragment expects that host.
     */
    private ChickenEditDurationAndMovementActivity mActivity = null;

    public static ChickenEditDurationFragment newInstance() {
        return new ChickenEditDurationFragment();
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
        return inflater.inflate(R.layout.fragment_chicken_edit_duration, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model belongs to the activity, so this page and the movement page read and
        // write the same chicken state.
        mViewModel = mActivity.getViewModel();

        // Binds to the view that onCreateView already inflated. getView() is non-null here because
        // onCreateView has returned by this point.
        mBinding = FragmentChickenEditDurationBinding.bind(getView());

        // SecondのEditで完了ボタン押下時の処理
        mBinding.etSecond.setOnEditorActionListener((textView, actionId, event) -> {
            if (textView.getText() != null) {
                // The update is posted so it runs after this editor-action callback returns, on
                // the main looper. Empty text is discarded later, in layoutWithInputDurationStr.
                new Handler().post(() -> layoutWithInputDurationStr(textView.getText().toString()));
            }
            // Returning false leaves the event unconsumed, so the field's default editor action
            // still runs.
            return false;
        });

        // The chicken stream keeps only the newest value when the UI falls behind and delivers it
        // on the main thread, because it writes to the EditText. Each emission replaces whatever
        // is in the field with the chicken's running duration.
        mCompositeSubscription.addAll(
                // NextボタンでMove TestダイアログをOpen
                RxView.clicks(mBinding.tvNext).subscribe(x -> showMoveTestDialog()),
                // PowerメニューパネルでPower Page(Movement編集)へ遷移
                RxView.clicks(mBinding.tvPower).subscribe(x -> mActivity.showMovementPage()),

                // ViewModelで変更があったChickenの変更を監視(LoBackPressure and MainThread)
                mViewModel.getChicken().onBackpressureLatest().observeOn(AndroidSchedulers.mainThread()).subscribe(
                        chicken -> mBinding.etSecond.setText(String.valueOf(chicken.getRunningDuration())))
        );
    }

    private void layoutWithInputDurationStr(@NonNull String str) {
        // An empty string leaves the duration untouched. Any other text is passed unchanged to
        // updateDurationWithStr.
        if (str.isEmpty()) return;
        // ViewModelのdurationを変更する
        mViewModel.updateDurationWithStr(str);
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
        // clear() unsubscribes the clicks and the chicken stream, so none of them touch the
        // binding after destruction.
        mCompositeSubscription.clear();
        Log.v(this.getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    private void showMoveTestDialog() {
        // onOK sends the same STOP action as onStop, so confirming the dialog and pressing stop
        // have the same effect on the view model.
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
