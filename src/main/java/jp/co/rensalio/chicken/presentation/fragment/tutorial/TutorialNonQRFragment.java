/*
 * Offers two ways forward on a screen hosted by TutorialAlreadyUseActivity. Tapping llReset calls
 * the host's goToResetPage, and tapping tvUnResolve calls goToFaqPage. The host reference is taken
 * in onAttach when the activity has that type and dropped in onDetach.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialAlreadyUseActivity;

public class TutorialNonQRFragment extends Fragment {
	private TutorialAlreadyUseActivity mActivity;

	// インスタンス生成
	public static TutorialNonQRFragment newInstance() {
		TutorialNonQRFragment fragment = new TutorialNonQRFragment();
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getActivity() instanceof TutorialAlreadyUseActivity) {
			mActivity = (TutorialAlreadyUseActivity) getActivity();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tutorial_non_qr, container, false);
		view.findViewById(R.id.llReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Navigation is left entirely to the host, so this fragment only forwards the tap
				// through the reference set in onAttach.
				mActivity.goToResetPage();
			}
		});
		view.findViewById(R.id.tvUnResolve).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.goToFaqPage();
			}
		});
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
}
