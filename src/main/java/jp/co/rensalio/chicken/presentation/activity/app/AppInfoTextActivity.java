/*
 * Shows a static text screen for either the terms or the privacy policy. Callers build the intent
 * with createIntent and a mode, onCreate reads that mode to pick the title and body strings, and
 * the action bar Up button closes the screen.
 */
package jp.co.rensalio.chicken.presentation.activity.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import jp.co.rensalio.chicken.R;

public class AppInfoTextActivity extends AppCompatActivity {

    /**
     * Private key, so createIntent is the only way for callers to set the mode.
     */
    private static final String EXTRA_MODE = "extra_mode";

    public static final int MODE_TERMS = 1;
    public static final int MODE_PRIVACY = 2;

    /**
     * A source-retained IntDef lets lint check that only MODE_TERMS or MODE_PRIVACY is passed; at
     * run time any int can still arrive.
     */
    @IntDef({ MODE_TERMS, MODE_PRIVACY })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {}

    @NonNull
    public static Intent createIntent(@NonNull Context context, @Mode int mode) {
        Intent intent = new Intent(context, AppInfoTextActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_info_text);

        // A missing extra falls back to the terms screen; an int matching neither case leaves the
        // layout's default title and text untouched.
        @Mode int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_TERMS);
        switch (mode) {
            case MODE_TERMS:
                setTitle(R.string.app_terms_title);
                ((TextView) findViewById(R.id.tvText)).setText(R.string.terms_detail);
                break;
            case MODE_PRIVACY:
                setTitle(R.string.app_privacy_policy_title);
                ((TextView) findViewById(R.id.tvText)).setText(R.string.privacy_policy_detail);
                break;
        }

        // getSupportActionBar returns null when the theme provides no action bar, hence the check
        // before showing Up.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up simply finishes, returning to whatever started this screen instead of navigating
            // to a declared parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
