/*
 * Shows the app's about menu: a list of rows, each of which opens a screen or an external page.
 * Most rows log an analytics event and then start an activity. The FAQ, breakdown, attention and
 * company rows open AppInfoWebActivity with a page constant. The terms and privacy rows open
 * AppInfoTextActivity with a mode. The opinion row opens a web form through an ACTION_VIEW intent.
 * The app-initialize row asks for confirmation before calling the main view model. All click
 * subscriptions are created in onActivityCreated and cleared in onDestroy.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentAppAboutBinding;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoTextActivity;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.activity.app.AppRegulatoryActivity;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.ui.CustomDialog;
import jp.co.rensalio.chicken.presentation.view_model.MainViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;

import rx.subscriptions.CompositeSubscription;

public class AppAboutFragment extends Fragment {
    /**
     * A log tag, used in onDestroy.
     */
    public static final String TAG = "AppAboutFragment";

    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private FragmentAppAboutBinding mBinding;
    private MainActivity mActivity;
    private MainViewModel mMainViewModel;

    public static AppAboutFragment newInstance() {
        return new AppAboutFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mActivity is assigned only when the host is MainActivity. onActivityCreated and every
        // row handler rely on it.
        if (!(getActivity() instanceof MainActivity)) return;

        mActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_about, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is shared with MainActivity. Only the initialize row uses it.
        mMainViewModel = mActivity.getMainViewModel();

        mBinding = FragmentAppAboutBinding.bind(getView());

        // Each row is observed separately, so a tap starts only that row's action.
        mCompositeSubscription.addAll(
                // FAQ : WebView表示
                RxView.clicks(mBinding.llQandA).subscribe(v -> {
                    Analytics.sendAboutSupportFaqEvent(mActivity);
                    // The second argument picks the page AppInfoWebActivity shows.
                    mActivity.startActivity(AppInfoWebActivity.createIntent(mActivity, AppInfoWebActivity.PAGE_SUPPORT_FAQ));
                }),
                // 故障・ブレーキ : WebView表示
                RxView.clicks(mBinding.llBreaking).subscribe(v -> {
                            Analytics.sendAboutSupportBreakEvent(mActivity);
                            mActivity.startActivity(AppInfoWebActivity.createIntent(mActivity, AppInfoWebActivity.PAGE_SUPPORT_BREAK));
                        }
                ),
                // 注意事項 : WebView表示
                RxView.clicks(mBinding.llAttention).subscribe(v -> {
                            Analytics.sendAboutSupportAttentionEvent(mActivity);
                            mActivity.startActivity(AppInfoWebActivity.createIntent(mActivity, AppInfoWebActivity.PAGE_SUPPORT_ATTENTION));
                        }
                ),
                // ご意見：Googleフォーム遷移
                RxView.clicks(mBinding.llOpinion).subscribe(v -> {
                            // The form is opened as an external view intent. The system picks the
                            // app that handles the link.
                            Analytics.sendAboutOpinionEvent(mActivity);
                            Uri uri = Uri.parse("https://docs.google.com/forms/d/e/EXAMPLE_FORM_ID/viewform");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);

                        }
                ),
                // 利用規約
                RxView.clicks(mBinding.llTerms).subscribe(v -> {
                            // Terms and privacy send no analytics event, unlike the other rows.
                            mActivity.startActivity(AppInfoTextActivity.createIntent(mActivity, AppInfoTextActivity.MODE_TERMS));
                        }
                ),
                // プライバシーポリシー
                RxView.clicks(mBinding.llPrivacyPolicy).subscribe(v -> {
                            mActivity.startActivity(AppInfoTextActivity.createIntent(mActivity, AppInfoTextActivity.MODE_PRIVACY));
                        }
                ),
                // 会社概要 : WebView表示
                RxView.clicks(mBinding.llCompany).subscribe(v -> {
                            Analytics.sendAboutCompanyEvent(mActivity);
                            mActivity.startActivity(AppInfoWebActivity.createIntent(mActivity, AppInfoWebActivity.PAGE_COMPANY));
                        }
                ),
                // 認証
                RxView.clicks(mBinding.llRegulatory).subscribe(v -> {
                            // Unlike the web rows, AppRegulatoryActivity is started with no page
                            // or mode argument.
                            Analytics.sendAboutRegulatoryEvent(mActivity);
                            mActivity.startActivity(AppRegulatoryActivity.createIntent(mActivity));
                        }
                ),
                // アプリ初期化
                RxView.clicks(mBinding.llAppInit).subscribe(v -> {
                    // Initializing the app is not done on the tap itself. It waits for the user to
                    // confirm in a dialog.
                    Analytics.sendAboutInitializeEvent(mActivity);

                    // The dialog is shown through the activity's support fragment manager, so it
                    // is attached to the activity rather than nested in this fragment.
                    FragmentManager manager = mActivity.getSupportFragmentManager();
                    CustomDialog dialog = new CustomDialog(mActivity);
                    Bundle args = new Bundle();
                    // The title, message and both button labels are passed as argument strings,
                    // keyed by CustomDialog's extras.
                    args.putString(CustomDialog.EXTRA_DIALOG_TITLE, getString(R.string.app_init_action_title)); // タイトル
                    args.putString(CustomDialog.EXTRA_DIALOG_MESSAGE, getString(R.string.app_init_action_desc)); // メッセージ
                    args.putString(CustomDialog.EXTRA_DIALOG_OK_TEXT, getString(R.string.app_init_action_ok)); // OKボタンテキスト
                    args.putString(CustomDialog.EXTRA_DIALOG_CANCEL_TEXT, getString(R.string.cancel)); // Cancelボタンテキスト
                    dialog.setArguments(args);
                    // onOK is the only path to initializeApp. Cancel closes the dialog with no
                    // other effect.
                    dialog.setListner(new CustomDialog.DialogEventListener() {
                        @Override
                        public void onOK() {
                            mMainViewModel.initializeApp();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    // The "init_dialog" tag names this dialog within the fragment manager.
                    dialog.show(manager, "init_dialog");
                }));
    }

    @Override
    public void onDestroy() {
        // Stops all row click handlers once the fragment is destroyed.
        mCompositeSubscription.clear();
        Log.v(TAG, "onDestroy - " + this);
        super.onDestroy();
    }
}
