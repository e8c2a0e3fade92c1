/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and a content area whose page
 * fragment changePage swaps. onCreate builds three view models from the shared Container models,
 * restores the page name from saved state or the intent, shows that page, and subscribes to the
 * main view model's initialization and rate-request streams. changePage keeps the home pager at
 * the root with at most one page stacked above it, and onBackStackChanged syncs the page name,
 * title, checked menu item and custom action bar view with the fragment shown. The drawer's four
 * chicken icons and four add icons are looked up and subscribed on the first drawer slide, after
 * which showChickens fills them from the chicken list.
 */
package jp.co.rensalio.chicken.presentation.activity.main;

import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.annimon.stream.Optional;
import com.jakewharton.rxbinding.view.RxView;

import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.ActivityMainBinding;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenRecoveryFindActivity;
import jp.co.rensalio.chicken.presentation.activity.share.ShareReceiverQRActivity;
import jp.co.rensalio.chicken.presentation.activity.share.ShareSenderQRActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.fragment.main.HomePagerFragment;
import jp.co.rensalio.chicken.presentation.manager.ChickenManager;
import jp.co.rensalio.chicken.presentation.manager.DialogManager;
import jp.co.rensalio.chicken.presentation.ui.ChickenAddIconView;
import jp.co.rensalio.chicken.presentation.ui.ChickenIconNameView;
import jp.co.rensalio.chicken.presentation.view_model.MainPage;
import jp.co.rensalio.chicken.presentation.view_model.MainViewModel;
import jp.co.rensalio.chicken.presentation.view_model.RemoconViewModel;
import jp.co.rensalio.chicken.presentation.view_model.TimerListViewModel;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.app.Container;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * ChickeRemoconアプリのトップ画面
 */

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        DrawerLayout.DrawerListener, FragmentManager.OnBackStackChangedListener {
    public static final String TAG = "MainActivity";

    private static final String FRAGMENT_TAG_REMOCON = "fragment_remocon";

    /**
     * Page names taken from MainPage; they are the values callers pass to createIntent and that
     * onSaveInstanceState stores under EXTRA_PAGE.
     */
    public static final String PAGE_TIMERS = MainPage.TIMERS.getPageName();

    public static final String PAGE_REMOCON = MainPage.REMOCON.getPageName();

    public static final String PAGE_CHICKENS = MainPage.CHICKENS.getPageName();

    public static final String PAGE_ABOUT = MainPage.ABOUT.getPageName();

    /**
     * Key shared by the launch intent extra and the saved instance state, so onCreate reads the
     * page name the same way from either source.
     */
    public static final String EXTRA_PAGE = "page";

    /**
     * Holds every Rx subscription made here, both from onCreate and from the drawer setup in
     * onDrawerSlide; onDestroy clears it all at once.
     */
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private ActivityMainBinding mBinding;

    /**
     * Custom toolbar view inflated in initView; onBackStackChanged shows it only on the page whose
     * menu id is nav_home and hides it elsewhere.
     */
    private View mActionBarView = null;

    private MainViewModel mMainViewModel;

    private TimerListViewModel mTimerListViewModel;

    private RemoconViewModel mRemoconViewModel;

    /**
     * The timers page is shown unless the intent or saved state names another page, or navigation
     * changes it.
     */
    private String mPageName = PAGE_TIMERS;

    /**
     * The drawer icon views stay null until the first onDrawerSlide looks them up; onDrawerSlide
     * treats a null mIconView1 as "not set up yet", and showChickens must not run before then.
     */
    private ChickenIconNameView mIconView1;

    private ChickenIconNameView mIconView2;

    private ChickenIconNameView mIconView3;

    private ChickenIconNameView mIconView4;

    private ChickenAddIconView mAddIconView1;

    private ChickenAddIconView mAddIconView2;

    private ChickenAddIconView mAddIconView3;

    private ChickenAddIconView mAddIconView4;

    /**
     * Starts true because the first slide both sets up the views and subscribes to the chicken
     * stream, which delivers the list; onDrawerClosed sets it false so the next opening reloads
     * once.
     */
    private boolean mIsDrawerReloaded = true;

    public MainViewModel getMainViewModel() {
        return mMainViewModel;
    }

    public TimerListViewModel getTimerListViewModel() {
        return mTimerListViewModel;
    }

    public RemoconViewModel getRemoconViewModel() {
        return mRemoconViewModel;
    }

    @NonNull
    public static Intent createIntent(@NonNull Context context, @NonNull String pageName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_PAGE, pageName);

        return intent;
    }

    // =============================================================================================
    // Override method(LifeCycle)
    // =============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        mBinding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        // The three view models share the models held by the Container singleton, so they observe
        // the same app, chicken and BLE state; the timer and remote view models are cleared in
        // onDestroy.
        mMainViewModel = new MainViewModel(
                Container.getInstance(this).getAppModel(),
                Container.getInstance(this).getChickenModel(),
                Container.getInstance(this).getChickenConnectionModel(),
                Container.getInstance(this).getInitializeModel(),
                Container.getInstance(this).getAppRateModel());
        mTimerListViewModel = new TimerListViewModel(
                Container.getInstance(this).getAppModel(),
                Container.getInstance(this).getAppEventModel(),
                Container.getInstance(this).getBleStateModel(),
                Container.getInstance(this).getChickenModel(),
                Container.getInstance(this).getChickenTimerModel());
        mRemoconViewModel = new RemoconViewModel(
                Container.getInstance(this).getAppModel(),
                Container.getInstance(this).getAppEventModel(),
                Container.getInstance(this).getBleStateModel(),
                Container.getInstance(this).getChickenModel(),
                Container.getInstance(this).getRemoconModel());

        // initView runs before the first page change so the toolbar and mActionBarView exist by
        // the time onBackStackChanged touches them.
        initView();

        // The page comes from saved state, else from the intent. A missing key falls back to the
        // timers page.
        if (savedInstanceState != null) {
            String pageName = savedInstanceState.getString(EXTRA_PAGE);
            mPageName = Optional.ofNullable(pageName).orElse(PAGE_TIMERS);
        } else {
            mPageName = Optional.ofNullable(getIntent().getStringExtra(EXTRA_PAGE)).orElse(PAGE_TIMERS);
        }
        // On recreation the restored fragment is already in content_view, so changePage returns
        // early when it shows the same page instead of adding a second copy.
        changePage(MainPage.forName(mPageName));
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Each stream is moved to the main thread because its handler shows a dialog or starts an
        // activity. An initialized event sends the user to the tutorial and finishes this screen,
        // and the rate request passes only true values.
        mMainViewModel.reconnect();
        mCompositeSubscription.addAll(
                mMainViewModel.getInitialized().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(v -> goToTutorialPage()),
                mMainViewModel.getInitializeError().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showErrorDialog),
                mMainViewModel.isNeedToRequest().observeOn(AndroidSchedulers.mainThread()).filter(b -> b)
                        .subscribe(b -> showRateDialog()));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only on creation, so initialization is retried whenever the
        // view model still reports it as needed.
        if (mMainViewModel.shouldInitialize()) {
            mMainViewModel.initializeApp();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handed to the fragment in the container view first, then to the default
        // handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ドロワーが開いていたら閉じておく
        mBinding.drawer.closeDrawer(GravityCompat.START);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key as the intent extra, so onCreate restores the page regardless
        // of whether it came from navigation or launch.
        outState.putString(EXTRA_PAGE, mPageName);

    }

    @Override
    protected void onDestroy() {
        // The listener is removed and subscriptions are cleared before super.onDestroy so no
        // callback reaches the destroyed views; this also ends the drawer click subscriptions made
        // in onDrawerSlide.
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        mTimerListViewModel.clear();
        mRemoconViewModel.clear();

        mCompositeSubscription.clear();
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Like onActivityResult, the permission result goes to the fragment in the container view
        // before the default handling.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // =============================================================================================
    // Override method
    // =============================================================================================

    @Override
    public void onBackPressed() {
        // ドロワーが開いていたら閉じる
        if (mBinding.drawer.isDrawerOpen(GravityCompat.START)) {
            mBinding.drawer.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // HOMEに戻る
            changePage(MainPage.HOME);
        } else { // アプリ終了
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        mBinding.drawer.closeDrawer(GravityCompat.START);
        // The drawer closes before the page changes. Only home, chickens, share and about send an
        // analytics event; other menu pages change the page silently. Returning true marks the
        // item as selected.
        MainPage mainPage = MainPage.forMenuId(item);
        changePage(mainPage);

        if (mainPage == MainPage.HOME) {
            Analytics.sendMainMenuSelectHomeEvent(this);
        } else if (mainPage == MainPage.CHICKENS) {
            Analytics.sendMainMenuSelectChickenEvent(this);
        } else if (mainPage == MainPage.SHARE) {
            Analytics.sendMainMenuSelectShareEvent(this);
        } else if (mainPage == MainPage.ABOUT) {
            Analytics.sendMainMenuSelectAboutEvent(this);
        }

        return true;
    }

    @Override
    public void onBackStackChanged() {
        // An empty content area means the last fragment was popped, so the activity finishes
        // rather than showing a blank screen.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_view);
        if (fragment == null) {
            finish();
            return;
        }
        // The page is recomputed from the fragment now shown, so mPageName also follows pops made
        // by the system back key, not only changePage.
        MainPage page = MainPage.forName(fragment);
        mPageName = page.getPageName();

        if (page.getMenuId() == R.id.nav_home) {
            mActionBarView.setVisibility(View.VISIBLE);
        } else {
            mActionBarView.setVisibility(View.GONE);
        }

        mBinding.toolbar.setTitle(page.getTitleResId());
        mBinding.navView.setCheckedItem(page.getMenuId());
    }

    // =============================================================================================
    // DrawerLayout.DrawerListener method
    // =============================================================================================

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // ドロワが開くごとに呼ばれるため、ドロワ内のViewが生成済かどうかチェックする
        if (mIconView1 != null) {
            // onDrawerSlide fires many times per opening; the flag limits the reload to the first
            // slide after a close, using the current list value rather than waiting for a new
            // emission.
            if (!mIsDrawerReloaded) {
                showChickens(mMainViewModel.getChickensValue());
            }
            mIsDrawerReloaded = true;

            return;
        }
        // First slide only: the views in the drawer header exist by now, so they are looked up and
        // wired once; later slides return above because mIconView1 is set.
        mIsDrawerReloaded = true;
        // ドロワ内のViewのイベントを登録する
        mIconView1 = (ChickenIconNameView) findViewById(R.id.ic_chicken1);
        mIconView2 = (ChickenIconNameView) findViewById(R.id.ic_chicken2);
        mIconView3 = (ChickenIconNameView) findViewById(R.id.ic_chicken3);
        mIconView4 = (ChickenIconNameView) findViewById(R.id.ic_chicken4);
        mAddIconView1 = (ChickenAddIconView) findViewById(R.id.ic_chicken_add1);
        mAddIconView2 = (ChickenAddIconView) findViewById(R.id.ic_chicken_add2);
        mAddIconView3 = (ChickenAddIconView) findViewById(R.id.ic_chicken_add3);
        mAddIconView4 = (ChickenAddIconView) findViewById(R.id.ic_chicken_add4);

        for (ChickenIconNameView chickenIconNameView : getIconViews()) {
            chickenIconNameView.setNameTextColor(ContextCompat.getColor(this, R.color.blk_main));
        }

        // Icon n maps to chicken index n-1 of the latest list. showChickens makes icon n visible
        // only when the list has at least n entries, so the visible icons match the indices they
        // read. Any add icon opens the same dialog. The last subscription keeps the icons in step
        // with the list, keeping only the newest list under backpressure.
        mCompositeSubscription.addAll(
                RxView.clicks(mIconView1).
                        withLatestFrom(mMainViewModel.getChickens(), (v, chickens) ->
                                chickens.get(0).getUuid())
                        .subscribe(this::goToChickenDetailPage),
                RxView.clicks(mIconView2).
                        withLatestFrom(mMainViewModel.getChickens(), (v, chickens) ->
                                chickens.get(1).getUuid())
                        .subscribe(this::goToChickenDetailPage),
                RxView.clicks(mIconView3).
                        withLatestFrom(mMainViewModel.getChickens(), (v, chickens) ->
                                chickens.get(2).getUuid())
                        .subscribe(this::goToChickenDetailPage),
                RxView.clicks(mIconView4).
                        withLatestFrom(mMainViewModel.getChickens(), (v, chickens) ->
                                chickens.get(3).getUuid())
                        .subscribe(this::goToChickenDetailPage),
                RxView.clicks(mAddIconView1).subscribe(v -> showAddingChickenDialog()),
                RxView.clicks(mAddIconView2).subscribe(v -> showAddingChickenDialog()),
                RxView.clicks(mAddIconView3).subscribe(v -> showAddingChickenDialog()),
                RxView.clicks(mAddIconView4).subscribe(v -> showAddingChickenDialog()),
                mMainViewModel.getChickens().onBackpressureLatest().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showChickens));
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // No op
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Marks the drawer contents as stale so the next slide redraws them from the current
        // chicken list.
        mIsDrawerReloaded = false;
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // No op
    }

    // =============================================================================================
    // View position method
    // =============================================================================================

    private void initView() {
        // Actionbar設定
        setSupportActionBar(mBinding.toolbar);
        // The custom view replaces the built-in title; setDisplayOptions with the same flag as
        // mask turns on only the custom view bit and leaves the other display options unchanged.
        Optional.ofNullable(getSupportActionBar()).ifPresent(bar -> {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBarView = getLayoutInflater().inflate(R.layout.custom_actionbar, null);
            bar.setCustomView(mActionBarView);
        });

        // ドロワー設定
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mBinding.drawer, mBinding.toolbar, R.string.drawer_accessibility_open,
                R.string.drawer_accessibility_close);
        // The toggle links the toolbar's drawer button to the drawer, and syncState sets the
        // button to match the drawer's current open or closed state.
        mBinding.drawer.addDrawerListener(toggle);
        mBinding.drawer.addDrawerListener(this);
        toggle.syncState();
        mBinding.navView.setNavigationItemSelectedListener(this);
    }

    /**
     * ページの切り替え
     *
     * @param page 切り替え先のページ情報
     */
    private void changePage(@NonNull MainPage page) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The content area holds at most the root home pager plus one page stacked on it. From a
        // stacked page, the stack is popped first; the new page then replaces the home pager and
        // is stacked, so going chickens to about gives pop, then about over home.
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.content_view);
        if (currentFragment != null) {
            if (page.equals(MainPage.forName(currentFragment))) {
                return;
            }
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStackImmediate();
                currentFragment = fragmentManager.findFragmentById(R.id.content_view);
            }
            // The page shown after the pop, e.g. home, is not replaced by a new one of its kind.
            if (currentFragment != null && page.equals(MainPage.forName(currentFragment))) {
                return;
            }
        }

        // The home pager is never put on the back stack, so it stays the root that back presses
        // return to.
        Fragment fragment = page.createFragment();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content_view, fragment, fragment.getClass().getSimpleName());
        if (!(fragment instanceof HomePagerFragment)) {
            transaction.addToBackStack(null);
        }
        // commit is asynchronous; onBackStackChanged updates the toolbar and menu once the
        // transaction has run.
        transaction.commit();
    }

    // =============================================================================================
    // Item event method
    // =============================================================================================

    /**
     * ドロワー内のアイコンに値を設定するメソッド
     *
     * @param chickens ドロワー内に表示するchicken
     */
    private void showChickens(@NonNull List<Chicken> chickens) {
        // Every slot is hidden first so slots left over from a longer earlier list disappear.
        for (int i = 0; i < getIconViews().length; i++) {
            getIconViews()[i].setVisibility(View.INVISIBLE);
            getAddIconViews()[i].setVisibility(View.INVISIBLE);
        }
        // The loop runs one step past the list to place a single add icon in the first free slot.
        // With 2 chickens, icons 1 and 2 and add icon 3 show. With 0, only add icon 1 shows. With
        // 4, all icons show and no add icon, since index 4 is past the array.
        for (int i = 0; i <= chickens.size(); i++) {
            if (i == chickens.size()) {
                if (i < getAddIconViews().length) {
                    getAddIconViews()[i].setVisibility(View.VISIBLE);
                }
                break;
            }
            Chicken currentChicken = chickens.get(i);
            getIconViews()[i].setVisibility(View.VISIBLE);
            getIconViews()[i].showIcon(currentChicken.getIcon(),
                    currentChicken.getName(), false, ChickenManager.hasAlert(currentChicken),
                    currentChicken.getState());
            getAddIconViews()[i].setVisibility(View.INVISIBLE);
        }

    }

    /**
     * A fresh array is built on each call from the current fields, so entries are null until
     * onDrawerSlide has looked the views up.
     */
    private ChickenIconNameView[] getIconViews() {
        return new ChickenIconNameView[]{mIconView1, mIconView2, mIconView3, mIconView4};
    }

    private ChickenAddIconView[] getAddIconViews() {
        return new ChickenAddIconView[]{mAddIconView1, mAddIconView2, mAddIconView3, mAddIconView4};
    }

    /**
     * ChickenIconの追加画面表示
     */
    private void showAddingChickenDialog() {
        // The drawer closes before the dialog so the dialog and the later screens are not shown
        // over an open drawer.
        mBinding.drawer.closeDrawer(GravityCompat.START);
        DialogManager.showHowAddingChickensDialog(this, new DialogManager.HowAddingChickensHandler() {
            @Override
            public void onConnectNew() {
                // Connecting a new chicken starts the tutorial with the current chicken count,
                // while onShare opens the QR receiver; cancel does nothing.
                goToAddNewChickenPage();
            }

            @Override
            public void onShare() {
                goToReceiveQRPage();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    // =============================================================================================
    // Other method
    // =============================================================================================

    private void showErrorDialog(@NonNull InternalException exception) {
        DialogManager.showError(exception, MainActivity.this);
    }

    private void showRateDialog() {
        // Either answer ends the request, so it is not asked again.
        DialogManager.showRateRequestDialog(this, new DialogManager.OkCancelHandler() {
            @Override
            public void onOk() {
                mMainViewModel.endAppRate();
            }

            @Override
            public void onCancel() {
                mMainViewModel.endAppRate();
            }
        });
    }

    public void goToAddTimerPage() {
        // null is passed where goToEditTimerPage passes a timer uuid.
        startActivity(TimerEditActivity.createIntent(this, null));
    }

    public void goToEditTimerPage(@NonNull String timerUuid) {
        startActivity(TimerEditActivity.createIntent(this, timerUuid));
    }

    public void goToMovementPage(@NonNull String chickenUuid) {
        // Movement and firmware share the chicken detail path and differ only in the
        // ChickenEditActivity page constant passed.
        goToChickenDetailPage(chickenUuid, ChickenEditActivity.PAGE_MOVEMENT);
    }

    public void goToFirmwarePage(@NonNull String chickenUuid) {
        goToChickenDetailPage(chickenUuid, ChickenEditActivity.PAGE_FIRMWARE);
    }

    public void goToChickenListPage() {
        changePage(MainPage.CHICKENS);
    }

    public void goToChickenDetailPage(@NonNull String chickenUuid) {
        goToChickenDetailPage(chickenUuid, ChickenEditActivity.PAGE_NONE);
    }

    public void goToChickenDetailPage(@NonNull String chickenUuid, @ChickenEditActivity.Page int pageNumber) {
        // When no fragment is found under the nav_chickens id, the chicken list page is shown
        // first, so returning from the edit screen lands on that list.
        if (getSupportFragmentManager().findFragmentById(R.id.nav_chickens) == null) {
            goToChickenListPage();
        }
        startActivity(ChickenEditActivity.createIntent(this, chickenUuid, pageNumber));
    }

    public void goToSendQRPage() {
        startActivity(ShareSenderQRActivity.createIntent(this));
    }

    public void goToReceiveQRPage() {
        startActivity(ShareReceiverQRActivity.createIntent(this));
    }

    public void goToAddNewChickenPage() {
        // The tutorial receives how many chickens the main view model currently holds.
        startActivity(TutorialActivity.createIntent(this, mMainViewModel.getChickensValue().size()));
    }

    public void goToRecoveryPage() {
        startActivity(ChickenRecoveryFindActivity.createIntent(this));
    }

    public void goToFaqPage() {
        startActivity(AppInfoWebActivity.createIntent(this, AppInfoWebActivity.PAGE_SUPPORT_FAQ));
    }

    public void goToTroubleshootingPage() {
        startActivity(AppInfoWebActivity.createIntent(this, AppInfoWebActivity.PAGE_SUPPORT_BREAK));
    }

    private void goToTutorialPage() {
        // Called when initialization completes; the tutorial starts with a count of 0 and this
        // screen finishes, so back does not return to it.
        startActivity(TutorialActivity.createIntent(this, 0));
        finish();
    }

}
