/*
 * Info page with three tappable views that navigate through MainActivity: send a QR code, receive
 * a QR code, and an underlined help text that opens the FAQ. The clicks are bound into one
 * CompositeSubscription in onActivityCreated. That subscription is cleared when the view is
 * destroyed and again on detach. mActivity is set in onAttach and set to null in onDetach.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentShareAboutBinding;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.util.app.TextViewUtils;

import rx.subscriptions.CompositeSubscription;

/**
 * ShareAboutインフォフラグメント
 */
public class ShareAboutFragment extends Fragment {

    public static final String TAG = ShareAboutFragment.class.getSimpleName();

    private FragmentShareAboutBinding mBinding;
    private MainActivity mActivity;

    // 購読
    private CompositeSubscription mSubscription = new CompositeSubscription();

    public static ShareAboutFragment newInstance() {
        return new ShareAboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_about, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binds to the view returned by onCreateView, so it can only run after that view exists.
        mBinding = FragmentShareAboutBinding.bind(getView());

        // テキストに下線を付与
        TextViewUtils.underline(mBinding.helpText);

        // The click handlers call mActivity. They stay added until onDestroyView or onDetach clears
        // them; a new view adds its own here.
        mSubscription.addAll(
                RxView.clicks(mBinding.sendBtn)
                        .subscribe(v -> mActivity.goToSendQRPage()),
                RxView.clicks(mBinding.receiveBtn)
                        .subscribe(v -> mActivity.goToReceiveQRPage()),
                RxView.clicks(mBinding.helpText)
                        .subscribe(v -> mActivity.goToFaqPage())
        );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivityを使用可能にする
        if (getActivity() instanceof MainActivity) {
            // Any other host leaves mActivity null.
            mActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSubscription.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy - " + this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // 購読を解除
        mSubscription.clear();
        // Set to null after the clicks are cleared, so the released activity is no longer
        // referenced from here.
        mActivity = null;
    }
}
