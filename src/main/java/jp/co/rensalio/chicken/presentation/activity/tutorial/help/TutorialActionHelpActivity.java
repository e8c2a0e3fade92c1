package jp.co.rensalio.chicken.presentation.activity.tutorial.help;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialActionHelpFragment;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.view_model.TutorialActionHelpViewModel;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Help for a chicken that did not move right in the tutorial's action test, started with the
 * chicken's uuid in EXTRA_CHICKEN_UUID. When it closes, the test screen runs the test again with
 * the settings changed here.
 */
public class TutorialActionHelpActivity extends AppCompatActivity {
    public static final String EXTRA_CHICKEN_UUID = "extra_chicken_uuid";

    private TutorialActionHelpViewModel mViewModel;
    public TutorialActionHelpViewModel getViewModel() { return mViewModel; }

    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_help);

        mViewModel = new TutorialActionHelpViewModel(Container.getInstance(this).getChickenModel());
        mViewModel.setTargetChickenUuid(getIntent().getStringExtra(EXTRA_CHICKEN_UUID));

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, TutorialActionHelpFragment.newInstance())
                    .commit();
        }

        // Updates run on an Rx thread, so their errors are shown from the main thread.
        mCompositeSubscription.addAll(
                mViewModel.getUpdateError()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(e -> DialogManager.showError(e, this)),
                mViewModel.getHelpEnded()
                        .subscribe(v -> finish())
        );
    }

    @Override
    protected void onDestroy() {
        mViewModel.unsubscribe();
        mCompositeSubscription.clear();
        super.onDestroy();
    }
}
