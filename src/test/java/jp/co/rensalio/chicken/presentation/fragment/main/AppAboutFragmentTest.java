/*
 * Checks the about page reached from the main screen's drawer. One test checks that each row opens
 * its page, and the other that initializing wipes the data and restarts the tutorial. openAbout
 * first stores one chicken and marks the tutorial and the movement help as ended, so the main
 * screen opens like an app already in use. openFromRow takes the intent that a row's click starts
 * and builds that activity, so its content can be read.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.activity.app.AppRegulatoryActivity;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppAboutFragmentTest {

    @Test(timeout = 60000)
    public void eachRowOpensItsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openAbout();
        // Parallel arrays: the row at index i must load a URL that ends with urls[i]. For example,
        // llBreaking must end with "/support/troubleshooting".
        int[] webRows = {R.id.llQandA, R.id.llBreaking, R.id.llAttention, R.id.llCompany};
        String[] urls = {"/support/faq", "/support/troubleshooting", "/support/notes", "http://company.example/"};
        for (int i = 0; i < webRows.length; i++) {
            WebView webView = openFromRow(main, webRows[i]).findViewById(R.id.wvWeb);
            // Only the ending is compared, so the base the page paths are joined to is not fixed
            // by this test. The failure message names the ending that did not match.
            assertTrue(urls[i], shadowOf(webView).getLastLoadedUrl().endsWith(urls[i]));
        }
        Activity terms = openFromRow(main, R.id.llTerms);
        // The terms and privacy screens show string resources in tvText, so they are compared with
        // those strings.
        assertEquals(app.getString(R.string.terms_detail), ((TextView) terms.findViewById(R.id.tvText)).getText().toString());
        Activity privacy = openFromRow(main, R.id.llPrivacyPolicy);
        assertEquals(app.getString(R.string.privacy_policy_detail), ((TextView) privacy.findViewById(R.id.tvText)).getText().toString());
        // For the regulatory row, only the class of the opened activity is checked.
        assertTrue(openFromRow(main, R.id.llRegulatory) instanceof AppRegulatoryActivity);

        // The opinion row leaves the app with an ACTION_VIEW intent. It is checked by action and
        // host only and is not built as an activity.
        main.findViewById(R.id.llOpinion).performClick();
        Intent form = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertEquals("docs.google.com", form.getData().getHost());
    }

    @Test(timeout = 60000)
    public void initializingWipesTheAppAndRestartsTheTutorial() throws Exception {
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        MainActivity main = openAbout();

        // Initializing asks for confirmation first. The idle lets that dialog show before
        // getLatestDialog reads it.
        main.findViewById(R.id.llAppInit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivPositive).performClick();
        // The main screen finishes once the wipe is done. That happens asynchronously, so it is
        // polled.
        TestPhone.await(main::isFinishing);

        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from the expected 0.
        assertEquals(0, tutorial.getIntExtra(TutorialActivity.EXTRA_BEFORE_CHICKEN_NUM, -1));
        // After the wipe the chicken list is empty and both flags are cleared, as in a fresh
        // install.
        assertTrue(container.getChickenModel().getChickens().getValue().isEmpty());
        assertFalse(container.getAppModel().isTutorialEnded().getValue());
        assertFalse(container.getAppModel().isMovementHelpEnded().getValue());
    }

    /** The main screen of an app in use, turned to the about page from the drawer. */
    private static MainActivity openAbout() {
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        // The chicken is written first, then the flags are set, and only then is
        // refreshForMigration called, before the main screen is built.
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }
        container.getAppModel().endTutorial(true);
        container.getAppModel().setMovementHelpEnded(true);
        container.refreshForMigration();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), MainActivity.PAGE_TIMERS)).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about_app, 0);
        // Lets the drawer action's fragment switch finish before the rows are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The cast is unchecked because the class is loaded by name from the intent.
     */
    @SuppressWarnings("unchecked")
    private static Activity openFromRow(MainActivity main, int rowId) throws Exception {
        main.findViewById(rowId).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Loading by the component's class name lets any activity that a row starts be built. A
        // missing class throws ClassNotFoundException, which the method's throws clause passes on.
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().get();
    }
}
