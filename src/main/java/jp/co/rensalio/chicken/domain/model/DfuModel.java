/*
 * Drives a Bluetooth firmware update (DFU) with the Nordic DFU library and reports each stage on
 * PublishSubjects. setUp must run first: it hooks the DFU central manager's connect and disconnect
 * events, and its connect handler stops the scan timeout and, in update mode, starts the transfer.
 * updateFirmware asks a chicken to enter DFU mode, drops its normal connection and scans. The
 * recovery path instead scans with a timeout and then waits for recoveryFirmware.
 * mDfuProgressListener maps library callbacks back onto mIsDfuProcessing and the subjects.
 */
package jp.co.rensalio.chicken.domain.model;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Collections;

import jp.co.rensalio.chicken.data.service.ble.dfu.BleDfuCentralManager;
import jp.co.rensalio.chicken.data.service.ble.dfu.BleDfuPeripheral;
import jp.co.rensalio.chicken.domain.api.BleChickenApi;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceWorkingInProgressException;
import jp.co.rensalio.chicken.domain.exception.standard.DfuException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.TimeoutException;
import jp.co.rensalio.chicken.domain.exception.standard.UnexpectedException;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.service.DfuService;
import jp.co.rensalio.chicken.util.lib.MyTimer;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Nordic DFUライブラリによるアプリケーションAPIをラップしたもの。<br/>
 * Nordicのサービス及び本アプリのサービスに対してアプリ開発向けのAPIを提供する。<br/>
 * DFUライブラリを利用したファームウェア更新に関わるAPIをアプリに提供する。<br/>
 *
 */
public class DfuModel {
    /**
     * Name of the raw resource holding the firmware zip; setFirmwarePath builds an
     * android.resource URI from it.
     */
    private static final String DFU_ZIP_NAME = "dfu_1_4_1_a";
    /**
     * If a recovery scan has not connected after 20 s, the timer set in scanRecoveryDevice cancels
     * the scan and emits TimeoutException.
     */
    private static final long SCANNING_TIMEOUT_MILLIS = 20000L;
    private static final long ABORTING_TIMEOUT_MILLIS = 5000L;
    private final ChickenRepository mChickenRepo;
    private final BleChickenApi mChickenApi;
    private final ChickenConnectionModel mChickenConnectionModel;
    private final BleDfuCentralManager mDfuCentralManager;

    /* Dfu Observable */
    private final PublishSubject<Integer> mDfuProgressPercent = PublishSubject.create();
    private final PublishSubject<Void> mConnected = PublishSubject.create();
    private final PublishSubject<Void> mDisconnected = PublishSubject.create();
    private final PublishSubject<Void> mDfuStarted = PublishSubject.create();
    private final PublishSubject<Void> mDfuProcessStarted = PublishSubject.create();
    private final PublishSubject<Void> mDfuAborted = PublishSubject.create();
    private final PublishSubject<Void> mDfuCompleted = PublishSubject.create();
    private final PublishSubject<InternalException> mError = PublishSubject.create();


    @NonNull
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    /**
     * mFileType, mFilePath and mFileUri are filled by setFirmwarePath right before each transfer;
     * startDfu reads mFileType and mFileUri.
     */
    private Uri mFileUri;

    private int mFileType;

    private String mFilePath;

    private Uri mFileStreamUri;

    @Nullable
    private DfuServiceController mDfuController = null;

    @Nullable
    private MyTimer mScanTimer = null;

    @Nullable
    private MyTimer mAbortTimer = null;

    /**
     * Set by updateFirmware and cleared by the recovery methods; while it is true, the connect
     * handler in setUp starts the transfer itself.
     */
    private boolean mIsUpdateMode = false;

    /**
     * updateFirmware refuses to start while this is true. It is set by updateFirmware and
     * startDfu, and cleared by abortDfu and by the listener on completion, abort or error.
     */
    private boolean mIsDfuProcessing = false;

    public boolean isInDfuProcessing() {
        return mIsDfuProcessing;
    }

    public Observable<Void> getConnected() {
        return mConnected;
    }

    public Observable<Void> getDisconnected() {
        return mDisconnected;
    }

    public Observable<Integer> getDfuProgressPercent() {
        return mDfuProgressPercent;
    }

    public Observable<Void> getDfuStarted() {
        return mDfuStarted;
    }

    public Observable<Void> getDfuProcessStarted() {
        return mDfuProcessStarted;
    }

    public Observable<Void> getDfuAborted() {
        return mDfuAborted;
    }

    public Observable<Void> getDfuCompleted() {
        return mDfuCompleted;
    }

    public Observable<InternalException> getError() {
        return mError;
    }

