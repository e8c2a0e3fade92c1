/*
 * Declares accessor pairs for one timer target: a text uuid, an active flag, and a link to a
 * chicken record.
 */
package io.realm;

import jp.co.rensalio.chicken.data.realm_object.ChickenObject;

public interface ChickenTimerTargetObjectRealmProxyInterface {
    public String realmGet$uuid();
    public void realmSet$uuid(String value);
    public boolean realmGet$active();
    public void realmSet$active(boolean value);
    public ChickenObject realmGet$chickenObject();
    public void realmSet$chickenObject(ChickenObject value);
}
