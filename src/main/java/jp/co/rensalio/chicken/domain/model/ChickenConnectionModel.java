/*
 * Runs BLE connections to chicken peripherals. It listens to repository streams of connected and
 * disconnected peripheral addresses, reads each device's status, and sorts it against the stored
 * chickens by address, conflicted ID and ID. Each case leads to a path that authenticates,
 * registers or rejects the device, and results go out on four subjects. The public commands set
 * the connection mode, the pause flag and the ignore interval, and the processing paths read them.
 * connectNew arms a timer that stops connecting and emits a timeout, unless a new-chicken path
 * cancels it first.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.co.rensalio.chicken.domain.api.BleChickenApi;
import jp.co.rensalio.chicken.domain.api.BleChickenConnectionApi;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenStatus;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.DevicePermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.repository.AuthRepository;
import jp.co.rensalio.chicken.domain.repository.BleStateRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.util.app.ByteUtils;
import jp.co.rensalio.chicken.util.lib.MyTimer;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Connection and disconnection events arrive on computation-scheduler threads, while the public
 * commands and the BLE-power callback run on their callers' threads. The state fields below are
 * shared by both.
 */
public class ChickenConnectionModel {

    //** Parameters **//

    private static final long IGNORED_NEW_CONNECTION_TIME_INTERVAL_MILLIS = 30 * 1000L;
    /**
     * This ignore window is used after reconnect(); the shorter one above is used after
     * connectNew(). Either one is applied through mIgnoredConnectionTimeIntervalMillis when a
     * peripheral is rejected.
     */
    private static final long IGNORED_RECONNECTION_TIME_INTERVAL_MILLIS = 180 * 1000L;
    /**
     * This is the timeout used by the no-argument connectNew().
     */
    private static final long NEW_CONNECTION_TIMEOUT_MILLIS = 20 * 1000L;

    //** Variables **//

    private final PublishSubject<Chicken> mConnectedNew = PublishSubject.create();
    /**
     * Emits chickens that were matched to a stored record and authenticated by paths 1, 2, 3, 5, 6
     * and 7.
     */
    private final PublishSubject<Chicken> mReconnected = PublishSubject.create();
    /**
     * Emits a stored chicken after its state has been reset to CONNECTING on disconnection.
     */
    private final PublishSubject<Chicken> mDisconnected = PublishSubject.create();
    /**
     * Fires with a null item when the connectNew timer runs out.
     */
    private final PublishSubject<Void> mTimeoutConnectNew = PublishSubject.create();

    /**
     * Holds how long a rejected peripheral is ignored. connectNew sets it to 30 s and reconnect to
     * 180 s; _cleanUp leaves it unchanged.
     */
    private long mIgnoredConnectionTimeIntervalMillis = IGNORED_NEW_CONNECTION_TIME_INTERVAL_MILLIS;
    /**
     * This is null until the first connectNew. Each connectNew replaces it, and every stop,
     * reconnect or successful new connection cancels it.
     */
    private MyTimer mNewConnectionTimer = null;

    //** State Variables **//

    private ConnectionMode mConnectionMode = ConnectionMode.STOP;
    /**
     * When true, processConnection rejects every incoming peripheral before reading its status.
     */
    private boolean mIsConnectionPause = false;

    //** Accessors **//

    public Observable<Chicken> getConnectedNew() {
        return mConnectedNew;
    }

    public Observable<Chicken> getReconnected() {
        return mReconnected;
    }

    public Observable<Chicken> getDisconnected() {
        return mDisconnected;
    }

    public Observable<Void> getTimeoutConnectNew() {
        return mTimeoutConnectNew;
    }

    // Sub Model References //
    private final BleChickenApi mBleChickenApi;
    private final BleChickenConnectionApi mBleChickenConnectionApi;
    private final ChickenModel mChickenModel;
    private final ChickenTimerModel mTimerModel;

    // Repository References //
    private final AuthRepository mAuthRepo;
    private final ChickenRepository mChickenRepo;
    private final BleStateRepository mBleStateRepo;

    //** Life-Cycle Methods **//

