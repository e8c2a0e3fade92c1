package jp.co.rensalio.chicken.data.service;

import android.support.annotation.NonNull;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerObject;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerTargetObject;
import jp.co.rensalio.chicken.data.service.ble.type.BleAppStatus;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenTimer;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenStatus;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;
import jp.co.rensalio.chicken.domain.value_object.TimerState;

/**
 * Mapper for each **Base Structure**.
 * _Base Structure means frequently translated structure._
 */
public class Translator {

  /**
   * Convert BleAppStatus to ChickenStatus.
   *
   * @param status status received from chicken
   * @return ChickenStatus
   */
  @NonNull
  public static ChickenStatus toChickenStatus(@NonNull BleAppStatus status) {
    return new ChickenStatus(
        status.id,
        status.versionRaw,
        status.revisionRaw,
        status.isPaired,
        status.positionRaw,
        status.movementRaw,
        status.duration,
        status.timeRefHour,
        status.timeRefMin,
        status.updateCount,
        status.authSeed
    );
  }

  /**
   * Convert BleChickenTimer to ChickenTimer.
   *
   * @param timer timer data received from chicken
   * @return ChickenTimer (with empty UUID)
   */
  @NonNull
  public static ChickenTimer toChickenTimer(@NonNull BleChickenTimer timer) {
    // The uuid and both target lists are left empty; they are not taken from the BLE timer. The
    // expire date is 2147483647 ms after the epoch, and the state is always ACTIVE.
    return new ChickenTimer(
        "",
        ActionType.fromRawValue(timer.actionTypeRaw),
        new ArrayList<>(),
        new ArrayList<>(),
        timer.timerId,
        "",  // name is not provided by device.
        timer.weekDaysRaw,
        timer.hour,
        timer.minute,
        timer.second,
        TimeReference.fromRawValue(timer.timeRefRaw),
        new Date(Integer.MAX_VALUE),
        TimerState.ACTIVE
    );
  }

  /**
   * Convert BleChickenTimer list to ChickenTimer list.
   *
   * @see #toChickenTimer(BleChickenTimer) for detail
   */
  @NonNull
  public static List<ChickenTimer> toChickenTimers(@NonNull List<BleChickenTimer> bleTimers) {
    // Keeps the input order; an empty list gives an empty list.
    List<ChickenTimer> chickenTimers = new ArrayList<>(bleTimers.size());
    for(BleChickenTimer bleTimer : bleTimers) {
      chickenTimers.add(Translator.toChickenTimer(bleTimer));
    }
    return chickenTimers;
  }

  /**
   * Convert ChickenTimer to BleChickenTimer.
   *
   * @param timer ChickenTimer which is original source to sent to chicken
   * @return BleChickenTimer
   */
  @NonNull
  public static BleChickenTimer toBleChickenTimer(@NonNull ChickenTimer timer) {
    return new BleChickenTimer(
        timer.getActionType().getRawValue(),
        timer.getTimeReference().getRawValue(),
        timer.getWeekDays(),
        timer.getHour(),
        timer.getMinute(),
        timer.getSecond(),
        timer.getTimerId()
    );
  }

  /**
   * Create a ChickenObject in the realm from a Chicken Entity.
   *
   * @param target Chicken Entity for saving to data store.
   * @param realm Realm in which the object is created.
   * @return ChickenObject filled with the entity's values
   */
  @NonNull
  public static ChickenObject toChickenObject(
      @NonNull Chicken target,
      @NonNull Realm realm
  ) {
    // Creates the object with uuid as its primary key. Realm requires an open write transaction
    // here and rejects a uuid that is already stored.
    ChickenObject generated = realm.createObject(ChickenObject.class, target.getUuid());
    return updateChickenObject(generated, target);
  }

