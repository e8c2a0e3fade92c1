/*
 * Checks whether a timer may be edited, activated or deactivated, and reports the outcome on
 * paired RxJava subjects instead of returning it. Each public valid* method runs a package-private
 * _valid* check that throws on the first rule that fails. The wrapper then emits null on the
 * matching Ok subject, or the exception on the matching Error subject. The checks read the
 * Bluetooth power state, the location permission and the chicken and timer repositories, and use
 * private helpers for the connection, existence, vacancy and firing-time rules. Because the
 * subjects are PublishSubjects, callers must subscribe before calling a validator, or the result
 * is lost.
 */
package jp.co.rensalio.chicken.domain.model;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Date;
import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.InternalChickenValidException;
import jp.co.rensalio.chicken.domain.exception.chicken_valid.ValidNameOverLengthException;
import jp.co.rensalio.chicken.domain.exception.standard.BluetoothStateOffException;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.EmptyChickenTargetException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationPermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyInLocalException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyOnChickenException;
import jp.co.rensalio.chicken.domain.exception.standard.NotEnoughIntervalFiringNonRepeatTimerException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerNotExistException;
import jp.co.rensalio.chicken.domain.repository.BleStateRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenTimerRepository;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.util.app.BleUtils;
import jp.co.rensalio.chicken.util.app.MyDate;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * タイマーを編集する画面に表示しているタイマーに関する引数のバリデーションを行う。<br/>
 *
 */
public class ChickenTimerValidModel {

    /**
     * Limit on non-INACTIVE timers per chicken, used by isNoTimerVacancyOnChicken; a chicken has
     * no vacancy once it reaches this count, not only when it exceeds it.
     */
    private final static int MAX_NUM_OF_ACTIVE_TIMERS_PER_CHICKEN = 15;

    /**
     * Upper bound on the timer name length, counted in bytes of the platform default encoding
     * rather than in characters.
     */
    private final static int MAX_NAME_BYTES = 40;

    private final ChickenRepository mChickenRepo;

    private final ChickenTimerRepository mTimerRepo;

    private final BleStateRepository mBleStateRepo;

    private final Context mContext;

    /**
     * Each Ok/Error pair below carries the outcome of one validator; an Ok emission carries null
     * because only the event itself matters.
     */
    private final PublishSubject<Void> mNameOk = PublishSubject.create();

    private final PublishSubject<InternalChickenValidException> mNameError = PublishSubject.create();

    private final PublishSubject<Void> mUpdatingOk = PublishSubject.create();

    private final PublishSubject<InternalException> mUpdatingError = PublishSubject.create();

    private final PublishSubject<Void> mActivatingOk = PublishSubject.create();

    private final PublishSubject<InternalException> mActivatingError = PublishSubject.create();

    private final PublishSubject<Void> mInactivatingOk = PublishSubject.create();

    private final PublishSubject<InternalException> mInactivatingError = PublishSubject.create();

    public Observable<Void> getNameOk() {
        return mNameOk;
    }

    public Observable<InternalChickenValidException> getNameError() {
        return mNameError;
    }

    public Observable<Void> getUpdatingOk() {
        return mUpdatingOk;
    }

    public Observable<InternalException> getUpdatingError() {
        return mUpdatingError;
    }

    public Observable<Void> getActivatingOk() {
        return mActivatingOk;
    }

    public Observable<InternalException> getActivatingError() {
        return mActivatingError;
    }

    public Observable<Void> getInactivatingOk() {
        return mInactivatingOk;
    }

    public Observable<InternalException> getInactivatingError() {
        return mInactivatingError;
    }

    public ChickenTimerValidModel(@NonNull ChickenRepository chickenRepo, @NonNull ChickenTimerRepository timerRepo, @NonNull BleStateRepository bleStateRepo, @NonNull Context context) {
        mChickenRepo = chickenRepo;
        mTimerRepo = timerRepo;
        mBleStateRepo = bleStateRepo;
        mContext = context;
    }

    /**
     * Emits on either mNameOk or mNameError for each call; an empty name passes here, unlike in
     * ChickenValidModel.validateName.
     */
    public void validateName(@NonNull String name) {
        try {
            // With UTF-8, Android's default charset, 13 kana at three bytes each make 39 bytes and
            // pass, while 14 make 42 and fail.
            if (name.getBytes().length > MAX_NAME_BYTES) {
                throw new ValidNameOverLengthException();
            }
            mNameOk.onNext(null);

        } catch (InternalChickenValidException e) {
            mNameError.onNext(e);
        }
    }