    public ChickenConnectionModel(@NonNull AuthRepository aAuthRepository,
                                  @NonNull ChickenRepository aChickenRepository,
                                  @NonNull BleStateRepository aBleStateRepository,
                                  @NonNull BleChickenApi aBleChickenApi,
                                  @NonNull BleChickenConnectionApi aBleChickenConnectionApi,
                                  @NonNull ChickenModel aChickenModel,
                                  @NonNull ChickenTimerModel aTimerModel) {
        // Injected repositories
        mAuthRepo = aAuthRepository;
        mChickenRepo = aChickenRepository;
        mBleStateRepo = aBleStateRepository;

        // Injected models
        mBleChickenApi = aBleChickenApi;
        mBleChickenConnectionApi = aBleChickenConnectionApi;
        mChickenModel = aChickenModel;
        mTimerModel = aTimerModel;

        // Empty addresses are dropped. observeOn hands each address to processConnection one at a
        // time and in arrival order, off the emitting thread, so the blocking BLE reads do not run
        // on it. The buffer keeps bursts from being lost.
        aChickenRepository.getConnectedPAddress()
                .onBackpressureBuffer()
                .asObservable()
                .filter(s -> !s.isEmpty())
                .observeOn(Schedulers.computation())
                .subscribe(this::processConnection);

        // Disconnections get the same filtering and sequential delivery as connections.
        aChickenRepository.getDisconnectedPAddress()
                .onBackpressureBuffer()
                .asObservable()
                .filter(s -> !s.isEmpty())
                .observeOn(Schedulers.computation())
                .subscribe(this::processDisconnection);

        // distinctUntilChanged acts only on a real power change, so a repeated "on" does not
        // re-accept peripherals or rewrite states.
        aBleStateRepository.isBlePoweredOn()
                .onBackpressureLatest()
                .asObservable()
                .distinctUntilChanged()
                .subscribe((isOn) -> {
                    // When power returns, all peripherals are accepted again and stored chickens
                    // that are not connected are shown as CONNECTING.
                    if (isOn) {
                        mBleChickenConnectionApi.acceptAllPeripheralConnection();
                        updateChickensStateConnectingWithoutConnected();
                    } else {
                        // When power goes off, all peripherals are dropped; their states change
                        // later through the disconnection stream.
                        mBleChickenConnectionApi.disconnectAllPeripherals();
                    }
                });
    }

    /**
     * Resets the mode and pause state and clears the API's connections. The constructor's
     * subscriptions stay active.
     */
    void _cleanUp() {
        if (mNewConnectionTimer != null) mNewConnectionTimer.cancel();
        mConnectionMode = ConnectionMode.STOP;
        mIsConnectionPause = false;
        mBleChickenConnectionApi.clearConnection();
    }

    //** Public Command Methods **//

    public void connectNew() {
        // Uses the default 20-second window.
        connectNew(NEW_CONNECTION_TIMEOUT_MILLIS);
    }

    public void connectNew(long aConnectionInterval) {
        // The limit is the stored count plus one, so there is room for exactly one extra device.
        // For example, 2 stored chickens allow up to 3 connections.
        Log.i(getClass().getSimpleName(), "Request Connect New - (limit: " + (getConnectableChickensDirectly().size() + 1) + ")");

        mConnectionMode = ConnectionMode.CONNECT_NEW;
        mIgnoredConnectionTimeIntervalMillis = IGNORED_NEW_CONNECTION_TIME_INTERVAL_MILLIS;
        // Any running attempt is stopped first, and connect then restarts it with the new limit.
        mBleChickenConnectionApi.stopConnecting();
        mBleChickenConnectionApi.acceptAllPeripheralConnection();
        mBleChickenConnectionApi.connect(getConnectableChickensDirectly().size() + 1);

        // Cancelling the previous timer leaves only the latest window able to fire a timeout.
        if (mNewConnectionTimer != null) mNewConnectionTimer.cancel();
        // On expiry, stopConnecting sets STOP and stops the API before the timeout event is
        // emitted. Paths 9 and 11 cancel this timer when they succeed.
        mNewConnectionTimer = new MyTimer(() -> {
            stopConnecting();
            mTimeoutConnectNew.onNext(null);
        }, aConnectionInterval);
    }

