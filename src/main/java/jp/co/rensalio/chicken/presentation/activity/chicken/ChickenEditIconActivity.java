/*
 * Lets the user choose the icon for one chicken, picked by a UUID passed in the launching intent.
 * onCreate builds a ChickenEditViewModel from the models held by Container and points it at that
 * UUID. Clicks on the icon grid turn a grid position into a ChickenIcon and ask the view model to
 * save it. Three view-model streams are watched on the main thread. The chicken stream marks the
 * selected icon, a successful update sends an analytics event and shows a "saved" snackbar, and an
 * error shows a "save failed" snackbar. onDestroy releases both the view model's subscriptions and
 * the ones held here.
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
import android.view.Window;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityChickenEditIconBinding;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.presentation.adapter.ChickenIconListAdapter;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;
import jp.co.rensalio.chicken.presentation.view_model.ChickenEditViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity for editing chicken icon.
 */

public class ChickenEditIconActivity extends AppCompatActivity {
    /**
     * Key that createIntent writes the target UUID under and onCreate reads it back from, so both
     * sides must use this constant.
     */
    public static final String EXTRA_CHICKEN_UUID = "extra_chicken_uuid";

    /**
     * Collects every Rx subscription made in onCreate so onDestroy can drop them in one clear()
     * call.
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private ChickenEditViewModel mViewModel;
    /**
     * Built once in onCreate and reused by show() on each successful update.
     */
    private Snackbar mSnacBar = null;
    private Snackbar mSnacBarError = null;
    private ChickenIconListAdapter mAdapter;

    /**
     * Starting the screen through this factory guarantees the UUID extra is stored under the key
     * onCreate expects.
     */
    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull String targetChickenUuid) {
        Intent intent = new Intent(context, ChickenEditIconActivity.class);
        intent.putExtra(EXTRA_CHICKEN_UUID, targetChickenUuid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityChickenEditIconBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_chicken_edit_icon);

        mViewModel = new ChickenEditViewModel(Container.getInstance(this).getAppEventModel(), Container.getInstance(this).getBleStateModel(),
                Container.getInstance(this).getChickenModel(), Container.getInstance(this).getRemoconModel(), getApplicationContext());

        // Without the extra, getStringExtra returns null and that null is handed to the view model
        // as is.
        String uuid = getIntent().getStringExtra(EXTRA_CHICKEN_UUID);
        mViewModel.setTargetChickenUuid(uuid);

        mAdapter = new ChickenIconListAdapter(this);
        binding.gvIcon.setAdapter(mAdapter);
        // A null icon for the clicked position is ignored, so no update is requested and no
        // snackbar follows.
        binding.gvIcon.setOnItemClickListener((parent, view, position, id) -> {
            ChickenIcon chickenIcon = ChickenManager.getIconFromIndex(position);
            if (chickenIcon != null) {
                mViewModel.updateIcon(chickenIcon);
            }
        });

        // Statusbar
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        // Toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enables the up arrow, which onOptionsItemSelected handles as android.R.id.home.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.chicken_edit_icon_title);
        }

        mSnacBar = Snackbar.make(binding.rootView, R.string.snack_bar_saved_title, Snackbar.LENGTH_SHORT);
        mSnacBarError = Snackbar.make(binding.rootView, R.string.snack_bar_save_failed_title, Snackbar.LENGTH_SHORT);
        // Recolors only the failure snackbar so it stands apart from the plain "saved" one.
        mSnacBarError.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.notification));

        // Setup rx
        mCompositeSubscription.addAll(
                mViewModel.getChicken()
                .onBackpressureLatest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( chicken ->{
                    // onBackpressureLatest keeps only the newest chicken if the main thread falls
                    // behind, and each one re-marks the selection and redraws the whole grid.
                    mAdapter.setSelectedIcon(chicken.getIcon());
                    mAdapter.notifyDataSetChanged();
                }),
                mViewModel.getUpdated()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( chicken ->{
                            // Fires only after a successful update, logging the icon that was
                            // actually saved.
                            Analytics.sendChickenEditIconEvent(this, chicken.getIcon());
                            mSnacBar.show();
                        }),
                mViewModel.getError()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( e -> mSnacBarError.show())
        );
    }

    @Override
    protected void onDestroy() {
        // Stops the view model's work before the activity's own subscriptions are cleared and the
        // base class tears down.
        mViewModel.unsubscribe();
        mCompositeSubscription.clear();
        Log.v(getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no menu of its own and leaves the result to the base class.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just finishes this activity instead of navigating to a parent screen.
            case android.R.id.home:
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
