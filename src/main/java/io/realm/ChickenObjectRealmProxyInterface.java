/*
 * Declares a getter and setter pair, in Realm's realmGet$/realmSet$ accessor form, for each stored
 * field of a chicken record. The fields are text uuid, address and name; byte-array id, conflict
 * id and token; several int fields kept in raw numeric form; a reversed flag; a battery level with
 * a last-sync time held as a long; and an update counter. It has no behaviour of its own, and
 * implementers supply every accessor.
 */
package io.realm;

public interface ChickenObjectRealmProxyInterface {
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public byte[] realmGet$id();
    public void realmSet$id(byte[] value);
    public String realmGet$pAddress();
    public void realmSet$pAddress(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$runningDuration();
    public void realmSet$runningDuration(int value);
    public boolean realmGet$reversed();
    public void realmSet$reversed(boolean value);
    public int realmGet$iconRaw();
    public void realmSet$iconRaw(int value);
    public int realmGet$positionRaw();
    public void realmSet$positionRaw(int value);
    public int realmGet$displayOrder();
    public void realmSet$displayOrder(int value);
    public byte[] realmGet$conflictId();
    public void realmSet$conflictId(byte[] value);
    public byte[] realmGet$token();
    public void realmSet$token(byte[] value);
    public int realmGet$versionRaw();
    public void realmSet$versionRaw(int value);
    public int realmGet$revisionRaw();
    public void realmSet$revisionRaw(int value);
    public int realmGet$movementRaw();
    public void realmSet$movementRaw(int value);
    public int realmGet$batteryLevel();
    public void realmSet$batteryLevel(int value);
    public long realmGet$batteryLastSyncDate();
    public void realmSet$batteryLastSyncDate(long value);
    public int realmGet$updateCount();
    public void realmSet$updateCount(int value);
}