    public void reconnect() {
        Log.i(getClass().getSimpleName(), "Request Reconnect");

        mBleChickenConnectionApi.acceptAllPeripheralConnection();
        updateChickensStateConnectingWithoutConnected(); // 接続済み以外をCONNECTINGにする
        // Unlike connectNew, there is no extra slot here: 3 stored chickens give a limit of 3.
        int connectionLimit = getConnectableChickensDirectly().size();

        // 既に接続中の台数・現在のモードと接続しようとする台数が同じであれば再接続処理を行わない
        if (mConnectionMode == ConnectionMode.RECONNECT &&
                connectionLimit == mBleChickenConnectionApi.getChickenConnectionLimit()) {
            Log.d(getClass().getSimpleName(), "Do not restart reconnection because of no change for connection state and limit" + connectionLimit);
            return;
        }
        // This runs only when a restart will happen. Switching to reconnection cancels a pending
        // connectNew timeout, so that timeout event never fires.
        if (mNewConnectionTimer != null) mNewConnectionTimer.cancel();

        mConnectionMode = ConnectionMode.RECONNECT;
        // Rejected devices are ignored for 180 s during reconnection, against 30 s for new
        // connections.
        mIgnoredConnectionTimeIntervalMillis = IGNORED_RECONNECTION_TIME_INTERVAL_MILLIS;
        mBleChickenConnectionApi.stopConnecting();
        mBleChickenConnectionApi.connect(connectionLimit);
    }

    // Method that stops connecting completely
    public void stopConnecting() {
        // This leaves the pause flag and the ignore interval as they are.
        Log.i(getClass().getSimpleName(), "Stop Connecting");
        mConnectionMode = ConnectionMode.STOP;
        if (mNewConnectionTimer != null) mNewConnectionTimer.cancel();
        mBleChickenConnectionApi.stopConnecting();
    }

    // Sets the connection limit to zero and ignores incoming connections until resumed
    public void pauseConnecting() {
        Log.i(getClass().getSimpleName(), "Pause Connecting");
        // The mode is kept. The flag makes processConnection reject any peripheral that still
        // connects.
        mBleChickenConnectionApi.updateChickenConnectionLimit(0);
        mIsConnectionPause = true;
    }

    public void resumeConnecting() {
        Log.i(getClass().getSimpleName(), "Resume Connecting");
        // The limit goes back to the stored count without the extra slot that connectNew adds.
        mBleChickenConnectionApi.updateChickenConnectionLimit(getConnectableChickensDirectly().size());
        mBleChickenConnectionApi.acceptAllPeripheralConnection();
        updateChickensStateConnectingWithoutConnected(); // 接続済み以外をCONNECTINGにする
        mIsConnectionPause = false;
    }

    public void disconnect(@NonNull List<String> aUuids) {
        // UUIDs are mapped to stored peripheral addresses. If the lookup or the disconnect throws
        // a RuntimeException, the exception is printed and nothing more is done.
        try {
            List<String> pAddresses = Stream.of(mChickenRepo.findByUuids(aUuids))
                    .map(Chicken::getPAddress)
                    .collect(Collectors.toList());
            mBleChickenConnectionApi.disconnectPeripherals(pAddresses);
        } catch (RuntimeException aRTEx) {
            aRTEx.printStackTrace();
        }
    }

    public void disconnectAll() {
        mBleChickenConnectionApi.disconnectAllPeripherals();
    }

    //** Internal Query Methods **//

    @NonNull
    private List<Chicken> getConnectableChickensDirectly() {
        // Returns the current value of the stored-chickens stream. Its size sets the connection
        // limits.
        return mChickenRepo.getChickens().getValue();
    }

    //** Internal Command Methods **//

