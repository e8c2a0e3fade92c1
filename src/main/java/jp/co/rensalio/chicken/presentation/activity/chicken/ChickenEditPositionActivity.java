/*
 * Lets the user set the side one chicken is placed on and whether it is reversed, for the chicken
 * whose UUID comes in the launching intent. onCreate creates the view model from Container's
 * models and targets it. It then binds clicks: the right and left images request a position
 * update. The reverse text reads the latest chicken, flips its reversed flag, saves the new flag
 * and explains it in a dialog. The chicken stream keeps the two images in their active or inactive
 * state. Update success sends an analytics event and shows a "saved" snackbar, and errors show a
 * "save failed" snackbar. All of these subscriptions are released in onDestroy.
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
import android.view.View;
import android.view.Window;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentPositionChangeBinding;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.view_model.ChickenEditViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Activity for editing chicken position.
 */

public class ChickenEditPositionActivity extends AppCompatActivity {
    /**
     * Separate from the icon screen's constant with the same name, and shared only by createIntent
     * and onCreate here.
     */
    public static final String EXTRA_CHICKEN_UUID = "extra_chicken_uuid";

    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    private ChickenEditViewModel mViewModel;
    private Snackbar mSnacBar = null;
    private Snackbar mSnacBarError = null;
    /**
     * Kept as a field because updateChickenPosition redraws the images long after onCreate
     * returns.
     */
    private FragmentPositionChangeBinding mBinding;

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull String targetChickenUuid) {
        Intent intent = new Intent(context, ChickenEditPositionActivity.class);
        intent.putExtra(EXTRA_CHICKEN_UUID, targetChickenUuid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.fragment_position_change);

        mViewModel = new ChickenEditViewModel(Container.getInstance(this).getAppEventModel(), Container.getInstance(this).getBleStateModel(),
                Container.getInstance(this).getChickenModel(), Container.getInstance(this).getRemoconModel(), getApplicationContext());

        // A missing extra yields null, which goes to the view model unchanged.
        String uuid = getIntent().getStringExtra(EXTRA_CHICKEN_UUID);
        mViewModel.setTargetChickenUuid(uuid);

        // Statusbar
        if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.chicken_edit_position_title);
        }

        // INVISIBLE hides the text but still keeps its space in the layout, unlike GONE.
        mBinding.tvRegText.setVisibility(View.INVISIBLE);

        mSnacBar = Snackbar.make(mBinding.rootView, R.string.snack_bar_saved_title, Snackbar.LENGTH_SHORT);
        mSnacBarError = Snackbar.make(mBinding.rootView, R.string.snack_bar_save_failed_title, Snackbar.LENGTH_SHORT);
        // Only the failure snackbar gets the notification background color.
        mSnacBarError.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.notification));

        // Setup rx
        mCompositeSubscription.addAll(
                RxView.clicks(mBinding.ivRight)
                        .subscribe(aVoid ->  mViewModel.updatePosition(ChickenPosition.RIGHT)),
                RxView.clicks(mBinding.ivLeft)
                        .subscribe(aVoid ->  mViewModel.updatePosition(ChickenPosition.LEFT)),
                RxView.clicks(mBinding.tvReverise)
                        .withLatestFrom(mViewModel.getChicken(), (aVoid, chicken) -> chicken)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(chicken -> {
                            // withLatestFrom pairs the click with the newest chicken and drops
                            // clicks made before the chicken stream has emitted anything. The new
                            // flag is the opposite of the stored one, so if the stored flag is
                            // false, the value true is saved and the dialog uses the reversed
                            // title.
                            boolean isReversed = !chicken.isReversed();

                            // save to setting
                            mViewModel.updateReversed(isReversed);

                            // show instruction
                            showReverseDialog(isReversed);
                        }),
                mViewModel.getChicken()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( chicken -> updateChickenPosition(chicken.getPosition())),
                mViewModel.getUpdated()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe( chicken ->{
                           // Sent only when the view model reports a saved update, and it records
                           // the position that was saved.
                           Analytics.sendChickenEditPositionEvent(this, chicken.getPosition());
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
        // Releases the view model's subscriptions first, then the click and stream subscriptions
        // held in mCompositeSubscription.
        mViewModel.unsubscribe();
        mCompositeSubscription.clear();
        Log.v(getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    /**
     * The title follows the new reversed state, while the description text is the same for both
     * states.
     */
    private void showReverseDialog(boolean isReversed){
        String title = getString(isReversed ? R.string.chicken_edit_reversed_title : R.string.chicken_edit_not_reversed_title);
        String text = getString(R.string.chicken_edit_reverse_desc);
        DialogManager.showDialogOk(title, text, this, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate closes this screen.
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * At most one image shows as active: RIGHT lights the right image, LEFT lights the left one,
     * and a value equal to neither leaves both inactive.
     */
    private void updateChickenPosition(@NonNull ChickenPosition position) {
        mBinding.ivRight.setImageResource(position==ChickenPosition.RIGHT ? R.drawable.img_setup_05_right_active : R.drawable.img_setup_05_right_inactive);
        mBinding.ivLeft.setImageResource(position==ChickenPosition.LEFT ? R.drawable.img_setup_05_left_active: R.drawable.img_setup_05_left_inactive);
    }
}
