/*
 * Declares the accessor pairs for a stored timer record: a text uuid, a byte-array timer id, a
 * name, an hour, minute and second, an expiry time held as a long, a weekDays int, raw
 * time-reference and action-type ints, and its targets.
 */
package io.realm;

import jp.co.rensalio.chicken.data.realm_object.ChickenTimerTargetObject;

public interface ChickenTimerObjectRealmProxyInterface {
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public byte[] realmGet$timerId();
    public void realmSet$timerId(byte[] value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$hour();
    public void realmSet$hour(int value);
    public int realmGet$minute();
    public void realmSet$minute(int value);
    public int realmGet$second();
    public void realmSet$second(int value);
    public long realmGet$expireDate();
    public void realmSet$expireDate(long value);
    public int realmGet$weekDays();
    public void realmSet$weekDays(int value);
    public int realmGet$timeReferenceRaw();
    public void realmSet$timeReferenceRaw(int value);
    public int realmGet$actionTypeRaw();
    public void realmSet$actionTypeRaw(int value);
    /**
     * Targets are held as a RealmList of target records, so one timer refers to any number of
     * them.
     */
    public RealmList<ChickenTimerTargetObject> realmGet$targets();
    public void realmSet$targets(RealmList<ChickenTimerTargetObject> value);
}
