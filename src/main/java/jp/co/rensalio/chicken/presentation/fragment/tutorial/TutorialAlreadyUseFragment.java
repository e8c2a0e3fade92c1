/*
 * Screen for a user who already uses the device. Its two buttons hand navigation to the host
 * activity: one to the QR receiving page and one to the non-QR receiving page. The host is
 * captured in onAttach only when it is a TutorialAlreadyUseActivity, and is dropped in onDetach.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialAlreadyUseActivity;

public class TutorialAlreadyUseFragment  extends Fragment {

    private TutorialAlreadyUseActivity mActivity = null;
    private View mSelfView = null;

    public static TutorialAlreadyUseFragment newInstance(){
        return new TutorialAlreadyUseFragment();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if(!(getActivity() instanceof TutorialAlreadyUseActivity)){
            return;
        }
        mActivity = (TutorialAlreadyUseActivity)getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mSelfView = inflater.inflate(R.layout.fragment_tutorial_already_use, container, false);

        //QRのデータを受け取るnextボタン
        LinearLayout nextLayout = (LinearLayout) mSelfView.findViewById(R.id.llNext);
        // The listeners are wired in onCreateView because this fragment needs nothing from the
        // view model before the buttons work.
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.goToReceiveQRPage();
            }
        });

        //非QRでのデータ受け取り nonQrボタン
        LinearLayout nonQRLayout = (LinearLayout) mSelfView.findViewById(R.id.llNonQR);
        // Second path, for receiving the data without a QR code, also delegated to the activity.
        nonQRLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.goToNonQRCodePage();
            }
        });

        return mSelfView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, so neither click handler keeps the activity reachable.
        mActivity = null;
    }
}
