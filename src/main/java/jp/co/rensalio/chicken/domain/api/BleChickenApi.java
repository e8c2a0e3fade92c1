/*
 * Declares BLE requests and reads for one chicken peripheral at a time, each addressed by its
 * peripheral address string. Two list-taking overloads send the same timer change to several
 * peripherals. Every method declares InternalException, so callers handle a single checked failure
 * type for all of them.
 */
package jp.co.rensalio.chicken.domain.api;

import android.support.annotation.NonNull;

import java.util.List;

import jp.co.rensalio.chicken.data.service.ble.type.BleBattery;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenSavedTimerSet;
import jp.co.rensalio.chicken.domain.entity.ChickenStatus;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;

public interface BleChickenApi {
    void requestSetNewId(@NonNull String address, byte[] id) throws InternalException;

    /**
     * The two token writes differ in what the caller supplies: the token itself here, and a hashed
     * form in writeHashedDeviceToken.
     */
    void writeNewDeviceToken(@NonNull String address, final @NonNull byte[] token) throws InternalException;

    void writeHashedDeviceToken(@NonNull String address, final @NonNull byte[] hashedToken) throws InternalException;

    /**
     * Returns the saved timers as the data-layer BleChickenSavedTimerSet type, declared non-null.
     */
    @NonNull BleChickenSavedTimerSet requestSendSavedTimers(@NonNull String address) throws InternalException;

    void requestDeleteTimer(@NonNull String address, @NonNull ChickenTimer timer) throws InternalException;

    /**
     * Overload that acts on several chickens, each named by its peripheral address.
     */
    void requestDeleteTimer(@NonNull List<String> addresses, @NonNull ChickenTimer timer) throws InternalException;

    void requestStartDfuMode(@NonNull String address) throws InternalException;

    /**
     * Returns a data-layer BleBattery reading rather than a domain entity.
     */
    @NonNull BleBattery readBattery(@NonNull String address) throws InternalException;

    void requestSetDuration(@NonNull String address, int sec) throws InternalException;

    void requestSetPosition(@NonNull final String address, final int position) throws InternalException;

    void requestSetMovement(@NonNull final String address, final int movement) throws InternalException;

    void requestSetTimeRef(@NonNull String address, int thh, int tmm) throws InternalException;

    /**
     * Four-int form of the week time; the next overload takes a single long timeMillis instead.
     */
    void requestSetWeekTime(@NonNull String address, int wdd, int hh, int mm, int ss) throws InternalException;

    void requestSetWeekTime(@NonNull String address, long timeMillis) throws InternalException;

    /**
     * Reads the device status into the domain ChickenStatus entity.
     */
    @NonNull ChickenStatus readStatus(@NonNull String address) throws InternalException;

    void requestSetTimer(@NonNull String address, @NonNull ChickenTimer timer) throws InternalException;

    /**
     * Address-list counterpart of the single-address overload above, as with requestDeleteTimer.
     */
    void requestSetTimer(@NonNull List<String> addresses, @NonNull ChickenTimer timer) throws InternalException;

    /**
     * Both act-now requests take an ActionType direction; this one is the high-speed variant.
     */
    void requestActNowByHighSpeed(@NonNull String address, final @NonNull ActionType direction) throws InternalException;

    void requestActNow(@NonNull String address, final @NonNull ActionType direction) throws InternalException;
}