    /**
     * Only InternalException is caught, so any other exception from the checks propagates to the
     * caller and neither subject emits.
     */
    public void validUpdatingTimer(@NonNull ChickenTimer timer) {
        try {
            _validUpdatingTimer(timer);
            mUpdatingOk.onNext(null);
        } catch (InternalException e) {
            mUpdatingError.onNext(e);
        }
    }

    public void validActivatingTimer(@NonNull ChickenTimer timer) {
        try {
            _validActivatingTimer(timer);
            mActivatingOk.onNext(null);
        } catch (InternalException e) {
            mActivatingError.onNext(e);
        }
    }

    public void validInactivatingTimer(@NonNull ChickenTimer timer) {
        try {
            _validInactivatingTimer(timer);
            mInactivatingOk.onNext(null);
        } catch (InternalException e) {
            mInactivatingError.onNext(e);
        }
    }


    /**
     *
     * タイマー編集に必要な引数をサービスに渡す前に、事前に存在するエラーを列挙する。<br/>
     * id が空の場合、新規作成と判断する。<br/>
     *
     * @param timer
     * @throws InternalException
     */
    void _validUpdatingTimer(@NonNull ChickenTimer timer) throws InternalException {
        // Rules are checked in a fixed order and the first failure is thrown, so the caller sees
        // one error even when several apply. A Bluetooth-off or missing-permission problem is
        // reported ahead of any data problem.
        if (!mBleStateRepo.isBlePoweredOn().getValue()) {
            throw new BluetoothStateOffException();
        }
        if (!BleUtils.isLocationGranted(mContext)) {
            throw new LocationPermissionException();
        }

        // エラー1(重要)
        if (timer.getChickenUuids().isEmpty()) {
            throw new EmptyChickenTargetException();
        }

        // エラー2(通信が必要なエラー)
        if (containsDisconnectedChicken(timer.getChickenUuids())) {
            // containsDisconnectedChicken returns false if its lookup throws, so an unknown
            // chicken UUID falls through to the existence check below instead of failing here.
            throw new DeviceNotConnectedException();
        }

        // An empty UUID marks a timer that is not stored yet. For such a timer the failed lookup
        // below is expected and ignored; for a non-empty UUID the same failure becomes
        // TimerNotExistException.
        boolean isNewTimer = timer.getUuid().isEmpty();
        try {
            mTimerRepo.findByUuid(timer.getUuid());
        } catch (InternalException e) {  // not found timer would occur this exception
            // エラー3(新規作成の場合はありえない)
            if (!isNewTimer) {
                // idが存在するのに、タイマーのインスタンスがない
                // 本来はありえない
                throw new TimerNotExistException();  // その他：ありえないエラー
            }
        }

        // エラー4(新規作成の場合はありえない)
        if (isChickensNotExist(timer.getChickenUuids())) {
            throw new ChickenNotExistException();  // その他：ありえないエラー
        }

        // エラー5
        if (isNewTimer && !mTimerRepo.hasUnusedTimerId()) {
            // Only new timers need a free local timer id, so edits of an existing timer skip this
            // check.
            throw new NoTimerVacancyInLocalException();
        }

        // エラー6
        if (isNoTimerVacancyOnChickens(timer)) {
            // If the stored timer is found, isNoTimerVacancyOnChickens checks only the chickens
            // this edit adds; if the lookup fails, it checks every selected chicken.
            throw new NoTimerVacancyOnChickenException();
        }

        // エラー7
        if (isCloseToFireDate(timer)) {
            // 繰り返さない場合だけエラー
            if (timer.getWeekDays() == WeekDay.NONE.getRawValue()) {
                // Only a one-shot timer, whose week-day mask equals WeekDay.NONE, is rejected for
                // being about to fire; a repeating timer set for the same time passes.
                throw new NotEnoughIntervalFiringNonRepeatTimerException();
            }
        }

        // エラー8
        ChickenTimer cloned = timer.cloneSelf();
        // The expiry date is computed from the current time and set on the cloneSelf result.
        // checkConflict on that object is the last rule, and any InternalException it throws
        // becomes the reported error.
        Date expireDate = cloned.calcExpireDateFrom(System.currentTimeMillis());
        cloned.setExpireDate(expireDate);
        mTimerRepo.checkConflict(cloned);
    }

