/*
 * Receiving-side QR screen. A tap on the read button checks the camera permission, then either
 * opens the scan page through the host activity or asks for the permission. The permission
 * callback opens the scan on grant, or shows a toast or a dialog on refusal. A scanned string that
 * comes back under the scanning library's request code goes to a view model, which the host
 * activity owns and this fragment only borrows. The host is captured in onAttach and must be a
 * ShareReceiverQRActivity, because onActivityCreated and both click handlers call into it.
 */
package jp.co.rensalio.chicken.presentation.fragment.share;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentShareReceiverQrBinding;
import jp.co.rensalio.chicken.presentation.activity.share.ShareReceiverQRActivity;
import jp.co.rensalio.chicken.presentation.view_model.ShareReceiverQRViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.PermissionUtils;

import rx.subscriptions.CompositeSubscription;

/**
 * シェア機能 - 受け取る - QR（受け取り）画面のFragment
 */
public class ShareReceiverQRFragment extends Fragment {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches on it to tell
     * the camera request apart from any other request.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 1212;
    private final CompositeSubscription mCompositeSubscription             = new CompositeSubscription();
    private       ShareReceiverQRActivity mActivity                        = null;
    private       FragmentShareReceiverQrBinding mBinding                  = null;
    private       ShareReceiverQRViewModel mViewModel                      = null;

    public static ShareReceiverQRFragment newInstance(){
        return new ShareReceiverQRFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // mActivity is set only when the host is a ShareReceiverQRActivity; with any other host it
        // stays null.
        if(!(getActivity() instanceof ShareReceiverQRActivity)){
            return;
        }
        mActivity = (ShareReceiverQRActivity)getActivity();
    }

    @Override
    public @Nullable View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        //Viewの作成とLayoutの割り当て
        return inflater.inflate(R.layout.fragment_share_receiver_qr, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs mActivity from onAttach, because the view model is taken from the activity and
        // shared with it rather than created here.
        mViewModel = mActivity.getViewModel();
        // getView() returns the layout inflated in onCreateView, so binding here reuses that view
        // instead of inflating a second one.
        mBinding = FragmentShareReceiverQrBinding.bind(getView());

        //イベントの設定
        mCompositeSubscription.addAll(
                //QR読み取りボタン押下
                RxView.clicks(mBinding.llQRRead).subscribe(v -> {
                    // With the permission already granted, the scan starts at once. Otherwise the
                    // scan waits for onRequestPermissionsResult, which starts it only on grant.
                    if (isCameraGranted()) {
                        initiateScanQR();
                    } else {
                        // Uses the fragment's own requestPermissions so the answer is delivered to
                        // this fragment's onRequestPermissionsResult with
                        // PERMISSIONS_REQUEST_CAMERA.
                        requestPermissions(
                                new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA
                        );
                    }
                }),
                //シェアのよくある質問ボタン押下
                RxView.clicks(mBinding.tvShareQA).subscribe(v -> {
                    // The help event is logged before navigating, so it is recorded even though
                    // the FAQ page then takes over.
                    Analytics.sendShareReceiverHelpEvent(mActivity);
                    mActivity.goToFaqPage();
                }));

        //Log
        Analytics.sendShareReceiverShowEvent(mActivity);
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroy(){
        // Clearing the composite unsubscribes both click streams, so no handler runs against this
        // fragment after it is destroyed.
        mCompositeSubscription.clear();
        Log.v(getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    /**
     * QR読み取り結果
     * @param requestCode requestCode
     * @param resultCode resultCode
     * @param intent Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode){
            // Only results under the scanning library's request code are parsed; every other
            // request code falls through to the empty default.
            case IntentIntegrator.REQUEST_CODE:
                //ライブラリから戻ってきた
                final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                // parseActivityResult can return null, and the scanned text can be null when the
                // scan produced no code, so only a non-null string reaches the view model.
                if(result != null) {
                    final String codeStr = result.getContents();
                    if (codeStr != null) {
                        Log.d(getClass().getSimpleName(), "Received code: " + codeStr);
                        mViewModel.applyReceivedQRString(codeStr);
                    }
                }
                break;
            default: //DO NOT THING.
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode){
            case PERMISSIONS_REQUEST_CAMERA:{
                // grantResults can be empty when the request was interrupted, so the length check
                // keeps an empty array from being read as a denial at index 0.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    initiateScanQR();
                }else{
                    //拒否
                    if(PermissionUtils.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.CAMERA)){
                        // On refusal, a toast is shown when PermissionUtils says a rationale
                        // should be shown. Otherwise the else branch shows a dialog through the
                        // activity's fragment manager, naming the camera permission.
                        Toast.makeText(mActivity, R.string.share_permission_camera_toast, Toast.LENGTH_LONG).show();
                    }else{
                        PermissionUtils.showAlertDialog(mActivity.getSupportFragmentManager(), R.string.permission_name_camera);
                    }
                }
                break;
            }
            default: //DO NOT THING.
        }
    }

    /**
     * カメラパーミッション許可チェック
     * @return true:許可済み
     */
    private boolean isCameraGranted(){
        // Checked against mActivity, so it relies on onAttach having set it.
        return PermissionUtils.isGranted(mActivity, Manifest.permission.CAMERA);
    }

    /**
     * QR（読み取り）処理
     */
    private void initiateScanQR(){
        //Log
        Analytics.sendShareReceiverStartReceivingEvent(mActivity);
        Log.d(getClass().getSimpleName(), "Initiate Scan QR Code");
        // The scan page is opened by the activity. The analytics event and log line above fire on
        // both paths that reach here: the direct click and the grant callback.
        mActivity.goToQrScanPage();
    }
}
