/*
 * Shows the user's chickens in a RecyclerView fed by the main view model's chicken list, and
 * offers add, share and menu actions. The add and share buttons check the latest canAddNewChicken
 * value. If adding is allowed they navigate; otherwise they show an error snackbar. Options-menu
 * items and list-item taps call navigation methods on MainActivity. The view model is asked to
 * reconnect on each onStart. Subscriptions are cleared in onDestroy.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentChickenListBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.adapter.ChickenListRecyclerAdapter;
import jp.co.rensalio.chicken.presentation.view_model.MainViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ChickenListFragment extends Fragment implements ChickenListRecyclerAdapter.OnListener {
    public static final String TAG = "ChickenListFragment";

    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private FragmentChickenListBinding mBinding;
    private MainViewModel mViewModel;
    /**
     * Set in onAttach only when the host is MainActivity. Navigation and view model access depend
     * on it.
     */
    private MainActivity mActivity;
    private ChickenListRecyclerAdapter mRecyclerAdapter;

    /**
     * A single snackbar instance is reused for both the add and share errors. Each use sets its
     * text just before showing it.
     */
    private Snackbar mSnacBarError;

    public static ChickenListFragment newInstance() {
        return new ChickenListFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(getActivity() instanceof MainActivity)) return;

        mActivity = (MainActivity) getActivity();
        // The adapter is created before the view exists. Passing this registers the fragment as
        // the adapter's OnListener, so item taps arrive in onClicked.
        mRecyclerAdapter = new ChickenListRecyclerAdapter(getContext(), this);

        // オプションメニューを表示
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chicken_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewModel = mActivity.getMainViewModel();

        mBinding = FragmentChickenListBinding.bind(getView());

        // recyclerViewにadapterをセット
        mBinding.listBluetoothDevice.setLayoutManager(new LinearLayoutManager(mActivity));
        // The list is laid out vertically in a single column.
        mBinding.listBluetoothDevice.setAdapter(mRecyclerAdapter);

        // エラーの場合はSnackBarを表示
        mSnacBarError = Snackbar.make(mBinding.rootView, "", Snackbar.LENGTH_SHORT);
        // The snackbar is built with empty text. Its message is supplied when an error occurs.
        mSnacBarError.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.notification));

        // withLatestFrom pairs each click with the most recent canAddNewChicken value, and the
        // combiner keeps only that boolean. A click that arrives before the stream has emitted
        // anything is dropped.
        mCompositeSubscription.addAll(
                // 追加ボタンで新規追加ページへ遷移(追加できる場合と、追加できない場合を考慮)
                RxView.clicks(mBinding.actionNew).observeOn(AndroidSchedulers.mainThread()).withLatestFrom(mViewModel.canAddNewChicken(), (x, b) -> {
                    // withLatestFromでViewModelから受け取ったBooleanを返す
                    return b;
                }).subscribe(can -> {
                    // The floating action menu collapses in both branches, before navigating or
                    // showing the error.
                    mBinding.multipleActions.collapse();
                    if (can) {
                        mActivity.goToAddNewChickenPage();
                    } else {
                        mSnacBarError.setText(R.string.chicken_could_not_add_new).show();
                    }

                }),

                // 共有ボタンでQR受信ページへ遷移(追加できない場合はエラー表示)
                RxView.clicks(mBinding.actionShare).observeOn(AndroidSchedulers.mainThread()).withLatestFrom(mViewModel.canAddNewChicken(), (x, b) -> {
                    return b;
                }).subscribe(
                        can -> {
                            // The share analytics event is sent on every tap, even when adding is
                            // not allowed.
                            Analytics.sendChickenListShareReceiverEvent(mActivity);
                            mBinding.multipleActions.collapse();
                            if (can) {
                                mActivity.goToReceiveQRPage();
                            } else {
                                mSnacBarError.setText(R.string.chicken_could_not_add_new).show();
                            }
                        }
                ),

                // ViewModelから返ってくるChickenのリストを監視
                mViewModel.getChickens().onBackpressureLatest().observeOn(AndroidSchedulers.mainThread()).subscribe(
                        chickens -> {
                            // The adapter's values are replaced by the whole new list, and the
                            // entire list is redrawn.
                            mRecyclerAdapter.setValues(chickens);
                            mRecyclerAdapter.notifyDataSetChanged();
                        }
                )
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the fragment starts, including when the user returns from another page.
        mViewModel.reconnect();
    }

    @Override
    public void onDestroy() {
        mCompositeSubscription.clear();
        Log.v(TAG, "onDestroy - " + this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated here because setHasOptionsMenu was enabled in onAttach.
        inflater.inflate(R.menu.mornin_list_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 故障、破損、動作不良
            case R.id.action_brake:
                mActivity.goToTroubleshootingPage();
                return true;
            // チキンを共有するQRを生成
            case R.id.action_qr:
                Analytics.sendChickenListShareSenderEvent(mActivity);
                mActivity.goToSendQRPage();
                // This case breaks out of the switch, so it returns the superclass result, whereas
                // the other cases return true.
                break;
            // リカバリーページへ遷移
            case R.id.action_recovery:
                mActivity.goToRecoveryPage();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClicked(@NonNull Chicken chicken) {
        // Only the chicken's UUID is passed to the detail page.
        mActivity.goToChickenDetailPage(chicken.getUuid());
    }
}
