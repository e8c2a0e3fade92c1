/*
 * Builds the app's data stores, BLE APIs, repositories and domain models in a fixed order, with
 * each layer taking objects built before it. The result is kept as one static instance. setUp
 * replaces that instance on every call, while getInstance builds one only when none exists; both
 * methods are synchronized on the class. BleCentralManager is a separate process-wide singleton
 * that is set up only when it reports needSetUp, so a rebuilt Container reuses it. Callers ask
 * getInstance for a model, and refreshForMigration makes the models re-read stored data.
 */
package jp.co.rensalio.chicken.util.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import jp.co.rensalio.chicken.data.api.BleChickenApiImpl;
import jp.co.rensalio.chicken.data.api.BleChickenConnectionApiImpl;
import jp.co.rensalio.chicken.data.data_store.AppDataStore;
import jp.co.rensalio.chicken.data.data_store.AuthDataStore;
import jp.co.rensalio.chicken.data.data_store.BleChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenFirmwareDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerTargetDataStore;
import jp.co.rensalio.chicken.data.repository.AppEventRepositoryImpl;
import jp.co.rensalio.chicken.data.repository.AppRepositoryImpl;
import jp.co.rensalio.chicken.data.repository.AuthRepositoryImpl;
import jp.co.rensalio.chicken.data.repository.BleStateRepositoryImpl;
import jp.co.rensalio.chicken.data.repository.ChickenFirmwareRepositoryImpl;
import jp.co.rensalio.chicken.data.repository.ChickenRepositoryImpl;
import jp.co.rensalio.chicken.data.repository.ChickenTimerRepositoryImpl;
import jp.co.rensalio.chicken.data.service.ChickenTimerIdFactory;
import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.data.service.ble.dfu.BleDfuCentralManager;
import jp.co.rensalio.chicken.domain.model.AppBackgroundModel;
import jp.co.rensalio.chicken.domain.model.AppEventModel;
import jp.co.rensalio.chicken.domain.model.AppModel;
import jp.co.rensalio.chicken.domain.model.AppRateModel;
import jp.co.rensalio.chicken.domain.model.BleStateModel;
import jp.co.rensalio.chicken.domain.model.ChickenConnectionModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.ChickenTimerModel;
import jp.co.rensalio.chicken.domain.model.ChickenTimerValidModel;
import jp.co.rensalio.chicken.domain.model.ChickenValidModel;
import jp.co.rensalio.chicken.domain.model.DfuModel;
import jp.co.rensalio.chicken.domain.model.DfuVersionModel;
import jp.co.rensalio.chicken.domain.model.InitializeModel;
import jp.co.rensalio.chicken.domain.model.RemoconModel;
import jp.co.rensalio.chicken.domain.model.SharingModel;

/**
 * Builds the app's object graph once and hands out its models. It holds every object strongly,
 * because the BLE managers keep their callbacks in weak maps keyed by these objects.
 */
public class Container {
    private static final String TAG = "Container";
    /**
     * Stays null until setUp or getInstance first runs, and it is written and read only inside
     * those synchronized methods.
     */
    private static Container mInstance = null;

    // Data stores, APIs and repositories are kept only so they live as long as the models.
    private final BleCentralManager mBcm;
    private final AppDataStore mAppDataStore;
    private final AuthDataStore mAuthDataStore;
    private final BleChickenDataStore mBleChickenDataStore;
    private final ChickenDataStore mChickenDataStore;
    private final ChickenFirmwareDataStore mFirmwareDataStore;
    private final ChickenTimerDataStore mTimerDataStore;
    private final ChickenTimerTargetDataStore mTimerTargetDataStore;
    private final ChickenTimerIdFactory mTimerIdFactory;
    private final BleChickenApiImpl mBleChickenApi;
    private final BleChickenConnectionApiImpl mBleChickenConnectionApi;
    private final AppEventRepositoryImpl mAppEventRepo;
    private final AppRepositoryImpl mAppRepo;
    private final AuthRepositoryImpl mAuthRepo;
    private final BleStateRepositoryImpl mBleStateRepo;
    private final ChickenFirmwareRepositoryImpl mFirmwareRepo;
    private final ChickenRepositoryImpl mChickenRepo;
    private final ChickenTimerRepositoryImpl mTimerRepo;