    private void processConnection(@NonNull String aPAddress) {
        Log.d(getClass().getSimpleName(), "Connection process - Start: P (" + aPAddress + ")");

        // Pausing is checked before any BLE read, so a paused connection costs only a disconnect
        // and an ignore.
        if (mIsConnectionPause) {
            Log.v(getClass().getSimpleName(), "Connection is in pause");
            processIgnoringConnection(aPAddress);
            return;
        }

        ChickenStatus status;
        try {
            // If the status cannot be read, the peripheral is disconnected without an ignore
            // window.
            status = mBleChickenApi.readStatus(aPAddress);
            Log.d(getClass().getSimpleName(), "Read status: " + status);
        } catch (InternalException iEx) {
            Log.e(getClass().getSimpleName(), "Connection process - Chicken connection with peripheral: " + aPAddress + ", Error: " + iEx);
            mBleChickenConnectionApi.disconnectPeripheral(aPAddress);
            return;
        }

        try {
            // A stored chicken at this address is checked by ID and paired flag. Same ID and
            // paired gives path 1, same ID and unpaired gives path 2, different ID and paired
            // gives path 3, and different ID and unpaired gives path 5. A lookup that throws
            // InternalException counts as no match.
            Chicken chicken = mChickenRepo.findByPAddress(aPAddress);

            // Arrays.equals compares the ID bytes by content.
            if (Arrays.equals(chicken.getId(), status.getId())) {
                if (status.isPaired()) { // Re-connect chicken
                    processReConnection(chicken, status, aPAddress);
                } else { // Reset & Connect conflicted chicken
                    processResetConflictedIdConnection(chicken, aPAddress, status);
                }
            } else {
                if (status.isPaired()) { // Re-connect with changed ID chicken
                    processReconnectIdChangedConnection(chicken, aPAddress, status);
                } else { // Reset & Re-connect with changed ID chicken
                    processResetConnection(chicken, aPAddress, status);
                }
            }
        } catch (InternalException exPAddress) { // The chicken IS NOT EXIST with same peripheral address
            try {
                // Conflicted IDs are checked before plain IDs, so a device whose ID is recorded as
                // conflicted goes to path 7 even if another chicken holds that ID.
                Chicken conflictedIdChicken = mChickenRepo.findByConflictedId(status.getId());
                processFirstSharedConflictedIdConnection(conflictedIdChicken, aPAddress, status);
            } catch (InternalException ignored) { // The chicken is NOT SHARED WITH conflicted ID
                try {
                    Chicken idChicken = mChickenRepo.findById(status.getId());
                    // A stored chicken that has this ID but a different address is reconnected if
                    // the device is paired (path 6). If the device is unpaired, it is registered
                    // as new with a fresh ID (path 9).
                    if (status.isPaired()) { // Re-connect shared chicken
                        processFirstSharedConnection(idChicken, aPAddress, status);
                    } else { // Connect conflicted (non-paired) chicken
                        processFirstConflictedIdConnection(aPAddress, status);
                    }
                } catch (InternalException ex) { // The chicken is NOT EXIST with same ID
                    // With no match at all, a paired device is rejected and an unpaired one is
                    // registered with its own ID (path 11).
                    if (status.isPaired()) { // Connect paired chicken
                        processUsedBySomeone(aPAddress);
                    } else { // Connect new chicken
                        processFirstConnection(aPAddress, status);
                    }
                }
            }
        }
    }

    // 1. Re-connect chicken
    private void processReConnection(@NonNull Chicken chicken, @NonNull ChickenStatus status, @NonNull String aPAddress) {
        // The steps run in a fixed order. The device is authenticated with the stored token first,
        // then the ID is reconciled, the battery read, the record saved as CONNECTED, and the
        // device clock set.
        Log.i(getClass().getSimpleName(), "Connection process 1 - Reconnect chicken");

        try {
            auth(chicken.getToken(), status.getAuthSeed(), aPAddress);
            chicken = reNewChickenId(chicken, aPAddress, status);

            int batteryLevel = mBleChickenApi.readBattery(aPAddress).getLevel();

            chicken = updateChicken(chicken, status, aPAddress, batteryLevel, ConnectionState.CONNECTED);

            mBleChickenApi.requestSetWeekTime(aPAddress, System.currentTimeMillis());

            // A failed timer refresh is only printed, so the chicken is still reported as
            // reconnected.
            try {
                refreshTimersIfNeeded(chicken, status);
            } catch (RuntimeException rtEx) {
                rtEx.printStackTrace();
            }

            mReconnected.onNext(chicken);
        } catch (InternalException iEx) {
            // The stored chicken is passed on, so a permission failure can mark it
            // CONNECTION_ERROR.
            processError(iEx, aPAddress, chicken);
        } catch (RuntimeException rtEx) {
            processError(new ProgramException(rtEx), aPAddress, chicken);
        }
    }