  /**
   * Update ChickenObject with the values of a Chicken Entity.
   *
   * @param original ChickenObject for saving to data store.
   * @param newVal Chicken for updating original value
   * @return the updated ChickenObject
   */
  @NonNull
  public static ChickenObject updateChickenObject(
      @NonNull ChickenObject original,
      @NonNull Chicken newVal
  ) {
    // The uuid primary key is not written here; it is fixed when the object is created.
    original.setId(newVal.getId());
    original.setPAddress(newVal.getPAddress());
    original.setConflictId(newVal.getConflictedId());
    original.setName(newVal.getName());
    original.setIconRaw(newVal.getIcon().getRawValue());
    original.setToken(newVal.getToken());
    original.setRunningDuration(newVal.getRunningDuration());
    original.setPositionRaw(newVal.getPosition().getRawValue());
    original.setMovementRaw(newVal.getMovement().getRawValue());
    original.setVersionRaw(newVal.getVersion().getVersionRaw());
    original.setRevisionRaw(newVal.getRevision());
    original.setUpdateCount(newVal.getUpdateCount());
    original.setDisplayOrder(newVal.getDisplayOrder());
    original.setBatteryLevel(newVal.getBatteryLevel());
    original.setBatteryLastSyncDate(newVal.getBatteryLastSyncDate().getTime());
    original.setReversed(newVal.isReversed());

    return original;
  }

  /**
   * Convert ChickenObject into Chicken Entity.
   *
   * @param original ChickenObject provided from data store.
   * @param relatedTimerUuids List of timers which this chicken entity is related.
   * @return Chicken Entity without connection state
   */
  @NonNull
  public static Chicken toChickenEntity(
      @NonNull ChickenObject original,
      @NonNull List<String> relatedTimerUuids
  ) {
    // The result is always DISCONNECTED with the false flag set, whatever was stored for the
    // chicken.
    Chicken deepCopied = new Chicken(
        original.getUuid(),
        original.getId(),
        original.getConflictId(),
        original.getPAddress(),
        original.getName(),
        original.getIconRaw(),
        original.getToken(),
        original.getRunningDuration(),
        original.getPositionRaw(),
        original.getMovementRaw(),
        original.getVersionRaw(),
        original.getRevisionRaw(),
        original.getUpdateCount(),
        original.getBatteryLevel(),
        original.getBatteryLastSyncDate(),
        original.isReversed(),
        false,
        ConnectionState.DISCONNECTED,
        relatedTimerUuids
    );

    // for saving UUID
    deepCopied.setUuid(original.getUuid());
    deepCopied.setRelatedTimerUuids(relatedTimerUuids);

    return deepCopied;
  }

  /**
   * Convert ChickenTimer into ChickenTimerObject for saving to data store.
   *
   * @param target original ChickenTimer sent from domain layer to save to data store.
   * @param targetObjects ChickenTimerTargetObject list of the timer to save.
   * @return ChickenTimerObject for saving to data_store
   */
  @NonNull
  public static ChickenTimerObject toTimerObject(
      @NonNull ChickenTimer target,
      @NonNull List<ChickenTimerTargetObject> targetObjects,
      @NonNull Realm realm
  ) {
    ChickenTimerObject generated = realm.createObject(ChickenTimerObject.class, target.getUuid());
    return updateTimerObject(generated, target, targetObjects);
  }

  /**
   * Convert ChickenTimer into ChickenTimerObject for saving to data store.
   *
   * @param original original ChickenTimerObject for updating
   * @param newVal original ChickenTimer sent from domain layer to save to data store.
   * @param newValTargetObjects ChickenTimerTargetObject list of the timer to save.
   * @return ChickenTimerObject for saving to data_store
   */
  @NonNull
  public static ChickenTimerObject updateTimerObject(
      @NonNull ChickenTimerObject original,
      @NonNull ChickenTimer newVal,
      @NonNull List<ChickenTimerTargetObject> newValTargetObjects
  ) {
    original.setName(newVal.getName());
    original.setTimerId(newVal.getTimerId());
    original.setActionTypeRaw(newVal.getActionType().getRawValue());
    // Clearing a RealmList only drops the links. Target objects that are no longer listed stay
    // stored. The list then holds the given objects in the given order.
    original.getTargets().clear();
    original.getTargets().addAll(newValTargetObjects);
    original.setWeekDays(newVal.getWeekDays());
    original.setHour(newVal.getHour());
    original.setMinute(newVal.getMinute());
    original.setSecond(newVal.getSecond());
    original.setTimeReferenceRaw(newVal.getTimeReference().getRawValue());
    // Stored as epoch milliseconds; toTimerEntity rebuilds the Date from this value.
    original.setExpireDate(newVal.getExpireDate().getTime());

    return original;
  }

