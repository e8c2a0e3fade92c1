/*
 * Keeps an in-memory, observable list of Chicken entities in step with the Realm-backed store and
 * with BLE connection events. Each read opens a default Realm, loads ChickenObject rows through
 * ChickenDataStore, and enriches each one into a Chicken with its timer uuids, derived connection
 * state, update flag and peripheral name. Writes go to the store first, then publish a new list
 * through mChickens, either by reloading everything in refreshChickens or by editing the cached
 * list directly. Connection state is derived partly from the cached list itself, so the cache is
 * both the output of one load and an input to the next. BLE callbacks are registered in the
 * constructor and removed in tearDown.
 */
package jp.co.rensalio.chicken.data.repository;

import android.support.annotation.NonNull;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.rensalio.chicken.data.data_store.BleChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenFirmwareDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerDataStore;
import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerObject;
import jp.co.rensalio.chicken.data.service.Translator;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.repository.BleStateRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Holds the single Chicken cache; the constructor registers this instance with
 * BleChickenDataStore, so tearDown is what detaches those callbacks again.
 */
public class ChickenRepositoryImpl implements ChickenRepository {

    private final ChickenDataStore mChickenDataStore;
    private final ChickenTimerDataStore mTimerDataStore;
    private final ChickenFirmwareDataStore mFirmwareDataStore;
    private final BleChickenDataStore mBleChickenDataStore;
    private final BleStateRepository mBleStateRepo;


    /**
     * Seeded with an empty mutable list, so getValue() is usable during the first load. findAll
     * and findNot publish new lists, while create, deleteAll and updateCachedState mutate the
     * current list and re-emit the same reference.
     */
    private final BehaviorSubject<List<Chicken>> mChickens =
            BehaviorSubject.create(new ArrayList<>());
    /**
     * Receives a single entity when its derived state differs from its cached entry, when it is
     * not cached yet, or when updateCachedState changes it.
     */
    private final PublishSubject<Chicken> mStateChangedChicken = PublishSubject.create();
    /**
     * Fed only by the BLE connect callback with the peripheral address; as a PublishSubject it
     * does not replay to late subscribers.
     */
    private final PublishSubject<String> mConnectedPAddress = PublishSubject.create();
    private final PublishSubject<String> mDisconnectedPAddress = PublishSubject.create();


    public ChickenRepositoryImpl(@NonNull ChickenDataStore chickenDataStore,
                                 @NonNull ChickenTimerDataStore timerDataStore,
                                 @NonNull ChickenFirmwareDataStore firmwareDataStore,
                                 @NonNull BleChickenDataStore bleChickenDataStore,
                                 @NonNull BleStateRepository bleStateRepo) {
        this.mChickenDataStore = chickenDataStore;
        this.mTimerDataStore = timerDataStore;
        this.mFirmwareDataStore = firmwareDataStore;
        this.mBleChickenDataStore = bleChickenDataStore;
        this.mBleStateRepo = bleStateRepo;

        // Runs after every field is set, because the load reads the data stores and mChickens;
        // mChickens is already built by its field initializer at this point.
        refreshChickens();

        // The callback value is ignored; any BLE state change reloads every chicken so getState
        // can recompute each connection state.
        bleChickenDataStore.onStateChangedFor(this, s -> refreshChickens());
        bleChickenDataStore.onConnectedFor(this, peripheral -> mConnectedPAddress.onNext(peripheral.getAddress()));
        bleChickenDataStore.onDisconnectedFor(this, peripheral -> mDisconnectedPAddress.onNext(peripheral.getAddress()));
    }

    @Override
    public BehaviorSubject<List<Chicken>> getChickens() {
        // A BehaviorSubject replays the most recent list to each new subscriber, so subscribers
        // start with the current cache.
        return mChickens;
    }

    @Override
    public PublishSubject<Chicken> getStateChangedChicken() {
        return mStateChangedChicken;
    }

    @Override
    public PublishSubject<String> getConnectedPAddress() {
        return mConnectedPAddress;
    }

    @Override
    public PublishSubject<String> getDisconnectedPAddress() {
        return mDisconnectedPAddress;
    }

