/*
 * Drives the app under Robolectric in place of the system and a user. A JUnit run of Phone starts
 * the launch activity; then each tick advances the main looper, runs started services, follows
 * started and finished activities, grants permission requests and prints each changed screen. When
 * a screen stays unchanged past the reading time, it taps the first forward control it finds. The
 * run ends when the activity stack empties, when nothing is left to tap for the idle time, or when
 * the run time passes.
 */
package jp.co.rensalio.chicken.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not a test): runs the app under Robolectric as a phone would. Bluetooth and location
 * are on, one stand-in chicken is powered on nearby, and the user gives the permission the app
 * asks for and taps forward through what the app shows. Every activity the app starts is
 * followed, every service it starts is run (StartedServices), and every screen reached is
 * printed: the activity and the texts it shows.
 */
public class Launcher {

    private static final String CHICKEN_ADDRESS = "C0:FF:EE:00:00:01";
    private static final long TICK_MILLI = 100L;
    /** The user reads a screen this long before tapping. */
    private static final long READ_MILLI = 1500L;
    /** With nothing left to tap, the run ends after this long on the same screen. */
    private static final long IDLE_MILLI = 10_000L;
    private static final long RUN_MILLI = 300_000L;
    /** What the user taps to go forward, by view id name; the first shown and enabled wins. */
    private static final List<String> FORWARD = Arrays.asList(
            "cbAgree", "tvNewReg", "settingBtn", "ivLeft", "tvRegText", "tvYes", "tvNext", "button1");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = PhoneApplication.class)
    public static class Phone {

        /** The app's activities, the top last, each with the request code it was started for. */
        private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
        private final List<Integer> mRequestCodes = new ArrayList<>();
        private final Set<String> mTapped = new HashSet<>();
        private ShadowActivity.PermissionsRequest mAnswered = null;
        private String mShown = "";
        private Application mApp;

        @Test
        public void run() throws Exception {
            mApp = RuntimeEnvironment.getApplication();
            FakeChicken chicken = new FakeChicken(mApp, CHICKEN_ADDRESS);
            chicken.powerOn();
            System.out.println("Stand-in chicken " + CHICKEN_ADDRESS + " powered on nearby");

            Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
            start(launch, -1);

            long since = System.currentTimeMillis();
            long end = since + RUN_MILLI;
            while (!mStack.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(TICK_MILLI);
                shadowOf(Looper.getMainLooper()).idleFor(TICK_MILLI, TimeUnit.MILLISECONDS);
                StartedServices.run(mApp);
                followActivities();
                if (mStack.isEmpty()) break;
                answerPermissionRequest();
                long now = System.currentTimeMillis();
                if (show()) {
                    since = now;
                } else if (now - since > READ_MILLI && tapForward(mShown)) {
                    since = now;
                } else if (now - since > IDLE_MILLI) {
                    break;
                }
            }
            System.out.println("Stand-in chicken " + CHICKEN_ADDRESS + ": paired " + chicken.isPaired()
                    + ", clock " + (chicken.getClock() != null ? "set" : "not set")
                    + ", position " + chicken.getPositionRaw() + ", last action " + chicken.getAction()
                    + ", timers " + chicken.getTimers().size());
        }

        private void start(Intent intent, int requestCode) throws ClassNotFoundException {
            // The system's permission prompt: the user's answer is given in answerPermissionRequest.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return;
            // Unlike Android, an intent with no explicit component, or one aimed at another
            // package, is only printed and never started.
            if (intent.getComponent() == null || !mApp.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("-> leaves the app: " + intent);
                return;
            }
            // FLAG_ACTIVITY_CLEAR_TASK is the only launch flag honoured here; others such as
            // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP are ignored, and each start
            // pushes a new activity where Android would act on those flags.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!mStack.isEmpty()) {
                    mStack.remove(mStack.size() - 1).pause().stop().destroy();
                    mRequestCodes.remove(mRequestCodes.size() - 1);
                }
            } else if (!mStack.isEmpty()) {
                top().pause().stop();
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            mStack.add(Robolectric.buildActivity(type, intent).setup());
            mRequestCodes.add(requestCode);
            show();
        }

        /**
         * Starts what the app started, and closes what it finished, handing back results.
         */
        private void followActivities() throws ClassNotFoundException {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(mApp).getNextStartedActivityForResult()) != null) {
                start(started.intent, started.requestCode);
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                Activity activity = mStack.get(i).get();
                if (!activity.isFinishing()) continue;
                boolean wasTop = i == mStack.size() - 1;
                mStack.remove(i).pause().stop().destroy();
                int requestCode = mRequestCodes.remove(i);
                if (!wasTop || mStack.isEmpty()) continue;
                Activity below = top().get();
                if (requestCode >= 0) {
                    shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                top().restart().resume();
            }
        }

        private void answerPermissionRequest() {
            Activity activity = top().get();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request == null || request == mAnswered) return;
            mAnswered = request;
            System.out.println("-> allows " + Arrays.toString(request.requestedPermissions));
            // Every requested permission is granted at once with no prompt, where Android would
            // ask the user, who could deny it.
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        /**
         * Prints the screen if it changed, and tells whether it did.
         */
        private boolean show() {
            String screen = screen();
            if (screen.equals(mShown)) return false;
            System.out.println(screen);
            mShown = screen;
            return true;
        }

        private String screen() {
            List<String> texts = new ArrayList<>();
            texts(top().get().getWindow().getDecorView(), texts);
            String screen = "== " + top().get().getClass().getSimpleName() + (texts.isEmpty() ? "" : "\n   " + String.join(" | ", texts));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                texts.clear();
                texts(dialog.getWindow().getDecorView(), texts);
                screen += "\n   [dialog] " + String.join(" | ", texts);
            }
            return screen;
        }

        private static void texts(View view, List<String> texts) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                String text = ((TextView) view).getText().toString().trim().replaceAll("\\s+", " ");
                if (!text.isEmpty()) texts.add(text);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), texts);
                }
            }
        }

        /**
         * Taps the first forward control shown, in a dialog first; each one once per screen.
         */
        private boolean tapForward(String screen) {
            List<View> roots = new ArrayList<>();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
            roots.add(top().get().getWindow().getDecorView());
            for (View root : roots) {
                for (String name : FORWARD) {
                    int id = root.getResources().getIdentifier(name, "id", name.equals("button1") ? "android" : mApp.getPackageName());
                    View view = find(root, id);
                    if (view == null || !mTapped.add(System.identityHashCode(view) + screen)) continue;
                    if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) continue;
                    System.out.println("-> taps " + name);
                    view.performClick();
                    return true;
                }
            }
            return false;
        }

        private static View find(View view, int id) {
            if (!view.isShown()) return null;
            if (view.getId() == id && view.isEnabled()) return view;
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), id);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private ActivityController<? extends Activity> top() {
            return mStack.get(mStack.size() - 1);
        }
    }
}