    // 2. Reset & Connect conflicted chicken
    private void processResetConflictedIdConnection(@NonNull Chicken chicken, @NonNull String aPAddress, @NonNull ChickenStatus status) {
        // The device is unpaired, so the stored token is written to it before authenticating with
        // that same token. No ID renewal is needed because the IDs already match.
        Log.i(getClass().getSimpleName(), "Connection process 2 - Connect Conflicted chicken after Reset");

        try {
            mBleChickenApi.writeNewDeviceToken(aPAddress, chicken.getToken());
            auth(chicken.getToken(), status.getAuthSeed(), aPAddress);
            int batteryLevel = mBleChickenApi.readBattery(aPAddress).getLevel();
            chicken = updateChicken(chicken, status, aPAddress, batteryLevel, ConnectionState.CONNECTED);

            mBleChickenApi.requestSetWeekTime(aPAddress, System.currentTimeMillis());

            try {
                refreshTimersIfNeeded(chicken, status);
            } catch (RuntimeException rtEx) {
                rtEx.printStackTrace();
            }

            mReconnected.onNext(chicken);
        } catch (InternalException iEx) {
            processError(iEx, aPAddress, chicken);
        } catch (RuntimeException rtEx) {
            processError(new ProgramException(rtEx), aPAddress, chicken);
        }
    }

    // 3. Reconnect with changed ID chicken
    private void processReconnectIdChangedConnection(@NonNull Chicken chicken, @NonNull String aPAddress, @NonNull ChickenStatus status) {
        Log.i(getClass().getSimpleName(), "Connection process 3 - Reconnect with changed ID chicken");
        // Shares path 1, where reNewChickenId handles the ID difference.
        processReConnection(chicken, status, aPAddress);
    }

    // 5. Reset connection
    private void processResetConnection(@NonNull Chicken chicken, @NonNull String aPAddress, @NonNull ChickenStatus status) {
        // This is path 2 plus reNewChickenId, because here the device's ID differs from the stored
        // one.
        Log.i(getClass().getSimpleName(), "Connection process 5 - Reset connection");

        try {
            mBleChickenApi.writeNewDeviceToken(aPAddress, chicken.getToken());
            auth(chicken.getToken(), status.getAuthSeed(), aPAddress);
            chicken = reNewChickenId(chicken, aPAddress, status);

            int batteryLevel = mBleChickenApi.readBattery(aPAddress).getLevel();

            chicken = updateChicken(chicken, status, aPAddress, batteryLevel, ConnectionState.CONNECTED);

            mBleChickenApi.requestSetWeekTime(aPAddress, System.currentTimeMillis());

            try {
                refreshTimersIfNeeded(chicken, status);
            } catch (RuntimeException rtEx) {
                rtEx.printStackTrace();
            }

            mReconnected.onNext(chicken);
        } catch (InternalException iEx) {
            processError(iEx, aPAddress, chicken);
        } catch (RuntimeException rtEx) {
            processError(new ProgramException(rtEx), aPAddress, chicken);
        }
    }

    // 6. First shared connection
    private void processFirstSharedConnection(@NonNull Chicken chicken, @NonNull String aPAddress, @NonNull ChickenStatus status) {
        // The device is paired, so no token is written. updateChicken moves the stored record to
        // this new address.
        Log.i(getClass().getSimpleName(), "Connection process 6 - Reconnect shared chicken");

        try {
            auth(chicken.getToken(), status.getAuthSeed(), aPAddress);
            int batteryLevel = mBleChickenApi.readBattery(aPAddress).getLevel();

            chicken = updateChicken(chicken, status, aPAddress, batteryLevel, ConnectionState.CONNECTED);

            mBleChickenApi.requestSetWeekTime(aPAddress, System.currentTimeMillis());

            try {
                refreshTimersIfNeeded(chicken, status);
            } catch (RuntimeException rtEx) {
                rtEx.printStackTrace();
            }

            mReconnected.onNext(chicken);
        } catch (InternalException iEx) {
            processError(iEx, aPAddress, chicken);
        } catch (RuntimeException rtEx) {
            processError(new ProgramException(rtEx), aPAddress, chicken);
        }
    }

    // 7. First shared conflicted ID connection
    private void processFirstSharedConflictedIdConnection(@NonNull Chicken chicken, @NonNull String aPAddress, @NonNull ChickenStatus status) {
        // The stored token is written, the device gets the stored ID back, and the conflicted ID
        // is cleared before saving. After that, findByConflictedId no longer matches this chicken.
        Log.i(getClass().getSimpleName(), "Connection process 7 - First shared chicken with conflicted ID");

        try {
            mBleChickenApi.writeNewDeviceToken(aPAddress, chicken.getToken());
            auth(chicken.getToken(), status.getAuthSeed(), aPAddress);
            mBleChickenApi.requestSetNewId(aPAddress, chicken.getId());
            int batteryLevel = mBleChickenApi.readBattery(aPAddress).getLevel();
            chicken.setConflictedId(null); // 競合IDをnullに

            chicken = updateChicken(chicken, status, aPAddress, batteryLevel, ConnectionState.CONNECTED);

            mBleChickenApi.requestSetWeekTime(aPAddress, System.currentTimeMillis());

            try {
                refreshTimersIfNeeded(chicken, status);
            } catch (RuntimeException rtEx) {
                rtEx.printStackTrace();
            }

            mReconnected.onNext(chicken);
        } catch (InternalException iEx) {
            // Null is passed, so a permission failure here does not change the stored chicken's
            // state.
            processError(iEx, aPAddress, null);
        } catch (RuntimeException rtEx) {
            processError(new ProgramException(rtEx), aPAddress, null);
        }
    }

