/*
 * Hosts one of two edit fragments for a device, duration or movement, chosen by a boolean extra.
 * It builds its own ChickenEditViewModel from Container's models for the UUID in the Intent and
 * exposes it through getViewModel(). Save results, save errors and duration-limit errors from the
 * view model are shown in two snackbars created once in onCreate.
 */
package jp.co.rensalio.chicken.presentation.activity.chicken;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Objects;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityChickenEditDurationAndMovementBinding;
import jp.co.rensalio.chicken.presentation.fragment.chicken.ChickenEditDurationFragment;
import jp.co.rensalio.chicken.presentation.fragment.chicken.ChickenEditMovementFragment;
import jp.co.rensalio.chicken.presentation.view_model.ChickenEditViewModel;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ChickenEditDurationAndMovementActivity extends AppCompatActivity {

    public static final String EXTRA_CHICKEN_UUID = "extra_chicken_uuid";
    public static final String EXTRA_IS_DURATION_MODE = "extra_is_duration_mode";

    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private ActivityChickenEditDurationAndMovementBinding mBinding;
    private ChickenEditViewModel mViewModel;
    /**
     * mSnacBar is a short saved message. mSnacBarError is a long bar with a notification
     * background whose text is set again for each error.
     */
    private Snackbar mSnacBar = null;
    private Snackbar mSnacBarError = null;

    /**
     * Returns the view model created in onCreate, or null if onCreate has not run yet.
     */
    public ChickenEditViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * isDuration true opens the duration fragment, and false opens the movement fragment.
     */
    @NonNull
    public static Intent createIntent(@NonNull final Context context, @NonNull final String chickenUuid, final boolean isDuration){
        final Intent intent = new Intent(context, ChickenEditDurationAndMovementActivity.class);
        intent.putExtra(EXTRA_CHICKEN_UUID, chickenUuid);
        intent.putExtra(EXTRA_IS_DURATION_MODE, isDuration);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_chicken_edit_duration_and_movement);

        mViewModel = new ChickenEditViewModel(
                Container.getInstance(this).getAppEventModel(),
                Container.getInstance(this).getBleStateModel(),
                Container.getInstance(this).getChickenModel(),
                Container.getInstance(this).getRemoconModel(),
                getApplicationContext());

        final String chickenUuid = getIntent().getStringExtra(EXTRA_CHICKEN_UUID);
        mViewModel.setTargetChickenUuid(chickenUuid);

        // A missing extra defaults to duration mode. The fragment commit is queued rather than run
        // at once, so the view model and target UUID are already set when it runs.
        final boolean isDurationMode = getIntent().getBooleanExtra(EXTRA_IS_DURATION_MODE, true);
        if (isDurationMode) {
            showDurationPage();
        }
        else{
            showMovementPage();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mSnacBar = Snackbar.make(mBinding.rootView, R.string.snack_bar_saved_title, Snackbar.LENGTH_SHORT);
        // Both bars share the root view, and a later show() replaces one that is still visible.
        mSnacBarError = Snackbar.make(mBinding.rootView, R.string.snack_bar_save_failed_title, Snackbar.LENGTH_LONG);
        mSnacBarError.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.notification));

        mCompositeSubscription.addAll(
                mViewModel.getUpdated()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(next -> mSnacBar.show()),
                mViewModel.getError()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(throwable -> mSnacBarError.setText(R.string.snack_bar_save_failed_title).show()),
                mViewModel.getDurationErrorType()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(type -> {
                            // Objects.equals compares the types without failing on null. Any type
                            // other than under-length or over-length shows no message.
                            if (Objects.equals(type, ChickenEditViewModel.DURATION_ERROR_TYPE_UNDER_LENGTH)) {
                                mSnacBarError.setText(R.string.chicken_edit_duration_error_under).show();
                            }
                            if (Objects.equals(type, ChickenEditViewModel.DURATION_ERROR_TYPE_OVER_LENGTH)) {
                                mSnacBarError.setText(R.string.chicken_edit_duration_error_over).show();
                            }
                        })
        );
    }

    @Override
    protected void onDestroy() {
        // Releases the view model's subscriptions, then this screen's.
        mViewModel.unsubscribe();
        mCompositeSubscription.clear();
        Log.v(getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflates no menu, so only the up arrow handled below appears.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes this screen.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The action bar title changes only when an action bar exists. replace swaps out any fragment
     * already in content_view, including one restored after recreation.
     */
    public void showDurationPage(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.chicken_edit_duration_title);
        }
        ChickenEditDurationFragment f = ChickenEditDurationFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, f, "duration")
                .commit();
    }

    public void showMovementPage(){
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.chicken_edit_movement_title);
        }
        // Tagged "movement" in the fragment manager, just as the duration fragment is tagged
        // "duration".
        ChickenEditMovementFragment f = ChickenEditMovementFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_view, f, "movement")
                .commit();
    }
}
