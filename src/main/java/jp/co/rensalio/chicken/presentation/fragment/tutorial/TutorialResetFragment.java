/*
 * Shows the reset instructions inside TutorialAlreadyUseActivity in one of two modes, chosen by
 * the isLedHelp argument. In the normal mode tvNext moves the host on to connecting a new device,
 * and tvLightNo opens the LED error help. In LED help mode tvNext reads OK and pops the back
 * stack, and tvLightNo is hidden.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialAlreadyUseActivity;

public class TutorialResetFragment extends Fragment {
    /**
     * The mode is kept in the arguments Bundle, so it survives when the fragment is recreated.
     */
    private static final String ARG_IS_LED_HELP = "arg_is_led_help";
    private TutorialAlreadyUseActivity mActivity;

    public static TutorialResetFragment newInstance(boolean isLedHelp) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_LED_HELP, isLedHelp);
        TutorialResetFragment fragment = new TutorialResetFragment();
        fragment.setArguments(args);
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
        View view = inflater.inflate(R.layout.fragment_tutorial_reset, container, false);
        // Relies on the arguments set by newInstance; a fragment built another way has none to
        // read.
        boolean isLedHelp = getArguments().getBoolean(ARG_IS_LED_HELP);
        // INVISIBLE rather than GONE keeps tvLightNo's space in the layout, so the screen layout
        // is the same in both modes.
        if (isLedHelp) {
            ((TextView) view.findViewById(R.id.tvNext)).setText(R.string.ok);
            view.findViewById(R.id.tvLightNo).setVisibility(View.INVISIBLE);
        }
        view.findViewById(R.id.tvNext).setOnClickListener(view1 -> {
            // In LED help mode this screen was pushed on top of another, so popping returns there
            // instead of moving the flow forward.
            if (isLedHelp) {
                getFragmentManager().popBackStack();
            } else {
                mActivity.goToConnectNewPage();
            }
        });
        // The listener is set in both modes, but it can only be reached in normal mode, because
        // LED help mode hides the view.
        view.findViewById(R.id.tvLightNo).setOnClickListener(view1 -> mActivity.goToLedErrorHelpPage());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }
}