    /**
     * Each getter returns the one model held here, for as long as this Container is the instance.
     */
    private final AppEventModel mAppEventModel;
    private final AppModel mAppModel;
    private final AppRateModel mAppRateModel;
    private final BleStateModel mBleStateModel;
    private final ChickenModel mChickenModel;
    private final ChickenValidModel mChickenValidModel;
    private final ChickenTimerValidModel mChickenTimerValidModel;
    private final ChickenTimerModel mChickenTimerModel;
    private final ChickenConnectionModel mChickenConnectionModel;
    private final AppBackgroundModel mAppBackgroundModel;
    private final RemoconModel mRemoconModel;
    private final SharingModel mSharingModel;
    private final DfuVersionModel mDfuVersionModel;
    private final DfuModel mDfuModel;
    private final InitializeModel mInitializeModel;

    /**
     * Builds the graph. Called from Application.onCreate, after the Realm configuration is set.
     */
    public static synchronized void setUp(@NonNull Context context) {
        // Builds a new graph on every call and replaces any existing one, so models handed out
        // earlier still belong to the old graph. Only the application context is passed on, so an
        // activity given as context is not kept.
        mInstance = new Container(context.getApplicationContext());
    }

    /**
     * Sets itself up from the application context if Application.onCreate has not done so yet.
     */
    @NonNull
    public static synchronized Container getInstance(@NonNull Context context) {
        // Both paths end with a non-null instance, because setUp always assigns one.
        if (mInstance == null) {
            setUp(context);
        }
        return mInstance;
    }

    private Container(@NonNull Context context) {
        Log.i(TAG, "Set up Container --");
        // This manager is shared with any other Container, and setUp runs on it only while
        // needSetUp is true. For example, a second setUp call reuses the manager already set up.
        mBcm = BleCentralManager.getInstance();
        if (mBcm.needSetUp()) {
            mBcm.setUp(context);
        }

        // Stores are built first because the APIs, repositories and models below take them as
        // arguments.
        mAppDataStore = new AppDataStore(context);
        mAuthDataStore = new AuthDataStore();
        // The BLE store shares mBcm with both BLE APIs built below.
        mBleChickenDataStore = new BleChickenDataStore(mBcm, context);
        mChickenDataStore = new ChickenDataStore();
        mFirmwareDataStore = new ChickenFirmwareDataStore();
        mTimerDataStore = new ChickenTimerDataStore();
        mTimerTargetDataStore = new ChickenTimerTargetDataStore();
        mTimerIdFactory = new ChickenTimerIdFactory();

        mBleChickenApi = new BleChickenApiImpl(mBcm);
        mBleChickenConnectionApi = new BleChickenConnectionApiImpl(mBcm);

        // One event repository is passed to every model below that takes app events, so they all
        // share the same source.
        mAppEventRepo = new AppEventRepositoryImpl(context);
        mAppRepo = new AppRepositoryImpl(mAppDataStore, context);
        mAuthRepo = new AuthRepositoryImpl(mAuthDataStore);
        mBleStateRepo = new BleStateRepositoryImpl(mBleChickenDataStore, context);
        mFirmwareRepo = new ChickenFirmwareRepositoryImpl(mFirmwareDataStore);
        // Needs mBleStateRepo, so the BLE state repository has to be built on an earlier line.
        mChickenRepo = new ChickenRepositoryImpl(mChickenDataStore, mTimerDataStore, mFirmwareDataStore, mBleChickenDataStore, mBleStateRepo);
        // Shares the chicken and timer store instances with mChickenRepo, so both repositories
        // work through the same objects.
        mTimerRepo = new ChickenTimerRepositoryImpl(mChickenDataStore, mTimerDataStore, mTimerTargetDataStore, mTimerIdFactory);

        mAppEventModel = new AppEventModel(mAppEventRepo);
        mAppModel = new AppModel(mAppRepo, mAppEventRepo);
        mAppRateModel = new AppRateModel(mAppRepo, mAppEventRepo);
        mBleStateModel = new BleStateModel(mAppEventRepo, mBleStateRepo);
        mChickenModel = new ChickenModel(mChickenRepo, mTimerRepo, mBleChickenApi, mBleChickenConnectionApi);
        // The only model here that takes no dependencies.
        mChickenValidModel = new ChickenValidModel();
        mChickenTimerValidModel = new ChickenTimerValidModel(mChickenRepo, mTimerRepo, mBleStateRepo, context);
        // Takes the timer validity model built on the line before.
        mChickenTimerModel = new ChickenTimerModel(mAppEventRepo, mChickenRepo, mTimerRepo, mBleChickenApi, mChickenTimerValidModel);
        // Takes mChickenModel and mChickenTimerModel, so it must follow both. The background, DFU
        // and initialize models in turn take this one, so they come after it.
        mChickenConnectionModel = new ChickenConnectionModel(mAuthRepo, mChickenRepo, mBleStateRepo,
                mBleChickenApi, mBleChickenConnectionApi, mChickenModel, mChickenTimerModel);
        mAppBackgroundModel = new AppBackgroundModel(mAppEventRepo, mChickenConnectionModel);
        mRemoconModel = new RemoconModel(mAppRepo, mChickenRepo, mBleStateRepo, mBleChickenApi);
        mSharingModel = new SharingModel(mAppRepo, mChickenRepo, mChickenModel);
        mDfuVersionModel = new DfuVersionModel(mFirmwareRepo);
        // BleDfuCentralManager is another process-wide singleton. It is fetched here and passed
        // on, but not kept in a field.
        mDfuModel = new DfuModel(mChickenRepo, mBleChickenApi, mChickenConnectionModel, BleDfuCentralManager.getInstance());
        // Built last because it takes six of the models above.
        mInitializeModel = new InitializeModel(mAppModel, mAppRateModel, mChickenModel,
                mChickenConnectionModel, mChickenTimerModel, mRemoconModel);
    }