    // 9. First connection of conflicted chicken
    private void processFirstConflictedIdConnection(@NonNull String aPAddress, @NonNull ChickenStatus status) {
        Log.i(getClass().getSimpleName(), "Connection process 9 - Connect Conflicted chicken");

        // During reconnection, unknown unpaired devices are disconnected and ignored for the
        // 180-second window.
        if (mConnectionMode == ConnectionMode.RECONNECT) {
            processIgnoringConnection(aPAddress); // 再接続中は新規の接続を無視する
            return;
        }

        try {
            byte[] authToken = mAuthRepo.getAuthToken();
            mBleChickenApi.writeNewDeviceToken(aPAddress, authToken);
            auth(authToken, status.getAuthSeed(), aPAddress);
            // A freshly generated ID replaces the device's own ID, which matched an existing
            // chicken. It is written to the device before the record is created.
            byte[] newId = mChickenModel.genNewId();
            mBleChickenApi.requestSetNewId(aPAddress, newId);

            Chicken connectedNewChicken = createChicken(newId, aPAddress, status, authToken);

            int batteryLevel = mBleChickenApi.readBattery(aPAddress).getLevel();

            // createChicken already stored the address and status, so only the battery and the
            // CONNECTED state are written here.
            connectedNewChicken = updateChicken(connectedNewChicken, null, null, batteryLevel, ConnectionState.CONNECTED);

            mBleChickenApi.requestSetWeekTime(aPAddress, System.currentTimeMillis());

            // The timer is cancelled before emitting, so the timeout event does not follow a
            // success. The mode stays CONNECT_NEW.
            if (mNewConnectionTimer != null) mNewConnectionTimer.cancel();
            mConnectedNew.onNext(connectedNewChicken);
        } catch (InternalException iEx) {
            processError(iEx, aPAddress, null);
        } catch (RuntimeException rtEx) {
            processError(new ProgramException(rtEx), aPAddress, null);
        }
    }

    // 11. First connection of chicken
    private void processFirstConnection(@NonNull String aPAddress, @NonNull ChickenStatus status) {
        Log.i(getClass().getSimpleName(), "Connection process 11 - Connect chicken at first");

        // Outside RECONNECT, that is in CONNECT_NEW or STOP, an unknown unpaired device is
        // registered here.
        if (mConnectionMode == ConnectionMode.RECONNECT) { // 再接続の時だけはモード状態で接続を待機
            processIgnoringConnection(aPAddress);
            return;
        }

        try {
            byte[] authToken = mAuthRepo.getAuthToken();
            mBleChickenApi.writeNewDeviceToken(aPAddress, authToken);
            auth(authToken, status.getAuthSeed(), aPAddress);

            // The device's own ID is kept because no stored chicken uses it.
            Chicken connectedNewChicken = createChicken(status.getId(), aPAddress, status, authToken);
            int batteryLevel = mBleChickenApi.readBattery(aPAddress).getLevel();
            connectedNewChicken = updateChicken(connectedNewChicken, null, null, batteryLevel, ConnectionState.CONNECTED);

            mBleChickenApi.requestSetWeekTime(aPAddress, System.currentTimeMillis());

            if (mNewConnectionTimer != null) mNewConnectionTimer.cancel();
            mConnectedNew.onNext(connectedNewChicken);
        } catch (InternalException iEx) {
            iEx.printStackTrace();
            processError(iEx, aPAddress, null);
        } catch (RuntimeException rtEx) {
            processError(new ProgramException(rtEx), aPAddress, null);
        }
    }

