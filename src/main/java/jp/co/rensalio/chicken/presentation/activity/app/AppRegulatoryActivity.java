package jp.co.rensalio.chicken.presentation.activity.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import jp.co.rensalio.chicken.R;

/**
 * The regulatory information page: AppInfoTextActivity's layout and up button, with its own title
 * and text in place of the terms page that AppInfoTextActivity shows when no mode is given.
 */
public class AppRegulatoryActivity extends AppInfoTextActivity {

    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        return new Intent(context, AppRegulatoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_regulatory_title);
        ((TextView) findViewById(R.id.tvText)).setText(R.string.app_regulatory_detail);
    }
}