    /* Constructor */

    public DfuModel(@NonNull ChickenRepository chickenRepository,
                    @NonNull BleChickenApi bleChickenApi,
                    @NonNull ChickenConnectionModel chickenConnectionModel,
                    @NonNull BleDfuCentralManager dfuCentralManager) {
        mChickenRepo = chickenRepository;
        mChickenApi = bleChickenApi;
        mChickenConnectionModel = chickenConnectionModel;
        mDfuCentralManager = dfuCentralManager;
    }


    /**
     * The handlers are registered with this instance as owner and removed in tearDown by
     * offAllEvents. The context captured here is the one startDfu uses when the connection comes
     * up in update mode.
     */
    public void setUp(@NonNull Context context) {
        Log.v(getClass().getSimpleName(), "Set Up");
        mDfuCentralManager.onConnectedFor(this, peripheral -> {
            clearTimer(mScanTimer);
            if (mIsUpdateMode) {
                startDfu(context);
            }
            mConnected.onNext(null);
        });
        mDfuCentralManager.onDisconnectedFor(this, peripheral -> mDisconnected.onNext(null));
    }

    /**
     * abortDfu also resumes the normal connection handling that startDfu paused, even when no
     * transfer was running.
     */
    public void tearDown() {
        Log.v(getClass().getSimpleName(), "Tear Down");
        mDfuCentralManager.offAllEvents();
        mDfuCentralManager.cleanUp();
        abortDfu();
        clearTimer(mScanTimer);
        clearTimer(mAbortTimer);
    }