    /**
     * @see #_validUpdatingTimer
     * @param timer
     * @throws InternalException
     */
    void _validActivatingTimer(@NonNull ChickenTimer timer) throws InternalException {
        // Runs the same sequence as _validUpdatingTimer without the local-id rule. The timer must
        // already be stored: a failed lookup always becomes TimerNotExistException, even for an
        // empty UUID.
        if (!mBleStateRepo.isBlePoweredOn().getValue()) {
            throw new BluetoothStateOffException();
        }
        if (!BleUtils.isLocationGranted(mContext)) {
            throw new LocationPermissionException();
        }

        // エラー1(重要)
        if (timer.getChickenUuids().isEmpty()) {
            throw new EmptyChickenTargetException();
        }

        // エラー2(通信が必要なエラー)
        if (containsDisconnectedChicken(timer.getChickenUuids())) {
            throw new DeviceNotConnectedException();
        }

        try {
            mTimerRepo.findByUuid(timer.getUuid());
        } catch (InternalException e) {  // not found timer would occur this exception
            // エラー3(新規作成の場合はありえない)
            // idが存在するのに、タイマーのインスタンスがない
            // 本来はありえない
            throw new TimerNotExistException();  // その他：何かのバグ
        }

        // エラー4(新規作成の場合はありえない)
        if (isChickensNotExist(timer.getChickenUuids())) {
            throw new ChickenNotExistException();  // その他：何かのバグ
        }

        // エラー5
        // The stored timer is this one, so each chicken it is about to be written to, those whose
        // target is inactive as in ChickenTimerModel.setRemoteTimer, needs room.
        for (ChickenTimerTarget target : timer.getTargets()) {
            // Example: with target A active and target B inactive, only B is checked; if B already
            // has 15 non-INACTIVE timers, the activation fails.
            if (!target.isActive() && isNoTimerVacancyOnChicken(target.getChickenUuid())) {
                throw new NoTimerVacancyOnChickenException();
            }
        }

        // エラー6
        if (isCloseToFireDate(timer)) {
            // 繰り返さない場合だけエラー
            if (timer.getWeekDays() == WeekDay.NONE.getRawValue()) {
                throw new NotEnoughIntervalFiringNonRepeatTimerException();
            }
        }

        // エラー7
        ChickenTimer cloned = timer.cloneSelf();
        Date expireDate = cloned.calcExpireDateFrom(System.currentTimeMillis());
        cloned.setExpireDate(expireDate);
        mTimerRepo.checkConflict(cloned);
    }

    /**
     * @see #_validUpdatingTimer
     * @param timer
     * @throws InternalException
     */
    void _validInactivatingTimer(@NonNull ChickenTimer timer) throws InternalException {
        // Deactivation keeps only the connectivity, target and existence rules; it has no vacancy,
        // firing-time or conflict checks.
        if (!mBleStateRepo.isBlePoweredOn().getValue()) {
            throw new BluetoothStateOffException();
        }
        if (!BleUtils.isLocationGranted(mContext)) {
            throw new LocationPermissionException();
        }

        // エラー1(重要)
        if (timer.getChickenUuids().isEmpty()) {
            throw new EmptyChickenTargetException();
        }

        // エラー2(通信が必要なエラー)
        if (containsDisconnectedChicken(timer.getChickenUuids())) {
            throw new DeviceNotConnectedException();
        }

        try {
            mTimerRepo.findByUuid(timer.getUuid());
        } catch (InternalException e) {  // not found timer would occur this exception
            // エラー3(新規作成の場合はありえない)
            // idが存在するのに、タイマーのインスタンスがない
            // 本来はありえない
            throw new TimerNotExistException();  // その他：何かのバグ
        }

        // エラー4(新規作成の場合はありえない)
        if (isChickensNotExist(timer.getChickenUuids())) {
            throw new ChickenNotExistException();  // その他：何かのバグ
        }
    }

    /**
     * 引数検証する項目はなく、通信関連のチェックのみを行う。<br/>
     *
     * @throws InternalException
     */
    void _validRefreshingTimer() throws InternalException {
        // Only connectivity is checked: Bluetooth must be on, then the location permission must be
        // granted.
        if (!mBleStateRepo.isBlePoweredOn().getValue()) {
            throw new BluetoothStateOffException();
        }
        if (!BleUtils.isLocationGranted(mContext)) {
            throw new LocationPermissionException();
        }
    }

    /**
     *
     * 指定されたUUIDがすべて存在するならfalse、存在しないものがあるならtrue
     *
     * @param uuids
     * @return
     */
    private boolean isChickensNotExist(@NonNull List<String> uuids) {
        // A count mismatch between requested UUIDs and returned chickens, or a RuntimeException
        // from the lookup, counts as missing. Example: asking for 3 UUIDs and getting 2 chickens
        // back returns true. An empty list returns false.
        try {
            List<Chicken> chickens = mChickenRepo.findByUuids(uuids);
            if (chickens.size() == uuids.size()) {
                return false;  // リポジトリ内のデータから存在を確認
            }
        } catch (RuntimeException e) {
            return true;
        }
        return true;
    }