    // Used by someone (paired chicken)
    private void processUsedBySomeone(@NonNull String aPAddress) {
        Log.w(getClass().getSimpleName(), "Connection process - Chicken has been used by someone: P " + aPAddress);
        // The peripheral is disconnected and then ignored for the current window, 30 s or 180 s
        // depending on the last mode command.
        mBleChickenConnectionApi.disconnectPeripheral(aPAddress);
        mBleChickenConnectionApi.ignorePeripheralConnection(aPAddress, mIgnoredConnectionTimeIntervalMillis);
    }

    private void processDisconnection(@NonNull String aPAddress) {
        Log.i(getClass().getSimpleName(), "Disconnection process - Chicken has been disconnected: P " + aPAddress);

        // A disconnected chicken is marked CONNECTING, not removed. Unknown addresses and other
        // runtime failures end with no event.
        try {
            Chicken chicken = mChickenRepo.findByPAddress(aPAddress);
            chicken = updateChicken(chicken, ConnectionState.CONNECTING);
            mDisconnected.onNext(chicken);
        } catch (ChickenNotExistException cMNotExEx) {
        } catch (RuntimeException ignore) {
            ignore.printStackTrace();
        }
    }

    private void processError(@NonNull InternalException iEx,
                              @NonNull String aPAddress,
                              @Nullable Chicken chicken) {
        // The exact class is compared, so a subclass of DevicePermissionException takes the else
        // branch.
        if (iEx.getClass() == DevicePermissionException.class) { // 権限がない場合
            // The state update is best-effort. The peripheral is rejected either way.
            if (chicken != null) {
                try {
                    updateChicken(chicken, ConnectionState.CONNECTION_ERROR);
                } catch (RuntimeException ignore) {
                }
            }
            processUsedBySomeone(aPAddress);
        } else {
            // For other errors no ignore window is set, so the peripheral may connect again at
            // once.
            mBleChickenConnectionApi.disconnectPeripheral(aPAddress);
            Log.e(getClass().getSimpleName(), "Connection process: " + aPAddress + ", error: " + iEx);
        }
    }

    private void processIgnoringConnection(@NonNull String aPAddress) {
        Log.d(getClass().getSimpleName(), "Connection process - Ignore chicken connection: P " + aPAddress);
        mBleChickenConnectionApi.disconnectPeripheral(aPAddress);
        mBleChickenConnectionApi.ignorePeripheralConnection(aPAddress, mIgnoredConnectionTimeIntervalMillis);
    }

    private void auth(@NonNull byte[] authToken, @NonNull byte[] authSeed, @NonNull String aPAddress)
            throws InternalException {
        // The hashed value is computed from the token and the device's seed, and only that value
        // is written to the device.
        byte[] hashedToken = mAuthRepo.calcHashedToken(authToken, authSeed);
        mBleChickenApi.writeHashedDeviceToken(aPAddress, hashedToken);
    }

    @NonNull
    private Chicken updateChicken(@NonNull Chicken chicken,
                                  @Nullable ChickenStatus status,
                                  @Nullable String pAddress,
                                  @Nullable Integer batteryLevel,
                                  @Nullable ConnectionState aState) throws InternalException {

        // At least one argument must be given, otherwise a ProgramException is thrown.
        if (status == null && pAddress == null && batteryLevel == null && aState == null) {
            throw new ProgramException("Should use some params of `updateChicken()` in ChickenConenctionModel");
        }

        // With only a state given, the fields are left alone and the state is written by UUID.
        if (aState != null && status == null && pAddress == null && batteryLevel == null) {
            return mChickenRepo.update(chicken.getUuid(), aState);
        }

        // The fields are set on the passed object before saving, so the caller's instance is
        // changed too.
        if (pAddress != null) {
            chicken.setPAddress(pAddress);
        }

        if (status != null) {
            chicken.setVersion(status.getVersion());
            chicken.setRevision(status.getRevision());
            // The device holds the position as sent, swapped when the chicken is reversed.
            chicken.setPosition(status.getPosition().reverse(chicken.isReversed()));
            chicken.setMovement(status.getMovement());
            chicken.setRunningDuration(status.getDuration());
        }

        if (batteryLevel != null) {
            chicken.setBatteryLevel(batteryLevel);
            // The battery sync time is the moment of the read.
            chicken.setBatteryLastSyncDate(new Date(System.currentTimeMillis()));
        }

        // The fields are saved first. A state, if given, is then written by UUID in a second call,
        // and that call's result is returned.
        Chicken updatedChicken = mChickenRepo.update(chicken);

        if (aState != null) {
            return mChickenRepo.update(chicken.getUuid(), aState);
        }

        return updatedChicken;
    }

