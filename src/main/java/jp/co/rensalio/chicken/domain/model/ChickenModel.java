/*
 * Manages the stored list of chickens and pushes their settings to BLE peripherals, reporting
 * results through Rx subjects instead of return values. The constructor subscribes to the
 * repository's chicken list, so the add-capacity flag stays current. update and delete catch every
 * InternalException or RuntimeException and publish it on the matching error subject; the
 * underscore methods do the real work and throw instead. _update only saves a local change once
 * the peripheral has accepted the matching BLE request, and on failure it saves the settings that
 * did get through.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import jp.co.rensalio.chicken.domain.api.BleChickenApi;
import jp.co.rensalio.chicken.domain.api.BleChickenConnectionApi;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.UnexpectedException;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenTimerRepository;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class ChickenModel {

  /**
   * Upper bound for the add-capacity check: with 3 chickens canAddNewChicken() emits true, with 4
   * it emits false.
   */
  public static final int MAX_CHICKEN_NUM = 4;

  /* Private field
   ****************************************************************************************/
  private final ChickenRepository mChickenRepo;
  private final ChickenTimerRepository mTimerRepo;
  private final BleChickenApi mBleApi;
  private final BleChickenConnectionApi mBleConnectionApi;


  /* Public interface
   ****************************************************************************************/
  private final BehaviorSubject<Boolean> mCanAddNewChicken = BehaviorSubject.create();
  private final PublishSubject<Boolean> mHasEditingParams = PublishSubject.create();
  private final PublishSubject<Chicken> mUpdated = PublishSubject.create();
  private final PublishSubject<InternalException> mUpdateError = PublishSubject.create();
  private final PublishSubject<Void> mDeleted = PublishSubject.create();
  private final PublishSubject<InternalException> mDeleteError = PublishSubject.create();

  @NonNull
  public BehaviorSubject<List<Chicken>> getChickens() {
    return mChickenRepo.getChickens();
  }

  @NonNull
  public Observable<Chicken> getStateChangedChicken() {
    return mChickenRepo.getStateChangedChicken();
  }


  @NonNull
  public BehaviorSubject<Boolean> canAddNewChicken() {
    return mCanAddNewChicken;
  }

  @NonNull
  public Observable<Boolean> getHasEditingParams() {
    return mHasEditingParams;
  }

  @NonNull
  public Observable<Chicken> getUpdated() {
    return mUpdated;
  }

  @NonNull
  public Observable<InternalException> getUpdateError() {
    return mUpdateError;
  }

  @NonNull
  public Observable<Void> getDeleted() {
    return mDeleted;
  }

  @NonNull
  public Observable<InternalException> getDeleteError() {
    return mDeleteError;
  }


  /* Constructor
   ****************************************************************************************/
  public ChickenModel(@NonNull ChickenRepository chickenRepo,
                      @NonNull ChickenTimerRepository timerRepo,
                      @NonNull BleChickenApi bleApi,
                      @NonNull BleChickenConnectionApi bleConnectionApi) {
    mChickenRepo = chickenRepo;
    mTimerRepo = timerRepo;
    mBleApi = bleApi;
    mBleConnectionApi = bleConnectionApi;

    // Recomputed on every emission of the repository list, so adding or deleting a chicken
    // elsewhere updates the flag without further calls.
    mChickenRepo.getChickens().subscribe(
        chickens -> mCanAddNewChicken.onNext(chickens.size() < MAX_CHICKEN_NUM)
    );
  }


  /* Module internal method
   ****************************************************************************************/
  void _cleanUp() throws InternalException {
    mChickenRepo.deleteAll();
  }


  /* Public method
   ****************************************************************************************/
  public void refreshAll() {
    mChickenRepo.refreshChickens();
  }


  public void hasEditing(@NonNull Chicken updated) {
    // Publishes the comparison result; a chicken that cannot be found counts as not edited.
    mHasEditingParams.onNext(_hasEditing(updated));
  }

  public void update(@NonNull Chicken updated) {
    try {
      Chicken returned = _update(updated);
      mUpdated.onNext(returned);
    } catch (InternalException e) {
      mUpdateError.onNext(e);
    } catch (RuntimeException e) {
      // Any other runtime failure is wrapped in UnexpectedException, so error subscribers only
      // ever receive an InternalException.
      mUpdateError.onNext(new UnexpectedException(e));
    }
  }

  public void delete(@NonNull String uuid) {
    try {
      _delete(uuid);
      // The subject carries Void, so null is the only value it can emit; subscribers just learn
      // that the delete finished.
      mDeleted.onNext(null);
    } catch (InternalException e) {
      mDeleteError.onNext(e);
    } catch (RuntimeException e) {
      mDeleteError.onNext(new UnexpectedException(e));
    }
  }


  public boolean _hasEditing(@NonNull Chicken updated) {
    Chicken saved;

    try {
      saved = mChickenRepo.findByUuid(updated.getUuid());
    } catch (RuntimeException e) {
      // A lookup failure is treated as "nothing to save" rather than passed on to the caller.
      return false;
    }

    // Icon, running duration, position, reversed flag and movement are compared with != and the
    // name with equals; any single difference reports an edit.
    if (updated.getIcon() != saved.getIcon()) return true;
    if (!updated.getName().equals(saved.getName())) return true;
    if (updated.getRunningDuration() != saved.getRunningDuration()) return true;
    if (updated.getPosition() != saved.getPosition()) return true;
    if (updated.isReversed() != saved.isReversed()) return true;
    if (updated.getMovement() != saved.getMovement()) return true;

    return false;
  }


  @NonNull
  public Chicken _update(@NonNull Chicken updated) throws InternalException {
    // This lookup sits outside the try, so a missing chicken throws straight to the caller with
    // nothing to restore.
    Chicken saved = mChickenRepo.findByUuid(updated.getUuid());
    // The backup starts as a copy of the saved state, and each field is copied into it only after
    // its BLE request returns. If a later request fails, the backup holds exactly what the
    // peripheral accepted.
    Chicken backup = saved.cloneSelf();
    try {
      // BLE
      // 実行時間
      if (updated.getRunningDuration() != saved.getRunningDuration()) {
        mBleApi.requestSetDuration(saved.getPAddress(), updated.getRunningDuration());
        backup.setRunningDuration(updated.getRunningDuration());
      }
      // 位置
      if (updated.getPosition() != saved.getPosition()
          || updated.isReversed() != saved.isReversed()) {
        // Reverse Positionを通常状態に戻して送るその後UI上の状態に戻す
        ChickenPosition toReq = updated.getPosition().reverse(updated.isReversed());
        // Sent to the address stored with the saved chicken; the backup takes both the UI position
        // and the reversed flag only after this succeeds.
        mBleApi.requestSetPosition(saved.getPAddress(), toReq.getRawValue());
        backup.setReversed(updated.isReversed());
        backup.setPosition(updated.getPosition());
      }
      // モード
      if (updated.getMovement() != saved.getMovement()) {
        mBleApi.requestSetMovement(saved.getPAddress(), updated.getMovement().getRawValue());
        backup.setMovement(updated.getMovement());
      }
      // local
      // アイコン・名前 positionはBLE内でやる
      backup.setIcon(updated.getIcon());
      // Icon and name are never sent over BLE, so they are set only when every BLE request has
      // succeeded.
      backup.setName(updated.getName());
      return mChickenRepo.update(backup);
    } catch (InternalException e) {
      try {
        // Saves the partial progress so local data matches the peripheral. A failure while saving
        // is only printed, so the original exception is still what the caller sees.
        mChickenRepo.update(backup);
      } catch (RuntimeException e1) {
        e1.printStackTrace();
      }
      throw e;
    } catch (RuntimeException e) {
      try {
        mChickenRepo.update(backup);
      } catch (RuntimeException e1) {
        e1.printStackTrace();
      }
      throw new UnexpectedException(e);
    }
  }

  public void _delete(@NonNull String uuid) throws InternalException {
    // Looked up first because its peripheral address is still needed after the record is deleted.
    Chicken target = mChickenRepo.findByUuid(uuid);
    mTimerRepo.deleteRelated(uuid);
    mChickenRepo.delete(uuid);
    // The scan is stopped and restarted with the size of the chicken list read after the deletion,
    // and only then is the removed peripheral disconnected.
    mBleConnectionApi.stopConnecting();
    mBleConnectionApi.connect(getChickens().getValue().size());
    mBleConnectionApi.disconnectPeripheral(target.getPAddress());
  }


  @NonNull
  public byte[] genNewId() {
    // Draws 4 random bytes and checks them against the repository. Only ChickenNotExistException
    // marks an id as free, so a collision draws again and any other exception from findById
    // escapes the loop.
    Random random = new Random();
    byte[] rand = new byte[4];
    while (true) {
      random.nextBytes(rand);
      try {
        mChickenRepo.findById(rand);
      } catch (ChickenNotExistException e) {
        // No chicken has this id, so it is free.
        return rand;
      }
    }
  }


  @NonNull
  public String genDefaultName() {
    List<String> chickenNames = Stream.of(getChickens().getValue())
        .map(Chicken::getName)
        .collect(Collectors.toList());
    // Tries "mornin' 1" through "mornin' 9" in order. With "mornin' 1" and "mornin' 2" taken, it
    // returns "mornin' 3"; if all nine are taken, it returns an empty string.
    for (int i = 1; i < 10; i++) {
      String s = "mornin' " + String.valueOf(i);
      if (!chickenNames.contains(s)) {
        return s;
      }
    }
    return "";
  }

  @NonNull
  public ChickenIcon genDefaultIcon() {
    List<ChickenIcon> usedIcons = Stream.of(mChickenRepo.getChickens().getValue())
        .map(Chicken::getIcon)
        .collect(Collectors.toList());
    return genDefaultIcon(usedIcons);
  }

  @NonNull
  public ChickenIcon genDefaultIcon(List<ChickenIcon> usedIcons) {
    // 被っていない色で
    List<ChickenIcon.Color> colors = Arrays.asList(
        ChickenIcon.Color.ORANGE,
        ChickenIcon.Color.BLUE,
        ChickenIcon.Color.PINK,
        ChickenIcon.Color.PURPLE
    );
    List<ChickenIcon.Color> usedColors = Stream.of(usedIcons)
        .map(ChickenIcon::getColor)
        .collect(Collectors.toList());
    // First pass: returns the CHICKEN-group icon for the first color not yet in use. With orange
    // and pink in use, the result is the blue chicken.
    for (ChickenIcon.Color c : colors) {
      if (!usedColors.contains(c)) {
        return ChickenIcon.fromGroupAndColor(ChickenIcon.Group.CHICKEN, c);
      }
    }
    // それでも被ってたら適当に
    List<ChickenIcon> icons = Arrays.asList(
        ChickenIcon.CHICKEN_1,
        ChickenIcon.CHICKEN_2,
        ChickenIcon.CHICKEN_3,
        ChickenIcon.CHICKEN_4,
        ChickenIcon.LOUNGE_1,
        ChickenIcon.LOUNGE_2,
        ChickenIcon.LOUNGE_3,
        ChickenIcon.LOUNGE_4
    );
    // Reached only when all four colors are taken. Returns the first of the eight listed icons not
    // already used, and NONE if every one is in use.
    for (ChickenIcon i : icons) {
      if (!usedIcons.contains(i)) {
        return i;
      }
    }
    return ChickenIcon.NONE;
  }


}