    @Override
    public void tearDown() {

        // Removes the three callbacks that the constructor registered under this same key.
        mBleChickenDataStore.offAllEventsFor(this);

    }

    @Override
    public void refreshChickens() {

        // Failures are logged or printed and not rethrown, so the subject keeps its previous list
        // and callers of refreshChickens see no error.
        try {
            Log.v(this.getClass().getSimpleName(), "Update Chickens <-- refreshChickens");
            // findAll compares each fresh entity with the cached list before this onNext replaces
            // it, so state-change events fire during the load itself.
            mChickens.onNext(findAll());
        } catch (InternalException e) {
            Log.e(this.getClass().getSimpleName(), "Refresh Chickens Failed: " + e.toString());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    @Override
    @NonNull
    public Chicken create(final Chicken entity) throws InternalException {

        // The Realm is closed by try-with-resources; toChickenWithExtraParams opens its own
        // instance while this one is still open.
        try (Realm realm = Realm.getDefaultInstance()) {
            Chicken chicken = toChickenWithExtraParams(
                    mChickenDataStore.create(entity, realm)
            );

            // Appends the new entity to the cached list in place instead of reloading, then
            // re-emits that same list.
            mChickens.getValue().add(chicken);
            Log.v(this.getClass().getSimpleName(), "Update Chickens <-- create");
            mChickens.onNext(mChickens.getValue());

            return chicken;
        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            // Any other runtime failure is rethrown as ProgramException carrying only the
            // original's text; InternalException passes through unchanged. Every method below uses
            // the same mapping.
            throw new ProgramException(e.toString());
        }
    }

    @Override
    @NonNull
    public List<Chicken> findAll() throws InternalException {

        // Results keep the order returned by the data store, and each row is enriched separately.
        try (Realm realm = Realm.getDefaultInstance()) {
            return toChickensWithExtraParams(
                    mChickenDataStore.findAll(realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

    }   // findAll

    @Override
    @NonNull
    public Chicken findByUuid(@NonNull String uuid) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {
            return toChickenWithExtraParams(
                    mChickenDataStore.findByUuid(uuid, realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

    }   // findByUuid

    @Override
    @NonNull
    public List<Chicken> findByUuids(@NonNull List<String> uuids) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {
            return toChickensWithExtraParams(
                    mChickenDataStore.findByUuids(uuids, realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

    }   // findByUuids

    @Override
    @NonNull
    public Chicken findById(@NonNull byte[] id) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {

            return toChickenWithExtraParams(
                    mChickenDataStore.findById(id, realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

    }   // findById

    @Override
    @NonNull
    public List<Chicken> findByIds(@NonNull List<byte[]> ids) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {
            return toChickensWithExtraParams(
                    mChickenDataStore.findByIds(ids, realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

    }   // findByIds

    @Override
    @NonNull
    public Chicken findByPAddress(@NonNull String pAddress) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {

            return toChickenWithExtraParams(
                    mChickenDataStore.findByPAddress(pAddress, realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

    }   // findByPAddress

    @Override
    @NonNull
    public Chicken findByConflictedId(@NonNull byte[] conflictedId) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {

            return toChickenWithExtraParams(
                    mChickenDataStore.findByConflictedId(conflictedId, realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

    }   // findByConflictedId

    @Override
    @NonNull
    public Chicken update(@NonNull Chicken entity) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {
            // Writes, reloads the whole cache (which can fire state-change events), then loads the
            // entity again, so the result is a fresh object and not the cached instance.
            mChickenDataStore.update(entity, realm);
            refreshChickens();
            return findByUuid(entity.getUuid());

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }

    }   // update

    @Override
    @NonNull
    public List<Chicken> update(@NonNull List<Chicken> entities) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {

            List<Chicken> updateChickens = new ArrayList<>();
            for (Chicken chicken : entities) {
                mChickenDataStore.update(chicken, realm);

                // Logged once per entity, but the cache is reloaded only once, after all writes.
                Log.v(this.getClass().getSimpleName(), "Update Chickens <-- update");
            }

            refreshChickens();

            // The result is built from the cache after refreshChickens, so it holds the updated
            // values. A uuid that is absent from the cache adds nothing, and a duplicated uuid adds
            // its entry again.
            for (Chicken chicken : entities) {
                updateChickens.addAll(find(mChickens.getValue(), chicken.getUuid()));
            }

            return updateChickens;

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }

    }   // update

    @Override
    @NonNull
    public Chicken update(String chickenUuid, ConnectionState state) throws InternalException {

        // Loading through findByUuid already derives state and may itself emit on
        // mStateChangedChicken before any change below.
        Chicken chicken = findByUuid(chickenUuid);
        Log.i(this.getClass().getSimpleName(), "Update State " + chicken.getState() + " => " + state);

        ConnectionState validateConnectionState;
        // Starts as the constant that fromRawValue maps the requested state's raw value to, before
        // the overrides below.
        validateConnectionState = ConnectionState.fromRawValue(state.getRawValue());

        // Bluetoothがオフの場合は切断扱い、接続エラーは接続されるまで保持する
        if (!mBleStateRepo.isBlePoweredOn().getValue()) {
            validateConnectionState = ConnectionState.DISCONNECTED;

        } else if (state != ConnectionState.CONNECTED && chicken.getState() == ConnectionState.CONNECTION_ERROR) {

            validateConnectionState = ConnectionState.CONNECTION_ERROR;
        }

        // When the resolved state equals the loaded one, the cache is untouched and nothing is
        // emitted.
        if (validateConnectionState == chicken.getState()) {
            return chicken;
        }

        // This path starts from the freshly loaded chicken, but updateCachedState writes the state
        // into the cached entity instead.
        return updateCachedState(chicken, validateConnectionState);

    }   // update

    /**
     * Changes the first cached entity with the same uuid and a different state, re-emits the list
     * and that entity, and returns it. When no such entry exists, it returns oldChicken, whose
     * state is still the previous value.
     */
    private Chicken updateCachedState(@NonNull Chicken oldChicken,
                                      @NonNull ConnectionState state) {

        for (Chicken chicken : mChickens.getValue()) {
            if (chicken.getUuid().equals(oldChicken.getUuid()) && !chicken.getState().equals(state)) {

                chicken.setState(state);
                Log.i(this.getClass().getSimpleName(), "Chicken: " + oldChicken.getUuid() + " was updated connection state: " + state);

                mChickens.onNext(mChickens.getValue());
                mStateChangedChicken.onNext(chicken);
                return chicken;
            }
        }

        return oldChicken;
    }

    /**
     * Removes the row and then emits a new filtered list instead of reloading; entries match when
     * their id bytes are equal by content.
     */
    @Override
    public void delete(byte[] id) throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {
            mChickenDataStore.delete(id, realm);

            Log.v(this.getClass().getSimpleName(), "Update Chickens <-- delete");
            mChickens.onNext(findNot(mChickens.getValue(), id));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }

    }   // delete

    @Override
    public void delete(String uuid) throws InternalException {

        // Same as deleting by id, but entries are dropped by exact uuid equality.
        try (Realm realm = Realm.getDefaultInstance()) {
            mChickenDataStore.delete(uuid, realm);

            Log.v(this.getClass().getSimpleName(), "Update Chickens <-- delete");
            mChickens.onNext(findNot(mChickens.getValue(), uuid));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }

    }   // delete

    @Override
    public void deleteAll() throws InternalException {

        try (Realm realm = Realm.getDefaultInstance()) {
            mChickenDataStore.deleteAll(realm);
            // Clearing in place means anyone holding the previous list reference also sees it
            // empty.
            mChickens.getValue().clear();
            Log.v(this.getClass().getSimpleName(), "Update Chickens <-- deleteAll");
            mChickens.onNext(mChickens.getValue());

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }

    }   // deleteAll

    @Override
    @NonNull
    public String findPAddressByCUuid(@NonNull String uuid) throws InternalException {

        // Performs a full load with enrichment just to read the address, so it can also emit a
        // state-change event.
        return findByUuid(uuid).getPAddress();

    }   // findPAddressByCUuid


    @NonNull
    private List<Chicken> toChickensWithExtraParams(
            @NonNull List<ChickenObject> chickenObjects) throws InternalException {

        // Opens one Realm per object through toChickenWithExtraParams; an empty input gives an
        // empty list.
        List<Chicken> chickenEntities = new ArrayList<>();
        for (ChickenObject chickenObj : chickenObjects) {
            chickenEntities.add(toChickenWithExtraParams(chickenObj));
        }

        return chickenEntities;

    }   // toChickensWithExtraParams


    @NonNull
    private Chicken toChickenWithExtraParams(@NonNull ChickenObject chickenObject)
            throws InternalException {

        // Opened only for the timer lookup; the caller's own Realm is still open.
        try (Realm realm = Realm.getDefaultInstance()) {

            // 基本のデータ
            List<ChickenTimerObject> timerObjects =
                    mTimerDataStore.findByChickenUuidOrEmpty(chickenObject.getUuid(), realm);
            // Timer uuids keep the order returned by the timer store.
            List<String> timerUuids = new ArrayList<>(timerObjects.size());
            for (ChickenTimerObject timerObj : timerObjects) {
                timerUuids.add(timerObj.getUuid());
            }

            Chicken chicken = Translator.toChickenEntity(chickenObject, timerUuids);
            // Order matters: state is derived from the cached list before the caller publishes the
            // new one, and hasUpdate needs the translated version and revision.
            chicken.setState(getState(chicken));
            chicken.setHasUpdate(hasUpdate(chicken));
            chicken.setPName(mBleChickenDataStore.getPeripheralName(chicken));

            List<Chicken> existChickens = find(mChickens.getValue(), chickenObject.getUuid());
            // Only the first cached match is compared. Example: cached CONNECTED while BLE is off
            // gives DISCONNECTED, so an event fires; an uncached chicken always fires.
            if (existChickens.isEmpty() || !existChickens.get(0).getState().equals(chicken.getState())) {
                mStateChangedChicken.onNext(chicken);
            }

            return chicken;

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new ProgramException(e.toString());
        }

    }   // toChickenWithExtraParams


    @NonNull
    private ConnectionState getState(@NonNull Chicken chicken) {

        // Trace: BLE on, location granted and peripheral connected gives CONNECTED; on and granted
        // but not connected gives the cached state, or DISCONNECTED if uncached; BLE off or no
        // location gives DISCONNECTED.
        boolean available = mBleStateRepo.isBlePoweredOn().getValue();
        if (available && mBleStateRepo.isLocationGranted()) {

            if (mBleChickenDataStore.isConnected(chicken)) {
                return ConnectionState.CONNECTED;
            }

            List<Chicken> list = find(mChickens.getValue(), chicken.getUuid());
            if (!list.isEmpty()) {
                return list.get(0).getState();
            }
        }

        return ConnectionState.DISCONNECTED;
    }


    private boolean hasUpdate(@NonNull Chicken chicken) {

        FirmwareVersion latestVersion =
                mFirmwareDataStore.getLatestVersion(chicken.getRevision());

        // Strict comparison of raw versions against the latest for this chicken's revision: device
        // 3 with latest 4 gives true, while 4 and 4 gives false.
        return chicken.getVersion().getVersionRaw() < latestVersion.getVersionRaw();

    }   // hasUpdate


    @NonNull
    private List<Chicken> find(@NonNull List<Chicken> chickens, @NonNull String uuid) {
        // Returns every entry with an exactly equal uuid, in list order; callers read only index
        // 0.
        return Stream.of(chickens)
                .filter(chicken -> chicken.getUuid().equals(uuid))
                .collect(Collectors.toList());
    }   // find


    @NonNull
    private List<Chicken> findNot(@NonNull List<Chicken> chickens, byte[] id) {
        // Builds a new list and leaves the input untouched, keeping order and dropping every entry
        // whose id bytes equal the given ones.
        return Stream.of(chickens)
                .filterNot(chicken -> Arrays.equals(chicken.getId(), id))
                .collect(Collectors.toList());
    }   // findNot


    @NonNull
    private List<Chicken> findNot(@NonNull List<Chicken> chickens, @NonNull String uuid) {
        // Builds a new list without every entry whose uuid equals the given one, keeping the rest
        // in order.
        return Stream.of(chickens)
                .filterNot(chicken -> chicken.getUuid().equals(uuid))
                .collect(Collectors.toList());
    }   // findNot

}
