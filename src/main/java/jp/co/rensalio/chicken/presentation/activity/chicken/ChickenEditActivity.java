/*
 * Shows one device's settings screen, bound through data binding to a ChickenEditViewModel that is
 * built from Container's shared models and pointed at the UUID in the launching Intent. Most row
 * clicks go to the view model as requests, and its matching request streams come back on the main
 * thread to start the sub-screen, so navigation passes through the view model. The name row
 * instead opens an edit dialog directly. One subscription set also redraws the device, reacts to
 * save, delete and error events, and drives a snackbar manager that is paused between onPause and
 * onResume. A page asked for in the Intent opens once after a short delay, and a saved-state flag
 * keeps it from opening again after recreation.
 */
package jp.co.rensalio.chicken.presentation.activity.chicken;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.jakewharton.rxbinding.view.RxView;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityChickenEditBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.BluetoothStateOffException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationPermissionException;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;
import jp.co.rensalio.chicken.presentation.ui.CustomDialog;
import jp.co.rensalio.chicken.presentation.ui.TextEditDialog;
import jp.co.rensalio.chicken.presentation.view_model.ChickenEditViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.BleUtils;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class ChickenEditActivity extends AppCompatActivity {

    private static final String EXTRA_CHICKEN_UUID = "extra_chicken_uuid";
    private static final String EXTRA_REQUEST_PAGE = "extra_request_page";

    /**
     * Values for EXTRA_REQUEST_PAGE. onCreate acts only on PAGE_MOVEMENT and PAGE_FIRMWARE, so any
     * other value, PAGE_NONE included, opens no sub-screen.
     */
    public static final int PAGE_NONE = 0;
    public static final int PAGE_MOVEMENT = 4;
    public static final int PAGE_FIRMWARE = 5;
    /**
     * Has no members or meta-annotations, so it marks page ints without checking their values.
     */
    public @interface Page {}

    /**
     * onCreate tests only whether this key is present, not its value, to tell that the requested
     * page was already handled.
     */
    private static final String STATE_IGNORE_REQUEST_PAGE = "state_ignore_request_page";

    /**
     * Holds every view and view-model subscription made in onCreate, and is cleared in onDestroy.
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private ActivityChickenEditBinding mBinding;
    private ChickenEditViewModel mViewModel;
    /**
     * Wraps the single snackbar made in onCreate, which is reused for every status, saved and
     * error message.
     */
    private SnackBarManager mSnackBarManager;

    /**
     * Puts no page extra in the Intent, so onCreate reads PAGE_NONE and stays on this screen.
     */
    @NonNull
    public static Intent createIntent(@NonNull final Context context, @NonNull final String chickenUuid){
        final Intent intent = new Intent(context, ChickenEditActivity.class);
        intent.putExtra(EXTRA_CHICKEN_UUID, chickenUuid);
        return intent;
    }

    /**
     * Also stores a page. For example, PAGE_MOVEMENT makes onCreate start the movement editor 200
     * ms after this screen is created.
     */
    @NonNull
    public static Intent createIntent(@NonNull final Context context, @NonNull final String chickenUuid, @Page int page){
        final Intent intent = new Intent(context, ChickenEditActivity.class);
        intent.putExtra(EXTRA_CHICKEN_UUID, chickenUuid);
        intent.putExtra(EXTRA_REQUEST_PAGE, page);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_chicken_edit);

        // The view model is handed the application context rather than this activity.
        mViewModel = new ChickenEditViewModel(
                Container.getInstance(this).getAppEventModel(),
                Container.getInstance(this).getBleStateModel(),
                Container.getInstance(this).getChickenModel(),
                Container.getInstance(this).getRemoconModel(),
                getApplicationContext());

        // getStringExtra returns null if the Intent lacks the extra.
        final String chickenUuid = getIntent().getStringExtra(EXTRA_CHICKEN_UUID);
        mViewModel.setTargetChickenUuid(chickenUuid);

        // setStatusBarColor exists only from API 21 (Lollipop).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_chicken_list);
        }

        // Created once with empty text and indefinite length. The manager is given the text and
        // duration for each message it shows.
        final Snackbar snackbar = Snackbar.make(mBinding.rootView, "", Snackbar.LENGTH_INDEFINITE);
        mSnackBarManager = new SnackBarManager(this, snackbar);

        // True on a first launch. After onSaveInstanceState has stored the flag, a recreated
        // activity skips this block, so a rotation does not open the sub-screen a second time.
        if (savedInstanceState == null || !savedInstanceState.containsKey(STATE_IGNORE_REQUEST_PAGE)) {
            final @Page int requestPage = getIntent().getIntExtra(EXTRA_REQUEST_PAGE, PAGE_NONE);
            if (requestPage == PAGE_MOVEMENT) {
                // Handler() binds to the current thread's looper, which is the main thread here.
                // The go-to method runs 200 ms later and starts the movement editor for the same
                // UUID.
                final Handler handler = new Handler();
                handler.postDelayed(this::goToMovementPage, 200);
            }
            else if (requestPage == PAGE_FIRMWARE) {
                final Handler handler = new Handler();
                handler.postDelayed(this::goToFirmwarePage, 200);
            }
        }

        // Each subscription is added to one CompositeSubscription. Row clicks call request
        // methods, and the request streams use onBackpressureLatest, so if events pile up only the
        // newest is kept before it is delivered on the main thread. The name row pairs a click
        // with the latest Chicken emitted, and withLatestFrom drops clicks made before any Chicken
        // has arrived.
        mCompositeSubscription.addAll(
                RxView.clicks(mBinding.llMorninIcon)
                        .subscribe(empty -> mViewModel.requestGoToEditIconPage()),
                RxView.clicks(mBinding.llName)
                        .withLatestFrom(mViewModel.getChicken(), (view, mornin) -> mornin)
                        .subscribe(mornin -> showNameEditDialog(mornin.getName())),
                RxView.clicks(mBinding.llPosition)
                        .subscribe(empty -> mViewModel.requestGoToEditPositionPage()),
                RxView.clicks(mBinding.llMoveTime)
                        .subscribe(empty -> mViewModel.requestGoToEditDurationPage()),
                RxView.clicks(mBinding.llPower)
                        .subscribe(empty -> mViewModel.requestGoToEditMovementPage()),
                RxView.clicks(mBinding.llFarmware)
                        .subscribe(empty -> mViewModel.requestGoToFirmwarePage()),
                mViewModel.getGoToEditIconPage()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(empty -> goToIconPage()),
                mViewModel.getGoToEditPositionPage()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(empty -> goToPositionPage()),
                mViewModel.getGoToEditDurationPage()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(empty -> goToDurationPage()),
                mViewModel.getGoToEditMovementPage()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(empty -> goToMovementPage()),
                mViewModel.getGoToFirmwarePage()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(empty -> goToFirmwarePage()),
                mViewModel.getChicken()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showChicken),
                mViewModel.getUpdated()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(next -> {
                            // Logs the updated chicken's name to Analytics, then shows the saved
                            // message.
                            Analytics.sendChickenEditNameEvent(this, next.getName());
                            showUpdated();
                        }),
                mViewModel.getDeleted()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(empty -> finish()),
                mViewModel.getShowStatusBar()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(pair -> showStatusBar(pair.chicken, pair.isBleOn)),
                mViewModel.getError()
                        .onBackpressureLatest()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showBarError)

        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks the view model to refresh status each time the screen comes to the front, so a
        // change made while in the background is picked up.
        mViewModel.checkStatus();
        mSnackBarManager.setPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paused while in the background, and resumed in onResume.
        mSnackBarManager.setPaused(true);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Sets the flag that makes a recreated activity skip the requested page (see onCreate).
        outState.putBoolean(STATE_IGNORE_REQUEST_PAGE, true);
    }

    @Override
    protected void onDestroy() {
        // Releases the view model's subscriptions, then this screen's, before the base class is
        // torn down.
        mViewModel.unsubscribe();
        mCompositeSubscription.clear();

        Log.v(getClass().getSimpleName(), "Destroyed --");
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.mornin_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow enabled in onCreate simply finishes this screen.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_qa:
                goToFAQPage();
                return true;
            // Delete needs confirmation. Only OK calls delete(), and the view model's getDeleted
            // emission then finishes the activity.
            case R.id.action_delete:
                final CustomDialog dialog = new CustomDialog(this);

                final Bundle args = new Bundle();
                args.putInt(CustomDialog.EXTRA_DIALOG_BUTTON, CustomDialog.DIALOG_BUTTON_OK_CANCEL);
                args.putString(CustomDialog.EXTRA_DIALOG_TITLE, getString(R.string.chicken_delete_confirm_title));
                args.putString(CustomDialog.EXTRA_DIALOG_MESSAGE, getString(R.string.chicken_delete_confirm_desc));
                args.putString(CustomDialog.EXTRA_DIALOG_OK_TEXT, getString(R.string.delete));
                dialog.setArguments(args);
                dialog.setListner(new CustomDialog.DialogEventListener(){
                    @Override
                    public void onOK() {
                        mViewModel.delete();
                    }
                    @Override public void onCancel() {}
                });
                dialog.show(getSupportFragmentManager(), "mornin delete");
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Prefills the dialog with the current name. OK hands the new text to updateName, and the
     * outcome comes back through getUpdated or getError.
     */
    private void showNameEditDialog(@NonNull final String localName){
        final TextEditDialog dialog = new TextEditDialog(this, R.string.chicken_edit_name_desc, localName, true);
        dialog.setListner(new TextEditDialog.onDialogEventListener(){
            @Override
            public void onOK(final String newName) {
                mViewModel.updateName(newName);
            }
            @Override public void onCancel() {
            }
        });
        dialog.show(getSupportFragmentManager(), "tag_local_name");
    }

    private void goToIconPage(){
        // Every go-to method passes the UUID held by the view model, so each target screen works
        // on the same device.
        startActivity(ChickenEditIconActivity.createIntent(this, mViewModel.getChickenUuid()));
    }

    private void goToPositionPage(){
        startActivity(ChickenEditPositionActivity.createIntent(this, mViewModel.getChickenUuid()));
    }

    private void goToDurationPage(){
        // true opens ChickenEditDurationAndMovementActivity in duration mode, and goToMovementPage
        // passes false for movement mode.
        startActivity(ChickenEditDurationAndMovementActivity.createIntent(this, mViewModel.getChickenUuid(), true));
    }

    private void goToMovementPage(){
        startActivity(ChickenEditDurationAndMovementActivity.createIntent(this, mViewModel.getChickenUuid(), false));
    }

    private void goToFirmwarePage(){
        startActivity(ChickenFirmwareActivity.createIntent(this, mViewModel.getChickenUuid()));
    }

    private void goToFAQPage(){
        startActivity(AppInfoWebActivity.createIntent(this, AppInfoWebActivity.PAGE_SUPPORT_FAQ));
    }

    /**
     * Runs on every Chicken emission and redraws the whole screen. The status text uses the
     * notification colour whenever ChickenManager.hasAlert reports an alert.
     */
    private void showChicken(final @NonNull Chicken chicken){
        mBinding.ivMorninIcon.setImageResource(ChickenManager.getIconResource(chicken.getIcon()));

        if (ChickenManager.hasAlert(chicken)) {
            mBinding.tvMorninStatus.setTextColor(ContextCompat.getColor(this, R.color.notification));
        }
        else{
            mBinding.tvMorninStatus.setTextColor(ContextCompat.getColor(this, R.color.blk_2nd));
        }
        mBinding.tvMorninStatus.setText(ChickenManager.getStateText(chicken, this));

        mBinding.tvName.setText(chicken.getName());

        // With an empty getPAddress() the battery icon is cleared and all four detail rows show
        // no_data text. Otherwise they are filled from the chicken's fields.
        if (chicken.getPAddress().isEmpty()) {
            mBinding.ivBatery.setImageDrawable(null);
            mBinding.tvPosition.setText(R.string.no_data);
            mBinding.tvMoveTime.setText(R.string.no_data);
            mBinding.tvPower.setText(R.string.no_data);
            mBinding.tvFarmware.setText(R.string.no_data);
        }
        else{
            mBinding.ivBatery.setImageResource(ChickenManager.getBatteryResourceFromLevel(chicken.getBatteryLevel()));
            // Any position other than RIGHT shows the left-side text.
            mBinding.tvPosition.setText(chicken.getPosition() == ChickenPosition.RIGHT ?
                    getString(R.string.chicken_edit_position_right_desc) :
                    getString(R.string.chicken_edit_position_left_desc));
            mBinding.tvMoveTime.setText(String.format(getString(R.string.chicken_duration_format), chicken.getRunningDuration()));
            mBinding.tvPower.setText(String.valueOf(chicken.getMovement().getLevel()));
            // When an update exists, the firmware row shows the current version in the update text
            // and its title turns the notification colour.
            if (chicken.hasUpdate()) {
                mBinding.tvFarmware.setText(String.format(getString(R.string.chicken_edit_fw_has_update_desc), chicken.getVersion().toString()));
                mBinding.tvFirmTitle.setTextColor(ContextCompat.getColor(this, R.color.notification));
            }
            else{
                mBinding.tvFarmware.setText(String.format(getString(R.string.chicken_edit_fw_no_update_desc), chicken.getVersion().toString()));
                mBinding.tvFirmTitle.setTextColor(ContextCompat.getColor(this, R.color.blk_main));
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first that fails: Bluetooth off, location
     * permission, then location services when not CONNECTED. For example, with Bluetooth on,
     * permission granted, state CONNECTING and location needed but off, the location-off bar shows
     * instead of the connecting bar.
     */
    private void showStatusBar(final @NonNull Chicken chicken, final boolean isBleOn){
        Log.v(getClass().getSimpleName(), "Show Status Bar =============");

        if (!isBleOn) {
            mSnackBarManager.showBluetoothOff(this);
            return;
        }

        if (!BleUtils.isLocationGranted(this)) {
            mSnackBarManager.showLocationNotGranted(this);
            return;
        }

        final ConnectionState state = chicken.getState();
        if (state != ConnectionState.CONNECTED && BleUtils.needLocationOn(this)) {
            mSnackBarManager.showLocationOff(this);
            return;
        }

        // Only CONNECTING and DISCONNECTED keep an indefinite bar with the state text, whose
        // action re-checks status. Any other state hides the bar.
        if (state == ConnectionState.CONNECTING || state == ConnectionState.DISCONNECTED) {
            mSnackBarManager.showEventBar(ChickenManager.getStateText(chicken, this), Snackbar.LENGTH_INDEFINITE, ()-> mViewModel.checkStatus());
        }
        else{
            mSnackBarManager.hideBar();
        }
    }

    private void showUpdated(){
        // A short saved message whose action re-runs the status check.
        mSnackBarManager.showEventBar(getString(R.string.chicken_edit_saved), Snackbar.LENGTH_SHORT, ()-> mViewModel.checkStatus());
    }

    /**
     * Rethrowing e inside try makes the catch clauses pick a branch by its runtime type. The
     * narrower exceptions come first, so anything else falls to the general error bar. desc is
     * computed up front even when that bar is not shown.
     */
    private void showBarError(final @NonNull InternalException e){
        final String desc = DialogManager.getErrorTitle(e, this);

        try {
            throw e;
        } catch (BluetoothStateOffException ex) {
            mSnackBarManager.showBluetoothOff(this);
        } catch (LocationPermissionException ex) {
            mSnackBarManager.showLocationNotGranted(this);
        } catch (InternalException ex) {
            mSnackBarManager.showErrorBar(desc, Snackbar.LENGTH_LONG, ()-> mViewModel.checkStatus());
        }
    }

    private void hideBarError(){
        // Hides whatever the snackbar manager is currently showing.
        mSnackBarManager.hideBar();
    }
}