    @NonNull
    private Chicken updateChicken(Chicken chicken, ConnectionState aState) throws InternalException {
        // Writes only the state, by UUID, with no field changes.
        return mChickenRepo.update(chicken.getUuid(), aState);
    }

    @NonNull
    private Chicken createChicken(@NonNull byte[] id,
                                  @NonNull String pAddress,
                                  @NonNull ChickenStatus status,
                                  @NonNull byte[] authToken) throws InternalException {

        // The record gets a random UUID, default name and icon, and the given token, and starts
        // out CONNECTED. Its position is taken from the status unchanged, whereas updateChicken
        // applies reverse.
        final Chicken chickenEntityBeforeStore = new Chicken(
                UUID.randomUUID().toString(),
                id, pAddress,
                mChickenModel.genDefaultName(),
                mChickenModel.genDefaultIcon(),
                authToken,
                status.getDuration(),
                status.getPosition(),
                status.getMovement(),
                status.getVersion(),
                status.getRevision(),
                status.getUpdateCount(),
                -1,
                false,
                ConnectionState.CONNECTED
        );

        return mChickenRepo.create(chickenEntityBeforeStore);
    }

    @NonNull
    private Chicken reNewChickenId(@NonNull Chicken chicken,
                                   @NonNull String pAddress,
                                   @NonNull ChickenStatus status)
            throws InternalException {

        // Matching IDs leave the chicken untouched.
        if (Arrays.equals(chicken.getId(), status.getId())) {
            return chicken;
        }

        // A lookup by the device's ID that throws a RuntimeException counts as no other holder.
        boolean isSharedChicken = true;

        try {
            mChickenRepo.findById(status.getId());
        } catch (RuntimeException rtEx) {
            isSharedChicken = false;
        }

        byte[] newIdByte = status.getId();

        // If the device ID is already taken, a fresh one is generated. For example, with stored ID
        // A, device ID B and B held by another chicken, C is saved and written to the device. If B
        // is free, the record simply takes B.
        if (isSharedChicken) {
            newIdByte = mChickenModel.genNewId();
        }

        chicken.setId(newIdByte);
        chicken = mChickenRepo.update(chicken);

        // The record is saved before the device write. If the write fails, the stored ID has
        // already changed.
        if (isSharedChicken) {
            mBleChickenApi.requestSetNewId(pAddress, newIdByte);
        }

        return chicken;
    }

    private void refreshTimersIfNeeded(@NonNull Chicken chicken,
                                       @NonNull ChickenStatus status)
            throws InternalException {

        // Matching update counts mean the timers are current, so the refresh is skipped.
        if (chicken.getUpdateCount() == status.getUpdateCount()) return;

        mTimerModel._refresh(chicken.getUuid());
    }

    private void updateChickensStateConnectingWithoutConnected() {
        ConnectionState idleState = ConnectionState.CONNECTING;
        List<Chicken> chickens = mChickenRepo.getChickens().getValue();

        for (Chicken chicken : chickens) {
            // Connected chickens keep their state, and every other chicken is shown as CONNECTING.
            if (chicken.getState() == ConnectionState.CONNECTED) continue;
            try {
                mChickenRepo.update(chicken.getUuid(), idleState);
            } catch (InternalException iEx) {
                // A failed update is logged, and the loop goes on with the remaining chickens.
                Log.e(getClass().getSimpleName(), "Update Chicken: " + ByteUtils.pretty(chicken.getId()) + "State: " + idleState + ", error: " + iEx);
            }
        }
    }

    private void updateAllChickensState(@NonNull ConnectionState aState) {
        List<Chicken> chickens = mChickenRepo.getChickens().getValue();
        // Every stored chicken gets the given state, and each failure is logged without stopping
        // the loop.
        for (Chicken chicken : chickens) {
            try {
                mChickenRepo.update(chicken.getUuid(), aState);
            } catch (InternalException iEx) {
                Log.e(getClass().getSimpleName(), "Update Chicken: " + ByteUtils.pretty(chicken.getId()) + "State: " + aState + ", error: " + iEx);
            }
        }
    }

    //** Protocols **//

    public enum ConnectionMode {
        CONNECT_NEW,
        RECONNECT,
        STOP
    }
}
