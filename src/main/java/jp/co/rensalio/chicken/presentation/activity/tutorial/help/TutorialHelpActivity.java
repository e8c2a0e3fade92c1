/*
 * Hosts one tutorial help screen in a single content frame. The static start methods put a screen
 * type on the launching intent, and onCreate reads it on first creation to place either the
 * LED-blinking help or the connection help fragment. Later, replaceRecoveryFragment swaps in a
 * reset fragment and records that swap on the back stack, so Back returns to the help page that
 * was showing.
 */
package jp.co.rensalio.chicken.presentation.activity.tutorial.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialConnectionHelpFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialLedBlinkingHelpFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialResetFragment;

public class TutorialHelpActivity extends AppCompatActivity {
  /**
   * Key under which the screen type travels from startActivity to onCreate.
   */
  private static final String EXTRA_TYPE = "extra_type";

  public static final int TYPE_LED_BLINKING_HELP = 1;
  public static final int TYPE_CONNECTION_HELP = 2;

  public static void startLedBlinkingHelp(@NonNull Activity from) {
    startActivity(from, TYPE_LED_BLINKING_HELP);
  }

  public static void startConnectionHelp(@NonNull Activity from) {
    startActivity(from, TYPE_CONNECTION_HELP);
  }

  /**
   * Shared by both public starters, using the caller's activity as the context that launches this
   * screen.
   */
  private static void startActivity(@NonNull Activity from, int type) {
    Intent intent = new Intent(from, TutorialHelpActivity.class);
    intent.putExtra(EXTRA_TYPE, type);
    from.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tutorial_help);
    // After recreation the fragment manager has already restored the screen shown and its back
    // stack.
    if (savedInstanceState != null) {
      return;
    }

    Intent intent = getIntent();
    // A missing extra falls back to the LED-blinking help, so an intent built without a type still
    // shows a page.
    int type = intent.getIntExtra(EXTRA_TYPE, TYPE_LED_BLINKING_HELP);
    Fragment fragment;
    switch (type) {
      case TYPE_LED_BLINKING_HELP:
        fragment = TutorialLedBlinkingHelpFragment.newInstance();
        break;
      case TYPE_CONNECTION_HELP:
        fragment = TutorialConnectionHelpFragment.newInstance();
        break;
      default:
        // unknown type: show no fragment
        return;
    }
    // The first page is placed with replace and not added to the back stack, so Back from it
    // finishes the activity. The fragment's class name serves as its tag.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, fragment, fragment.getClass().toString())
        .commit();
  }

  /**
   * Shows the reset fragment, created with true, in the same frame. addToBackStack(null) lets Back
   * restore the previous page. Each call adds one more back stack entry.
   */
  public void replaceRecoveryFragment() {
    TutorialResetFragment fragment = TutorialResetFragment.newInstance(true);
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, fragment, fragment.getClass().toString())
        .addToBackStack(null)
        .commit();
  }
}
