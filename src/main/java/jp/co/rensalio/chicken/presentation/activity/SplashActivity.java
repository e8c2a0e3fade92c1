/*
 * Chooses the first screen on each resume. It first asks the Container to refresh for migration,
 * then reads whether the tutorial has ended and whether any chickens exist. It then starts either
 * the tutorial, passing the chicken count and possibly starting initialization, or the main screen
 * on its timers page, and finishes itself.
 */
package jp.co.rensalio.chicken.presentation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.domain.model.AppModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.InitializeModel;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.lib.Async;

public class SplashActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.silver_light));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before the models are fetched, so they are read after the refresh.
        Container.getInstance(this).refreshForMigration();
        final AppModel appModel = Container.getInstance(this).getAppModel();
        final ChickenModel chickenModel = Container.getInstance(this).getChickenModel();
        final InitializeModel initializeModel = Container.getInstance(this).getInitializeModel();

        // requiredInitialize is a subset of requiredTutorial: a finished tutorial with no chickens
        // triggers both, while an unfinished tutorial triggers only the tutorial.
        final boolean requiredInitialize = (appModel.isTutorialEnded().getValue() && chickenModel.getChickens().getValue().isEmpty());
        final boolean requiredTutorial = (!appModel.isTutorialEnded().getValue() || chickenModel.getChickens().getValue().isEmpty());

        final Intent intent;
        if (requiredTutorial) {
            // Initialization is handed to Async.global and not awaited; the tutorial intent is
            // built right after.
            if (requiredInitialize) Async.global(initializeModel::initialize);
            intent = TutorialActivity.createIntent(this, chickenModel.getChickens().getValue().size());
        } else {
            intent = MainActivity.createIntent(this, MainActivity.PAGE_TIMERS);
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity on the
        // stack and removes those above it, rather than stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }
}