  /**
   * Convert TimerObject into Timer Entity.
   *
   * @param target TimerObject for loading from data store
   * @param chickenTimerTargets List of ChickenTimerTargets.
   * @return ChickenTimer Entity
   */
  @NonNull
  public static ChickenTimer toTimerEntity(
      @NonNull ChickenTimerObject target,
      @NonNull List<ChickenTimerTarget> chickenTimerTargets
  ) {
    List<String> relatedChickenUuids = new ArrayList<>();
    List<Boolean> actives = new ArrayList<>();
    // Targets without a linked chicken are skipped, so relatedChickenUuids and actives stay
    // index-aligned. chickenTimerTargets is passed through unfiltered, so its size can differ from
    // these lists.
    for(ChickenTimerTargetObject targetObj : target.getTargets()) {
      if(targetObj.getChickenObject() != null) {
        relatedChickenUuids.add(targetObj.getChickenObject().getUuid());
        actives.add(targetObj.isActive());
      }
    }

    return new ChickenTimer(
        target.getUuid(),
        ActionType.fromRawValue(target.getActionTypeRaw()),
        chickenTimerTargets,
        relatedChickenUuids,
        target.getTimerId(),
        target.getName(),
        target.getWeekDays(),
        target.getHour(),
        target.getMinute(),
        target.getSecond(),
        TimeReference.fromRawValue(target.getTimeReferenceRaw()),
        new Date(target.getExpireDate()),
        TimerState.fromActives(actives, target.getExpireDate())
    );
  }

  /**
   * Convert ChickenTimerTarget into TargetObject for saving to data store.
   *
   * @param target original ChickenTimerTarget sent from domain layer to save
   * @param targetObject original ChickenObject which is related with the timer.
   * @return ChickensTimerTargetObject for saving to data store
   */
  @NonNull
  public static ChickenTimerTargetObject toTimerTargetObject(
      @NonNull ChickenTimerTarget target,
      @NonNull ChickenObject targetObject,
      @NonNull Realm realm
  ) {
    // Same Realm rules as toChickenObject: a write transaction is needed, and the uuid must not
    // already exist.
    ChickenTimerTargetObject generated = realm.createObject(ChickenTimerTargetObject.class, target.getUuid());
    return updateTimerTargetObject(generated, target, targetObject);
  }

  /**
   * Convert ChickenTimerTarget into TargetObject for saving to data store.
   *
   * @param original original ChickenTimerTargetObject for updating
   * @param newVal original ChickenTimerTarget sent from domain layer to save
   * @param newValTargetObject original ChickenObject which is related with the timer.
   * @return ChickensTimerTargetObject for saving to data store
   */
  @NonNull
  public static ChickenTimerTargetObject updateTimerTargetObject(
      @NonNull ChickenTimerTargetObject original,
      @NonNull ChickenTimerTarget newVal,
      @NonNull ChickenObject newValTargetObject
  ) {
    original.setActive(newVal.isActive());
    original.setChickenObject(newValTargetObject);

    return original;
  }

  /**
   * Convert TargetObject into target entity.
   *
   * @param target TargetObject provided from data store
   * @param timerId original timer_id which ChickenTimerTargetObject relate.
   * @return ChickenTimerTarget Entity
   */
  @NonNull
  public static ChickenTimerTarget toTimerTargetEntity(
      @NonNull ChickenTimerTargetObject target,
      @NonNull byte[] timerId
  ) throws InternalException {
    // A chicken link becomes null when the linked chicken object is deleted; such a target cannot
    // be converted.
    if(target.getChickenObject() == null) {
      throw new ChickenNotExistException();
    }

    // timerId comes from the caller, not from this object.
    return new ChickenTimerTarget(
        target.getUuid(),
        timerId,
        target.getChickenObject().getUuid(),
        target.isActive()
    );
  }

}
