/*
 * Hosts LocationPermissionFragment to ask for location permission and reports the outcome as an
 * activity result. onCreate places the fragment in content_view, and permission results arriving
 * at the activity are forwarded to it. The fragment's OnListener callbacks then set RESULT_OK or
 * RESULT_CANCELED and finish, and that result reaches callers that start this screen for a result
 * with createIntent.
 */
package jp.co.rensalio.chicken.presentation.activity.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.annimon.stream.Optional;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.fragment.main.LocationPermissionFragment;

public class LocationRequestActivity extends AppCompatActivity implements LocationPermissionFragment.OnListener {

    @NonNull
    public static Intent createIntent(@NonNull Context context) {
        Intent intent = new Intent(context, LocationRequestActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataBindingUtil.setContentView(this, R.layout.activity_location_request);
        // The fragment reports back through OnListener, which this activity implements below.
        replaceFragment(LocationPermissionFragment.newInstance());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are delivered to the activity, so they are passed to whichever
        // fragment currently sits in content_view; if none is there, the result is dropped, and
        // super is not called.
        Optional.ofNullable(getSupportFragmentManager().findFragmentById(R.id.content_view))
                .ifPresent(fragment -> fragment.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }

    @Override
    public void onLocationRequestGranted() {
        // RESULT_OK is set before finishing so the starting activity receives it.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onLocationRequestCanceled() {
        // Reports RESULT_CANCELED to the caller whenever the fragment signals cancellation.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void replaceFragment(@NonNull Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in content_view, and the simple class name serves
        // as the new fragment's tag. commit is asynchronous, so the fragment is attached when the
        // transaction runs rather than immediately.
        transaction.replace(R.id.content_view, fragment, fragment.getClass().getSimpleName());
        transaction.commit();
    }
}