    /**
     * Routes the library's progress, completion, abort and error callbacks to
     * mDfuProgressListener, and so to this model's subjects.
     */
    public void registerProgressListener(@NonNull Context context) {
        Log.v(getClass().getSimpleName(), "Register Progress Listener");
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);
    }

    public void unregisterProgressListener(@NonNull Context context) {
        Log.v(getClass().getSimpleName(), "Unregister Progress Listener");
        DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);
    }


    /*
    *
    * Operations for Update Firmware
    *
    * */


    public void updateFirmware(@NonNull String chickenUuid, @NonNull Context context) {
        try {
            Log.d(getClass().getSimpleName(), "Update Firmware to: " + chickenUuid);
            Chicken chicken = mChickenRepo.findByUuid(chickenUuid);
            if (mIsDfuProcessing) {
                throw new DeviceWorkingInProgressException();
            }

            mIsDfuProcessing = true;
            mIsUpdateMode = true;

            // The DFU-mode request goes out before the normal connection is dropped; the DFU
            // central manager then scans, and when it connects, the setUp handler sees
            // mIsUpdateMode and calls startDfu.
            mChickenApi.requestStartDfuMode(chicken.getPAddress());
            mChickenConnectionModel.disconnect(Collections.singletonList(chicken.getUuid()));
            mDfuCentralManager.scanAndConnect(context);

        } catch (InternalException e) {
            e.printStackTrace();
            mError.onNext(e);
        } catch (RuntimeException e) {  // unexpected error
            e.printStackTrace();
            mError.onNext(new UnexpectedException(e));
        }
    }


    /*
    *
    * Operations for Recovery Firmware
    *
    * */

    public void scanRecoveryDevice(@NonNull Context context) {
        Log.d(getClass().getSimpleName(), "Scan Recovery Device");
        // Unlike updateFirmware, no DFU-mode request is sent and mIsUpdateMode is cleared, so a
        // connection only emits getConnected. The new timer replaces any earlier one, so only one
        // timeout is pending.
        mIsUpdateMode = false;
        mDfuCentralManager.scanAndConnect(context);
        clearTimer(mScanTimer);
        mScanTimer = new MyTimer(() -> {
            cancelScanningRecoveryDevice();
            mError.onNext(new TimeoutException());
        }, SCANNING_TIMEOUT_MILLIS);
    }

    public void cancelScanningRecoveryDevice() {
        Log.d(getClass().getSimpleName(), "Cancel Scanning Recovery Device");
        mIsUpdateMode = false;
        // Cancels the pending connection attempt, disconnects and stops the timeout; the timeout
        // itself calls this before emitting TimeoutException.
        mDfuCentralManager.cancelConnection();
        mDfuCentralManager.disconnect();
        clearTimer(mScanTimer);
    }

    public void recoveryFirmware(@NonNull Context context) {
        Log.d(getClass().getSimpleName(), "Recovery Device Begin...");
        mIsUpdateMode = false;
        // Starts the transfer to whatever device the recovery scan connected to; if none is
        // connected, startDfu emits DeviceNotConnectedException.
        startDfu(context);
    }


    /*
    *
    * Common Operations Between Update & Recovery Options
    *
    * */


    private void startDfu(@NonNull Context context) {
        BleDfuPeripheral peripheral = mDfuCentralManager.getPeripheral();
        // A null peripheral means the connection was lost after the connect event; the transfer is
        // then not started and no flag changes.
        if (peripheral == null) {
            mError.onNext(new DeviceNotConnectedException());
            Log.w(getClass().getSimpleName(), "  But, Peripheral was already disconnected");
            return;
        }

        Log.i(getClass().getSimpleName(), "Start DFU - Address: " + peripheral.getAddress());

        // (指定した公式のDfuServiceを利用する前にこの操作はしておく)
        registerProgressListener(context);
        // abortDfu is the only place in this class that resumes the connection handling paused
        // here.
        mChickenConnectionModel.pauseConnecting();
        setFirmwarePath(context);

        DfuServiceInitiator initiator = new DfuServiceInitiator(peripheral.getAddress())
                .setDeviceName(peripheral.getDevice().getName())
                .setKeepBond(false);
        initiator.setPacketsReceiptNotificationsEnabled(true);
        // setFirmwarePath, called just above, always sets TYPE_AUTO, so the bundled zip URI is
        // passed as the firmware.
        if (mFileType == DfuService.TYPE_AUTO) {
            initiator.setZip(mFileUri, null);
        } else {
            // zip以外のファイル種別には対応していない
            Log.w(getClass().getSimpleName(), "Need to call setFirmwarePath(:) before udpate ro recovery");
        }

        // Because this line sets the flag and emits getDfuStarted, the listener's
        // onDfuProcessStarting does not emit a second time.
        mDfuController = initiator.start(context, DfuService.class);
        mIsDfuProcessing = true;
        mDfuStarted.onNext(null);
    }

    /**
     * pauseDfu and resumeDfu do nothing until a transfer has been started.
     */
    public void pauseDfu() {
        if (mDfuController != null) {
            mDfuController.pause();
        }
    }

    public void resumeDfu() {
        if (mDfuController != null) {
            mDfuController.resume();
        }
    }

    public void abortDfu() {
        // Clears the busy flag and resumes normal connection handling even when no controller
        // exists; the library reports the finished abort later through onDfuAborted.
        clearTimer(mAbortTimer);
        mAbortTimer = new MyTimer(() -> {
        }, ABORTING_TIMEOUT_MILLIS);
        if (mDfuController != null) {
            mDfuController.abort();
        }
        mChickenConnectionModel.resumeConnecting();
        mIsDfuProcessing = false;
    }


    /*
    *
    * Utils
    *
    * */


    // ファームウェアはアプリのrawリソースに同梱したzipを利用する
    private void setFirmwarePath(@NonNull Context context) {
        mFileType = DfuService.TYPE_AUTO;
        mFilePath = "android.resource://" + context.getPackageName() + "/raw/" + DFU_ZIP_NAME;
        mFileUri = Uri.parse(mFilePath);
        mFileStreamUri = null;
    }

    /**
     * Accepts null so callers can cancel timers that were never created.
     */
    private void clearTimer(@Nullable MyTimer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }


    /*
    * Firmware Update Listener
    * */


    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        // The empty overrides ignore those library stages; the others keep mIsDfuProcessing in
        // step with the library and forward events to the subjects.
        @Override
        public void onDeviceConnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            // Emits getDfuStarted only when this model has not already marked a transfer as
            // running, which avoids a duplicate after startDfu.
            if (!mIsDfuProcessing) {
                mIsDfuProcessing = true;
                mDfuStarted.onNext(null);
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log.d(getClass().getSimpleName(), "DFU Process Started");
            mDfuProcessStarted.onNext(null);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Only the percent is forwarded; speed and part counts are dropped.
            mDfuProgressPercent.onNext(percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log.i(getClass().getSimpleName(), "DFU Completed");
            // Completion and abort both cancel mAbortTimer and clear the busy flag, so
            // updateFirmware can start again.
            clearTimer(mAbortTimer);
            mIsDfuProcessing = false;
            mDfuCompleted.onNext(null);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log.d(getClass().getSimpleName(), "DFU Aborted");
            clearTimer(mAbortTimer);
            mIsDfuProcessing = false;
            mDfuAborted.onNext(null);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log.w(getClass().getSimpleName(), "DFU Error Occured: " + message);
            mIsDfuProcessing = false;
            // Wraps the library's error code, error type and message in DfuException for getError
            // subscribers.
            mError.onNext(new DfuException(error, errorType, message));
        }
    };
}