    /**
     *
     * 非接続のChickenがひとつでもある場合、trueを返す。
     *
     * @param uuids
     * @return
     */
    private boolean containsDisconnectedChicken(@NonNull List<String> uuids) {
        // Only the chickens the repository returns are inspected, so UUIDs it cannot find do not
        // count as disconnected. A lookup failure also returns false, which leaves missing
        // chickens to isChickensNotExist.
        try {
            List<Chicken> chickens = mChickenRepo.findByUuids(uuids);
            for (Chicken chicken : chickens) {
                if (chicken.getState() != ConnectionState.CONNECTED) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    /**
     *
     * ひとつでもNo Timer Vacancyがある場合true、どれもない場合はfalse<br/>
     * もとから存在するタイマーは、新しく選択されたチキンのみ判定する
     *
     * @param timer
     * @return
     */
    private boolean isNoTimerVacancyOnChickens(@NonNull ChickenTimer timer) {
        // When the stored timer is found, only chickens absent from it are checked, and none at
        // all if it is INACTIVE. Example: stored {A, B} active and edited {B, C} checks C only. If
        // the lookup throws a RuntimeException, every selected chicken is checked.
        try {
            ChickenTimer stored = mTimerRepo.findByUuid(timer.getUuid());
            for (String cu : timer.getChickenUuids()) {
                // 新しく選択されたチキンのみエラー判定を行う
                if (!stored.getChickenUuids().contains(cu)) {
                    // インアクティブタイマーを編集する場合は処理を行わない
                    if (stored.getState() == TimerState.INACTIVE) {
                        continue;
                    }
                    // Timer Vacancyエラーが発生する場合とりあえずチェックを終える
                    if (isNoTimerVacancyOnChicken(cu)) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            for (String cu : timer.getChickenUuids()) {
                // すべてのチキンをエラー判定行う
                if (isNoTimerVacancyOnChicken(cu)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * チキンの out-of-space チェック
     * （デバイス１つあたりのアクティブなタイマーの数が15個以上なら空きなし）<br/>
     * <br/>
     * 計算のときは、インアクティブなものを除外する。<br/>
     *
     * @param cuuid
     * @return
     */
    private boolean isNoTimerVacancyOnChicken(@NonNull String cuuid) {
        // Counts the chicken's related timers whose state is not INACTIVE. Example: 14 active and
        // 3 inactive timers give 14, below 15, so there is room; 15 active timers leave none. A
        // RuntimeException is treated as having room.
        try {
            Chicken chicken = mChickenRepo.findByUuid(cuuid);
            {
                int numOfActiveTimers = 0;
                for (ChickenTimer timer : mTimerRepo.findByUuids(chicken.getRelatedTimerUuids())) {
                    if (timer.getState() != TimerState.INACTIVE) {
                        numOfActiveTimers++;
                    }
                }
                if (numOfActiveTimers >= MAX_NUM_OF_ACTIVE_TIMERS_PER_CHICKEN) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns true when the timer's hour and minute are the very next minute after second 50, or
     * the current minute in its first second. Examples: at 10:30:55 a 10:31 timer matches case
     * (1); at 10:59:55 an 11:00 timer matches case (2); at 23:59:55 a 0:00 timer matches case (3),
     * because 23 + 1 - 24 = 0.
     */
    private boolean isCloseToFireDate(@NonNull ChickenTimer timer) {
        MyDate now = MyDate.fromNow();
        if (now.second > 50) {
            // there are case about 50<SECOND>60
            // (1) normal case
            if (timer.getHour() == now.hour && timer.getMinute() == now.minute + 1)
                return true;
            // (2) hour increment case
            if (timer.getHour() == now.hour + 1 && timer.getMinute() == 0 && now.minute == 59)
                return true;
            // (3) day increment case
            if (timer.getHour() == (now.hour + 1 - 24) && timer.getMinute() == 0 && now.minute == 59)
                return true;
        }
        // Covers the first second of a minute; a timer set for that same minute is treated as
        // firing now.
        if (now.second < 1) {
            // there are case about 0<=SECOND<1
            return timer.getHour() == now.hour && timer.getMinute() == now.minute;
        }
        return false;
    }
}