    /**
     * Re-reads what the first Realm open may have migrated after the caches were filled: the
     * prefs, the chickens and the timers.
     */
    public void refreshForMigration() {
        // Prefs and chickens are refreshed first. An exception from either reaches the caller and
        // stops the timer refresh, because only the timer step is caught.
        mAppModel.refreshAll();
        mChickenModel.refreshAll();
        try {
            // Only RuntimeException is caught here, so an Error from this call still reaches the
            // caller.
            mTimerRepo.refreshTimers();
        } catch (RuntimeException e) {
            // The splash goes on with the timers already loaded.
            Log.e(TAG, "Refresh timers for migration: " + e);
        }
    }

    /**
     * Plain getters over the models built in the constructor. None of them returns null once a
     * Container exists.
     */
    public AppEventModel getAppEventModel() {
        return mAppEventModel;
    }
    public AppModel getAppModel() {
        return mAppModel;
    }
    public AppRateModel getAppRateModel() {
        return mAppRateModel;
    }
    public BleStateModel getBleStateModel() {
        return mBleStateModel;
    }
    public ChickenModel getChickenModel() {
        return mChickenModel;
    }
    public ChickenValidModel getChickenValidModel() {
        return mChickenValidModel;
    }
    public ChickenTimerValidModel getChickenTimerValidModel() {
        return mChickenTimerValidModel;
    }
    public ChickenTimerModel getChickenTimerModel() {
        return mChickenTimerModel;
    }
    public ChickenConnectionModel getChickenConnectionModel() {
        return mChickenConnectionModel;
    }
    public RemoconModel getRemoconModel() {
        return mRemoconModel;
    }
    public SharingModel getSharingModel() {
        return mSharingModel;
    }
    public DfuVersionModel getDfuVersionModel() {
        return mDfuVersionModel;
    }
    public DfuModel getDfuModel() {
        return mDfuModel;
    }
    public InitializeModel getInitializeModel() {
        return mInitializeModel;
    }
}
